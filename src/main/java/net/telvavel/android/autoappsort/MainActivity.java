/*
 * Shows the device's launcher activities grouped into categories and lets the user browse them by
 * category, re-sort single apps, mark categories for merging and create or restore backups. The
 * launcher query is cached in pkgAllAppsList. MSG_START_ANALYZE hands every launcher activity to a
 * CategoryQueryASTask. The task calls back onCatalogAnalyzed once per app, which stores the result
 * in the CategoryManager and counts progress. When the count reaches the expected total,
 * initCatsApps rebuilds the spinner's category list in place and refreshApps reloads the app list
 * for the selected name. The spinner, merge checkbox and list all read the shared fields cats,
 * catsToMerge and the static appInfos.
 */
package net.telvavel.android.autoappsort;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telvavel.android.autoappsort.model.AppInfo;
import net.telvavel.android.autoappsort.model.AppInfoSorter;
import net.telvavel.android.autoappsort.model.CategorySorter;
import net.telvavel.android.autoappsort.utils.BackupManager;
import net.telvavel.android.autoappsort.utils.CategoryManager;
import net.telvavel.android.utils.MyLog;

/**
 * Registers itself as the full-scan task's listener, so onCatalogAnalyzed below receives each
 * analysed app.
 */
public class MainActivity extends AppCompatActivity implements
		CategoryQueryASTask.OnCatalogAnalyzedListener {

	private static final String TAG = "MainActivity";
	/**
	 * Links startActivityForResult for the merge screen to the matching branch in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_MERGE = 10001;

	/**
	 * Holds the activity only through a weak reference, so a queued message does not keep a
	 * finished activity alive. Messages that arrive after the activity is collected are dropped.
	 */
	private static class MessageHandler extends Handler {
		public static final int MSG_INIT_PACKAGES = 1;
		public static final int MSG_START_ANALYZE = 2;
		public static final int MSG_START_CHECK_LICENSE = 3;
		private WeakReference<MainActivity> parentActivity;

		public MessageHandler(final MainActivity activity) {
			parentActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final MainActivity activity = parentActivity.get();
			if (activity == null) {
				return;
			}

			switch (msg.what) {
			// Posted from onCreate, so it runs on the main looper after onCreate returns. It fills
			// pkgAppsList from the cached launcher query.
			case MSG_INIT_PACKAGES: {
				activity.pkgAppsList = activity
						.getAllPackages(activity.getPackageManager());
			}
				break;
			// A full scan first clears every stored category. An AsyncTask can be executed only
			// once, so a task that is no longer PENDING is replaced by a fresh one wired to this
			// activity.
			case MSG_START_ANALYZE:
				activity.cman.clear();
				if (activity.ctask.getStatus() != AsyncTask.Status.PENDING) {
					activity.ctask = new CategoryQueryASTask(activity);
					activity.ctask.setListener(activity);
				}
				// The task is started before the loop below hands it the activities to analyse.
				activity.ctask.execute();
				// This total is the progress maximum and the value onCatalogAnalyzed waits for.
				// For example, 40 launcher activities give a bar of 40 steps, and completion is
				// declared on the 40th callback.
				activity.appCount = activity.pkgAppsList.size();

				activity.progressDialog = new ProgressDialog(activity);
				activity.progressDialog.setTitle("Analyzing");
				activity.progressDialog.setMessage("Analyzing");
				activity.progressDialog.setCancelable(false);
				activity.progressDialog.setMax(activity.appCount);
				activity.progressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				activity.progressDialog.show();

				// Saves the current orientation and locks the screen to NOSENSOR while the
				// non-cancelable progress dialog is up. onCatalogAnalyzed restores the saved value
				// once every app is analysed.
				activity.requestedOrientation = activity
						.getRequestedOrientation();
				activity.setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
				for (ResolveInfo rnfo : activity.pkgAppsList) {
					MyLog.i(TAG,
							"Adding " + rnfo.activityInfo.packageName + "/"
									+ rnfo.activityInfo.name + " to analyze");
					activity.ctask.addActivityInfo(rnfo.activityInfo);
				}
				break;
			case MSG_START_CHECK_LICENSE:
				break;
			default:
				break;
			}
		}
	};

	private Spinner spCats;
	/**
	 * Backs spinAdapter. resetCats refills this same list object, so the adapter sees the new
	 * names after notifyDataSetChanged.
	 */
	private ArrayList<String> cats;
	private ArrayAdapter<String> spinAdapter;
	private AppsAdapter appsAdapter;
	private CheckBox cbToMerge;
	/**
	 * Category names ticked with cbToMerge, without duplicates. They are sent to the merge screen
	 * and cleared only after it returns RESULT_OK.
	 */
	private ArrayList<String> catsToMerge = new ArrayList<>();
	private ListView lvApps;
	private CategoryManager cman;
	List<ResolveInfo> pkgAppsList;
	/**
	 * Launcher-activity query result, filled on the first getAllPackages call and reused for the
	 * rest of the activity's life.
	 */
	private List<ResolveInfo> pkgAllAppsList;
	private int requestedOrientation;
	/**
	 * Expected number of callbacks for the current full scan. appCountAnalyzed counts the
	 * callbacks received and is reset to 0 when the two match.
	 */
	private int appCount = 0;
	private int appCountAnalyzed = 0;
	private ProgressDialog progressDialog = null;
	/**
	 * Static, so every instance of this activity shares the list that is currently shown.
	 */
	protected static ArrayList<AppInfo> appInfos;
	private MessageHandler msgHandler;
	CategoryQueryASTask ctask;
	private String version;
	protected Dialog pickCatDialog;
	private MenuItem mMnuCreateShortcut;
	/**
	 * True between onStart and onStop. It is public static so other code can check whether this
	 * activity is started.
	 */
	public static boolean isOn;
	/**
	 * These dialogs are kept in fields so listeners built before show() can reach the shown
	 * dialog's buttons and view.
	 */
	private AlertDialog mRescanDialog;
	private AlertDialog mBackupDialog;
	/**
	 * Name of the backup row last tapped, or null before any tap. It drives which row is checked
	 * and whether the neutral button reads create or restore.
	 */
	public String mSelectedBackupFile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setTitle(R.string.Categories);

		// Creates the handler before anything can post to it. The package list is loaded by the
		// posted message, not inline.
		msgHandler = new MessageHandler(this);
		msgHandler.sendEmptyMessage(MessageHandler.MSG_INIT_PACKAGES);
		// This first task stays PENDING until the first scan, so MSG_START_ANALYZE can execute it
		// without making a new one.
		ctask = new CategoryQueryASTask(this);
		ctask.setListener(this);
		cman = new CategoryManager(this);

		// Optional name used to preselect a spinner entry by exact string match. If nothing
		// matches, the default selection stays.
		final String passedCatName = getIntent().getStringExtra("category");

		/* initialize ui */
		cbToMerge = (CheckBox) findViewById(R.id.cbToMerge);
		// Keeps catsToMerge in step with the checkbox for the spinner's current name. setChecked
		// calls elsewhere also fire this listener, and the contains guard stops a name from being
		// added twice.
		cbToMerge
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						String name = (String) spCats.getSelectedItem();
						if (isChecked) {
							/* be checked */
							if (!catsToMerge.contains(name)) {
								catsToMerge.add(name);
							}
						} else {
							/* be unchecked */
							for (int i = catsToMerge.size() - 1; i >= 0; i--) {
								if (catsToMerge.get(i).equals(name)) {
									catsToMerge.remove(i);
								}
							}
						}
					}
				});

		spCats = (Spinner) findViewById(R.id.spCategories);
		spCats.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String name = (String) parent.getItemAtPosition(position);
				MyLog.i(TAG, "Selected: " + name);
				// The all-apps entry is not a stored category. Each launcher activity is wrapped
				// in an AppInfo tagged with that name, and both the merge checkbox and the
				// shortcut item are disabled.
				if (name.equals(getString(R.string.all_apps))) {
					cbToMerge.setEnabled(false);
					// The menu item is null until onCreateOptionsMenu has run.
					if (mMnuCreateShortcut != null)
						mMnuCreateShortcut.setEnabled(false);

					pkgAppsList = getAllPackages(getPackageManager());
					// Reuses the shared static list in place, or creates it the first time.
					if (appInfos != null) {
						appInfos.clear();
					} else {
						appInfos = new ArrayList<>();
					}
					for (ResolveInfo rnfo : pkgAppsList) {
						AppInfo.Builder aBuilder = new AppInfo.Builder();
						aBuilder.setActivityInfo(rnfo.activityInfo);
						aBuilder.setCatalog(getString(R.string.all_apps));
						appInfos.add(aBuilder.get());
					}
				} else {
					cbToMerge.setEnabled(true);
					if (mMnuCreateShortcut != null)
						mMnuCreateShortcut.setEnabled(true);
					// Fires the checkbox listener. That only re-adds or removes the same name, so
					// the marks stay consistent.
					cbToMerge.setChecked(catsToMerge.contains(name));
					appInfos = cman.getInfoByCategory(MainActivity.this, name);
				}
				// Sorted with AppInfoSorter, then copied element by element into the adapter by
				// setArray.
				Collections
						.sort(appInfos, new AppInfoSorter(getPackageManager()));
				appsAdapter.setArray(appInfos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		lvApps = (ListView) findViewById(R.id.lvApps);
		appsAdapter = new AppsAdapter(this);
		lvApps.setAdapter(appsAdapter);

		lvApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AppInfo info = (AppInfo) parent.getItemAtPosition(position);
				showAppItemOptions(info);
			}

		});

		// Returning true consumes the long press, so the short-click handler does not also run.
		lvApps.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final AppInfo info = (AppInfo) parent
						.getItemAtPosition(position);
				showReAnalyzeDialog(info);
				return true;
			}
		});

		// A null or empty category list means no scan has been stored yet. In that case the scan
		// button container is shown and the user is asked to start one.
		cats = cman.getCategories();
		if (cats == null || cats.size() == 0) {
			((LinearLayout) findViewById(R.id.llScanBtnContainer))
					.setVisibility(View.VISIBLE);
			showScanDialog();
		} else {
			// Inserting at index 0 only adds the entry. The CategorySorter sort below decides its
			// final position.
			cats.add(0, getString(R.string.all_apps));
			/* sort cats */
			Collections.sort(cats, new CategorySorter(this));
			spinAdapter = new ArrayAdapter<String>(this, R.layout.my_spinner,
					cats);
			spinAdapter
					.setDropDownViewResource(R.layout.simple_dropdown_item);
			spCats.setAdapter(spinAdapter);

			if (passedCatName != null) {
				for (int i = 0; i < spCats.getCount(); i++) {
					if (spCats.getItemAtPosition(i).equals(passedCatName)) {
						spCats.setSelection(i);
						break;
					}
				}
			}
		}

		Button btnScan = (Button) findViewById(R.id.btnScan);
		btnScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showScanDialog();
			}
		});
	}

	/**
	 * Confirming posts MSG_START_ANALYZE, which starts a full rescan of all launcher activities.
	 * Cancel only closes the prompt.
	 */
	private void showScanDialog() {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setMessage(R.string.firstTimePrompt);
		dlgBuilder.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						msgHandler.sendEmptyMessage(MessageHandler.MSG_START_ANALYZE);
						dialog.dismiss();
					}
				});
		dlgBuilder.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dlgBuilder.show();
	}

	/**
	 * Re-analyses a single app with a one-shot task. A non-null result is stored in the manager,
	 * the list is told to redraw, and the progress bar is set to its maximum of 100. A null result
	 * changes nothing.
	 */
	private void showReAnalyzeDialog(final AppInfo info) {
		final ArrayList<ActivityInfo> listInfo = new ArrayList<>();
		listInfo.add(info.getActivityInfo());
		AlertDialog.Builder reAnalyzeDialogBuilder = new AlertDialog.Builder(this);
		reAnalyzeDialogBuilder.setMessage(getString(R.string.Rescan));
		reAnalyzeDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final ProgressBar pb = new ProgressBar(MainActivity.this);
				pb.setMax(100);
				mRescanDialog.setView(pb);
				CategoryQueryASTaskOneShot task = new CategoryQueryASTaskOneShot(MainActivity.this, listInfo);
				task.setListener(new CategoryQueryASTask.OnCatalogAnalyzedListener() {
					@Override
					public void onCatalogAnalyzed(AppInfo info) {
						if (info != null) {
							cman.addInfo(info);
							appsAdapter.notifyDataSetChanged();
							pb.setProgress(100);
						}
					}
				});
				task.execute();
			}
		});
		reAnalyzeDialogBuilder.setNegativeButton(android.R.string.cancel, null);
		// Assigned here from show(). The OK handler reads it only when clicked, which happens
		// after this assignment.
		mRescanDialog = reAnalyzeDialogBuilder.show();
	}

	@Override
	public void onStart() {
		super.onStart();
		isOn = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		isOn = false;
	}

	@Override
	public void onDestroy() {
		// Cancels any running scan with interruption allowed before the activity goes away.
		if (ctask != null) {
			ctask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Items are created with titles only, no ids. onOptionsItemSelected tells them apart by
	 * comparing titles with the same string resources, so renaming a string changes which branch
	 * an item reaches.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem addItem = menu.add(R.string.Merge);
		addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		SubMenu subMenu = menu.addSubMenu(0, 0, 0, "More")
				.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
		subMenu.getItem().setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Kept so the spinner listener can disable shortcut creation while the all-apps entry is
		// selected.
		mMnuCreateShortcut = subMenu.add(R.string.CreateShortcut);
		subMenu.add(getString(R.string.setup_auto_merge));
		subMenu.add(R.string.CreateBackup);
		subMenu.add(getString(R.string.settings));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each branch compares the clicked title with a string resource. Only the first match
		// runs, and every path returns true.
		if (item.getTitle().equals(getString(R.string.CreateShortcut))) {
			Intent intent = new Intent(this, CreateShortcutActivity.class);
			// The shortcut screen receives the spinner's current name under the same "category"
			// extra that onCreate reads.
			intent.putExtra("category", (String) spCats.getSelectedItem());
			startActivity(intent);
		} else if (item.getTitle().equals(getString(R.string.Reset))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.Reset));
			builder.setMessage(getString(R.string.AreYouSure));
			builder.setPositiveButton(getString(android.R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reset starts a full scan, and that scan clears all stored categories
							// before analysing.
							msgHandler
									.sendEmptyMessage(MessageHandler.MSG_START_ANALYZE);
							dialog.dismiss();
						}
					});

			builder.setNegativeButton(getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		} else if (item.getTitle().equals(getString(R.string.Merge))) {
			Intent intent = new Intent(this, CatMergeActivity.class);
			// Sends the ticked names as a serializable ArrayList extra. The result arrives in
			// onActivityResult under REQUEST_CODE_MERGE.
			intent.putExtra("catsToMerge", catsToMerge);
			startActivityForResult(intent, REQUEST_CODE_MERGE);
		} else if (item.getTitle().equals(getString(R.string.About))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.About);
			// Builds a string such as "<app name> v<versionName>", with "Unknown" if the package
			// lookup fails. The field is reused by the feedback mail's subject and body.
			version = getString(R.string.app_name) + " v";
			try {
				version += getPackageManager().getPackageInfo(getPackageName(),
						0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				version += "Unknown";
			}
			builder.setMessage(version + "\n\n" + getString(R.string.brief));
			builder.setNeutralButton(R.string.Feedback,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Builds a send intent with the address in an EXTRA_EMAIL array and
							// shows a chooser for the user to pick the app that sends it.
							Intent mailintent = new Intent(Intent.ACTION_SEND);
							mailintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mailintent.setType("text/html");
							mailintent
									.putExtra(
											Intent.EXTRA_EMAIL,
											new String[]{getString(R.string.about_EmailAddr)});
							mailintent.putExtra(Intent.EXTRA_SUBJECT,
									getString(R.string.about_EmailTitle) + " " + version);
							mailintent.putExtra(Intent.EXTRA_TEXT, getString(R.string.about_EmailTitle) + " " + version);
							startActivity(Intent.createChooser(mailintent, null));
						}
					});

			builder.show();
		} else if (item.getTitle().equals(getString(R.string.CreateBackup))) {
			showBackupDialog();

		} else if (item.getTitle().equals(getString(R.string.setup_auto_merge))) {
			startActivity(new Intent(MainActivity.this, AutoMergeSettingsActivity.class));
		} else if (item.getTitle().equals(getString(R.string.settings))) {
			startActivity(new Intent(this, SettingsActivity.class));
		}
		return true;
	}

	/**
	 * Lists existing backups, with a leading placeholder row for a new backup. Tapping a row
	 * records its name and relabels the neutral button create or restore. The neutral button then
	 * acts on whichever label it shows.
	 */
	private void showBackupDialog() {
		/** dump existing backup files **/
		final BackupManager bkManager = BackupManager.getInstance(this);
		List<File> files = bkManager.getBackupFiles();
		for (File f : files) {
			MyLog.i(TAG, "bkfiles: " + f.getName());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The placeholder File is used only through getName(), which yields the new_backup string.
		// That name is how its row is recognised.
		ArrayList<File> backupFiles = bkManager.getBackupFiles();
		backupFiles.add(0, new File("/data/", getString(R.string.new_backup)));
		ArrayAdapter<File> backupAdapter = new ArrayAdapter<File>(this,
				android.R.layout.simple_list_item_single_choice, backupFiles) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The single-choice layout's root is a CheckedTextView, so the cast gives access
				// to setChecked.
				CheckedTextView tv = (CheckedTextView)
						super.getView(position, convertView, parent);
				final File f = getItem(position);
				tv.setText(f.getName());
				// The tap is handled on the row view itself. The item listener passed to
				// setAdapter below does nothing.
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mSelectedBackupFile = f.getName();
						if (mSelectedBackupFile.equals(getString(R.string.new_backup))) {
							mBackupDialog.getButton(AlertDialog.BUTTON_NEUTRAL).
									setText(getString(R.string.create));
						} else {
							mBackupDialog.getButton(AlertDialog.BUTTON_NEUTRAL).
									setText(getString(R.string.restore));
						}
						// Redraws every row so the check follows the stored name. The row whose
						// file name equals mSelectedBackupFile is checked and all others are
						// cleared.
						notifyDataSetChanged();
					}
				});
				if (mSelectedBackupFile != null && mSelectedBackupFile.equals(f.getName())) {
					tv.setChecked(true);
				} else {
					tv.setChecked(false);
				}
				return tv;
			}
		};
		// Dismisses on release of the back key. It returns true for every key, so no key event
		// gets the dialog's default handling.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP &&
						event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				return true;
			}
		});
		builder.setAdapter(backupAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setNeutralButton(getString(R.string.create),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Chooses the action by the button's current label. Restore joins the
						// backup directory, "/" and the selected name, then kills this process
						// with its own pid. The dismiss after it is therefore reached only after
						// creating a backup.
						if (mBackupDialog.getButton(AlertDialog.BUTTON_NEUTRAL).
								getText().toString().equals(getString(R.string.create))) {
							bkManager.createBackup();
						} else {
							bkManager.recoverFromBackup(
									bkManager.getBackupDirectory() + "/" + mSelectedBackupFile);
							android.os.Process.killProcess(android.os.Process.myPid());
						}
						dialog.dismiss();
					}

				});
		mBackupDialog = builder.show();
		// Taps outside the dialog do not close it; only the button or the back key does.
		mBackupDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful merge clears the marks and rebuilds the spinner and list. Any other
		// result keeps the ticked names.
		switch (requestCode) {
		case REQUEST_CODE_MERGE:
			if (resultCode == RESULT_OK) {
				catsToMerge.clear();
				initCatsApps();
			}
			break;
		}
	}

	/**
	 * Called once per analysed app during a full scan. Each call stores the info, advances the bar
	 * and shows the app's label. For example, with appCount 3 the third call rebuilds the UI,
	 * dismisses the dialog, restores the saved orientation, cancels the task and resets the
	 * counter for the next scan.
	 */
	@Override
	public void onCatalogAnalyzed(AppInfo info) {
		((LinearLayout) findViewById(R.id.llScanBtnContainer))
				.setVisibility(View.GONE);
		cman.addInfo(info);
		appCountAnalyzed++;
		progressDialog.setProgress(appCountAnalyzed);
		progressDialog
				.setMessage(info.getActivityInfo().loadLabel(getPackageManager()));
		if (appCountAnalyzed == appCount) {
			MyLog.i(TAG, "Analyzation finished!");
			initCatsApps();
			progressDialog.dismiss();
			this.setRequestedOrientation(requestedOrientation);
			ctask.cancel(true);
			appCountAnalyzed = 0;
		}
	}

	/**
	 * Rebuilds cats, then reloads appInfos for the selected name in the same way the spinner
	 * listener does. It also syncs the merge checkbox with that name.
	 */
	private void refreshApps() {
		MyLog.i(TAG, "refreshApps()");
		resetCats();
		// The selection can point past the end once categories have been merged or emptied away.
		if (spCats.getSelectedItemPosition() >= cats.size())
			spCats.setSelection(0);
		String catName = (String) spCats.getSelectedItem();
		if (catName.equals(getString(R.string.all_apps))) {
			pkgAppsList = getAllPackages(getPackageManager());
			if (appInfos != null) {
				appInfos.clear();
			} else {
				appInfos = new ArrayList<>();
			}
			for (ResolveInfo rnfo : pkgAppsList) {
				AppInfo.Builder aBuilder = new AppInfo.Builder();
				aBuilder.setActivityInfo(rnfo.activityInfo);
				aBuilder.setCatalog(getString(R.string.all_apps));
				appInfos.add(aBuilder.get());
			}
		} else {
			appInfos = cman.getInfoByCategory(this, catName);
		}

		Collections.sort(appInfos, new AppInfoSorter(getPackageManager()));
		Collections.sort(cats, new CategorySorter(this));
		spinAdapter.notifyDataSetChanged();
		appsAdapter.setArray(appInfos);
		cbToMerge.setChecked(catsToMerge.contains(catName));
	}

	// Init categories according to internal category manager
	private void initCatsApps() {
		// dumpStack logs the calling path. If the manager has no categories, it returns before
		// touching the spinner. spinAdapter is null only when onCreate found no categories, so the
		// adapter is created here after the first scan.
		MyLog.w(TAG, "initCatsApps");
		MyLog.dumpStack(TAG);
		resetCats();
		if (cats == null || cats.size() == 0) {
			MyLog.w(TAG, "No existing catalog!");
			return;
		}

		if (spinAdapter == null) {
			spinAdapter = new ArrayAdapter<String>(this, R.layout.my_spinner,
					cats);
			spinAdapter
					.setDropDownViewResource(R.layout.simple_dropdown_item);
			spCats.setAdapter(spinAdapter);
		}
		spinAdapter.notifyDataSetChanged();
		refreshApps();
	}

	/**
	 * Refills the existing list object so spinAdapter keeps pointing at it. The all-apps entry is
	 * appended and then placed by the CategorySorter sort.
	 */
	private void resetCats() {
		cats.clear();
		cats.addAll(cman.getCategories());
		cats.add(getString(R.string.all_apps));
		Collections.sort(cats, new CategorySorter(this));
	}

	/**
	 * Uses a local copy of the categories plus the new-category and ignore entries, sorted. The
	 * new-category entry opens a name prompt. Any other entry is assigned directly, and the
	 * spinner and list are rebuilt.
	 */
	private void showAppItemOptions(final AppInfo appInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.AssignTo));
		builder.setCancelable(true);
		ListView view = new ListView(this);
		ArrayList<String> cats = cman.getCategories();
		cats.add(getString(R.string.new_category));
		cats.add(getString(R.string.cat_ignore));
		Collections.sort(cats, new CategorySorter(this));
		view.setAdapter(new ArrayAdapter<String>(this,
				R.layout.simple_list_item, cats));

		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Shared by the text watcher and the OK handler, so OK uses the latest typed name.
			String newCatName;

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				TextView tv = (TextView) view;
				if (tv.getText().toString().equals(getString(R.string.new_category))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.this);
					builder.setTitle(getString(R.string.new_category_dialog_title));
					final EditText input = new EditText(MainActivity.this);
					// Prefilled with the spinner's current name and fully selected, so typing
					// replaces it.
					input.setText((String) spCats.getSelectedItem());
					input.selectAll();
					newCatName = input.getText().toString();
					input.addTextChangedListener(new TextWatcher() {

						@Override
						public void afterTextChanged(Editable s) {
							// newCatName starts as the prefilled name and follows each edit.
							newCatName = s.toString();
						}

						@Override
						public void beforeTextChanged(CharSequence s,
													  int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence s,
												  int start, int before, int count) {

						}
					});
					builder.setView(input);
					builder.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									// Moves this package/activity pair to the typed name.
									// initCatsApps then rebuilds the spinner so a new name appears
									// in it.
									cman.changeAppCategory(appInfo
											.getActivityInfo().packageName, appInfo
											.getActivityInfo().name, newCatName);
									initCatsApps();
									dialog.dismiss();
								}
							});
					builder.setNegativeButton(getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.cancel();
								}
							});
					builder.setCancelable(true);
					builder.show();
				} else {
					// The tapped entry's text becomes the category name, including the ignore
					// entry's text.
					cman.changeAppCategory(appInfo.getActivityInfo().packageName,
							appInfo.getActivityInfo().name, tv.getText()
									.toString());
					/* refresh spinner list & app list */
					initCatsApps();
					refreshApps();
				}
				// Closes the picker in both branches. The name prompt is a separate dialog and
				// stays open.
				pickCatDialog.dismiss();
			}
		});
		// Below Honeycomb the list gets an explicit background color.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			view.setBackgroundColor(getResources().getColor(R.color.background_floating_material_light));
		}
		builder.setView(view);

		pickCatDialog = builder.create();
		pickCatDialog.show();
	}

	/**
	 * Non-cancelable notice whose OK button finishes this activity.
	 */
	public void showLicenseWarning(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Sorry");
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setNeutralButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.finish();
					}
				});
		builder.show();
	}

	/**
	 * Returns every activity matching MAIN with the LAUNCHER category. The query runs once and
	 * every later call returns the cached list.
	 */
	private List<ResolveInfo> getAllPackages(PackageManager pm) {
		if (pkgAllAppsList == null) {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			pkgAllAppsList = getPackageManager().queryIntentActivities(
					mainIntent, 0);
		}
		return pkgAllAppsList;
	}

	/**
	 * Passes layout 0 because getView inflates appitem_layout itself.
	 */
	class AppsAdapter extends ArrayAdapter<AppInfo> {

		public AppsAdapter(Context context) {
			super(context, 0);
		}

		/**
		 * Copies the elements into the adapter's own storage, so later changes to the passed list
		 * show only after another setArray call.
		 */
		public void setArray(ArrayList<AppInfo> array) {
			this.clear();
			for (int i = 0; i < array.size(); i++) {
				this.add(array.get(i));
			}
			this.notifyDataSetChanged();
		}

		class ViewHolder {
			TextView tvLabel;
			ImageView ivIcon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is offered. The ViewHolder stored as the
			// tag saves the findViewById lookups on reuse.
			if (convertView == null) {
				convertView = View.inflate(MainActivity.this,
						R.layout.appitem_layout, null);
				holder = new ViewHolder();
				holder.tvLabel = (TextView) convertView
						.findViewById(R.id.tvLabel);
				holder.ivIcon = (ImageView) convertView
						.findViewById(R.id.ivIcon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AppInfo info = getItem(position);
			ActivityInfo aInfo = info.getActivityInfo();
			String catName = null;
			// Only in the all-apps view is the label suffixed with the stored category, as in
			// "Maps {Travel}". Elsewhere, or when the lookup returns null, the plain label is
			// shown.
			String currentType = (String) spCats.getSelectedItem();
			if (currentType.equals(
					MainActivity.this.getString(R.string.all_apps))) {
				// Creates the manager lazily if it is still null when a row is drawn.
				if (cman == null) {
					cman = new CategoryManager(getContext());
				}
				catName = cman.getCategoryByPackageName(aInfo.packageName);
			}
			if (catName != null) {
				holder.tvLabel.setText(aInfo.loadLabel(getPackageManager()) + " {" + catName + "}");
			} else {
				holder.tvLabel.setText(aInfo.loadLabel(getPackageManager()));
			}
			// The icon is loaded from the package manager each time a row is bound.
			Drawable drawable = aInfo.loadIcon(MainActivity.this.getPackageManager());
			holder.ivIcon.setImageDrawable(drawable);
			return convertView;
		}
	}
}
