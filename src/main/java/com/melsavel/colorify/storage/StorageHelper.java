package com.melsavel.colorify.storage;

import android.content.Context;

import java.io.File;

/**
 * Where finished pictures are saved and then listed for resuming.
 */
public class StorageHelper {

    /**
     * The folder "images" in the app's internal files directory. It is not created here.
     */
    public static String getImagesDir(Context context) {
        return new File(context.getFilesDir(), "images").getAbsolutePath();
    }
}
