/*
 * Runs category analysis end to end under Robolectric. Apps are installed through Device, and then
 * a first scan, a one-shot query task or a package broadcast asks the local store server for their
 * categories. The tests read back what CategoryManager stored and what the screen, toasts and
 * notifications show. Each test starts from Device.start, which clears process-wide state and sets
 * playstore.url to that server. Background work reports through the main looper, so tests idle it
 * or poll with Device.waitFor before they assert.
 */
package net.telvavel.android.autoappsort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.telvavel.android.autoappsort.utils.AutoMergeManager;
import net.telvavel.android.autoappsort.utils.PrefManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Device.start();
    }

    /**
     * Reads every spinner entry as a String in adapter order, so a test can compare the whole
     * category list at once.
     */
    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add((String) spinner.getItemAtPosition(i));
        }
        return items;
    }

    /**
     * Builds each row's view afresh from the adapter and reads its tvLabel text, so rows count
     * even though the list is never laid out or scrolled.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvLabel)).getText().toString());
        }
        return rows;
    }

    @Test
    public void firstScanStoresEachAppsCategory() throws Exception {
        Device.install("com.example.notes", "Notes", false);
        Device.install("com.example.racer", "Racer", false);
        Device.install("com.android.email", "Email", true);
        Device.install("com.example.maps.humble", "Maps Humble", false);
        Device.install("org.unlisted.app", "Unlisted", false);
        Device.install("com.example.clock", "Clock", false);
        // The rule is added before the activity starts the scan, so it is in place for every
        // category the scan stores; the clock app is then expected under Tools.
        AutoMergeManager.getInstance().addRule("Widgets", "Tools");

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button of the first-launch prompt starts the scan; idling the looper lets
        // the progress dialog appear so it can be captured as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        // The scan runs in the background, and its end is taken to be the moment the progress
        // dialog stops showing, at most Device.waitFor's 30 s.
        Device.waitFor(() -> !progress.isShowing());

        assertEquals("Productivity", Device.categoryOf("com.example.notes"));
        assertEquals("Games", Device.categoryOf("com.example.racer"));
        assertEquals("Communication", Device.categoryOf("com.android.email"));
        assertEquals("Maps & Navigation", Device.categoryOf("com.example.maps.humble"));
        assertEquals("Uncategorized", Device.categoryOf("org.unlisted.app"));
        assertEquals("Tools", Device.categoryOf("com.example.clock"));
        Spinner spinner = activity.findViewById(R.id.spCategories);
        // Expected order: All apps first, then the found categories alphabetically, with
        // Uncategorized last, so position 2 below is Games.
        assertEquals(Arrays.asList("All apps", "Communication", "Games", "Maps & Navigation", "Productivity",
                "Tools", "Uncategorized"), items(spinner));
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Only Racer is stored under Games, and rows show app labels rather than package names.
        assertEquals(Arrays.asList("Racer"), rows(activity.findViewById(R.id.lvApps)));
    }

    @Test
    public void languagePreferenceGoesToTheStore() throws Exception {
        // The locale preference is set before the task runs, and the assertion expects the
        // category names in German, so the language must reach the store request.
        PrefManager.getInstance(app).setStringPref(app.getString(R.string.pref_key_user_locale), "de_DE");
        ActivityInfo racer = Device.install("com.example.racer", "Racer", false);
        ActivityInfo notes = Device.install("com.example.notes", "Notes", false);
        CategoryQueryASTaskOneShot task = new CategoryQueryASTaskOneShot(app, new ArrayList<>(Arrays.asList(racer, notes)));
        List<String> found = new ArrayList<>();
        // The listener adds one category per reported app, so the expected list also fixes the
        // order: racer, then notes, as in the input list.
        task.setListener(info -> found.add(info.getCatalog()));
        task.execute();
        Device.waitFor(() -> found.size() == 2);
        assertEquals(Arrays.asList("Spiele", "Produktivität"), found);
    }

    @Test
    public void rescanStoresTheStoresCategoryNow() throws Exception {
        // Notes starts under Old, a category the store never gives, so only a real rescan can
        // change it.
        Device.store(Device.install("com.example.notes", "Notes", false), "Old");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Spinner spinner = activity.findViewById(R.id.spCategories);
        // The spinner lists All apps and Old, so indexOf gives 1.
        spinner.setSelection(items(spinner).indexOf("Old"));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.lvApps);
        // The long-click listener is called directly with the first row's view, which opens the
        // Rescan confirmation read below.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog rescan = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rescan", ((TextView) rescan.findViewById(android.R.id.message)).getText().toString());
        rescan.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The rescan finishes in the background; the wait ends only once notes reads Productivity,
        // which shows that the store's current category replaced Old.
        Device.waitFor(() -> "Productivity".equals(Device.categoryOf("com.example.notes")));
    }

    @Test
    public void newInstallIsClassifiedAndNotified() throws Exception {
        Device.store(Device.install("com.example.notes", "Notes", false), "Productivity");
        Device.install("com.example.racer", "Racer", false);
        // Replaces the bitmap icon from Device.install with an adaptive icon whose two layers are
        // 108 by 108 px, so the receiver and its notification get that icon type.
        GradientDrawable layer = new GradientDrawable();
        layer.setSize(108, 108);
        shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon("com.example.racer",
                new AdaptiveIconDrawable(layer, layer));
        // Ordered, so that the result receiver shows when the broadcast is finished.
        String[] whenFinished = new String[1];
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.racer"))
                .setClass(app, PackageStatusReceiver.class), null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        whenFinished[0] = Device.categoryOf("com.example.racer");
                    }
                }, null, 0, null, null);
        // Runs only the first queued task, the receiver itself. At that point racer is already
        // stored as Uncategorized while the classification is still pending.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Uncategorized", Device.categoryOf("com.example.racer"));
        // whenFinished[0] stays null until the ordered broadcast ends, and then it holds the
        // category stored at that moment.
        Device.waitFor(() -> whenFinished[0] != null);
        assertEquals("the broadcast lasts until the app is classified", "Games", whenFinished[0]);
        assertEquals("Racer >> Games", ShadowToast.getTextOfLatestToast());
        ShadowNotificationManager notifications = shadowOf((android.app.NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Racer is assigned to Games category",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent, opened as MainActivity, must preselect the category
        // just assigned.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("Games", ((Spinner) activity.findViewById(R.id.spCategories)).getSelectedItem());
    }

    @Test
    public void packageEventsThatChangeNothingAndRemoval() throws Exception {
        ActivityInfo racer = Device.install("com.example.racer", "Racer", false);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.racer"));
        // Checks that the manifest resolves ACTION_PACKAGE_ADDED with a package: URI to
        // PackageStatusReceiver, which is the receiver the tests then call.
        assertEquals(PackageStatusReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name);
        PackageStatusReceiver receiver = new PackageStatusReceiver();
        // Called directly rather than broadcast, so the effect is checked at once: an added app
        // with no stored category still gets nothing stored.
        receiver.onReceive(app, added);
        assertNull("no category yet: nothing stored", Device.categoryOf("com.example.racer"));

        Device.store(racer, "Games");
        // An update sends removal and addition with EXTRA_REPLACING set. Neither may touch the
        // stored category, and the looper is idled so any posted work has run before the check.
        Intent replacing = new Intent(added).putExtra(Intent.EXTRA_REPLACING, true);
        receiver.onReceive(app, replacing);
        receiver.onReceive(app, new Intent(replacing).setAction(Intent.ACTION_PACKAGE_REMOVED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Games", Device.categoryOf("com.example.racer"));

        // Without EXTRA_REPLACING, a removal deletes the stored entry.
        receiver.onReceive(app, new Intent(added).setAction(Intent.ACTION_PACKAGE_REMOVED));
        assertNull(Device.categoryOf("com.example.racer"));
    }

    @Test
    public void storeNotAvailableShowsTheToast() throws Exception {
        // Overrides the address Device.start set, sending store requests to port 1 on the loopback
        // host, where the download is expected to fail. The next test's Device.start restores the
        // address.
        System.setProperty("playstore.url", "http://127.0.0.1:1");
        CategoryQueryASTaskOneShot task = new CategoryQueryASTaskOneShot(app,
                new ArrayList<>(Arrays.asList(Device.install("com.example.racer", "Racer", false))));
        task.execute();
        Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sorry! Service may not be available now, please wait for an update for this app.",
                ShadowToast.getTextOfLatestToast());
    }
}
