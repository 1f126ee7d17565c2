/*
 * Holds shared string keys as static constants: analytics category names, image source and intent
 * action tags, tool labels, remote JSON endpoints and the saved image file extension.
 */
package com.melsavel.colorify.data;

public class Constants {

    static String versionName = "1.2.1";

    /**
     * Built once when the class initializes, so every statistics key below ends in "_V_" plus
     * versionName; a later change to the non-final versionName does not reach them.
     */
    public final static String VERSION = "_V_" + versionName;

    /**
     * Each statistics key is its base name plus VERSION, so "DRAWING_STATISTICS" becomes
     * "DRAWING_STATISTICS_V_" followed by versionName.
     */
    public final static String DOWNLOAD_STATISTICS = "DOWNLOAD_STATISTICS_AMAZON" + VERSION;
    public final static String ADS_STATISTICS = "ADS_STATISTICS" + VERSION;
    public final static String FEATURE_STATISTICS = "FEATURE_STATISTICS" + VERSION;
    public final static String SHARING_STATISTICS = "SHARING_STATISTICS" + VERSION;
    public final static String DRAWING_STATISTICS = "DRAWING_STATISTICS" + VERSION;
    public final static String IMAGE_CATEGORY_STATISTICS = "IMAGE_CATEGORY_STATISTICS" + VERSION;


    public final static String FROM_GALLERY = "FROM_GALLERY";
    public final static String FROM_CAMERA = "FROM_CAMERA";
    public final static String FROM_IMAGES_LIST = "FROM_IMAGES_LIST";

    public final static String ACTION_CAMERA = "ACTION_CAMERA";
    public final static String ACTION_GALLERY = "ACTION_GALLERY";
    public final static String ACTION_LIST = "ACTION_LIST";
    public final static String ACTION_RESUME = "ACTION_RESUME";

    public final static String COLORING_CLICKS_COUNT = "COLORING_CLICKS_COUNT";
    public final static String UNDO_CLICKS_COUNT = "UNDO_CLICKS_COUNT";


    public final static String PICK_TOOL = "PICK_TOOL";
    public final static String PENCIL = "PENCIL";
    public final static String ERASER = "ERASER";
    public final static String RESUME_COLORING = "RESUME_COLORING";


    public final static String COMMERCIALS_URL =  "http://content.example/apps/ads.json";
    public final static String IMAGES_URL =  "http://content.example/apps/colorify_images.json";

    /**
     * Saved pictures are listed by this suffix, so a file with another extension does not appear
     * in the resume list.
     */
    public final static String IMAGE_EXTENSION = ".jpeg";

}
