/*
 * Orders AppInfo entries alphabetically by activity label, ignoring case; each comparison loads
 * both labels again through the given PackageManager, with no caching.
 */
package net.telvavel.android.autoappsort.model;

import android.content.pm.PackageManager;

import java.util.Comparator;

public class AppInfoSorter implements Comparator<AppInfo> {
    private PackageManager pm;

    public AppInfoSorter(PackageManager pm){
        this.pm = pm;
    }

    @Override
    public int compare(AppInfo appInfo, AppInfo appInfo2) {
        return appInfo.getActivityInfo().loadLabel(pm).toString().compareToIgnoreCase(
                appInfo2.getActivityInfo().loadLabel(pm).toString()
        );
    }
}
