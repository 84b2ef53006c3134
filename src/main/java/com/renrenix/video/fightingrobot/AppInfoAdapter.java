package com.renrenix.video.fightingrobot;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows the apps of the feed by name, one row layout each.
 */
public class AppInfoAdapter extends ArrayAdapter<AppInfoItem> {

    public AppInfoAdapter(Context context, int resource, List<AppInfoItem> apps) {
        super(context, resource, apps);
    }
}
