/*
 * Stand-in for the colour picker library, which is not served: only the wheel types that the app
 * names. The dialog from builder.ColorPickerDialogBuilder draws no wheel.
 */
package com.flask.colorpicker;

public class ColorPickerView {

    public enum WHEEL_TYPE {
        FLOWER, CIRCLE
    }
}
