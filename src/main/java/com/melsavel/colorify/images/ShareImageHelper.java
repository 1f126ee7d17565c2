package com.melsavel.colorify.images;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shares a picture the way the colouring screen does: through the same export file in external
 * storage and the share chooser.
 */
public class ShareImageHelper {

    /**
     * width and height give the size of the shared picture; 0 for either keeps the drawable's own
     * size.
     */
    public static void shareImage(int width, int height, Context context, Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        File storageDirectory = new File(Environment.getExternalStorageDirectory(), "colorify");
        storageDirectory.mkdirs();
        File f = new File(storageDirectory, "currentImage.jpeg");
        try (FileOutputStream outStream = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, outStream);
        } catch (IOException e) {
            e.printStackTrace();
            // Without the export there is nothing to share.
            Toast.makeText(context, "Image not shared", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
        context.startActivity(Intent.createChooser(intent, "Share Image"));
    }
}
