/*
 * Checks that sharing writes a watermarked copy of the picture and opens a chooser, and that the
 * banner shows another app, opens its page and hides when the network drops. setUp opens a saved
 * 400x300 picture in native graphics mode, so the written file and the banner can be checked pixel
 * by pixel.
 */
package com.melsavel.colorify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareAndBannerTest {
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
        app = RuntimeEnvironment.getApplication();
        main = AppHarness.resume(AppHarness.savedPicture(app, "0000000001.jpeg"));
    }

    @Test
    public void shareWritesThePictureWithTheWatermarkAndOpensTheChooser() {
        main.findViewById(R.id.bottom_upload).performClick();
        // The chooser is found in the application's list of started activities, not the
        // activity's.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The copy goes to a fixed colorify/currentImage.jpeg under external storage, and the send
        // intent streams it as a file URI.
        File shared = new File(Environment.getExternalStorageDirectory(), "colorify/currentImage.jpeg");
        assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The 400x300 picture gets the watermark in the box (240, 270)-(396, 297).
        Bitmap written = BitmapFactory.decodeFile(shared.getPath());
        assertEquals(400, written.getWidth());
        // (243, 273) lies just inside the watermark box, while the white area and the black
        // outline elsewhere stay as they were.
        assertEquals(0xFF37474F, written.getPixel(243, 273));
        assertEquals(Color.WHITE, written.getPixel(100, 100));
        assertEquals(Color.BLACK, written.getPixel(40, 150));
    }

    @Test
    public void theBannerShowsAnotherAppOpensItsLinkAndHidesOffline() throws Exception {
        final ImageView banner = main.findViewById(R.id.bannerImage);
        // The banner loads after setup, so this waits until it becomes visible.
        AppHarness.waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        // The other app's banner is blue; the app's own entry, which is red, is skipped.
        assertEquals(0xFF1565C0, AppHarness.shownBitmap(banner).getPixel(2, 2));

        // Tapping the banner opens that app's page with ACTION_VIEW.
        banner.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://ads-server.example/apps/dot_puzzles"), view.getData());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Clearing the active network alone does nothing visible. The connectivity broadcast, with
        // the looper idled, lets the receiver run and hide the banner.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
