package com.renrenix.video.fightingrobot;

/**
 * One app of the more-apps feed. packageName holds a package name or an http link.
 */
public class AppInfoItem {
    private final String name;
    private final String packageName;

    public AppInfoItem(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * The ArrayAdapter shows an item by this text.
     */
    @Override
    public String toString() {
        return name;
    }
}
