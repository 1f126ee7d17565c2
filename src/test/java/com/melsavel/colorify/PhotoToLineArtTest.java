/*
 * Follows a picture from HomeActivity's gallery and camera buttons into MainActivity, where it
 * becomes black-and-white line art that a seek bar can convert again until the user confirms.
 * setUp grants storage and camera first, so the buttons act at once, with no dialog.
 * openAndConvert builds MainActivity from the intent that HomeActivity started and waits for the
 * converted drawable. blackPixels doubles as a check that the result holds only pure black and
 * white.
 */
package com.melsavel.colorify;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.melsavel.colorify.data.Constants;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoToLineArtTest {
    private Application app;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
        app = RuntimeEnvironment.getApplication();
        // Without these grants, the button clicks would open the permission dialog instead of the
        // picker or camera.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Starts MainActivity as HomeActivity asked and waits for the line art.
     */
    private MainActivity openAndConvert() throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so each call opens the activity
        // started next.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final ImageView image = main.findViewById(R.id.MainImageView);
        AppHarness.waitUntil(() -> image.getDrawable() != null);
        return main;
    }

    /**
     * Counts the black pixels, failing on any pixel that is neither black nor white.
     */
    private static int blackPixels(Bitmap bitmap) {
        // Visits every pixel, 480,000 getPixel calls for the 800x600 result. A failure message
        // shows the offending pixel in hex.
        int black = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                assertTrue(Integer.toHexString(pixel), pixel == Color.BLACK || pixel == Color.WHITE);
                black += pixel == Color.BLACK ? 1 : 0;
            }
        }
        return black;
    }

    @Test
    public void aGalleryPickBecomesLineArtThatTheSeekBarsConvertAgainUntilConfirmed() throws Exception {
        home.findViewById(R.id.gallery_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        File photo = AppHarness.copyPicture("shapes_1.png", new File(app.getCacheDir(), "photo.png"));
        // Hands the copied file's URI back as the picker's result, as a gallery would.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        MainActivity main = openAndConvert();
        ImageView image = main.findViewById(R.id.MainImageView);
        Bitmap lineArt = AppHarness.shownBitmap(image);
        // The converted picture keeps its 800x600 size.
        assertEquals(800, lineArt.getWidth());
        assertEquals(600, lineArt.getHeight());
        int black = blackPixels(lineArt);
        assertTrue(black > 0);

        SeekBar dilate = main.findViewById(R.id.precisionDilate);
        dilate.setProgress(100);
        // setProgress alone does not call onStopTrackingTouch, so the test calls the listener
        // itself to start the conversion again.
        shadowOf(dilate).getOnSeekBarChangeListener().onStopTrackingTouch(dilate);
        // Compares references: the wait ends once a new bitmap object is shown.
        AppHarness.waitUntil(() -> AppHarness.shownBitmap(image) != lineArt);
        // The highest dilation must thicken the lines, so there are more black pixels than before.
        assertTrue(blackPixels(AppHarness.shownBitmap(image)) > black);

        // Confirming hides the seek bars, shows the top bar and the undo button, and switches to
        // mode 1, the same mode a resumed picture opens in.
        main.findViewById(R.id.bottom_confirm).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.seekBars).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.topBar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_undo).getVisibility());
        assertEquals(1, main.mode);
    }

    @Test
    public void aCameraPhotoIsConvertedAndItsFileDeleted() throws Exception {
        ComponentName camera = new ComponentName("camera.example", "camera.example.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers an activity for ACTION_IMAGE_CAPTURE so the camera intent can be resolved. The
        // DEFAULT category is needed because implicit intents only match filters that declare it.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        home.findViewById(R.id.take_photo_button).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
        // The camera is started with request code 100, the same code the recreated screen is given
        // below.
        assertEquals(100, capture.requestCode);

        // The camera writes its photo to the URI that it was given.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Files.copy(new File(AppHarness.DATA, "images/animals_2.png").toPath(), out);
        }
        File[] photos = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // The app has already created one empty file in the external Pictures folder before the
        // camera runs.
        assertEquals(1, photos.length);
        // The result carries no data, so the app must rely on the output URI it stored itself, and
        // it starts MainActivity with ACTION_CAMERA.
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(Constants.ACTION_CAMERA, shadowOf(home).peekNextStartedActivity().getAction());

        MainActivity main = openAndConvert();
        assertTrue(blackPixels(AppHarness.shownBitmap((ImageView) main.findViewById(R.id.MainImageView))) > 0);
        // Once the conversion is done, the camera file is deleted.
        assertFalse(photos[0].exists());

        // The next photo reaches a home screen that was recreated while the camera was in front.
        home.findViewById(R.id.take_photo_button).performClick();
        capture = shadowOf(home).getNextStartedActivityForResult();
        Bundle state = new Bundle();
        // The state is saved after the camera starts and handed to a new instance, so the output
        // URI and file path must survive in the Bundle. The new instance then opens MainActivity
        // with the same URI under "uri" and the new file under "imagePath".
        home.onSaveInstanceState(state);
        HomeActivity recreated = Robolectric.buildActivity(HomeActivity.class).setup(state).get();
        recreated.onActivityResult(100, Activity.RESULT_OK, null);
        Intent open = shadowOf(recreated).getNextStartedActivity();
        assertEquals(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString(), open.getStringExtra("uri"));
        // The first photo is already deleted, so the new file is the only one listed.
        photos = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(photos[0].getAbsolutePath(), open.getStringExtra("imagePath"));
    }
}
