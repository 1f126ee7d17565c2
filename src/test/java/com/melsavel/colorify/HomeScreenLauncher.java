package com.melsavel.colorify;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would, for the README's start command; it is not one of the tests.
 * The server stand-in starts, HomeActivity is created, started and resumed in Robolectric, and
 * once the categories have arrived it prints what the home screen shows and saves a picture of
 * the window as target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenLauncher {

    @Test
    public void launch() throws Exception {
        AppHarness.startServer();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final LinearLayout holder = home.findViewById(R.id.categoriesHolder);
        AppHarness.waitUntil(() -> holder.getChildCount() > 0
                && ((ImageView) holder.getChildAt(holder.getChildCount() - 1).findViewById(R.id.categoryIcon)).getDrawable() != null);

        System.out.println("Home screen of " + home.getString(R.string.app_name) + ":");
        for (int id : new int[]{R.id.gallery_button, R.id.take_photo_button, R.id.continue_coloring}) {
            System.out.println("  button:   " + ((TextView) ((ViewGroup) home.findViewById(id)).getChildAt(0)).getText());
        }
        for (int i = 0; i < holder.getChildCount(); i++) {
            System.out.println("  category: " + ((TextView) holder.getChildAt(i).findViewById(R.id.categoryName)).getText());
        }

        View window = home.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture:  " + png.getAbsolutePath());
    }
}
