/*
 * Lets the user pick an app category and turns it into a launcher shortcut that opens
 * DrawerActivity for that category. The shortcut's icon is a collage of the category's first three
 * app icons. A click on a list row queues three messages on a Handler created on the UI thread.
 * The preview message fills the collage views and shows a spinner. The capture message copies the
 * collage's drawing cache into bmpCollage. Two seconds later addShortcutToLauncher scales that
 * bitmap, either returns the shortcut as the activity result or broadcasts an install request, and
 * finishes. bmpCollage and pd are the state the handler and the activity share.
 */
package net.telvavel.android.autoappsort;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import net.telvavel.android.autoappsort.model.AppInfo;
import net.telvavel.android.autoappsort.model.AppInfoSorter;
import net.telvavel.android.autoappsort.model.CategorySorter;
import net.telvavel.android.autoappsort.utils.CategoryManager;
import net.telvavel.android.utils.MyLog;

@SuppressWarnings("PMD.ShortVariable")
public class ShortcutConfigActivity extends Activity {

	private static final String TAG = "ShortcutConfigActivity";

	private CategoryManager cman;

	private ListView lvCats;

	private MessageHandler msgHandler;

	public ProgressDialog pd;

	/**
	 * True unless the starting intent carries "in-app" set to true; it decides between returning
	 * the shortcut as a result and broadcasting it.
	 */
	private boolean isStandard;

	/**
	 * Snapshot of the collage layout taken by MSG_GENERATE_ICON; it stays null until that message
	 * runs, and addShortcutToLauncher reads its size.
	 */
	public Bitmap bmpCollage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shortcut_config_layout);

		// A missing extra defaults to false, so a caller that doesn't set it gets the
		// result-returning path.
		isStandard = !getIntent().getBooleanExtra("in-app", false);

		cman = new CategoryManager(this);
		msgHandler = new MessageHandler(this);

		ArrayList<String> cats = cman.getCategories();
		Collections.sort(cats, new CategorySorter(this));

		lvCats = (ListView) findViewById(R.id.lvCats);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, cats);

		lvCats.setAdapter(dataAdapter);
		lvCats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				// Rows use simple_list_item_1, whose root view is a TextView, so the clicked row
				// itself carries the category name.
				TextView item = (TextView) v;

				Message msgGenerateIcon = new Message();
				msgGenerateIcon.what = MessageHandler.MSG_GENERATE_ICON;
				msgGenerateIcon.obj = item.getText().toString();

				Message msgAddShortcut = new Message();
				msgAddShortcut.what = MessageHandler.MSG_ADD_SHORTCUT;
				msgAddShortcut.obj = item.getText().toString();

				Message msgGeneratePreview = new Message();
				msgGeneratePreview.what = MessageHandler.MSG_GENERATE_PREVIEW;
				msgGeneratePreview.obj = item.getText().toString();

				// Preview first, then collage capture, then the shortcut after 2 seconds.
				// MSG_ADD_SHORTCUT must come after the capture, because addShortcutToLauncher
				// reads bmpCollage.
				msgHandler.sendMessage(msgGeneratePreview);
				msgHandler.sendMessage(msgGenerateIcon);
				msgHandler.sendMessageDelayed(msgAddShortcut, 2000);
			}
		});
	}

	/**
	 * Static and holding only a weak reference, so queued messages, including the delayed one,
	 * don't keep the activity reachable after it is gone.
	 */
	private static class MessageHandler extends Handler {

		private WeakReference<ShortcutConfigActivity> parentActivity;

		public static final int MSG_GENERATE_PREVIEW = 1;
		public static final int MSG_GENERATE_ICON = 2;
		public static final int MSG_ADD_SHORTCUT = 3;

		public MessageHandler(ShortcutConfigActivity p) {
			parentActivity = new WeakReference<ShortcutConfigActivity>(p);
		}

		@Override
		public void handleMessage(Message msg) {
			ShortcutConfigActivity p = parentActivity.get();
			// If the activity has been collected while messages were still queued, they are
			// dropped.
			if (p == null)
				return;

			String cat = null;
			ImageView icon1;
			ImageView icon2;
			ImageView icon3;

			switch (msg.what) {
			case MSG_GENERATE_ICON:
				RelativeLayout rlCollage = (RelativeLayout) p
						.findViewById(R.id.rlCollage);
				rlCollage.setDrawingCacheEnabled(true);
				// Keeps the cached bitmap of the whole collage layout, including the icons set by
				// the preview message handled just before.
				p.bmpCollage = rlCollage.getDrawingCache(true);
				break;
			case MSG_GENERATE_PREVIEW:
				RelativeLayout rl = (RelativeLayout) p.findViewById(R.id.rlCollage);
				rl.setDrawingCacheEnabled(true);
				icon1 = (ImageView) p.findViewById(R.id.ivCollage1);
				icon2 = (ImageView) p.findViewById(R.id.ivCollage2);
				icon3 = (ImageView) p.findViewById(R.id.ivCollage3);

				cat = (String) msg.obj;
				ArrayList<AppInfo> apps = p.cman.getInfoByCategory(p, cat);
				PackageManager pm = p.getPackageManager();

				// Sorting before picking means the collage shows the first three apps in
				// AppInfoSorter order.
				Collections.sort(apps, new AppInfoSorter(p.getPackageManager()));

				if (apps.size() > 0)
					icon1.setImageDrawable(apps.get(0).getActivityInfo()
							.loadIcon(pm));

				// The second and third slots are cleared when there is no app for them, so icons
				// from a previously clicked category don't remain.
				if (apps.size() > 1)
					icon2.setImageDrawable(apps.get(1).getActivityInfo()
							.loadIcon(pm));
				else
					icon2.setImageDrawable(null);

				if (apps.size() > 2)
					icon3.setImageDrawable(apps.get(2).getActivityInfo()
							.loadIcon(pm));
				else
					icon3.setImageDrawable(null);
				// The spinner covers the two-second wait and is dismissed in onDestroy after
				// addShortcutToLauncher calls finish.
				p.pd = new ProgressDialog(p);
				p.pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

				p.pd.setMessage(p.getString(R.string.Preparing));
				p.pd.show();
				break;
			case MSG_ADD_SHORTCUT:
				cat = (String) msg.obj;
				p.addShortcutToLauncher(cat);
			}
		}
	}

	/**
	 * Builds a shortcut named after the category whose intent starts DrawerActivity with the
	 * "category" extra, and attaches the collage scaled to 48dp wide.
	 */
	void addShortcutToLauncher(String cat) {
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, cat);
		Intent intentDrawerActivity = new Intent(this.getBaseContext(),
				DrawerActivity.class);
		intentDrawerActivity.putExtra("category", cat);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentDrawerActivity);

		// The factor turns 48dp into pixels and divides it by the collage width: with density 2.0
		// and a 300px wide collage, r = 96 / 300 = 0.32. Using the same factor on both axes keeps
		// the aspect ratio.
		float scale = getResources().getDisplayMetrics().density;

		// Scale the collage to a 48dp wide icon
		float r = 48f * scale / bmpCollage.getWidth();
		Matrix matrix = new Matrix();
		matrix.postScale(r, r);

		MyLog.i(TAG, "w: " + bmpCollage.getWidth() + " h: "
				+ bmpCollage.getHeight());

		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(bmpCollage, 0, 0,
				bmpCollage.getWidth(), bmpCollage.getHeight(), matrix, false));

		// On a standard launch the caller that asked for a shortcut receives it through the
		// result. From inside the app it is broadcast with the launcher's install action instead.
		if (isStandard) {
			setResult(RESULT_OK, intent);
		} else {

			Toast.makeText(this, "Creating folder for " + cat + " on desktop",
					Toast.LENGTH_LONG).show();

			intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			sendBroadcast(intent);
		}

		// Finishing here also leads to onDestroy, which dismisses the spinner.
		finish();
	}

	/**
	 * Builds the same name, target intent and scaled icon as addShortcutToLauncher. It sends them
	 * as a broadcast without setting an action or a result, and without finishing.
	 */
	void addShortcutToLauncher_alt(String cat) {
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, cat);
		Intent intentDrawerActivity = new Intent(this.getBaseContext(),
				DrawerActivity.class);
		intentDrawerActivity.putExtra("category", cat);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentDrawerActivity);

		float scale = getResources().getDisplayMetrics().density;

		float r = 48f * scale / bmpCollage.getWidth();
		Matrix matrix = new Matrix();
		matrix.postScale(r, r);

		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(bmpCollage, 0, 0,
				bmpCollage.getWidth(), bmpCollage.getHeight(), matrix, false));

		sendBroadcast(intent);
	}

	@Override
	protected void onDestroy() {
		// pd is only set once a preview has run, so it can still be null here.
		if (pd != null)
			pd.dismiss();
		super.onDestroy();
	}

}
