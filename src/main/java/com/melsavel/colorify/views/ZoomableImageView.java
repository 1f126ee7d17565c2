package com.melsavel.colorify.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.melsavel.colorify.SelectedColors;
import com.melsavel.colorify.UndoManager.UndoManager;
import com.melsavel.colorify.UndoManager.UndoStackElementLine;

/**
 * Shows a bitmap through its image matrix, fitted to the view until the user pinches to zoom or
 * drags to pan. A tap goes to the touch listener. With the pencil or the eraser on, a one-finger
 * stroke draws on the bitmap itself instead. Only one of pencil, eraser and colour picking is on
 * at a time.
 */
public class ZoomableImageView extends ImageView {
    private static final float STROKE_WIDTH = 6f;

    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint();
    private final PointF down = new PointF();
    private final PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;
    private int touchSlop;
    private boolean dragged;
    private boolean drawing;
    private boolean erasing;
    private boolean colorPicking;
    private Canvas strokeCanvas;
    private float[] lastStrokePoint;
    private ZoomableImageViewTouchListener touchListener;
    private ZoomableImageViewDrawingListener drawingListener;

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setStrokeCap(Paint.Cap.ROUND);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setTouchListener(ZoomableImageViewTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setDrawingListener(ZoomableImageViewDrawingListener drawingListener) {
        this.drawingListener = drawingListener;
    }

    /**
     * A bitmap of the size already shown keeps the zoom and pan, so a fill or an undo does not
     * move the picture. Any other bitmap is fitted to the view.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        Bitmap old = getBitmap();
        boolean sameSize = old != null && bitmap != null
                && old.getWidth() == bitmap.getWidth() && old.getHeight() == bitmap.getHeight();
        super.setImageBitmap(bitmap);
        if (!sameSize) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    private Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /**
     * Maps a point of the view to the bitmap pixel under it, through the current zoom and pan.
     */
    private float[] toBitmapPoint(float x, float y) {
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        float[] point = new float[]{x, y};
        inverse.mapPoints(point);
        return point;
    }

    /**
     * The colour of the bitmap pixel under view point (x, y). Throws when the point is off the
     * bitmap.
     */
    public int getColor(float x, float y) {
        float[] point = toBitmapPoint(x, y);
        return getBitmap().getPixel((int) point[0], (int) point[1]);
    }

    /**
     * Turns the pencil on (true) or off (false).
     */
    public boolean toggleDrawing() {
        return toggleEditing(false);
    }

    /**
     * Turns the eraser on (true) or off (false).
     */
    public boolean toggleErasing() {
        return toggleEditing(true);
    }

    private boolean toggleEditing(boolean eraser) {
        boolean wasOn = eraser ? erasing : drawing;
        cancelEditing();
        if (wasOn) {
            return false;
        }
        if (colorPicking) {
            stopColorPicking();
        }
        if (eraser) {
            erasing = true;
        } else {
            drawing = true;
        }
        if (drawingListener != null) {
            if (eraser) {
                drawingListener.startErasing();
            } else {
                drawingListener.startDrawing();
            }
        }
        return true;
    }

    /**
     * Turns the pencil and the eraser off.
     */
    public void cancelEditing() {
        drawing = false;
        erasing = false;
        strokeCanvas = null;
        if (drawingListener != null) {
            drawingListener.stopDrawing();
        }
    }

    public void startColorPicking() {
        if (drawing || erasing) {
            cancelEditing();
        }
        colorPicking = true;
        if (drawingListener != null) {
            drawingListener.startColorPicking();
        }
    }

    public void stopColorPicking() {
        colorPicking = false;
        if (drawingListener != null) {
            drawingListener.stopColorPicking();
        }
    }

    /**
     * Lets go of the bitmap and the listeners.
     */
    public void clearAll() {
        touchListener = null;
        drawingListener = null;
        strokeCanvas = null;
        setImageDrawable(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawing || erasing) {
            stroke(event);
            return true;
        }
        scaleDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down.set(x, y);
                last.set(x, y);
                dragged = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger makes this gesture a pinch, never a tap.
                dragged = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Panning goes on from the finger that stays down.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(stays), event.getY(stays));
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    if (Math.hypot(x - down.x, y - down.y) > touchSlop) {
                        dragged = true;
                    }
                    if (dragged) {
                        matrix.postTranslate(x - last.x, y - last.y);
                        setImageMatrix(matrix);
                    }
                }
                last.set(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (!dragged && touchListener != null) {
                    if (colorPicking) {
                        touchListener.pickColor(event);
                    } else {
                        touchListener.imageTouched(event);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Draws one stroke on the bitmap in the current colour, or in white for the eraser. The
     * picture as it was before the stroke goes onto the undo stack.
     */
    private void stroke(MotionEvent event) {
        float[] point = toBitmapPoint(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Bitmap bitmap = getBitmap();
                if (bitmap == null) {
                    return;
                }
                UndoManager.getInstance().AddElement(new UndoStackElementLine(bitmap.copy(bitmap.getConfig(), true)));
                paint.setColor(erasing ? Color.WHITE : SelectedColors.getInstance().getCurrentColor());
                strokeCanvas = new Canvas(bitmap);
                strokeCanvas.drawPoint(point[0], point[1], paint);
                break;
            case MotionEvent.ACTION_MOVE:
                if (strokeCanvas != null) {
                    strokeCanvas.drawLine(lastStrokePoint[0], lastStrokePoint[1], point[0], point[1], paint);
                }
                break;
            default:
                strokeCanvas = null;
                break;
        }
        lastStrokePoint = point;
        invalidate();
    }
}
