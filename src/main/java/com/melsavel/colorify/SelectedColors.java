/*
 * Keeps one app-wide three-slot recent-color history plus the selected slot, and shows them in the
 * first three ImageView children of a LinearLayout. Adding a color shifts the slots, drops the
 * oldest and selects the new one. Every change redraws all slots as colored circles on bordered or
 * plain backgrounds. The state updates even before a layout is supplied, but nothing is drawn
 * until setLayout or addColor provides one.
 */
package com.melsavel.colorify;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SelectedColors {

    private static SelectedColors ourInstance = new SelectedColors();

    LinearLayout colorsHistory;
    int currentColorIndex = 0;
    Canvas canvas = new Canvas();
    int[] colors = {Color.RED, Color.BLUE, Color.BLACK};

    public static SelectedColors getInstance() {
        return ourInstance;
    }

    private SelectedColors() {
    }

    public void setLayout(LinearLayout layout) {
        colorsHistory = layout;
        arrangeColors();
    }

    public void addColor(int color, LinearLayout layout) {
        // add selected color
        colors[2] = colors[1];
        colors[1] = colors[0];
        colors[0] = color;
        currentColorIndex = 0;

        // add layout
        colorsHistory = layout;
        arrangeColors();
    }

    private void arrangeColors() {

        if (colorsHistory == null) {
            return;
        }

        for (int i = 0; i < colors.length; i++) {
            // Children 0..2 of the layout must be ImageViews, or the cast fails.
            ImageView colorImageView = (ImageView) colorsHistory.getChildAt(i);
            if (i == currentColorIndex) {
                colorImageView.setImageResource(R.drawable.color_border);
            }else {

                colorImageView.setImageResource(R.drawable.color_no_border);
            }
            // get bitmap from drawable object
            Bitmap bitmap = ((BitmapDrawable) colorImageView.getDrawable()).getBitmap();
            // Draws onto a new bitmap so the drawable's own bitmap is left untouched.
            Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

            canvas.setBitmap(mutableBitmap);
            canvas.drawBitmap(bitmap, new Matrix(), null);

            Paint paint = new Paint();
            paint.setColor(colors[i]);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);

            // Centered circle with a radius of a quarter of the height, so it spans half the slot
            // height.
            canvas.drawCircle((float)(bitmap.getWidth() * 0.5), (float)(bitmap.getHeight() * 0.5), (float)(bitmap.getHeight() * 0.25), paint);

            colorImageView.setImageBitmap(mutableBitmap);
        }
    }

    public void setSelectedColor(int index) {
        // Anything outside 0..2 makes getCurrentColor throw.
        currentColorIndex = index;
        arrangeColors();
    }

    public int getCurrentColor() {
        return colors[currentColorIndex];
    }

}
