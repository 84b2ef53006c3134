/*
 * Shows the preference screen from R.xml.preferences, whose defaults are double-tap settings on,
 * scaling mode "2" and sound off.
 */
package com.renrenix.video.fightingrobot;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the default preferences that VideoWallpaperService reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
