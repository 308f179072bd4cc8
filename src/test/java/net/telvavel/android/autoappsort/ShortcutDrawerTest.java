/*
 * Robolectric tests of category shortcuts and of the drawer they open. They cover shortcuts made
 * from the main screen or the launcher's shortcut picker, and the drawer's grid, theme, taps and
 * long-press options. Each test starts from the same device, with four apps in Work and one in
 * Games stored through Device in setUp. Shortcut tests move the main looper on by two seconds
 * before checking the result or the last broadcast, since the shortcut only appears after that
 * time. Drawer tests build a fresh DrawerActivity per step because most actions finish it.
 */
package net.telvavel.android.autoappsort;

import static net.telvavel.android.autoappsort.MainScreenTest.choose;
import static net.telvavel.android.autoappsort.MainScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import net.telvavel.android.autoappsort.utils.PrefManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShortcutDrawerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Device.start();
        // Mail is the only app installed with true; the long-press test finds a single option for
        // it, against two for Notes.
        Device.store(Device.install("com.example.notes", "Notes", false), "Work");
        Device.store(Device.install("com.example.mail", "Mail", true), "Work");
        Device.store(Device.install("com.example.calc", "Calc", false), "Work");
        Device.store(Device.install("com.example.todo", "Todo", false), "Work");
        Device.store(Device.install("com.example.racer", "Racer", false), "Games");
    }

    /** The shortcut's extras: its name, a 48 dp wide icon and an intent opening the drawer at the category. */
    private static void assertShortcut(Intent shortcut, String category) {
        assertEquals(category, shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Bitmap icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        // The expected width is 48 dp in pixels: 48 times the display density, rounded, so 72 at a
        // density of 1.5.
        assertEquals(Math.round(48 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density),
                icon.getWidth());
        Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(DrawerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(category, open.getStringExtra("category"));
    }

    /**
     * Returns the newest broadcast the application sent; with none sent the index is -1 and get
     * throws.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void createShortcutFromTheMainScreen() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Index 2 must be Work, the category the shortcut is later asserted to carry.
        main.<android.widget.Spinner>findViewById(R.id.spCategories).setSelection(2);
        // Lets the selection's callback run before the menu item is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        choose(main, R.string.CreateShortcut);
        // The activity started by the menu choice is launched with that same intent.
        CreateShortcutActivity create = Robolectric.buildActivity(CreateShortcutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The collage's third image is already set when setup ends, before any looper time passes.
        assertNotNull(create.<ImageView>findViewById(R.id.ivCollage3).getDrawable());
        // The install broadcast is only sent after main-looper time moves on; two seconds covers
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent shortcut = lastBroadcast();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertShortcut(shortcut, "Work");
        assertTrue(create.isFinishing());
    }

    @Test
    public void launcherShortcutReturnsOrBroadcasts() {
        ShortcutConfigActivity config = Robolectric.setupActivity(ShortcutConfigActivity.class);
        ListView cats = config.findViewById(R.id.lvCats);
        // Two rows, one for each category stored in setUp: Work and Games.
        assertEquals(2, cats.getCount());
        tap(cats, "Work");
        shadowOf(Looper.getMainLooper()).idle();
        // Until the delay passes, a progress dialog shows and the activity stays open; the result
        // only comes after idleFor.
        ProgressDialog preparing = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(preparing.isShowing());
        assertEquals("Preparing…", shadowOf(preparing).getMessage().toString());
        assertFalse(config.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertShortcut(shadowOf(config).getResultIntent(), "Work");
        assertTrue(config.isFinishing());

        // With the in-app extra, the same choice broadcasts the install action instead of
        // returning a result.
        config = Robolectric.buildActivity(ShortcutConfigActivity.class,
                new Intent(app, ShortcutConfigActivity.class).putExtra("in-app", true)).setup().get();
        tap(config.findViewById(R.id.lvCats), "Games");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertShortcut(lastBroadcast(), "Games");
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", lastBroadcast().getAction());
    }

    private ActivityController<DrawerActivity> drawer(String category) {
        return Robolectric.buildActivity(DrawerActivity.class,
                new Intent(app, DrawerActivity.class).putExtra("category", category)).setup();
    }

    @Test
    public void drawerShowsTheCategoryAndOpensApps() throws Exception {
        DrawerActivity drawer = drawer("Work").get();
        // With no preference set, the light dialog theme is used; the last step turns the
        // preference off.
        assertEquals(R.style.NoTitleDialogLight, drawer.getThemeResId());
        TextView title = drawer.findViewById(R.id.tvDrawerTitle);
        assertEquals("Work", title.getText().toString());
        GridView grid = drawer.findViewById(R.id.gridView1);
        String[] labels = new String[grid.getCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((TextView) grid.getChildAt(i).findViewById(R.id.tvIconLabel)).getText().toString();
        }
        // Labels come sorted by name, not in install order, and Racer is left out because it is in
        // Games.
        assertEquals("[Calc, Mail, Notes, Todo]", java.util.Arrays.toString(labels));
        Device.waitFor(() -> ((ImageView) grid.getChildAt(3).findViewById(R.id.ivIconImage)).getDrawable() != null);

        // Position 2 is Notes, so the launched component is its Main activity, started in a new
        // task.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent started = shadowOf(drawer).getNextStartedActivity();
        assertEquals("com.example.notes.Main", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(drawer.isFinishing());

        drawer = drawer("Games").get();
        // Tapping the title leaves the drawer for the main screen, opened at the drawer's
        // category.
        drawer.findViewById(R.id.tvDrawerTitle).performClick();
        started = shadowOf(drawer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Games", started.getStringExtra("category"));
        assertTrue(drawer.isFinishing());

        ActivityController<DrawerActivity> left = drawer("Games");
        // Pausing alone is enough to finish the drawer.
        left.pause();
        assertTrue(left.get().isFinishing());

        // The preference outlives this drawer, so any drawer built after it gets the
        // device-default dialog theme.
        PrefManager.getInstance(app).setBooleanPref("pref_key_drawer_light_theme", false);
        assertEquals(android.R.style.Theme_DeviceDefault_Dialog_NoActionBar, drawer("Games").get().getThemeResId());
    }

    private static void longPress(GridView grid, int position) {
        // Calls the listener directly; the child index equals the position because all four cells
        // are laid out.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
    }

    private static ListView dialogList() {
        // The latest dialog's content view is taken to be its list of options.
        return (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
    }

    @Test
    public void drawerAppOptions() {
        DrawerActivity drawer = drawer("Work").get();
        GridView grid = drawer.findViewById(R.id.gridView1);
        // Mail at position 1 offers one option, while Notes at position 2 offers two, Uninstall
        // among them.
        longPress(grid, 1);
        assertEquals(1, dialogList().getCount());
        longPress(grid, 2);
        assertEquals(2, dialogList().getCount());
        tap(dialogList(), "Uninstall");
        Intent delete = shadowOf(drawer).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        // The delete intent names the package with the package: scheme.
        assertEquals(Uri.parse("package:com.example.notes"), delete.getData());

        drawer = drawer("Work").get();
        grid = drawer.findViewById(R.id.gridView1);
        longPress(grid, 0);
        tap(dialogList(), "Assign to");
        // Assign to opens a list of three choices, with Games and New category among them.
        assertEquals(3, dialogList().getCount());
        tap(dialogList(), "Games");
        // Calc moves to Games and the drawer closes.
        assertEquals("Games", Device.categoryOf("com.example.calc"));
        assertTrue(drawer.isFinishing());

        drawer = drawer("Work").get();
        grid = drawer.findViewById(R.id.gridView1);
        // Calc has left Work, so position 0 is now Mail.
        longPress(grid, 0);
        tap(dialogList(), "Assign to");
        tap(dialogList(), "New category");
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse("the drawer stays while its name is asked", drawer.isFinishing());
        ((EditText) shadowOf(name).getView()).setText("Office");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The save is posted to the main looper; idling runs it before the category is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Office", Device.categoryOf("com.example.mail"));
        assertTrue(drawer.isFinishing());

        drawer = drawer("Work").get();
        // Mail is now in Office, so position 0 is Notes, and the name dialog is confirmed without
        // typing anything.
        longPress(drawer.findViewById(R.id.gridView1), 0);
        tap(dialogList(), "Assign to");
        tap(dialogList(), "New category");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the prefilled name is kept", "Work", Device.categoryOf("com.example.notes"));
    }
}
