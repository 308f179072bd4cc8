/*
 * Shows a long toast saying the service may be unavailable when it receives ACTION_SHOW_NA_TOAST,
 * which GooglePlayGamesAnalyzer2 broadcasts when parsing the games page fails.
 */
package net.telvavel.android.autoappsort;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ToastReceiver extends BroadcastReceiver {

    public static String ACTION_SHOW_NA_TOAST = "net.telvavel.android.autoappsort.ACTION_SHOW_NA_TOAST";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any other action is ignored.
        if (intent.getAction().equals(ACTION_SHOW_NA_TOAST))
            Toast.makeText(context, "Sorry! Service may not be available now, please wait for an update for this app.",
                    Toast.LENGTH_LONG).show();
    }

}
