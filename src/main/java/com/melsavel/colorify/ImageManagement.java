/*
 * Turns photos into dark-on-white line drawings and fills regions of those drawings with color,
 * converting between Android bitmaps and OpenCV Mats. The edge methods blur, run Canny, optionally
 * dilate, then invert. The one-argument convertImageToCountours finds contours in such a drawing
 * and stores them in the shared contours and hierarchy fields. The fill overload tests the tapped
 * point against those stored contours and flood-fills when none contains it. Each fill records the
 * old pixel color with UndoManager, and UndoClicked takes the latest record to repaint that color
 * or return a saved bitmap.
 */
package com.melsavel.colorify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.melsavel.colorify.UndoManager.UndoManager;
import com.melsavel.colorify.UndoManager.UndoStackElement;
import com.melsavel.colorify.UndoManager.UndoStackElementColor;
import com.melsavel.colorify.UndoManager.UndoStackElementLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt4;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImageManagement {
    /**
     * Contours from the last one-argument convertImageToCountours call; the fill overload searches
     * them for the one containing the tapped point.
     */
    List<MatOfPoint> contours = new ArrayList<>();
    /**
     * Parent/child links for contours, written by findContours and passed to drawContours when
     * outlining.
     */
    MatOfInt4 hierarchy = new MatOfInt4();

    ImageManagement(Context context) {}

    int getContoursCount() {
        return contours.size();
    }

    /**
     * Produces dark edges on white: gray, 3x3 Gaussian blur, Canny, then an inverse threshold so
     * edge pixels (255) become 0 and the rest 255. The work goes into an ARGB copy, so the
     * caller's bitmap is not drawn on.
     */
    Bitmap convertImageToGrayscale(Bitmap bitmap) {
        Mat imgToChange = new Mat();
        Bitmap bmp32 = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Utils.bitmapToMat(bmp32, imgToChange);

        final Mat src = new Mat();

        if (imgToChange.channels() == 1)
            return bitmap;

        // step 1, 使乾淨些
        Imgproc.cvtColor(imgToChange, src, Imgproc.COLOR_BGR2GRAY);
        Imgproc.GaussianBlur(src, src, new Size(3, 3), 5);
        // step 2-1, 邊緣強化
        Imgproc.Canny(src, src, 300, 600, 5, true);

        // step3, 將圖片BIN
        Imgproc.threshold(src, src, 80, 255, Imgproc.THRESH_BINARY_INV);
        Utils.matToBitmap(src, bmp32, true);
        return bmp32;
    }

    /**
     * Overlays colored segments where Hough detection finds straight edges. Each segment's color
     * comes from the connected-component label sampled along it, so segments on the same edge
     * component share a color.
     */
    Bitmap colorLinesByComponent(Bitmap bitmap) {
        Mat frame = new Mat();
        Bitmap bmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Utils.bitmapToMat(bmp, frame);

        Mat line = new Mat();

        Imgproc.cvtColor(frame, frame, Imgproc.COLOR_BGR2RGB);           //Color type change

        Mat grayMat = new Mat();
        Imgproc.cvtColor(frame, grayMat, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.medianBlur(grayMat, grayMat, 7);

        Imgproc.Canny(grayMat, grayMat, 50, 60, 3, true);         // marking the edges by lines 50  60
        //min threshold (0-1000) define the greyscale difference for edge detection

        Mat lines = new Mat();
        // Probabilistic Hough with a 1 px distance step, 30 votes needed, segments at least 10 px
        // long and gaps up to 4 px bridged.
        Imgproc.HoughLinesP(grayMat, lines, 1, 0.01745329251, 30, 10, 4);     //generating lines on and around the edges

        // label the connected components of the edge picture
        Imgproc.connectedComponents(grayMat, grayMat, 8, CvType.CV_16U);


        int dilationSize = 1;
        Mat dilationElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(dilationSize * 2 + 1, dilationSize * 2 + 1));
        // The 3x3 dilation (2*1+1) spreads labels to neighbours, so sample points a pixel off the
        // edge still hit a label.
        Imgproc.dilate(grayMat, grayMat, dilationElement);

        for (int x = 0; x < lines.rows(); x++) {
            double[] vec = lines.get(x, 0);
            double x1 = vec[0],                         //  calculate the start and end point of line
                    y1 = vec[1],
                    x2 = vec[2],
                    y2 = vec[3];

            // grayMat.get(y, x)
            // y should be in the first because it gives the height
            // x should be in second because it gives the width (hidden information BMP to Mat returns array with h height lines each of them has w values, for some reason it must be this way
            double[] colorSamples = {
                    grayMat.get((int) y1, (int) x1)[0],
                    grayMat.get((int) (y1 * 0.75 + y2 * 0.25), (int) (x1 * 0.75 + x2 * 0.25))[0],
                    grayMat.get((int) ((y1 + y2) * 0.5), (int) ((x1 + x2) * 0.5))[0],
                    grayMat.get((int) (y1 * 0.25 + y2 * 0.75), (int) (0.25 * x1 + x2 * 0.75))[0],
                    grayMat.get((int) y2, (int) x2)[0]};
            // After sorting, any of the three tests means at least 3 of the 5 samples agree, and
            // the median is that majority label. Example: {0,0,7,7,7} passes [2]==[4], so h=7;
            // {0,3,5,7,9} fails all tests, so h=0 and the segment is skipped.
            Arrays.sort(colorSamples);
            double h;           //  component label sampled along the line
            if (colorSamples[1] == colorSamples[3] ||
                    colorSamples[0] == colorSamples[2] ||
                    colorSamples[2] == colorSamples[4]) {
                h = colorSamples[2];
            } else {
                h = 0;
            }
            //  check is this a connected component  0 bg, 255 line

            //  color the line from its component label
            if (h != 0) {
                Point start = new Point(x1, y1),
                        end = new Point(x2, y2);
                // Each channel is a label-driven value kept in 0..254 by % 255. Label 1 gives
                // (91,169,151).
                Imgproc.line(frame, start, end, new Scalar((50 + 41 * h) % 255, (100 + 69 * h) % 255, (60 + 91 * h) % 255), 3);
            }

        }
        Imgproc.cvtColor(frame, frame, Imgproc.COLOR_RGB2BGR);
        Utils.matToBitmap(frame, bmp, true);
        return bmp;
    }

    /**
     * Nearest multiple of roundTo: round(7,5) is 1.4 rounded to 1, giving 5.
     */
    int round(double number, int roundTo) {
        return  (int)(Math.round(number/roundTo) * roundTo);
    }

    /**
     * Next multiple up minus one, so with roundTo 2 the result is odd: 5 gives ceil(2.5)*2-1 = 5,
     * and 6 gives 3*2-1 = 5.
     */
    int roundUp(double number, int roundTo) {
        return (int)(Math.ceil(number/roundTo) * roundTo - 1);
    }

    /**
     * Slider-driven edge drawing. Zero inputs become 1. Thickness is scaled by 8/100 and
     * smoothness by 12/100, then smoothness is made odd. Example: smoothness 50 gives 6, then 5,
     * so a 5x5 blur; thickness 50 gives a 4x4 dilation.
     */
    Bitmap convertImageToGrayscale(Bitmap bitmap, float smoothness, float thickness) {
        Mat imgToChange = new Mat();
        Bitmap bmp32 = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Utils.bitmapToMat(bmp32, imgToChange);

        final Mat src = new Mat();

        if (imgToChange.channels() == 1)
            return bitmap;

        // step 1, 使乾淨些
        Imgproc.cvtColor(imgToChange, src, Imgproc.COLOR_BGR2GRAY);

        if (smoothness == 0) {
            smoothness = 1;
        }

        if (thickness == 0) {
            thickness = 1;
        }

        thickness = thickness / 100 * 8;
        smoothness = roundUp(smoothness / 100 * 12, 2);

        try {
            // GaussianBlur needs odd kernel sizes. A failed blur is only logged, so edge detection
            // still runs on the unblurred gray image.
            if (Math.round(smoothness) % 2 != 0) {
                Imgproc.GaussianBlur(src, src, new Size(Math.round(smoothness), Math.round(smoothness)), 5);    // Increase it to blur it more
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        // step 2-1, 邊緣強化
        try {
            Imgproc.Canny(src, src, 300, 600, 5, true);
            // 定義膨脹範圍
            try {
                // Widens the Canny edges with a thickness-sized rectangle. If this fails, the
                // lines stay at Canny width.
                Imgproc.dilate(src, src, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(thickness, thickness)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // step3, 將圖片BIN
            Imgproc.threshold(src, src, 80, 255, Imgproc.THRESH_BINARY_INV);
            Utils.matToBitmap(src, bmp32, true);
            return bmp32;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when Canny, threshold or conversion throw; the input comes back unchanged.
        return bitmap;
    }

    int getNumberOfChannels(Bitmap bitmap) {
        Mat src = new Mat();
        Utils.bitmapToMat(bitmap, src);
        return src.channels();
    }


    /**
     * Binarizes so pixels darker than 80 become foreground, then stores all contours. Those with
     * more than 10 points are redrawn as 3 px black lines on a white 3-channel canvas. Shorter
     * ones are not drawn but stay in contours for fill lookups.
     */
    Bitmap convertImageToCountours(Bitmap bitmap) {

        Mat imgToChange = new Mat();

        Utils.bitmapToMat(bitmap, imgToChange);


        Mat drawing = new Mat(imgToChange.rows(), imgToChange.cols(), CvType.CV_8UC3, new Scalar(255, 255, 255));

        Imgproc.cvtColor(imgToChange, imgToChange, Imgproc.COLOR_BGR2GRAY);
        Imgproc.threshold(imgToChange, imgToChange, 80, 255, Imgproc.THRESH_BINARY_INV);


        // RETR_CCOMP gives a two-level outer/hole hierarchy. The result replaces the contours
        // field's content for later fills; findContours only appends to the list.
        contours.clear();
        Imgproc.findContours(imgToChange, contours, hierarchy, Imgproc.RETR_CCOMP, Imgproc.CHAIN_APPROX_SIMPLE);

        // draw contours
        for (int idx = 0; idx < contours.size(); idx++) {
            if (contours.get(idx).toList().size() > 10) {
                Scalar color = new Scalar(0, 0, 0);
                Imgproc.drawContours(drawing, contours, idx, color, 3, Imgproc.LINE_8, hierarchy);
            }
        }
        Bitmap obitmap = Bitmap.createBitmap(drawing.cols(), drawing.rows(), Bitmap.Config.ARGB_8888);


        Utils.matToBitmap(drawing, obitmap, true);

        return obitmap;

    }

    /**
     * Fills the region under (x,y) with (color1,color2,color3). Out-of-range points and pure black
     * outline pixels return the input untouched. An all-zero color becomes (20,20,20), so pure
     * black stays reserved for outlines.
     */
    Bitmap convertImageToCountours(Bitmap bitmap, float x, float y, int tollerence, int connectivity, float color1, float color2, float color3) {

        if (y < 0 || y >= bitmap.getHeight() ||
            x < 0 || x >= bitmap.getWidth())
            return bitmap;

        // check if selected pixel is black, we don't fill black pixels
        if (bitmap.getPixel((int)x, (int)y) == Color.BLACK) {
            return bitmap;
        }

        // for using color selection we will need to ask for RGB color in next if
        if (color1 == 0 &&
                color2 == 0 &&
                color3 == 0) {
            color1 = 20;
            color2 = 20;
            color3 = 20;
        }
        Mat imgToChange = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
        // floodFill needs a mask two pixels larger than the image in each dimension.
        Mat mask = Mat.zeros(bitmap.getHeight() + 2, bitmap.getWidth() + 2, CvType.CV_8UC1);

        Utils.bitmapToMat(bitmap, imgToChange);


        // Drops alpha so drawing and floodFill work on three channels.
        Imgproc.cvtColor(imgToChange, imgToChange, Imgproc.COLOR_RGBA2RGB);

        int pixel = 1;
        try {
            pixel = bitmap.getPixel((int) x, (int) y);
        } catch (Exception e) {
        }
        int red = Color.red(pixel);
        int green = Color.green(pixel);
        int blue = Color.blue(pixel);
        boolean filledContour = false;

        // Recorded before painting, so UndoClicked can flood the previous color back from the same
        // point.
        UndoManager.getInstance().AddElement(new UndoStackElementColor(x,y,new Scalar(red,green,blue)));
        Point pointToColor = new Point(x,y);
        MatOfPoint2f matOfPoint2f = null;
        Scalar newColor = new Scalar(color1, color2, color3);

        for (int idx = 0; idx < contours.size(); idx++ ) {
            matOfPoint2f = new MatOfPoint2f(contours.get(idx).toArray());
            // With measureDist false the test returns +1 inside, 0 on the edge and -1 outside.
            // Only strictly inside counts, and the first match wins.
            if (Imgproc.pointPolygonTest(matOfPoint2f, pointToColor, false) == 1.0) {
                Imgproc.drawContours(imgToChange, contours, idx, newColor, Imgproc.FILLED);

                filledContour = true;
                break;
            }
        }

        // No stored contour holds the point (or none are stored), so fill the connected
        // same-colored area instead.
        if (!filledContour) {
            try {
                Imgproc.floodFill(imgToChange, mask, new Point(x,y), newColor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // RGB_565 output has no alpha channel and only 16-bit color, so fills are quantized.
        Bitmap obitmap = Bitmap.createBitmap(imgToChange.cols(), imgToChange.rows(), Bitmap.Config.RGB_565);


        Utils.matToBitmap(imgToChange, obitmap, true);

        return obitmap;
    }
    /**
     * Reverts the latest UndoManager record. A color record flood-fills its stored old color from
     * its point; a line record returns its saved bitmap. A null record or any exception returns
     * the input.
     */
    public Bitmap UndoClicked(Bitmap bitmap) {
        try{
            Mat imageMat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
            Mat mask = Mat.zeros(bitmap.getHeight() + 2, bitmap.getWidth() + 2, CvType.CV_8UC1);

            Utils.bitmapToMat(bitmap, imageMat);
            UndoStackElement element = UndoManager.getInstance().getLastElement();
            if (element == null) {
                return bitmap;
            }
            if (element instanceof UndoStackElementColor) {

                Imgproc.cvtColor(imageMat, imageMat, Imgproc.COLOR_RGBA2RGB);
                Imgproc.floodFill(imageMat, mask, new Point (((UndoStackElementColor) element).xCoordinate,((UndoStackElementColor) element).yCoordinate), ((UndoStackElementColor) element).colorOfElement);

                Bitmap obitmap = Bitmap.createBitmap(imageMat.cols(), imageMat.rows(), Bitmap.Config.RGB_565);
                Utils.matToBitmap(imageMat, obitmap, true);
                return obitmap;
            }
            else if (element instanceof UndoStackElementLine) {
                System.gc();
                return ((UndoStackElementLine) element).getBitmap();
            }
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    String openCVVersionString() {
        return  "OpenCV Version: " + "3.1.0";
    }
}
