/*
 * Singleton wrapper over one private SharedPreferences file that keeps flags and indexes between
 * launches. setContext must run before any other call, because pref and editor stay null until it
 * opens the file. After that, each getter reads with a fixed default, and each setter writes
 * through the single kept editor and commits at once.
 */
package com.melsavel.colorify.data;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

    /**
     * Created eagerly when the class loads, and getInstance returns this same object every time.
     */
    private static Settings ourInstance = new Settings();

    public static Settings getInstance() {
        return ourInstance;
    }

    private static final String PREF_NAME = "colorify";
    private static final String IS_DOWNLOAD_ACTION_SENT = "IsDownloadActionSent";
    private static final String IMAGE_INDEX = "IMAGE_INDEX";
    private static final String COMMERCIAL_INDEX = "COMMERCIAL_INDEX";
    private static final String IMAGE_NAME = "IMAGE_NAME";
    private static final String SHOULD_SHOW_RESUMING = "SHOULD_SHOW_RESUMING";
    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;

    Context _context;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    private Settings() {
    }

    public boolean downloadActionSent() {
        // Defaults to false until a setter has stored a value.
        return pref.getBoolean(IS_DOWNLOAD_ACTION_SENT, false);
    }

    public void setDownloadActionSent(boolean state) {
        editor.putBoolean(IS_DOWNLOAD_ACTION_SENT, state);
        editor.commit();
    }

    /**
     * Opens the "colorify" preferences in private mode and keeps one editor. Every setter
     * reuses that editor and commits synchronously.
     */
    public  void setContext( Context context ) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void setLastShownImage( int index ) {
        editor.putInt(IMAGE_INDEX, index);
        editor.commit();
    }

    public int getLastShownImage() {
        // Returns -1 when no index has been stored yet, which differs from the 0 default of
        // getLastImageName.
        return pref.getInt(IMAGE_INDEX, -1);
    }

    public void setLastShownCommercial( int index ) {
        editor.putInt(COMMERCIAL_INDEX, index);
        editor.commit();
    }

    public int getLastShownCommercial() {
        return pref.getInt(COMMERCIAL_INDEX, -1);
    }

    public int getLastImageName() {
        // Stored as an int under IMAGE_NAME, and returns 0 before the first setLastImageName call.
        return pref.getInt(IMAGE_NAME, 0);
    }

    public void setLastImageName( int index ) {
        editor.putInt(IMAGE_NAME, index);
        editor.commit();
    }

    public boolean shouldShowResumeLayout(){
        // False by default, so the resume layout stays hidden until setShouldShowResuming(true)
        // has been committed.
        return  pref.getBoolean(SHOULD_SHOW_RESUMING, false);
    }

    public void setShouldShowResuming(boolean shouldShow) {
        editor.putBoolean(SHOULD_SHOW_RESUMING, shouldShow);
        editor.commit();
    }
}
