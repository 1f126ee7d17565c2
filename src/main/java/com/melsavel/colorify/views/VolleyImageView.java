package com.melsavel.colorify.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * An ImageView that loads its picture through a Volley ImageLoader and tells a ResponseObserver
 * how the load ended.
 */
public class VolleyImageView extends ImageView {

    public interface ResponseObserver {
        void onError();

        void onSuccess();
    }

    private int defaultImageResId;
    private int errorImageResId;
    private ResponseObserver responseObserver;
    private ImageLoader.ImageContainer imageContainer;

    public VolleyImageView(Context context) {
        super(context);
    }

    public VolleyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VolleyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDefaultImageResId(int defaultImageResId) {
        this.defaultImageResId = defaultImageResId;
    }

    public void setErrorImageResId(int errorImageResId) {
        this.errorImageResId = errorImageResId;
    }

    public void setResponseObserver(ResponseObserver responseObserver) {
        this.responseObserver = responseObserver;
    }

    /**
     * Shows the default image while the picture loads, then the picture, or the error image when
     * the load fails. A load still pending for an earlier URL is dropped.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        if (imageContainer != null) {
            imageContainer.cancelRequest();
        }
        imageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // A null bitmap means the request has only been queued.
                if (response.getBitmap() == null) {
                    setImageResource(defaultImageResId);
                    return;
                }
                setImageBitmap(response.getBitmap());
                if (responseObserver != null) {
                    responseObserver.onSuccess();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                setImageResource(errorImageResId);
                if (responseObserver != null) {
                    responseObserver.onError();
                }
            }
        });
    }
}
