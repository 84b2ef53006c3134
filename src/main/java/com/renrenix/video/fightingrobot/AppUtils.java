package com.renrenix.video.fightingrobot;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AppUtils {

    /**
     * The body read from url, else from fallbackUrl, else null.
     */
    public static String loadJSONFromUrl(String url, String fallbackUrl) {
        for (String address : new String[]{url, fallbackUrl}) {
            try (InputStream input = new URL(address).openStream()) {
                return new String(input.readAllBytes(), "UTF-8");
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Parses the feed, a JSON array of objects with "name" and "package", in feed order. Throws on
     * bad or null input.
     */
    public static List<AppInfoItem> getAppInfoItems(String json, Context context) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<AppInfoItem> apps = new ArrayList<AppInfoItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject app = array.getJSONObject(i);
            apps.add(new AppInfoItem(app.getString("name"), app.getString("package")));
        }
        return apps;
    }
}
