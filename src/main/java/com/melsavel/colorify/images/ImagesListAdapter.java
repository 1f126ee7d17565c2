/*
 * List adapter that shows one thumbnail per Image from a caller-supplied list, loading each small
 * URL into a VolleyImageView through the shared Volley ImageLoader. While a thumbnail loads, the
 * view shows a loading placeholder and spins with the rotate animation. The load result stops the
 * spin, and a failed load shows the error image. addItem appends an entry and refreshes the list.
 */
package com.melsavel.colorify.images;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.melsavel.colorify.R;
import com.melsavel.colorify.VolleyApplication;
import com.melsavel.colorify.views.VolleyImageView;

import java.util.ArrayList;

public class ImagesListAdapter extends BaseAdapter {

    private ArrayList<Image> listData;
    private LayoutInflater layoutInflater;
    private Animation animationRotate;

    public ImagesListAdapter(ArrayList<Image> listData, LayoutInflater inflater, Context context) {
        // The list is kept by reference, so items appended through addItem also appear in the
        // caller's list.
        this.listData = listData;
        this.layoutInflater = inflater;
        this.animationRotate = AnimationUtils.loadAnimation(context, R.anim.rotate);
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated once and then reused, and the holder stored in the tag saves the
        // findViewById lookup on each bind.
        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.image_list_item, null);
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.thumbImage);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Image imageObject = listData.get(position);

        if (holder.imageView != null) {

            // The error image replaces the thumbnail when the request fails, and the load image
            // shows until the request finishes.
            holder.imageView.setErrorImageResId(R.drawable.error);
            holder.imageView.setDefaultImageResId(R.drawable.load);

            // animated is set on each bind and becomes false with the load result, so a recycled
            // row spins again for its new URL.
            holder.animated = true;

            // Posted so the animation starts once the view is attached. The flag is checked
            // because a result may arrive before the post runs.
            holder.imageView.post(new Runnable() {
                @Override
                public void run() {
                    if( holder.animated ) {
                        holder.imageView.startAnimation(animationRotate);
                    }
                }
            });

            // A fresh observer replaces the one set for the row's previous item on each bind, and
            // both outcomes clear the flag and stop the animation.
            holder.imageView.setResponseObserver(new VolleyImageView.ResponseObserver() {

                @Override
                public void onError() {
                    holder.animated = false;
                    holder.imageView.clearAnimation();
                }

                @Override
                public void onSuccess() {
                    holder.animated = false;
                    holder.imageView.clearAnimation();
                }
            });

            holder.imageView.setImageUrl(imageObject.urlSmall, mImageLoader);
        }
        return convertView;
    }

    public void addItem( Image image ) {
        listData.add( image );
        notifyDataSetChanged();
    }

    static class ViewHolder {
        VolleyImageView imageView;
        boolean animated = true;
    }

    /**
     * Field initializers run before the constructor body, so the loader is ready even though it is
     * declared last.
     */
    private ImageLoader mImageLoader = VolleyApplication.getInstance().getImageLoader();
}
