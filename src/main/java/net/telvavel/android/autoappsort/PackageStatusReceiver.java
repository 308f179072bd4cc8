/*
 * Keeps CategoryManager's app-category records in step with package broadcasts. A removal drops
 * the package's records. Otherwise, each launcher activity of the package is stored as
 * uncategorized, then analyzed by CategoryQueryASTaskOneShot, and every result is saved and
 * announced with a toast and a notification. Nothing is done while no category exists, and
 * changed, replaced and replacing-package broadcasts are ignored.
 */
package net.telvavel.android.autoappsort;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.telvavel.android.autoappsort.model.AppInfo;
import net.telvavel.android.autoappsort.utils.CategoryManager;
import net.telvavel.android.autoappsort.utils.NotificationManager;
import net.telvavel.android.utils.MyLog;

public class PackageStatusReceiver extends BroadcastReceiver {
	private static final String TAG = "PackageStatusReceiver";

	private CategoryManager cman;

	@Override
	public void onReceive(final Context context, Intent intent) {
		// get an instance of CategoryManager
		cman = new CategoryManager(context);

		// no need if no category exists
		ArrayList<String> categories = cman.getCategories();
		// With no categories yet, nothing is recorded, so installs and removals before the first
		// sort are skipped.
		if (categories.size() == 0) {
			MyLog.d(TAG, "Category Empty");
			return;
		}

		// get action type
		String action = intent.getAction();
		MyLog.d(TAG, action);

		Uri data = intent.getData();
		MyLog.d(TAG, data.toString());
		// For a URI like package:com.example.app, the scheme-specific part is the package name.
		String pkgName = data.getEncodedSchemeSpecificPart();
		MyLog.d(TAG, "pkgName: " + pkgName);


		if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return; // Ignore when replacing package
		} else if (action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
			return;
		} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			return;
		} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return; // Ignore when replacing package
			// Handling of a removal ends here; added and any other actions go on to the analysis.
			cman.removePackage(pkgName);
			return;
		}

		PackageManager pm = context.getPackageManager();
		Intent rIntent = new Intent(Intent.ACTION_MAIN, null);
		rIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// All launcher activities on the device are queried and then filtered by package name,
		// because one package can have several.
		List<ResolveInfo> rInfos = pm.queryIntentActivities(rIntent, 0);
		ArrayList<ActivityInfo> aInfos = new ArrayList<>();
		for (ResolveInfo rInfo : rInfos) {
			if (rInfo.activityInfo.packageName.equals(pkgName)) {
				AppInfo.Builder appInfoBuilder = new AppInfo.Builder();
				appInfoBuilder.setActivityInfo(rInfo.activityInfo);
				appInfoBuilder.setCatalog(context.getString(R.string.cat_uncategorized));
				// Each activity is stored as uncategorized first, so the app is listed somewhere
				// while the analysis runs.
				cman.addInfo(appInfoBuilder.get()); // save appinfo temporarily
				aInfos.add(rInfo.activityInfo);
			}
		}

		// A package without launcher activities has nothing to analyze.
		if (aInfos.isEmpty()) return;
		// The broadcast stays pending until every activity is analyzed, so the process is kept
		// alive for the task.
		final PendingResult pendingResult = goAsync();
		final int total = aInfos.size();
		CategoryQueryASTaskOneShot task = new CategoryQueryASTaskOneShot(context, aInfos);
		task.setListener(new CategoryQueryASTask.OnCatalogAnalyzedListener() {
			int analyzed = 0;

			@Override
			public void onCatalogAnalyzed(AppInfo info) {
				// Save App-category relation
				cman.addInfo(info);

				String content = info.getActivityInfo().loadLabel(context.getPackageManager()).toString();
				Toast.makeText(context, content + " >> " + info.getCatalog(), Toast.LENGTH_LONG).show();
				NotificationManager.getInstance(context).showNotification(info,
					content, content + " is assigned to " + info.getCatalog()
						+ " category");
				// Counts the results; for example, with a total of 2 the broadcast is finished
				// after the second analyzed activity.
				if (++analyzed == total) pendingResult.finish();
			}
		});
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
