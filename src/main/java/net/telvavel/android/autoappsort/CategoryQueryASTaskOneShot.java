/*
 * Categorizes a fixed list of apps and stops itself. The given list becomes the work queue, and
 * once as many results as apps have been published the task cancels; with 3 apps, the third update
 * ends the polling loop.
 */
package net.telvavel.android.autoappsort;

import android.content.Context;
import android.content.pm.ActivityInfo;

import java.util.ArrayList;

import net.telvavel.android.autoappsort.model.AppInfo;

public class CategoryQueryASTaskOneShot extends CategoryQueryASTask {

    private int total;
    private int count = 0;

    public CategoryQueryASTaskOneShot(Context context, ArrayList<ActivityInfo> apps) {
        super(context);
        total = apps.size();
        activityInfos = apps;
    }

    @Override
    protected void onProgressUpdate(AppInfo... appInfos) {
        super.onProgressUpdate(appInfos);
        count++;
        if (count == total) {
            this.cancel(true);
        }
    }
}
