/*
 * Lists wallpapers fetched through WallpaperDataService in a background task and lets the user act
 * on them. Each load fills two lists from one result in the same order: the models go in
 * wallpapers and their row texts in adapter, so a row position indexes the model directly. A tap
 * shows that model's preview and video URLs in a VideoDialogFragment. A long press starts a fresh
 * load limited to that row's category.
 */
package com.renrenix.video.fightingrobot;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Start screen: the visible wallpapers, newest first, above TabMoreApps. Tapping a row previews
 * it, a long press lists only its category.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Kept in the same order as the adapter rows; only onPostExecute changes it, and it runs on
     * the main thread.
     */
    private final List<WallpaperModel> wallpapers = new ArrayList<WallpaperModel>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Starts empty; rows arrive only when a load finishes.
        adapter = new ArrayAdapter<String>(this, R.layout.lv_applink_item);
        ListView listView = findViewById(R.id.wallpapers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WallpaperModel wallpaper = wallpapers.get(position);
                Bundle args = new Bundle();
                args.putString("preview_url", wallpaper.preview_url);
                args.putString("video_url", wallpaper.video_url);
                VideoDialogFragment dialog = VideoDialogFragment.newInstance();
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "video");
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // An AsyncTask can run only once, so each press makes a new one. Returning true
                // consumes the press, so the tap listener does not also fire.
                new LoadWallpapersTask().execute(wallpapers.get(position).category);
                return true;
            }
        });

        // On recreation the fragment manager restores TabMoreApps itself, so adding it again would
        // show it twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.more_apps, new TabMoreApps()).commit();
        }
        new LoadWallpapersTask().execute();
    }

    /**
     * Loads all visible wallpapers, or those of the one category given.
     */
    private class LoadWallpapersTask extends AsyncTask<String, Void, ArrayList<WallpaperModel>> {
        @Override
        protected ArrayList<WallpaperModel> doInBackground(String... category) {
            if (category.length == 0) {
                // No argument, as in onCreate, means the unfiltered query.
                return WallpaperDataService.getFromParse();
            }
            return WallpaperDataService.getFromParseByCategory(category[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<WallpaperModel> result) {
            // A failed query gives null and leaves the list shown as it was.
            if (result == null) {
                return;
            }
            // Both lists are rebuilt together to keep positions aligned; for example, a long press
            // on a robots row leaves the rows "robots #4" and "robots #1".
            wallpapers.clear();
            wallpapers.addAll(result);
            adapter.clear();
            for (WallpaperModel wallpaper : result) {
                adapter.add(wallpaper.category + " #" + wallpaper.wallpaper_id);
            }
        }
    }
}
