/*
 * Exercises HomeActivity in Robolectric: its buttons and the categories that arrive after start,
 * the permission explanation dialog, the request and its result, the back-press confirmation, and
 * whether statistics are logged under the Tracker tag, depending on the network state. Each test
 * builds a fresh activity after AppHarness.startServer. Dialogs are reached through
 * ShadowDialog.getLatestDialog, and after each button click the main looper is idled, so posted
 * work finishes before the assertions run.
 */
package com.melsavel.colorify;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melsavel.colorify.data.Constants;
import com.melsavel.colorify.data.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
    }

    /**
     * Reads the standard message view of an AlertDialog; a dialog without that view gives null
     * here and the call throws.
     */
    private static String dialogMessage(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showsItsButtonsAndTheServedCategories() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNotNull(home.findViewById(R.id.gallery_button));
        assertNotNull(home.findViewById(R.id.take_photo_button));
        assertNotNull(home.findViewById(R.id.continue_coloring));
        final LinearLayout holder = home.findViewById(R.id.categoriesHolder);
        // Categories and their icons appear only after setup returns, so this polls until both
        // rows exist and both icons have a drawable. Checking only the row count could pass before
        // the icons load.
        AppHarness.waitUntil(() -> holder.getChildCount() == 2
                && ((ImageView) holder.getChildAt(0).findViewById(R.id.categoryIcon)).getDrawable() != null
                && ((ImageView) holder.getChildAt(1).findViewById(R.id.categoryIcon)).getDrawable() != null);
        // The rows must keep the served order, Animals first and Shapes second.
        assertEquals("Animals", ((TextView) holder.getChildAt(0).findViewById(R.id.categoryName)).getText().toString());
        assertEquals("Shapes", ((TextView) holder.getChildAt(1).findViewById(R.id.categoryName)).getText().toString());
    }

    @Test
    public void missingPermissionsAreAskedForThenTheStoredActionRunsOrADenialIsToasted() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With no permissions granted, the click shows an explanation dialog instead of acting.
        // Cancelling it must leave the button usable for another try.
        home.findViewById(R.id.gallery_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.findViewById(R.id.gallery_button).isClickable());

        home.findViewById(R.id.gallery_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message names every missing permission, joined by ", ".
        assertEquals("You need to grant access to External storage, Camera", dialogMessage(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Accepting the dialog requests both permissions together under request code 124, storage
        // first and camera second.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(124, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, CAMERA}, request.requestedPermissions);
        // Clears what was started so far, so the null check below sees only what the result
        // handler starts.
        shadowOf(home).clearNextStartedActivities();

        // A single denial is enough for the toast, and the stored gallery action must not run.
        home.onRequestPermissionsResult(124, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals("Some Permission is Denied", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        home.onRequestPermissionsResult(124, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        // Once both are granted, the action stored from the first click runs: a chooser wrapping
        // an ACTION_PICK intent.
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void backAsksAndOnlyYesCloses() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Back does not close at once; it asks with the areYouSure text, and only the positive
        // button finishes the activity.
        home.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.areYouSure), dialogMessage(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(home.isFinishing());

        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
    }

    @Test
    public void statisticsReachTheTrackerOnlyWhileOnline() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Offline, no Tracker lines are logged and the download flag in the Settings singleton
        // stays unset.
        assertTrue(ShadowLog.getLogsForTag("Tracker").isEmpty());
        assertFalse(Settings.getInstance().downloadActionSent());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Online, a fresh HomeActivity logs its screen hit and the download statistics event, and
        // it records that the event was sent.
        Robolectric.buildActivity(HomeActivity.class).setup();
        String hits = ShadowLog.getLogsForTag("Tracker").toString();
        assertTrue(hits, hits.contains("screen HomeActivity"));
        assertTrue(hits, hits.contains(Constants.DOWNLOAD_STATISTICS));
        assertTrue(Settings.getInstance().downloadActionSent());
    }
}
