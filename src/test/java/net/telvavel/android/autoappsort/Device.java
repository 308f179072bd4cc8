/*
 * Device-side helpers shared by the Robolectric tests. start clears the app's static state through
 * reflection, starts one local store server per JVM and points the playstore.url property at it.
 * install registers packages with the shadow package manager, and store and categoryOf write and
 * read categories through CategoryManager. Tests call start in setUp before the other helpers,
 * which rely on the cleared state and the property.
 */
package net.telvavel.android.autoappsort;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.telvavel.android.autoappsort.analyzer.AnalyzerManager;
import net.telvavel.android.autoappsort.model.AppInfo;
import net.telvavel.android.autoappsort.utils.CategoryManager;
import net.telvavel.android.autoappsort.utils.FileUtils;
import net.telvavel.android.autoappsort.utils.NotificationManager;
import net.telvavel.android.autoappsort.utils.PrefManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import playstore.PlayStoreStandIn;

/** The device's part in the tests: installed apps, the store stand-in and a fresh process state. */
final class Device {
    /**
     * Static so the server starts once per JVM and serves every later test; nothing here stops it.
     */
    private static HttpServer store;

    /**
     * One process lives through many tests here, so the app's process-wide state is laid anew,
     * and the app is pointed at the running stand-in.
     */
    static void start() throws Exception {
        ((List<?>) field(AnalyzerManager.class, "analyzers").get(AnalyzerManager.getInstance())).clear();
        ((List<?>) field(AnalyzerManager.class, "postAnalyzers").get(AnalyzerManager.getInstance())).clear();
        // Nulls these static fields so values tied to an earlier test's application do not carry
        // over.
        field(NotificationManager.class, "mContext").set(null, null);
        field(FileUtils.class, "CACHEPATH").set(null, null);
        PrefManager.getInstance(RuntimeEnvironment.getApplication());
        if (store == null) {
            // Port 0 picks a free port. The catalogue path is relative, so the tests must run with
            // the module folder as the working directory.
            store = PlayStoreStandIn.start(0, Paths.get("stubs/playstore/apps.tsv"));
        }
        // Set on every start, because a test may have pointed the property elsewhere, as the
        // unavailable-store test does with port 1.
        System.setProperty("playstore.url", "http://127.0.0.1:" + store.getAddress().getPort());
    }

    /**
     * Opens a private field for reading and writing; the name must match the declared field, or
     * getDeclaredField throws.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Installs an app with one launcher activity, PKG.Main, and a bitmap icon. */
    static ActivityInfo install(String pkg, String label, boolean system) {
        // The package and its activity share one ApplicationInfo, and FLAG_SYSTEM is set only for
        // system apps.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = info.applicationInfo;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        pm.addOrUpdateActivity(activity);
        // The MAIN and LAUNCHER filter is what makes the activity show up in launcher queries.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(new ComponentName(pkg, activity.name), launcher);
        // A blank 16 by 16 bitmap, so icon lookups for the package return a drawable.
        pm.setUnbadgedApplicationIcon(pkg, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
        return activity;
    }

    /** Stores an app under a category, as a scan would. */
    static void store(ActivityInfo activity, String category) {
        // A new CategoryManager for each call, working on the stored data rather than on any state
        // kept between calls.
        new CategoryManager(RuntimeEnvironment.getApplication())
                .addInfo(new AppInfo.Builder().setActivityInfo(activity).setCatalog(category).get());
    }

    static String categoryOf(String pkg) {
        return new CategoryManager(RuntimeEnvironment.getApplication()).getCategoryByPackageName(pkg);
    }

    /** Runs the main looper, where background work reports, until done holds; 30 s at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 600 rounds of 50 ms give the 30 s limit. The condition is checked before each sleep, so
        // one that already holds returns at once, and one that never holds fails the test through
        // the final assertTrue.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
