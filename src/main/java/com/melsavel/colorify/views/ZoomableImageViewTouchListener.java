package com.melsavel.colorify.views;

import android.view.MotionEvent;

/**
 * Hears taps on a ZoomableImageView: pickColor while colour picking is on, imageTouched otherwise.
 */
public interface ZoomableImageViewTouchListener {
    void imageTouched(MotionEvent event);

    void pickColor(MotionEvent event);
}
