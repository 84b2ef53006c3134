/*
 * Fetches video wallpaper records from the Parse class "VideoWallpapers", keeping only those with
 * is_visible true, newest first, and maps each to a WallpaperModel. Both methods run the query
 * with find, which blocks until results arrive, so callers belong off the main thread. On a
 * ParseException they return null rather than an empty list.
 */
package com.renrenix.video.fightingrobot;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class WallpaperDataService {

    public static ArrayList<WallpaperModel> getFromParse() {
        ArrayList<WallpaperModel> wallpaperList = null;
        ParseQuery<ParseObject> query = ParseQuery.getQuery("VideoWallpapers");
        query.whereEqualTo("is_visible", true);
        query.orderByDescending("createdAt");
        try {
            List<ParseObject> list = query.find();
            wallpaperList = new ArrayList<WallpaperModel>();
            // Columns map in constructor order: object id, wallpaper_id, category, preview_url,
            // video_url; getInt yields 0 for a missing wallpaper_id.
            for (ParseObject obj : list) {
                wallpaperList.add(new WallpaperModel(obj.getObjectId(), obj.getInt("wallpaper_id"), obj.getString("category"), obj.getString("preview_url"), obj.getString("video_url")));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return wallpaperList;
    }

    public static ArrayList<WallpaperModel> getFromParseByCategory(String category) {
        ArrayList<WallpaperModel> wallpaperList = null;
        ParseQuery<ParseObject> query = ParseQuery.getQuery("VideoWallpapers");
        // Same query as getFromParse with an extra exact match on category.
        query.whereEqualTo("category", category);
        query.whereEqualTo("is_visible", true);
        query.orderByDescending("createdAt");
        try {
            List<ParseObject> list = query.find();
            wallpaperList = new ArrayList<WallpaperModel>();
            for (ParseObject obj : list) {
                wallpaperList.add(new WallpaperModel(obj.getObjectId(), obj.getInt("wallpaper_id"), obj.getString("category"), obj.getString("preview_url"), obj.getString("video_url")));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return wallpaperList;
    }
}
