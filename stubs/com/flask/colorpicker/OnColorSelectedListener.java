/*
 * Stand-in for the colour picker library, which is not served: hears the colour that was chosen.
 */
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
