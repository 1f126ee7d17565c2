/*
 * Holds the web address of one banner image that DownLoadImage fetches.
 */
package com.melsavel.colorify.commercials;

public class CommercialImage {
    String imageUrl;

    public CommercialImage(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
