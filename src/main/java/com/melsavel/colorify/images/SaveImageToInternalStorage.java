package com.melsavel.colorify.images;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.melsavel.colorify.HomeActivity;
import com.melsavel.colorify.storage.StorageHelper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * params[0] is the Bitmap and params[1] is the file name inside the images directory.
 */
public class SaveImageToInternalStorage extends AsyncTask<Object, Object, Object> {

    private ProgressDialog dialog;
    private Context context;

    public SaveImageToInternalStorage(Context c){
        context = c;
        dialog = new ProgressDialog(c);
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage("Saving...");
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onPostExecute(Object result) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // A failed write keeps the user where the picture is, so it is not lost.
        if (result instanceof Exception) {
            Toast.makeText(context, "Image not saved", Toast.LENGTH_SHORT).show();
            return;
        }
        // Returns to HomeActivity and clears the activities above it once the save succeeded.
        Intent i = new Intent(context, HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * Creates the images directory when it is missing, then writes the file, replacing any file of
     * the same name.
     */
    @Override
    protected Object doInBackground(Object... params) {

        String path = StorageHelper.getImagesDir(context);
        File file = new File(path);
        if(!file.exists()){
            file.mkdirs();
        }

        File dest = new File(file, (String) params[1]);

        try (FileOutputStream out = new FileOutputStream(dest)) {

            Bitmap b = (Bitmap) params[0];
            // The data is always PNG, whatever extension the name carries. PNG is lossless, so the
            // quality value 85 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }

        return null;
    }
}
