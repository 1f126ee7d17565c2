/*
 * Groups a category name, its icon URL and its pictures; the constructor replaces the default
 * empty list with the list it receives.
 */
package com.melsavel.colorify.images;

import java.util.ArrayList;
import java.util.List;

public class ImageCategory {

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public List<Image> getImages() {
        return images;
    }


    String name;
    String iconUrl;
    List<Image> images = new ArrayList<>();

    public ImageCategory( String name, ArrayList<Image> images, String iconUrl ) {
        this.name = name;
        this.images = images;
        this.iconUrl = iconUrl;
    }

}
