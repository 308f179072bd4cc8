/*
 * Drives MainActivity and the screens it opens: browsing, reassigning apps, merging categories,
 * auto-merge rules, backup and restore, and settings. setUp stores four apps, two under
 * Productivity and one each under Games and Travel. Menu options are picked by calling
 * onOptionsItemSelected with an item carrying the option's title. Started activities are built by
 * hand from the intents the shadow records, and dialogs are read as the latest dialog right after
 * the action that opens them.
 */
package net.telvavel.android.autoappsort;

import static net.telvavel.android.autoappsort.AnalysisTest.items;
import static net.telvavel.android.autoappsort.AnalysisTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import java.util.Arrays;
import java.util.Locale;

import net.telvavel.android.autoappsort.utils.AutoMergeManager;
import net.telvavel.android.autoappsort.utils.BackupManager;
import net.telvavel.android.autoappsort.utils.CategoryManager;
import net.telvavel.android.autoappsort.utils.FileUtils;
import net.telvavel.android.autoappsort.utils.PrefManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Device.start();
        Device.store(Device.install("com.example.notes", "Notes", false), "Productivity");
        // The label is lowercase on purpose: rows expect alarm before Notes, an order a
        // case-sensitive sort would reverse.
        Device.store(Device.install("com.example.alarm", "alarm", false), "Productivity");
        Device.store(Device.install("com.example.racer", "Racer", false), "Games");
        Device.store(Device.install("com.example.maps", "Maps", false), "Travel");
        main = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Picks the category by name through the spinner items and idles the looper so the app list
     * reloads; an unknown name gives indexOf -1.
     */
    private void select(String category) {
        Spinner spinner = main.findViewById(R.id.spCategories);
        spinner.setSelection(items(spinner).indexOf(category));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The item carries only a title, read from the string resource; no id is set.
     */
    static void choose(Activity activity, int title) {
        activity.onOptionsItemSelected(new RoboMenuItem().setTitle(activity.getString(title)));
    }

    /** Taps the row with that text in a list. */
    static void tap(ListView list, String text) {
        // Compares each item's toString with text and clicks the first match with a freshly built
        // row view; if nothing matches, the test fails.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    @Test
    public void browseCategoriesAndAllApps() {
        // A real MenuBuilder keeps the created items, so the test can inspect them and their
        // enabled state.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        select("Productivity");
        ListView list = main.findViewById(R.id.lvApps);
        assertEquals(Arrays.asList("alarm", "Notes"), rows(list));
        // Rows show the bitmap icon that Device.install gave each app.
        assertNotNull(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.ivIcon)).getDrawable());
        assertTrue(main.findViewById(R.id.cbToMerge).isEnabled());

        select("All apps");
        // Under All apps, every launcher app is listed with its category in braces, including the
        // app itself, which has no category shown.
        assertEquals(Arrays.asList("alarm {Productivity}", "Auto App Sort", "Maps {Travel}", "Notes {Productivity}",
                "Racer {Games}"), rows(list));
        assertFalse(main.findViewById(R.id.cbToMerge).isEnabled());
        // Create shortcut is the first entry of the second menu item's submenu and is disabled
        // while All apps is selected.
        MenuItem createShortcut = menu.getItem(1).getSubMenu().getItem(0);
        assertEquals("Create shortcut", createShortcut.getTitle());
        assertFalse(createShortcut.isEnabled());

        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("category", "Travel")).setup().get();
        assertEquals("Travel", ((Spinner) opened.findViewById(R.id.spCategories)).getSelectedItem());
    }

    @Test
    public void reassignAnApp() {
        select("Productivity");
        ListView apps = main.findViewById(R.id.lvApps);
        // Position 1 is Notes, because alarm sorts first.
        apps.performItemClick(null, 1, 1);
        ListView picker = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        // The picker lists New category first and Ignore last, with the stored categories in
        // between in alphabetical order.
        assertEquals(Arrays.asList("New category", "Games", "Productivity", "Travel", "Ignore"),
                Arrays.asList(picker.getItemAtPosition(0), picker.getItemAtPosition(1), picker.getItemAtPosition(2),
                        picker.getItemAtPosition(3), picker.getItemAtPosition(4)));
        tap(picker, "Games");
        assertEquals("Games", Device.categoryOf("com.example.notes"));

        // With Notes moved to Games, alarm is alone at position 0 under Productivity.
        apps.performItemClick(null, 0, 0);
        tap((ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView(), "Ignore");
        assertEquals("Ignore", Device.categoryOf("com.example.alarm"));

        // Games now holds Notes and Racer, so Notes is at position 0.
        select("Games");
        apps.performItemClick(null, 0, 0);
        tap((ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView(), "New category");
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) shadowOf(name).getView();
        // The name dialog starts with the app's current category, so confirming it unchanged
        // leaves Notes in Games.
        assertEquals("Games", field.getText().toString());
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Games", Device.categoryOf("com.example.notes"));

        apps.performItemClick(null, 0, 0);
        tap((ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView(), "New category");
        name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(name).getView()).setText("Work");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Work", Device.categoryOf("com.example.notes"));
        // Productivity disappears once alarm has moved to Ignore and Notes to Work, and Ignore is
        // listed last, as in the picker.
        assertEquals(Arrays.asList("All apps", "Games", "Travel", "Work", "Ignore"),
                items(main.findViewById(R.id.spCategories)));
    }

    @Test
    public void mergeMarkedCategories() {
        // Each category is marked by checking cbToMerge while it is selected; here Games and
        // Travel are marked.
        select("Games");
        ((CheckBox) main.findViewById(R.id.cbToMerge)).setChecked(true);
        select("Travel");
        ((CheckBox) main.findViewById(R.id.cbToMerge)).setChecked(true);
        choose(main, R.string.Merge);
        // Merge starts CatMergeActivity for a result, and that activity is built from the recorded
        // request.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        CatMergeActivity merge = Robolectric.buildActivity(CatMergeActivity.class, request).setup().get();
        // The merge list is the first child of the content view.
        ListView cats = (ListView) ((ViewGroup) merge.findViewById(android.R.id.content)).getChildAt(0);
        // The list shows Games, Productivity and Travel, with the marked Games and Travel checked;
        // two clicks on Productivity check it and then clear it again.
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(checked(cats, 0), checked(cats, 1), checked(cats, 2)));
        cats.performItemClick(cats.getAdapter().getView(1, null, cats), 1, 1);
        assertTrue(checked(cats, 1));
        cats.performItemClick(cats.getAdapter().getView(1, null, cats), 1, 1);
        assertFalse(checked(cats, 1));

        choose(merge, R.string.Merge);
        View dialog = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        RadioGroup names = dialog.findViewById(R.id.rgNames);
        // One radio button per category to merge; choosing the second fills the name field with
        // Travel.
        assertEquals(2, names.getChildCount());
        ((RadioButton) names.getChildAt(1)).setChecked(true);
        assertEquals("Travel", ((EditText) dialog.findViewById(R.id.etName)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.chkboxCreateAutoMerge)).setChecked(true);
        // With auto-merge checked, a rule is added for the merged category that is not the target,
        // Games to Travel, and none for Travel itself.
        dialog.findViewById(R.id.btnMerge).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(merge).getResultCode());
        assertEquals("Travel", Device.categoryOf("com.example.racer"));
        assertEquals("Travel", AutoMergeManager.getInstance().getTargetCategory("Games"));
        assertNull(AutoMergeManager.getInstance().getTargetCategory("Travel"));

        // Passing RESULT_OK back to main reloads its categories, so Games is gone.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("All apps", "Productivity", "Travel"), items(main.findViewById(R.id.spCategories)));

        // With an empty catsToMerge list, pressing Merge gives RESULT_CANCELED and leaves stored
        // categories as they were.
        merge = Robolectric.buildActivity(CatMergeActivity.class, new Intent(app, CatMergeActivity.class)
                .putExtra("catsToMerge", new java.util.ArrayList<String>())).setup().get();
        choose(merge, R.string.Merge);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView().findViewById(R.id.btnMerge).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(merge).getResultCode());
        assertEquals("Productivity", Device.categoryOf("com.example.notes"));
    }

    @Test
    public void autoMergeRules() {
        choose(main, R.string.setup_auto_merge);
        Intent started = shadowOf(main).getNextStartedActivity();
        AutoMergeSettingsActivity rules = Robolectric.buildActivity(AutoMergeSettingsActivity.class, started).setup().get();
        // Adds games to Play and Apps to Tools; the blank source is not added, so 2 rules are
        // listed.
        addRule(rules, "games", "Play");
        addRule(rules, "Apps", "Tools");
        addRule(rules, "", "Nothing");
        ListView list = rules.findViewById(R.id.lvRuleslist);
        // Rules are listed as "source > target", sorted ignoring case, so Apps comes before games.
        assertEquals(Arrays.asList("Apps > Tools", "games > Play"), Arrays.asList(
                list.getItemAtPosition(0).toString(), list.getItemAtPosition(1).toString()));
        assertEquals(2, list.getCount());
        // The button bar is shown only while a rule is checked.
        assertFalse(rules.findViewById(R.id.llButtonBar).isShown());
        tap(list, "Apps > Tools");
        assertTrue(rules.findViewById(R.id.llButtonBar).isShown());
        CheckedTextView row = (CheckedTextView) list.getAdapter().getView(0, null, list);
        assertTrue(row.isChecked());
        // Passing the checked row as convertView for position 1 must not carry the check over from
        // position 0.
        assertFalse("a reused row shows its own rule's mark",
                ((CheckedTextView) list.getAdapter().getView(1, row, list)).isChecked());
        addRule(rules, "Maps", "Travel");
        // Adding a rule rebuilds the rows unchecked, so the bar hides again.
        assertFalse("rows are rebuilt unchecked", rules.findViewById(R.id.llButtonBar).isShown());
        tap(list, "Maps > Travel");
        // Removing the checked Maps rule hides the bar again.
        rules.findViewById(R.id.btnRemove).performClick();
        assertFalse(rules.findViewById(R.id.llButtonBar).isShown());

        // A fresh activity reads the rules back, showing that the two earlier rules persisted.
        rules = Robolectric.setupActivity(AutoMergeSettingsActivity.class);
        list = rules.findViewById(R.id.lvRuleslist);
        assertEquals(2, list.getCount());
        assertEquals("Apps > Tools", list.getItemAtPosition(0).toString());
    }

    /**
     * Fills the source and target fields and presses Add, as a user would.
     */
    private static void addRule(Activity rules, String source, String target) {
        ((EditText) rules.findViewById(R.id.actvSource)).setText(source);
        ((EditText) rules.findViewById(R.id.actvTarget)).setText(target);
        rules.findViewById(R.id.btnAdd).performClick();
    }

    @Test
    public void backupAndRestore() throws Exception {
        // Backups are written to external storage, which must be mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(main, R.string.CreateBackup);
        AlertDialog backup = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no backups yet, the dialog shows one entry and its neutral button reads Create.
        assertEquals(1, backup.getListView().getCount());
        assertEquals("Create", backup.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        backup.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File[] files = new File(Environment.getExternalStorageDirectory(), "TelvavelAutoAppSort").listFiles();
        assertEquals(1, files.length);
        // The backup file is named DB_BAK_ followed by 14 digits.
        assertTrue(files[0].getName().matches("DB_BAK_\\d{14}"));

        // Clearing the data first means that what the restarted activity shows can only come from
        // the backup.
        new CategoryManager(app).clear();
        choose(main, R.string.CreateBackup);
        backup = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = backup.getListView();
        // The existing backup is at position 1, and clicking it switches the neutral button to
        // Restore.
        assertEquals(files[0].getName(), ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("Restore", backup.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        backup.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Restoring kills the process, so a new MainActivity is set up to read the restored
        // categories.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        MainActivity restarted = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Arrays.asList("All apps", "Games", "Productivity", "Travel"),
                items(restarted.findViewById(R.id.spCategories)));

        // The copy creates the missing copies folder and writes the 2 bytes.
        File copy = new FileUtils(app).writeFromFileInputStream(app.getFilesDir() + "/copies/", "DB",
                new java.io.ByteArrayInputStream(new byte[] {1, 2}));
        assertEquals("the copy makes its folder where it is told", 2, copy.length());
        // A backup path that does not exist leaves the stored data as it was.
        BackupManager.getInstance(app).recoverFromBackup(files[0].getParent() + "/DB_BAK_missing");
        assertEquals("a backup that cannot be opened keeps the data", "Games", Device.categoryOf("com.example.racer"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, createBackup returns false and adds no file.
        assertFalse(BackupManager.getInstance(app).createBackup());
        assertEquals(1, files[0].getParentFile().listFiles().length);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        files[0].delete();
        files[0].getParentFile().delete();
        // A plain file in the folder's place keeps the folder from being made, so createBackup
        // returns false.
        assertTrue(files[0].getParentFile().createNewFile());
        assertFalse("no folder, no backup", BackupManager.getInstance(app).createBackup());
    }

    @Test
    public void settings() {
        choose(main, R.string.settings);
        Intent started = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        // The light drawer theme defaults to checked.
        assertTrue(((CheckBoxPreference) settings.findPreference("pref_key_drawer_light_theme")).isChecked());
        ListPreference language = (ListPreference) settings.findPreference("pref_key_user_locale");
        // One language entry per available locale, and the summary shows the display name of the
        // chosen locale, US before any change.
        assertEquals(Locale.getAvailableLocales().length, language.getEntries().length);
        assertEquals(Locale.US.getDisplayName(), language.getSummary().toString());
        // onPreferenceChange is called directly; it updates the summary and stores de_DE in the
        // preferences.
        settings.onPreferenceChange(language, "de_DE");
        assertEquals(Locale.GERMANY.getDisplayName(), language.getSummary().toString());
        assertEquals("de_DE", PrefManager.getInstance(app).getStringPref("pref_key_user_locale", null));

        settings.onPreferenceClick(settings.findPreference("pref_key_about"));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Auto App Sort v1.0", shadowOf(about).getMessage().toString().trim());
        // The about dialog's neutral button starts a chooser whose EXTRA_INTENT is the SEND intent
        // read below.
        about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("autoappsort@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Auto App Sort feedback Auto App Sort v1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Confirming the reset clears every category and starts MainActivity, which again shows
        // the scan button and the first-time prompt.
        settings.onPreferenceClick(settings.findPreference("pref_key_reset"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new CategoryManager(app).getCategories().isEmpty());
        MainActivity reset = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity())
                .setup().get();
        assertTrue(reset.findViewById(R.id.llScanBtnContainer).isShown());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Builds the row view afresh and reads its check mark, so the result reflects the adapter's
     * state for that position.
     */
    private static boolean checked(ListView list, int position) {
        return ((CheckedTextView) list.getAdapter().getView(position, null, list)).isChecked();
    }
}
