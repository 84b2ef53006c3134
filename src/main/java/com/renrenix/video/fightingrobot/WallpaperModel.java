/*
 * Holds one video wallpaper entry: its Parse object id, numeric id, category, preview and video
 * URLs, and an is_native flag.
 */
package com.renrenix.video.fightingrobot;

public class WallpaperModel {
    public String objectId;
    public int wallpaper_id = -1;
    public String category = "";
    public String preview_url = "";
    public String video_url = "";
    public boolean is_native = false;

    public WallpaperModel(String objectId, int wallpaper_id, String category, String preview_url, String video_url) {
        this.objectId = objectId;
        this.wallpaper_id = wallpaper_id;
        this.category = category;
        this.preview_url = preview_url;
        this.video_url = video_url;
    }

    /**
     * Sets only the flag; the other fields keep their defaults: id -1, empty strings and a null
     * objectId.
     */
    public WallpaperModel(boolean isnative) {
        this.is_native = isnative;
    }

    public void setIsNative(boolean isnative) {
        this.is_native = isnative;
    }
}
