/*
 * Stand-in for the OpenCV Android SDK's bitmap conversions, whose native libraries run on Android
 * only. It copies the pixels through Bitmap.getPixels and setPixels.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /**
     * Makes mat an RGBA CV_8UC4 copy of the bitmap.
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[4 * i] = (byte) (pixels[i] >> 16);
            rgba[4 * i + 1] = (byte) (pixels[i] >> 8);
            rgba[4 * i + 2] = (byte) pixels[i];
            rgba[4 * i + 3] = (byte) (pixels[i] >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Writes a gray (1 channel), RGB (3) or RGBA (4) CV_8U mat of the bitmap's size into the
     * bitmap. setPixels takes unpremultiplied colours, so premultiplyAlpha needs no work here.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap, boolean premultiplyAlpha) {
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        if (mat.depth() != CvType.CV_8U || channels == 2 || channels > 4
                || width != bitmap.getWidth() || height != bitmap.getHeight()) {
            throw new IllegalArgumentException("Mat " + mat + " does not fit the bitmap");
        }
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int at = i * channels;
            int red = data[at] & 0xFF;
            int green = channels == 1 ? red : data[at + 1] & 0xFF;
            int blue = channels == 1 ? red : data[at + 2] & 0xFF;
            int alpha = channels == 4 ? data[at + 3] & 0xFF : 0xFF;
            pixels[i] = alpha << 24 | red << 16 | green << 8 | blue;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
