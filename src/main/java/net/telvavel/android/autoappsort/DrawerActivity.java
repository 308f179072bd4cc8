/*
 * Shows the apps of one category, passed as the "category" intent extra, in a grid inside a
 * dialog-styled window. onCreate reads the category, loads its apps through CategoryManager, sorts
 * them and hands them to AppsAdapter. getView fills each label at once and starts an
 * IconDisplayTask for that cell, which loads the icon off the main thread. A tap launches the app;
 * a long press opens an options dialog to assign the app to an existing or new category or to
 * uninstall it. The activity finishes whenever it is paused, after a launch and after a
 * reassignment, so each opening rebuilds the grid from current data.
 */
package net.telvavel.android.autoappsort;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import net.telvavel.android.autoappsort.model.AppInfo;
import net.telvavel.android.autoappsort.model.AppInfoSorter;
import net.telvavel.android.autoappsort.model.CategorySorter;
import net.telvavel.android.autoappsort.utils.CategoryManager;
import net.telvavel.android.autoappsort.utils.PrefManager;

public class DrawerActivity extends Activity {
	private static final String TAG = "DrawerActivity";

	private GridView gridView;
	private PackageManager pm;

	private CategoryManager cman;

	private String category;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView to take effect; the
		// light dialog theme is used unless the preference is turned off, since it defaults to
		// true.
		if (PrefManager.getInstance(this).getBooleanPref(getString(R.string.pref_key_drawer_light_theme), true)) {
			super.setTheme(R.style.NoTitleDialogLight);
		}
		// Zero animations make the window appear without the system transition; on Lollipop and
		// later the circular reveal in onAttachedToWindow plays instead.
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawer_layout);

		gridView = findViewById(R.id.gridView1);
		pm = getPackageManager();
		cman = new CategoryManager(this);

		// Set Title
		Intent intent = getIntent();
		// Null when the extra is missing; the value serves as the title, as the key for the app
		// lookup and as the prefilled text for a new category name.
		category = intent.getStringExtra("category");
		final TextView tvTitle = findViewById(R.id.tvDrawerTitle);
		setTitle(category);
		tvTitle.setText(category);
		// Tapping the title opens MainActivity on this category and closes the drawer.
		tvTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(DrawerActivity.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("category", category);
				startActivity(intent);
				finish();
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// While the title is pressed its elevation drops to zero, and the saved value comes
			// back on release to give a pressed look; returning false lets the click listener
			// still receive the tap.
			tvTitle.setOnTouchListener(new View.OnTouchListener() {
				float elevation = 0;

				@Override
				public boolean onTouch(View arg0, MotionEvent e) {
					if (e.getAction() == MotionEvent.ACTION_DOWN) {
						elevation = tvTitle.getElevation();
						tvTitle.setElevation(0);
					} else if (e.getAction() == MotionEvent.ACTION_UP) {
						tvTitle.setElevation(elevation);
					}
					return false;
				}
			});
		}

		// The list is sorted in place before the adapter gets it, and both item listeners index
		// this same list, so a grid position always matches a list index.
		final ArrayList<AppInfo> infos = cman.getInfoByCategory(this, category);
		Collections.sort(infos, new AppInfoSorter(this.getPackageManager()));
		AppsAdapter adapter = new AppsAdapter(this, 0, infos);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				AppInfo info = infos.get(position);
				// The intent names the exact launcher activity by package and class; NEW_TASK
				// starts it in its own task, and the drawer then closes.
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(info.getActivityInfo().packageName,
					info.getActivityInfo().name));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);
				finish();
			}
		});

		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Returning true consumes the long press, so no item click follows it.
				AppInfo info = infos.get(position);
				showAppOptionDialog(info);
				return true;
			}
		});
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Clipping to the outline keeps the content inside the background's outline while the
			// reveal grows.
			final View v = findViewById(R.id.llDrawerBackground);
			v.setClipToOutline(true);
			v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					// The listener removes itself at once, so the reveal plays only on the first
					// layout pass, when the size is known.
					v.removeOnLayoutChangeListener(this);

					// get the center for the clipping circle
					int cx = (v.getLeft() + v.getRight()) / 2;
					int cy = (v.getTop() + v.getBottom()) / 2;
					// get the final radius for the clipping circle
					float dx = v.getWidth();
					float dy = v.getHeight();
					// The larger side is used as the radius from the center, which covers the
					// whole view; for example, a 600 by 400 view grows a circle from 0 to 600
					// pixels.
					float finalRadius = Math.max(dx, dy);

					Animator anim = ViewAnimationUtils.createCircularReveal(v,
						cx, cy, 0, finalRadius);
					// make the view visible and start the animation
					v.setVisibility(View.VISIBLE);
					anim.start();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on every pause closes the drawer whenever the user leaves it, including when a
		// launched app or the uninstall screen comes to the front.
		finish();
	}

	/**********************
	 * APP OPTIONS
	 **********************/

	private void showAppOptionDialog(final AppInfo appInfo) {
		// Build Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_options));
		builder.setCancelable(true);

		// Build List
		ArrayList<String> alItems = new ArrayList<>();
		// Assign to is always offered; uninstall is added only for apps whose ApplicationInfo
		// lacks the system flag.
		alItems.add(getString(R.string.AssignTo));

		try
		{
			PackageManager pm = getPackageManager();
			ApplicationInfo ai = pm
				.getApplicationInfo(appInfo.getActivityInfo().packageName, 0);
			if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				alItems.add(getString(R.string.uninstall));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package can no longer be found, no options dialog is shown at all.
			return;
		}

		ListView listView = new ListView(this);
		listView
			.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				alItems));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				TextView tv = (TextView) view;
				// Items are matched by their displayed text, so the two option labels must differ.
				if (tv.getText().toString().equals(getString(R.string.AssignTo))) {
					showAssignToDialog(appInfo);
				} else if (tv.getText().toString().equals(getString(R.string.uninstall))) {
					// The drawer is finished before the uninstall screen starts; the URI takes the
					// form package:<name>.
					finish();
					Intent deleteIntent = new Intent(Intent.ACTION_DELETE, Uri.fromParts(
						"package", appInfo.getActivityInfo().packageName, null));
					startActivity(deleteIntent);
				}
			}
		});
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			listView.setBackgroundColor(Color.WHITE);
		builder.setView(listView);

		// Show Dialog
		builder.show();
	}

	/**
	 * Lists every category from CategoryManager plus a new-category entry, all sorted together by
	 * CategorySorter. Choosing a category moves this activity into it, while the new-category
	 * entry first asks for a name.
	 */
	private void showAssignToDialog(final AppInfo appInfo) {
		// Build Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.AssignTo));
		builder.setCancelable(true);

		// Build List
		ListView listView = new ListView(this);
		ArrayList<String> alCategories = cman.getCategories();
		alCategories.add(getString(R.string.new_category));
		Collections.sort(alCategories, new CategorySorter(this));
		listView
			.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				alCategories));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// This value is kept on the listener so that the name dialog's OK handler can read the
			// latest typed text.
			private String newCatName;

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				TextView tv = (TextView) view;
				if (tv.getText().toString().equals(getString(R.string.new_category))) {
					AlertDialog.Builder categoryDialogBuilder = new AlertDialog.Builder(DrawerActivity.this);
					categoryDialogBuilder.setTitle(getString(R.string.new_category_dialog_title));
					final EditText et = new EditText(DrawerActivity.this);
					// The field is prefilled with the current category and fully selected, so
					// typing replaces it at once.
					et.setText(category);
					et.selectAll();
					// newCatName starts as the prefilled name and follows what the user types.
					newCatName = et.getText().toString();
					et.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							newCatName = s.toString();
						}
					});

					categoryDialogBuilder.setView(et);

					categoryDialogBuilder.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Moves the activity, identified by package and class name, under
								// whatever text the field held when OK was pressed.
								cman.changeAppCategory(appInfo.getActivityInfo().packageName,
									appInfo.getActivityInfo().name, newCatName);
								dialog.dismiss();
								finish();
							}
						});

					categoryDialogBuilder.setNegativeButton(getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Cancel closes only the name dialog; the drawer and the category
								// list stay open.
								dialog.cancel();
							}
						});

					categoryDialogBuilder.setCancelable(true);
					categoryDialogBuilder.show();
				} else {
					cman.changeAppCategory(appInfo.getActivityInfo().packageName,
						appInfo.getActivityInfo().name, tv.getText().toString());
					// The drawer closes once the app is moved; while a new name is asked it stays,
					// as finishing it would close the name dialog with it.
					finish();
				}
			}
		});
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			listView.setBackgroundColor(Color.WHITE);
		builder.setView(listView);

		// Show Dialog
		builder.show();
	}

	/**********************
	 * ICON DISPLAYER
	 **********************/
	class AppsAdapter extends ArrayAdapter<AppInfo> {

		public AppsAdapter(Context context) {
			super(context, 0);
		}

		public AppsAdapter(Context context, int layoutId,
			ArrayList<AppInfo> arrayList) {
			super(context, 0, arrayList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// This is creating a the view
			if (convertView == null) {
				// A cell is inflated only when no recycled view is offered; its holder is stored
				// as the tag so that recycled cells skip the view lookups.
				convertView = View.inflate(DrawerActivity.this, R.layout.icon_layout, null);
				viewHolder = new ViewHolder();
				viewHolder.tvLabel = convertView.findViewById(R.id.tvIconLabel);
				viewHolder.ivIcon = convertView.findViewById(R.id.ivIconImage);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The holder records which position it now shows, so an icon that arrives later for an
			// older position is dropped in onProgressUpdate.
			viewHolder.position = position;
			AppInfo appInfo = getItem(position);
			ActivityInfo actInfo = appInfo.getActivityInfo();
			viewHolder.tvLabel.setText(actInfo.loadLabel(getPackageManager()));

			// Call async icon loader
			iconTask = new IconDisplayTask();
			iconTask.addIconToLoad(actInfo, viewHolder);
			iconTask.execute();

			return convertView;
		}
	}

	public IconDisplayTask iconTask;

	/**
	 * Loads icons for queued activities on a background thread and passes each one to the main
	 * thread through publishProgress as holder, requested position and drawable.
	 */
	class IconDisplayTask extends AsyncTask<Void, Object, Object> {
		ArrayList<ViewPosPair> pairs = new ArrayList<>();

		void addIconToLoad(ActivityInfo aInfo, ViewHolder vHolder) {
			ViewPosPair pair = new ViewPosPair();
			pair.viewHolder = vHolder;
			pair.position = vHolder.position;
			pair.info = aInfo;

			pairs.add(pair);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Works through the queue front to back, removing each entry only after its icon has
			// been published.
			while (pairs.size() > 0) {
				ViewPosPair pair = pairs.get(0);
				Drawable iconToShow = pair.info.loadIcon(pm);
				publishProgress(pair.viewHolder, pair.position, iconToShow);
				pairs.remove(0);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... data) {
			ViewHolder vHolder = (ViewHolder) data[0];
			int pos = (int) data[1];
			// A recycled holder whose position changed since the request is skipped, for example a
			// request for 3 while the cell now shows 15, so a cell never shows another app's icon.
			if (vHolder.position == pos) {
				vHolder.ivIcon.setImageDrawable((Drawable) data[2]);
			}
		}

	}

	/**
	 * Holds the child views of one grid cell and the position the cell currently displays.
	 */
	class ViewHolder {

		TextView tvLabel;
		ImageView ivIcon;
		int position;

	}

	/**
	 * One icon request: the holder to update, the position it was made for, and the activity whose
	 * icon is loaded.
	 */
	class ViewPosPair {
		public int position;
		public ViewHolder viewHolder;
		public ActivityInfo info;
	}
}
