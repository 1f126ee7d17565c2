/*
 * Shows a list of images for the category index passed in indexBundle. A known category lists its
 * images, and tapping one sends a category statistic and starts MainActivity with that image's
 * large URL and the list action. Index -1 instead shows saved images through the resume adapter,
 * switching to a no-saved-images view when the adapter reports none, and any other index closes
 * the screen.
 */
package com.melsavel.colorify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melsavel.colorify.analytics.Analytics;
import com.melsavel.colorify.data.Constants;
import com.melsavel.colorify.images.Image;
import com.melsavel.colorify.images.ImageCategory;
import com.melsavel.colorify.images.ImagesHelper;
import com.melsavel.colorify.images.ImagesListAdapter;
import com.melsavel.colorify.images.ImagesListAdapterResume;
import com.melsavel.colorify.images.NoSavedImagesHandler;

import java.util.ArrayList;
import java.util.List;

public class ImageListActivity extends Activity {
    private static final String IMAGE_URL = "http://developer.android.com/images/training/system-ui.png";
    LinearLayout imagesLinLay;
    private int blurPrecision = 25;
    private int dilatePrecision = 50;

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.list_view_saved_images);
        final Bundle bundle = this.getIntent().getBundleExtra("indexBundle");
        // A missing key yields -2, which reaches the final branch unless getCategory returns a
        // category for it.
        final int index = bundle.getInt("categoryIndex", -2);
        // The -1 branch is reached only when getCategory returns null for that index.
        final ImageCategory category = ImagesHelper.getInstance().getCategory(index);
        if (category != null) {
            final List<Image> resources = category.getImages();
            // A new list is filled from the category's images and given to the adapter, so the
            // adapter does not hold the category's own list.
            final ArrayList<Image> resourcesToShow = new ArrayList<Image>();
            for (int i = 0; i < resources.size(); ++i) {
                resourcesToShow.add(resources.get(i));
            }
            final ListView listView = this.findViewById(R.id.custom_list);
            listView.setAdapter(new ImagesListAdapter(resourcesToShow, this.getLayoutInflater(), this));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // The adapter's item at the tapped position is cast to Image, and its urlLarge
                    // reaches MainActivity inside imageUrlBundle.
                    final Image image = (Image) listView.getItemAtPosition(position);
                    final Intent intent = new Intent(ImageListActivity.this.getBaseContext(), MainActivity.class);
                    final Bundle bundle = new Bundle();
                    bundle.putString("imageUrl", image.urlLarge);
                    intent.putExtra("imageUrlBundle",bundle);
                    intent.setAction(Constants.ACTION_LIST);
                    // The statistic carries the category's name and is sent before MainActivity
                    // starts.
                    Analytics.sendStatistic(ImageListActivity.this.getApplicationContext(), Constants.IMAGE_CATEGORY_STATISTICS, category.getName(), 0L);
                    ImageListActivity.this.startActivity(intent);
                }
            });
        } else if (index == -1) {
            final ListView listView = this.findViewById(R.id.custom_list);
            // The adapter calls this handler when no saved images are found. It shows the
            // placeholder and hides the list, each only if that view exists in the layout.
            final ImagesListAdapterResume listAdapter = new ImagesListAdapterResume(this, new NoSavedImagesHandler() {
                @Override
                public void handleNoSavedImages() {
                    final View view = ImageListActivity.this.findViewById(R.id.noSavedImages);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    final View listView = ImageListActivity.this.findViewById(R.id.custom_list);
                    if (listView != null) {
                        listView.setVisibility(View.GONE);
                    }
                }
            });
            listView.setAdapter(listAdapter);
            listView.setRecyclerListener(new AbsListView.RecyclerListener() {
                // Clears a scrapped row's thumbnail so the row does not keep its bitmap while it
                // waits to be reused.
                public void onMovedToScrapHeap(final View view) {
                    ((ImageView) view.findViewById(R.id.thumbImage)).setImageBitmap(null);
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                }
            });
        } else {
            this.finish();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Requests a collection once the screen and its bitmaps are torn down; the VM may ignore
        // the request.
        System.gc();
        Log.i("ImagesList", "onDestroy");
    }
}
