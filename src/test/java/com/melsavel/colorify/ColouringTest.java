/*
 * Drives MainActivity on a saved picture through taps, drags, the pencil, the eraser and the
 * colour tools, and checks the result pixel by pixel in the bitmap that the ImageView shows, along
 * with the UndoManager count. setUp opens the picture through AppHarness and adds blue to the
 * SelectedColors history, so the fills and strokes below come out blue. SelectedColors and
 * UndoManager are reached through getInstance, so their state outlives a single activity, and
 * tearDown resets the undo stack so one test's entries do not leak into the next. Native graphics
 * mode lets the fills and strokes really draw, so the pixel colours can be asserted.
 */
package com.melsavel.colorify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.melsavel.colorify.UndoManager.UndoManager;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Colouring a saved picture (animals_1: a rectangle with its left edge at x = 40 and a circle
 * around (300, 150), black on white).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColouringTest {
    private MainActivity main;
    private ImageView image;

    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
        main = AppHarness.resume(AppHarness.savedPicture(RuntimeEnvironment.getApplication(), "0000000001.jpeg"));
        image = main.findViewById(R.id.MainImageView);
        // The tool-background assertions later expect blue, so this must run before any test
        // touches a tool.
        SelectedColors.getInstance().addColor(Color.BLUE, main.colorsHistory);
    }

    @After
    public void tearDown() {
        // The assertion that only one undo entry exists would also count entries left by earlier
        // tests if this reset were dropped.
        UndoManager.getInstance().reset();
    }

    /**
     * Fetches the shown bitmap again on every call, so it reads whatever the view displays at that
     * moment.
     */
    private int pixel(int x, int y) {
        return AppHarness.shownBitmap(image).getPixel(x, y);
    }

    /**
     * Assumes the view's background is a ColorDrawable; any other background makes the cast throw.
     */
    private static int backgroundOf(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void aTapFillsTheAreaButNeverALineAndUndoTakesTheFillBack() {
        // The tap lands right of the rectangle's left edge at x = 40, so the fill must also reach
        // (60, 60) in the same area, but not the circle's centre at (300, 150), which is closed
        // off by the outline.
        AppHarness.touch(image, 120, 150);
        assertEquals(Color.BLUE, pixel(120, 150));
        assertEquals(Color.BLUE, pixel(60, 60));
        assertEquals(Color.WHITE, pixel(300, 150));
        assertEquals(Color.BLACK, pixel(40, 150));

        // A tap on the black outline changes nothing and adds no undo entry, so the count stays at
        // the single fill.
        AppHarness.touch(image, 40, 150);
        assertEquals(Color.BLACK, pixel(40, 150));
        assertEquals(1, UndoManager.getInstance().CountElements());

        // Undo restores the white area but leaves the outline black.
        main.findViewById(R.id.bottom_undo).performClick();
        assertEquals(Color.WHITE, pixel(120, 150));
        assertEquals(Color.BLACK, pixel(40, 150));
    }

    @Test
    public void outlinesFoundAgainReplaceTheOldOnes() {
        ImageManagement management = new ImageManagement(main);
        management.convertImageToCountours(AppHarness.shownBitmap(image));
        int outlines = management.getContoursCount();
        assertTrue(outlines > 0);
        // Running the conversion again on the same bitmap must give the same count, so the
        // outlines are replaced rather than added to.
        management.convertImageToCountours(AppHarness.shownBitmap(image));
        assertEquals(outlines, management.getContoursCount());
    }

    @Test
    public void aDragPansThePictureWithoutFilling() {
        float[] before = new float[9];
        image.getImageMatrix().getValues(before);
        // A drag from x = 120 to 220 must raise the X translation of the image matrix and leave
        // the start point unfilled, even though that point lies in a fillable area.
        AppHarness.touch(image, 120, 150, 170, 150, 220, 150);
        float[] after = new float[9];
        image.getImageMatrix().getValues(after);
        assertTrue(after[Matrix.MTRANS_X] > before[Matrix.MTRANS_X]);
        assertEquals(Color.WHITE, pixel(120, 150));
    }

    @Test
    public void thePencilDrawsAStrokeThatUndoTakesBackAndTheEraserPaintsWhite() {
        main.findViewById(R.id.pencilTool).performClick();
        // Selecting the pencil paints its button in the current colour.
        assertEquals(Color.BLUE, backgroundOf(main.findViewById(R.id.pencilTool)));
        AppHarness.touch(image, 250, 20, 300, 20, 350, 20);
        assertEquals(Color.BLUE, pixel(250, 20));
        assertEquals(Color.BLUE, pixel(300, 20));
        // A point 20 px below the stroke stays white, so the stroke is narrower than that.
        assertEquals(Color.WHITE, pixel(300, 40));

        main.findViewById(R.id.bottom_undo).performClick();
        assertEquals(Color.WHITE, pixel(300, 20));

        main.findViewById(R.id.eraser).performClick();
        // Choosing the eraser clears the pencil's highlight, so only one tool is marked at a time.
        assertEquals(Color.TRANSPARENT, backgroundOf(main.findViewById(R.id.pencilTool)));
        assertEquals(Color.BLUE, backgroundOf(main.findViewById(R.id.eraser)));
        // The eraser runs along the outline from y = 100 to 200: (40, 150) turns white, while (40,
        // 250), beyond the stroke, stays black.
        AppHarness.touch(image, 40, 100, 40, 200);
        assertEquals(Color.WHITE, pixel(40, 150));
        assertEquals(Color.BLACK, pixel(40, 250));
    }

    @Test
    public void theColourToolTheWheelAndTheSwatchesChooseTheColour() {
        main.findViewById(R.id.colorTool).performClick();
        // With the colour tool, a tap takes the colour under it, here the black outline, and the
        // tool then turns itself off.
        AppHarness.touch(image, 40, 150);
        assertEquals(Color.BLACK, SelectedColors.getInstance().getCurrentColor());
        assertEquals(Color.TRANSPARENT, backgroundOf(main.findViewById(R.id.colorTool)));
        AppHarness.touch(image, 120, 150);
        assertEquals(Color.BLACK, pixel(40, 150));
        // Black fills as (20, 20, 20), which the 16-bit result keeps dark but not black.
        int filled = pixel(120, 150);
        assertTrue(Integer.toHexString(filled), filled != Color.BLACK && Color.green(filled) < 32);

        // The colour dialog is found by its contents: the swatch whose content description is
        // #00FF00, and get(0) throws if no such swatch exists. Choosing it must make green current
        // and close the dialog.
        main.findViewById(R.id.colorPicker).performClick();
        AlertDialog wheel = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> green = new ArrayList<>();
        wheel.getWindow().getDecorView().findViewsWithText(green, "#00FF00", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        green.get(0).performClick();
        assertEquals(Color.GREEN, SelectedColors.getInstance().getCurrentColor());
        assertFalse(wheel.isShowing());

        // The history's second swatch holds the black picked earlier, and tapping it makes black
        // current again.
        main.colorsHistory.getChildAt(1).performClick();
        assertEquals(Color.BLACK, SelectedColors.getInstance().getCurrentColor());
    }
}
