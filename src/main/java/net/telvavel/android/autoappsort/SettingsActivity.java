/*
 * Settings screen built from R.xml.settings with drawer theme, locale, reset and about entries.
 * onCreate finds the preferences by key, fills the locale list from the available locales and
 * registers this class as click and change listener. Reset, after confirmation, clears all
 * category data through CategoryManager and restarts MainActivity in a new task. About shows the
 * app version with a feedback button that prepares an email. A locale choice is saved through
 * PrefManager and shown as the summary.
 */
package net.telvavel.android.autoappsort;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import net.telvavel.android.autoappsort.utils.CategoryManager;
import net.telvavel.android.autoappsort.utils.PrefManager;
import net.telvavel.android.utils.AppCompatPreferenceActivity;

public class SettingsActivity extends AppCompatPreferenceActivity implements
	Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	private CheckBoxPreference mPrefDrawerLightTheme;
	private Preference mPrefReset;
	private Preference mPrefAbout;
	private ListPreference mPrefLocaleList;
	/**
	 * Set by the about dialog and read later by its feedback button for the mail subject and body.
	 */
	private String version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		mPrefDrawerLightTheme = (CheckBoxPreference) findPreference(getString(R.string.pref_key_drawer_light_theme));
		mPrefReset = findPreference(getString(R.string.pref_key_reset));
		mPrefAbout = findPreference(getString(R.string.pref_key_about));
		mPrefLocaleList = (ListPreference) findPreference(getString(R.string.pref_key_user_locale));

		mPrefReset.setOnPreferenceClickListener(this);
		mPrefAbout.setOnPreferenceClickListener(this);

		// Avail locales
		Locale availLocales[] = Locale.getAvailableLocales();
		ArrayList<String> alLocaleDispName = new ArrayList<>();
		ArrayList<String> alLocaleCodeName = new ArrayList<>();
		// Both lists are filled in the same loop, so entry i and value i describe one locale, for
		// example a display name such as English (United States) paired with en_US.
		for (Locale locale : availLocales) {
			alLocaleDispName.add(locale.getDisplayName());
			alLocaleCodeName.add(locale.toString());
		}
		CharSequence[] array_disp = new CharSequence[alLocaleDispName.size()];
		alLocaleDispName.toArray(array_disp);
		mPrefLocaleList.setEntries(array_disp);

		CharSequence[] array_codeName = new CharSequence[alLocaleCodeName.size()];
		alLocaleCodeName.toArray(array_codeName);
		mPrefLocaleList.setEntryValues(array_codeName);


		// Set initial value
		mPrefLocaleList.setValue(
			PrefManager.getInstance(this).getStringPref(getString(R.string.pref_key_user_locale), "en_US")
		);

		// Set summary
		mPrefLocaleList.setSummary(mPrefLocaleList.getEntry());

		mPrefLocaleList.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference p) {
		if (p == mPrefReset) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
			alertDialogBuilder.setTitle(getString(R.string.Reset));
			alertDialogBuilder.setMessage(getString(R.string.AreYouSure));

			alertDialogBuilder.setPositiveButton(getString(android.R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Confirming removes every stored app-category record.
							CategoryManager cman = new CategoryManager(SettingsActivity.this);
							cman.clear();
							dialog.dismiss();

							finish();

							Intent intent = new Intent(SettingsActivity.this, MainActivity.class);

							// CLEAR_TASK together with NEW_TASK removes the task's existing
							// activities, so MainActivity starts fresh over the emptied data.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						}
					});

			alertDialogBuilder.setNegativeButton(getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			alertDialogBuilder.show();
		} else if (p == mPrefAbout) {
			AlertDialog.Builder alert_about = new AlertDialog.Builder(this);
			alert_about.setTitle(R.string.About);

			// Version text is the app name, then v, then the versionName, or Unknown if looking up
			// its own package fails.
			version = getString(R.string.app_name) + " v";
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version += pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				version += "Unknown";
			}
			alert_about.setMessage(version + "\n\n");

			alert_about.setNeutralButton(R.string.Feedback, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					Intent send = new Intent(Intent.ACTION_SEND);
					send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The chooser lets the user pick a mail app; the address, subject and body
					// come from string resources and the version text.
					send.setType("text/html");
					send.putExtra(Intent.EXTRA_EMAIL,
							new String[]{getString(R.string.about_EmailAddr)});
					send.putExtra(Intent.EXTRA_SUBJECT,
							getString(R.string.about_EmailTitle) + " " + version);
					send.putExtra(Intent.EXTRA_TEXT,
							getString(R.string.about_EmailTitle) + " " + version);
					startActivity(Intent.createChooser(send, null));
				}
			});

			alert_about.show();
		}
		// Always returns true, so any click is treated as handled.
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference p, Object newValue) {
		if (p == mPrefLocaleList) {
			Toast.makeText(this, newValue.toString(), Toast.LENGTH_SHORT).show();
			// The new code is saved before the summary changes; returning true lets the
			// ListPreference keep the chosen value.
			PrefManager.getInstance(this).setStringPref(getString(R.string.pref_key_user_locale), newValue.toString());

			Locale availLocales[] = Locale.getAvailableLocales();
			for (Locale locale : availLocales) {
				// Only an exact code match updates the summary; with no match the old summary
				// stays.
				if (locale.toString().equals(newValue.toString())) {
					mPrefLocaleList.setSummary(locale.getDisplayName());
				}
			}
			return true;
		}
		return false;
	}
}
