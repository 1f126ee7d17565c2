package com.melsavel.colorify;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.melsavel.colorify.data.Constants;
import com.melsavel.colorify.storage.StorageHelper;
import com.sun.net.httpserver.HttpServer;

import example.ContentServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * What the tests share: the server stand-in, waiting for background work, pictures and touches.
 */
final class AppHarness {
    static final File DATA = new File("stubs/data");
    private static HttpServer server;
    private static VolleyApplication lastApplication;

    private AppHarness() {
    }

    /**
     * Starts the server stand-in once and sends the JVM's plain HTTP to it, so the app's own
     * URLs reach it. Cancels what an earlier test's application still has pending, since a
     * late reply would reach this test's screens through the shared singletons.
     */
    static void startServer() throws IOException {
        if (server == null) {
            server = ContentServer.start(DATA);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        if (lastApplication != null && lastApplication != VolleyApplication.getInstance()) {
            lastApplication.getRequestQueue().cancelAll(request -> true);
        }
        lastApplication = VolleyApplication.getInstance();
    }

    /**
     * Runs the main looper, letting its clock move 20 ms a round, until the condition holds,
     * for at most 15 seconds.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /**
     * Copies a picture of the server stand-in to a file.
     */
    static File copyPicture(String name, File to) throws IOException {
        to.getParentFile().mkdirs();
        Files.copy(new File(DATA, "images/" + name).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    /**
     * Saves a picture into the images folder, as a finished one.
     */
    static File savedPicture(Context context, String fileName) throws IOException {
        return copyPicture("animals_1.png", new File(StorageHelper.getImagesDir(context), fileName));
    }

    /**
     * Opens a saved picture in MainActivity, as the resume list's edit does.
     */
    static MainActivity resume(File picture) {
        Intent intent = new Intent().setAction(Constants.ACTION_RESUME);
        Bundle bundle = new Bundle();
        bundle.putString("imagePath", picture.getPath());
        intent.putExtra("imagePathBundle", bundle);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static Bitmap shownBitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Touches the view along bitmap pixels x0, y0, x1, y1, ...: a down, moves, then an up.
     */
    static void touch(ImageView view, float... pixels) {
        float[] points = pixels.clone();
        view.getImageMatrix().mapPoints(points);
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, points[i], points[i + 1], 0));
        }
        int last = points.length - 2;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, points[last], points[last + 1], 0));
    }
}
