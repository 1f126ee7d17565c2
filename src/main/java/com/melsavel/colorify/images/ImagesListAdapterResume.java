/*
 * Adapter for the resume-coloring list. It scans the app's images directory once at construction,
 * keeps the paths of files ending in IMAGE_EXTENSION, and shows each one as a decoded bitmap.
 * Tapping a thumbnail opens ImageOptionsDialog, whose listener reopens the picture in MainActivity
 * with ACTION_RESUME, shares its drawable, or deletes the file after a yes/no confirmation.
 * NoSavedImagesHandler is told when the list is found or becomes empty, so the caller can show its
 * empty state.
 */
package com.melsavel.colorify.images;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melsavel.colorify.MainActivity;
import com.melsavel.colorify.R;
import com.melsavel.colorify.analytics.Analytics;
import com.melsavel.colorify.data.Constants;
import com.melsavel.colorify.storage.StorageHelper;

import java.io.File;
import java.util.ArrayList;

public class ImagesListAdapterResume extends BaseAdapter {

    private ArrayList<String> listPaths;
    private LayoutInflater layoutInflater;
    private Animation animationRotate;
    NoSavedImagesHandler noSavedImagesHandler;

    public ImagesListAdapterResume(Context context, NoSavedImagesHandler noSavedImagesHandler) {
        // The context must be an Activity, since the cast throws otherwise.
        this.layoutInflater =  ((Activity) context).getLayoutInflater();
        this.animationRotate = AnimationUtils.loadAnimation(context, R.anim.rotate);
        this.listPaths = new ArrayList<>();

        this.noSavedImagesHandler = noSavedImagesHandler;

        File imagesDir = new File(StorageHelper.getImagesDir(context));

        // A path that is not a directory, or whose name ends with ".dir" or starts with ".",
        // counts as having no saved images: the handler is told and the list stays empty.
        if (!imagesDir.isDirectory() || imagesDir.getName().endsWith(".dir") || imagesDir.getName().startsWith(".")) {
            if (noSavedImagesHandler != null) {
                noSavedImagesHandler.handleNoSavedImages();
            }
            return;
        }

        File[] files = new File(StorageHelper.getImagesDir(context)).listFiles();
        // The handler fires only when the directory has no entries at all, so a directory that
        // holds only files with other extensions leaves the list empty without calling it.
        if( files.length > 0 ){
            for (File file : files) {
                if( file.getName().endsWith(Constants.IMAGE_EXTENSION)) {
                    listPaths.add(file.getPath());
                    Log.i("ImagesList", "name: " + file.getName());
                }
            }
        }else{
            if( noSavedImagesHandler != null ) noSavedImagesHandler.handleNoSavedImages();

        }
    }

    @Override
    public int getCount() {
        return listPaths.size();
    }

    @Override
    public Object getItem(int position) {
        return listPaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.image_list_item_resume, null);
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.thumbImage);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final String item = listPaths.get(position);

        if (holder.imageView != null) {

            // Each bind decodes the file again on the calling thread, and a path whose file is
            // gone gives a null bitmap, which clears the image.
            holder.imageView.setImageBitmap( getBitmapFromPath( item ) );

            // The listener captures this row's path, so a recycled row acts on the item it was
            // last bound to.
            holder.imageView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    final ImageOptionsDialog optionsDialog = new ImageOptionsDialog();
                    optionsDialog.setListener(new ImageOptionsDialogListener() {
                        @Override
                        public void edit() {
                            // The path travels as "imagePath" inside a bundle stored under the
                            // extra "imagePathBundle", with ACTION_RESUME as the intent action.
                            Intent toColoringPanel = new Intent(v.getContext(), MainActivity.class);
                            Bundle b = new Bundle();
                            b.putString("imagePath", item);
                            toColoringPanel.putExtra("imagePathBundle", b);
                            toColoringPanel.setAction(Constants.ACTION_RESUME);

                            Analytics.sendStatistic(v.getContext(), Constants.IMAGE_CATEGORY_STATISTICS, Constants.RESUME_COLORING, 0L);
                            v.getContext().startActivity(toColoringPanel);
                        }

                        @Override
                        public void share() {
                            // Shares the drawable the tapped thumbnail currently shows rather than
                            // reloading the file.
                            ShareImageHelper.shareImage(0, 0, v.getContext(), ((ImageView)v).getDrawable() );
                        }

                        @Override
                        public void delete() {

                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // The file is deleted first and its path is then
                                            // removed by value, so the matching entry goes even if
                                            // positions have shifted since the row was bound.
                                            new File(item).delete();
                                            listPaths.remove(item);
                                            System.gc();
                                            notifyDataSetChanged();
                                            // Deleting the last entry triggers the same
                                            // empty-state callback as an empty directory.
                                            if (listPaths.size() == 0&&noSavedImagesHandler!=null) {
                                                noSavedImagesHandler.handleNoSavedImages();
                                            }
                                            break;
                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                            // Both buttons share one listener, and only BUTTON_POSITIVE acts, so
                            // "No" just closes the alert.
                            builder.setMessage(v.getContext().getString(R.string.areYouSureDiscard)).setPositiveButton(v.getContext().getString(R.string.Yes),
                                    dialogClickListener).setNegativeButton(v.getContext().getString(R.string.No), dialogClickListener).show();
                        }
                    });

                    optionsDialog.show(((Activity)v.getContext()).getFragmentManager(), "ImageOptionsDialog");
                }
            });

        }
        return convertView;
    }

    /**
     * Appends without checking for duplicates and refreshes the list.
     */
    public void addItem( String path ) {
        listPaths.add( path );
        notifyDataSetChanged();
    }

    static class ViewHolder {
        ImageView imageView;
        TextView textView;
        boolean animated = true;
        TextView noSavedImages;
    }

    /**
     * Returns null when the file does not exist, and otherwise returns the result of
     * BitmapFactory.decodeFile, which is null for a file it cannot decode.
     */
    public static Bitmap getBitmapFromPath(String path) {
        Bitmap bitmap = null;
        File f = new File(path);
        if (f.exists()) {
            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
        }
        return bitmap;
    }
}
