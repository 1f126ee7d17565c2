/*
 * Holds the small and large URL of one remote picture.
 */
package com.melsavel.colorify.images;

public class Image {
    public String urlSmall;
    public String urlLarge;

    public Image( String urlSmall, String urlLarge) {
        this.urlLarge = urlLarge;
        this.urlSmall = urlSmall;
    }
}
