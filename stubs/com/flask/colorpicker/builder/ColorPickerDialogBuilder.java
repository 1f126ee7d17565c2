/*
 * Stand-in for the colour picker library, which is not served. Its dialog is a row of `density`
 * fully saturated hues; tapping one hands that colour to the listener. Each hue's content
 * description is its colour as #RRGGBB. The wheel type and the alpha slider are not shown.
 */
package com.flask.colorpicker.builder;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

public class ColorPickerDialogBuilder {
    private final Context context;
    private String title;
    private int density = 10;
    private OnColorSelectedListener listener;

    private ColorPickerDialogBuilder(Context context) {
        this.context = context;
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * This stub ignores the starting colour, whereas the library's picker opens on the colour
     * given here.
     */
    public ColorPickerDialogBuilder initialColor(int color) {
        return this;
    }

    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        return this;
    }

    public ColorPickerDialogBuilder density(int density) {
        this.density = density;
        return this;
    }

    public ColorPickerDialogBuilder showAlphaSlider(boolean showAlphaSlider) {
        return this;
    }

    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    public AlertDialog build() {
        LinearLayout hues = new LinearLayout(context);
        int height = (int) (48 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < density; i++) {
            final int color = Color.HSVToColor(new float[]{360f * i / density, 1f, 1f});
            View hue = new View(context);
            hue.setBackgroundColor(color);
            hue.setContentDescription(String.format("#%06X", color & 0xFFFFFF));
            hue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onColorSelected(color);
                    }
                }
            });
            hues.addView(hue, new LinearLayout.LayoutParams(0, height, 1f));
        }
        return new AlertDialog.Builder(context).setTitle(title).setView(hues).create();
    }
}
