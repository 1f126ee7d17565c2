/*
 * Drives the app from the home screen, through one category's picture list, to the colouring
 * screen, against the local content server that AppHarness starts before each test. Each step
 * waits on the main looper until network results reach the views. It then takes the intent the
 * previous screen started and builds the next activity from it with Robolectric, so the extras
 * arrive as they would in the app.
 */
package com.melsavel.colorify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melsavel.colorify.views.VolleyImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryPicturesTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
    }

    /**
     * A row counts as loaded only when its thumbnail holds a bitmap exactly 200 pixels wide. The
     * child count comes first because getChildAt returns null past the rows the list has created.
     */
    private static boolean thumbnailLoaded(ListView list, int row) {
        if (list.getChildCount() <= row) {
            return false;
        }
        ImageView thumb = list.getChildAt(row).findViewById(R.id.thumbImage);
        return thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 200;
    }

    @Test
    public void aCategoryShowsItsThumbnailsAndAPictureOpensForColouring() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final LinearLayout holder = home.findViewById(R.id.categoriesHolder);
        // The categories arrive over the network, so the holder fills later; the second one is
        // opened.
        AppHarness.waitUntil(() -> holder.getChildCount() == 2);
        holder.getChildAt(1).performClick();

        // getNextStartedActivity returns the intent the click started, so the list screen gets the
        // same extras.
        ImageListActivity images = Robolectric.buildActivity(ImageListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final ListView list = images.findViewById(R.id.custom_list);
        AppHarness.waitUntil(() -> thumbnailLoaded(list, 0) && thumbnailLoaded(list, 1));
        // The observer heard the load, so the rotating placeholder stopped.
        VolleyImageView thumb = list.getChildAt(0).findViewById(R.id.thumbImage);
        assertNull(thumb.getAnimation());

        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(images).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        final ImageView image = main.findViewById(R.id.MainImageView);
        AppHarness.waitUntil(() -> image.getDrawable() != null);
        Bitmap shown = AppHarness.shownBitmap(image);
        // Item 1 is expected to open shapes_2.png; its width and two sample pixels show the
        // colouring screen holds that bitmap unchanged.
        Bitmap served = BitmapFactory.decodeFile(new File(AppHarness.DATA, "images/shapes_2.png").getPath());
        assertEquals(served.getWidth(), shown.getWidth());
        assertEquals(served.getPixel(30, 150), shown.getPixel(30, 150));
        assertEquals(served.getPixel(100, 100), shown.getPixel(100, 100));
        assertEquals(1, main.mode);
    }
}
