/*
 * Covers leaving MainActivity with or without saving, a save that cannot write, and the list of
 * saved pictures with its edit, share and delete options. answer taps a button on the newest
 * dialog and idles the looper. resumeList opens ImageListActivity on the saved pictures. options
 * taps a row's thumbnail and returns the view of the ImageOptionsDialog fragment. Results are
 * checked directly on disk, in the folder that StorageHelper.getImagesDir names.
 */
package com.melsavel.colorify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.melsavel.colorify.data.Constants;
import com.melsavel.colorify.images.ImageOptionsDialog;
import com.melsavel.colorify.images.SaveImageToInternalStorage;
import com.melsavel.colorify.storage.StorageHelper;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LeavingAndResumingTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Acts on whichever dialog opened last, so it must be called right after the dialog in
     * question appears. The looper is then idled so the click's posted work runs.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private ImageListActivity resumeList() {
        Intent intent = new Intent(app, ImageListActivity.class);
        Bundle bundle = new Bundle();
        // The tests rely on a category index of -1 opening the saved pictures rather than a
        // category.
        bundle.putInt("categoryIndex", -1);
        intent.putExtra("indexBundle", bundle);
        return Robolectric.buildActivity(ImageListActivity.class, intent).setup().get();
    }

    /**
     * Taps a row's picture and returns the options dialog that opens.
     */
    private static View options(ImageListActivity list, int row) {
        ((ListView) list.findViewById(R.id.custom_list)).getChildAt(row).findViewById(R.id.thumbImage).performClick();
        // Lets the dialog fragment attach first. Without it, findFragmentByTag can return null and
        // getView throws.
        ShadowLooper.idleMainLooper();
        return ((ImageOptionsDialog) list.getFragmentManager().findFragmentByTag("ImageOptionsDialog")).getView();
    }

    @Test
    public void saveWritesTheNextNumberedPictureAndDiscardWritesNothing() throws Exception {
        File photo = AppHarness.copyPicture("animals_2.png", new File(app.getCacheDir(), "photo.png"));
        Intent intent = new Intent().putExtra("uri", Uri.fromFile(photo).toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final ImageView image = main.findViewById(R.id.MainImageView);
        // The conversion finishes after setup, so this waits until a drawable is shown.
        AppHarness.waitUntil(() -> image.getDrawable() != null);

        main.onBackPressed();
        // Discarding goes back to HomeActivity and does not even create the images folder.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        File images = new File(StorageHelper.getImagesDir(app));
        assertFalse(images.exists());

        main.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The save finishes in the background, so this waits until the next activity is started
        // before looking at the folder.
        AppHarness.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The first save in an empty folder takes the first number, and no other file is written.
        assertEquals(Arrays.asList("0000000001.jpeg"), Arrays.asList(images.list()));
        // assertEquals on the whole flag value means CLEAR_TOP must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(main).getNextStartedActivity().getFlags());
    }

    @Test
    public void aSaveThatCannotWriteSaysSoAndStays() throws Exception {
        MainActivity main = AppHarness.resume(AppHarness.copyPicture("animals_1.png", new File(app.getCacheDir(), "0000000001.jpeg")));
        // A plain file where the images folder belongs makes every write fail.
        assertTrue(new File(StorageHelper.getImagesDir(app)).createNewFile());

        main.onBackPressed();
        // The failed write shows the toast and starts no activity, so the user stays on the
        // picture.
        answer(DialogInterface.BUTTON_POSITIVE);
        AppHarness.waitUntil(() -> "Image not saved".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Clearing the old toast keeps the wait below from passing on the toast from the first
        // attempt.
        ShadowToast.reset();
        // Runs the save task directly on the shown bitmap under the next number, and it must fail
        // in the same way.
        new SaveImageToInternalStorage(main).execute(AppHarness.shownBitmap((ImageView) main.findViewById(R.id.MainImageView)), "0000000002.jpeg");
        AppHarness.waitUntil(() -> "Image not saved".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theResumeListEditsSharesAndDeletesSavedPictures() throws Exception {
        ImageListActivity empty = resumeList();
        // With nothing saved, the list shows its empty-state view.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noSavedImages).getVisibility());

        File first = AppHarness.savedPicture(app, "0000000001.jpeg");
        File second = AppHarness.savedPicture(app, "0000000002.jpeg");
        ImageListActivity list = resumeList();
        ListView rows = list.findViewById(R.id.custom_list);
        assertEquals(2, rows.getChildCount());

        // Edit starts MainActivity with ACTION_RESUME and the file path inside "imagePathBundle".
        // Built from that intent, MainActivity shows the 400 px wide picture in mode 1.
        options(list, 0).findViewById(R.id.dialogEdit).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(Constants.ACTION_RESUME, edit.getAction());
        String path = edit.getBundleExtra("imagePathBundle").getString("imagePath");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, edit).setup().get();
        assertEquals(400, AppHarness.shownBitmap((ImageView) main.findViewById(R.id.MainImageView)).getWidth());
        assertEquals(1, main.mode);

        options(list, 0).findViewById(R.id.dialogShare).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        // Share wraps a send intent in a chooser, and its stream URI must point at an existing
        // file.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(stream.getPath()).isFile());

        options(list, 0).findViewById(R.id.dialogDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Deleting after confirmation removes the edited file. The != check means exactly one of
        // the two pictures is left, whichever row came first.
        assertFalse(new File(path).exists());
        assertTrue(first.exists() != second.exists());
        // With one picture left, the empty-state view stays hidden.
        assertEquals(View.GONE, list.findViewById(R.id.noSavedImages).getVisibility());

        // Lets the queued work from the first delete run before the remaining row is tapped.
        ShadowLooper.idleMainLooper();
        options(list, 0).findViewById(R.id.dialogDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(first.exists() || second.exists());
        assertEquals(View.VISIBLE, list.findViewById(R.id.noSavedImages).getVisibility());
        // After the last delete, the empty-state view shows and the list itself is hidden.
        assertEquals(View.GONE, rows.getVisibility());
    }
}
