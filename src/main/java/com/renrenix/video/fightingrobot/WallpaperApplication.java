package com.renrenix.video.fightingrobot;

import android.app.Application;

import com.parse.Parse;

/**
 * Initialises the Parse SDK once per process from the string resources.
 */
public class WallpaperApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
