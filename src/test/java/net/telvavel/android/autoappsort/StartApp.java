/*
 * Starts the main screen on Robolectric with apps taken from a system property and prints it as
 * text. When scan is set, it accepts the scan prompt and prints the screen again once scanning
 * ends. print renders the title, any showing dialog, the scan button, the category spinner with
 * its selection, and the app rows.
 */
package net.telvavel.android.autoappsort;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app on Robolectric's device and prints its main screen, as the README says:
 * mvn -q test -Dtest=StartApp [-Dapps=PACKAGE=Label,...] [-Dplaystore.url=URL -Dscan=true]
 * apps are installed first; scan answers OK to the scan prompt and waits for the scan to end.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        // Each comma-separated PACKAGE=Label entry is installed; an empty property splits into one
        // empty string, which is skipped.
        for (String app : System.getProperty("apps", "").split(",")) {
            if (!app.isEmpty()) {
                Device.install(app.split("=")[0], app.split("=")[1], false);
            }
        }
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        print(activity);
        // Boolean.getBoolean is true only when the scan property equals true, ignoring case.
        if (Boolean.getBoolean("scan")) {
            System.out.println("> OK");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The scan is over once the latest dialog is a ProgressDialog that no longer shows.
            Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                    && !ShadowDialog.getLatestDialog().isShowing());
            print(activity);
        }
    }

    static void print(MainActivity activity) {
        System.out.println("== " + activity.getTitle());
        // ProgressDialog extends AlertDialog, so this cast also holds after a scan.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("[dialog] " + message.getText() + "  [Cancel] [OK]");
        }
        // isShown needs the button and all of its ancestors to be visible.
        if (activity.findViewById(R.id.llScanBtnContainer).isShown()) {
            System.out.println("[Scan]");
        }
        Spinner spinner = activity.findViewById(R.id.spCategories);
        for (int i = 0; i < spinner.getCount(); i++) {
            System.out.println((i == spinner.getSelectedItemPosition() ? "(*) " : "( ) ") + spinner.getItemAtPosition(i));
        }
        for (String row : AnalysisTest.rows(activity.findViewById(R.id.lvApps))) {
            System.out.println("  - " + row);
        }
    }
}
