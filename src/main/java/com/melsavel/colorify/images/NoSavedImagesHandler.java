/*
 * Callback for when the saved-pictures list is found or becomes empty.
 */
package com.melsavel.colorify.images;

public interface NoSavedImagesHandler {
    void handleNoSavedImages();
}
