/*
 * Categorizes apps on a background thread. Callers queue ActivityInfo entries with
 * addActivityInfo, and doInBackground takes them one at a time, asks the shared AnalyzerManager
 * for a category by package name, and publishes an AppInfo pairing the entry with that category.
 * Each result is handed on the UI thread to the registered OnCatalogAnalyzedListener. The task
 * keeps polling until it is cancelled.
 */
package net.telvavel.android.autoappsort;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telvavel.android.autoappsort.analyzer.AnalyzerManager;
import net.telvavel.android.autoappsort.analyzer.AutoMergePostAnalyzer;
import net.telvavel.android.autoappsort.analyzer.GooglePlayAnalyzer;
import net.telvavel.android.autoappsort.analyzer.GooglePlayGamesAnalyzer2;
import net.telvavel.android.autoappsort.analyzer.HumbleBundleAnalyzer;
import net.telvavel.android.autoappsort.analyzer.StockAppsAnalyzer;
import net.telvavel.android.autoappsort.model.AppInfo;
import net.telvavel.android.autoappsort.utils.PrefManager;
import net.telvavel.android.utils.MyLog;

public class CategoryQueryASTask extends AsyncTask<Void, AppInfo, Void> {

    private static final String TAG = "CategoryQueryASTask";
    // The UI thread adds entries while the background loop takes them, so access is synchronized.
    protected List<ActivityInfo> activityInfos = Collections.synchronizedList(new ArrayList<>());
    private OnCatalogAnalyzedListener listener = null;
    private AnalyzerManager am = AnalyzerManager.getInstance();
    private String strCatUncategorized;

    /**
     * Configures the manager from the stored user locale, defaulting to "en_US", then registers
     * three analyzers and two post-analyzers, and caches the localized uncategorized label.
     */
    public CategoryQueryASTask(Context context) {
        PrefManager pm = PrefManager.getInstance(context);
        String currUserLocale = pm.getStringPref(context.getString(R.string.pref_key_user_locale), "en_US");
        am.setLanguageCode(currUserLocale);

        am.addAnalyzer(new GooglePlayAnalyzer());
        am.addAnalyzer(new StockAppsAnalyzer());
        am.addAnalyzer(new HumbleBundleAnalyzer());

        am.addPostAnalyzer(new GooglePlayGamesAnalyzer2());
        am.addPostAnalyzer(new AutoMergePostAnalyzer());

        strCatUncategorized = context.getString(R.string.cat_uncategorized);
    }

    public void addActivityInfo(ActivityInfo activityInfo) {
        activityInfos.add(activityInfo);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs until cancelled. cancel(true) interrupts the sleep below, the exception is caught,
        // and the loop then sees isCancelled and returns.
        while (!isCancelled()) {
            // Get some activityInfo
            if (activityInfos.size() > 0) {
                ActivityInfo activityInfo = activityInfos.get(0);

                String uniqueId = activityInfo.packageName;

                // The head entry is removed once read, so each queued app is analyzed once.
                activityInfos.remove(0);

                MyLog.i(TAG, "Analyzing " + uniqueId);
                String strCategory = am.getCategory(uniqueId);

                // A null or empty answer from the analyzers files the app under the uncategorized
                // label.
                if (strCategory == null || strCategory.equals("")) {
                    strCategory = strCatUncategorized;
                }

                MyLog.i(TAG, ">>>>>>>>>> PKG: " + uniqueId + " CAT: |" + strCategory + "|");

                AppInfo.Builder builder = new AppInfo.Builder();
                builder.setCatalog(strCategory).setActivityInfo(activityInfo);
                publishProgress(builder.get());
                continue;
            } else {
                try {
                    // With nothing queued, the thread waits one second before checking again.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    @Override
    protected void onProgressUpdate(AppInfo... appInfos) {
        // publishProgress is called with a single AppInfo, so only the first element is present.
        // Results are dropped when no listener is set.
        AppInfo appInfo = appInfos[0];
        MyLog.i(TAG, "onProgressUpdate: " + appInfo.getActivityInfo().packageName + " => " + appInfo.getCatalog());

        if (getListener() != null) {
            getListener().onCatalogAnalyzed(appInfo);
        }
    }

    protected OnCatalogAnalyzedListener getListener() {
        return this.listener;
    }

    public void setListener(OnCatalogAnalyzedListener listener) {
        this.listener = listener;
    }

    public interface OnCatalogAnalyzedListener {
        public void onCatalogAnalyzed(AppInfo appInfo);
    }
}
