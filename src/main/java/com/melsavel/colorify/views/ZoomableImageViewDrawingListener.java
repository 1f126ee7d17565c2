package com.melsavel.colorify.views;

/**
 * Hears a ZoomableImageView's tools go on and off. stopDrawing ends both the pencil and the
 * eraser.
 */
public interface ZoomableImageViewDrawingListener {
    void startDrawing();

    void startErasing();

    void stopDrawing();

    void startColorPicking();

    void stopColorPicking();
}
