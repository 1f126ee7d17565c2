/*
 * Represents one advertised app: its name, link and candidate banner images, shown in an ImageView
 * supplied by the caller. show picks an image index, records it in Settings and starts a
 * DownLoadImage task that fetches the bitmap off the UI thread. onPostExecute then displays the
 * image and makes a tap open the link and log an analytics event. hide clears and collapses the
 * same view.
 */
package com.melsavel.colorify.commercials;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.melsavel.colorify.analytics.Analytics;
import com.melsavel.colorify.data.Constants;
import com.melsavel.colorify.data.Settings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CommercialApp {
    private String appUrl;
    String name;
    List<CommercialImage> images;
    Context context;
    ImageView imageView;

    public CommercialApp(String name, String url, ArrayList<CommercialImage> images, Context context) {
        this.context = context;
        appUrl = url;
        this.images = images;
        this.name = name;
    }

    /**
     * Does nothing when there are no images. The last shown index is a single value in Settings,
     * so it is compared against indices of whichever app's list is being shown.
     */
    public void show(ImageView holder){
        if(images.size() > 0) {
            // pick a random image, different from the last shown one
            imageView = holder;
            int place = 0;
            int size = images.size();
            // Draws again until the index differs from the last one: with size 3 and last shown 1,
            // a draw of 1 is retried until 0 or 2 comes up. With one image the loop is skipped,
            // because no other index exists.
            if(size > 1){
                Random rand = new Random();
                place = rand.nextInt(size);
                while(place == Settings.getInstance().getLastShownImage()){
                    place = rand.nextInt(size);
                }
            }
            Settings.getInstance().setLastShownImage(place);
            new DownLoadImage().execute(images.get(place));
        }
    }

    public void hide(){
        if(imageView != null){
            // Resource id 0 removes the drawable before the view is collapsed.
            imageView.setImageResource(0);
            imageView.setVisibility(View.GONE);
        }
    }

    public class DownLoadImage extends AsyncTask<Object, CommercialImage, Object> {

        public DownLoadImage() {

        }

        /**
         * Runs on a worker thread and returns null for any non-200 status or any exception, which
         * onPostExecute treats as a failed download.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            Bitmap bitmap = null;
            try {
                URL url = new URL(((CommercialImage)objects[0]).imageUrl);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                int statusCode = connection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Object result) {
            if(imageView != null && result != null) {
                imageView.setImageBitmap((Bitmap)result);
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap reports the app name under the ads category with value 0, then
                        // opens appUrl through a browsable VIEW intent.
                        Analytics.sendStatistic(context, Constants.ADS_STATISTICS, name, 0);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(appUrl));
                        context.startActivity(intent);
                    }
                });
            }else if(imageView != null){
                imageView.setVisibility(View.GONE);
            }
        }
    }
}
