/*
 * Stand-in for the OpenCV Android SDK's loader, whose native libraries run on Android only. It
 * loads the desktop OpenCV native library that org.openpnp:opencv ships for this machine.
 */
package org.opencv.android;

public class OpenCVLoader {

    /**
     * Returns whether the native library could be loaded.
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
