package com.melsavel.colorify.UndoManager;

import android.graphics.Bitmap;

public class UndoStackElementLine extends UndoStackElement
{
    // the picture as it was before one pencil or eraser stroke
    private Bitmap bitmap;

    public UndoStackElementLine(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }
}
