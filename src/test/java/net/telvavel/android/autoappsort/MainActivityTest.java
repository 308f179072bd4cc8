/*
 * Checks a first launch with nothing stored: the title reads Categories, the scan button container
 * is visible and the prompt shows the first-time text. It does not call Device.start.
 */
package net.telvavel.android.autoappsort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstLaunchPromptsToScan() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Categories", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llScanBtnContainer).getVisibility());
        // The prompt is the latest dialog shown while setupActivity ran.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.firstTimePrompt),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
    }
}
