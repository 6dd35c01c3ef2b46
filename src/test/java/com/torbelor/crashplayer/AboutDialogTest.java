/*
 * Opens the launcher with an empty library, picks About from its menu, and checks that the
 * dialog's message holds both the app's version line and the engine's version line, with no game
 * scanned before it.
 */
package com.torbelor.crashplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** In a JVM of its own: with an empty library nothing has loaded the engine before About. */
@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {

    @Test
    public void aboutShowsAppAndEngineVersionsWithEmptyLibrary() throws Exception {
        TestSupport.resetGameManager();
        LauncherActivity activity = LauncherActivityTest.launch(null).get();
        // clickMenuItem returns false when the item isn't handled, so a missing About entry fails
        // here instead of at the dialog lookup.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // The whole message goes in as the failure text, so a mismatch shows what the dialog did
        // say.
        assertTrue(message, message.contains("CrashPlayer Android v1.0.0"));
        assertTrue(message, message.contains("CrashCore v0.1.0-standin"));
    }
}
