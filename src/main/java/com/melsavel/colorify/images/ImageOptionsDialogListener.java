/*
 * Actions the image options dialog forwards: edit, share and delete.
 */
package com.melsavel.colorify.images;

public interface ImageOptionsDialogListener {
    public void edit();
    public void share();
    public void delete();
}
