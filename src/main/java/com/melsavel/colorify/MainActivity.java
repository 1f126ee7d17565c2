/*
 * Loads a picture, turns it into an outline image, and lets the user color it in, share it or save
 * it. onCreate picks the source from the intent action: an image URL downloaded through Volley, a
 * saved file path being resumed, or a content URI from camera or gallery, which is resized and
 * turned upright by EXIF first. Outline conversion runs in AsyncTasks that call ImageManagement
 * off the main thread. The activity starts in ADJUSTING mode, where seek bars re-run the
 * conversion; the confirm button switches to COLORING, where taps fill regions through
 * ImageManagement and the pencil, eraser, color-sampling and undo tools apply. The fields
 * sourceImage, mode, the precision values and the click counters are shared between the lifecycle
 * methods, the listeners and the tasks.
 */
package com.melsavel.colorify;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.melsavel.colorify.UndoManager.UndoManager;
import com.melsavel.colorify.analytics.Analytics;
import com.melsavel.colorify.commercials.CommercialsHelper;
import com.melsavel.colorify.data.Constants;
import com.melsavel.colorify.data.Settings;
import com.melsavel.colorify.storage.StorageHelper;
import com.melsavel.colorify.views.ZoomableImageView;
import com.melsavel.colorify.views.ZoomableImageViewDrawingListener;
import com.melsavel.colorify.views.ZoomableImageViewTouchListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.opencv.android.OpenCVLoader;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Layout holding one view per chosen color; SelectedColors adds swatches to it, and
     * pencilClicked finds the tapped swatch's position in it.
     */
    LinearLayout colorsHistory;
    private ZoomableImageView imageview;
    private CommercialsHelper commercialsHelper;
    private ImageManagement imageManagement;
    private AlertDialog dialog;
    /**
     * Touches only fill or sample colors when mode is COLORING; the confirm button is the only
     * place that sets it.
     */
    private static final byte ADJUSTING = 0;
    private static final byte COLORING = 1;
    byte mode = ADJUSTING;
    /**
     * Watermark bitmap loaded on the first share and reused after that; onDestroy recycles it.
     */
    private Bitmap logoImage;

    /**
     * Counts fills and undos since onCreate; the share button reports them only when they are
     * above zero.
     */
    private int clicksCounter = 0;
    private int undoClicksCounter = 0;
    /**
     * The resized, upright camera or gallery picture, or the downloaded bitmap; the seek bars
     * convert it again, and onDestroy recycles it.
     */
    private Bitmap sourceImage;
    /**
     * Starting blur and dilate values passed to every conversion; the seek bars replace them when
     * released.
     */
    private int blurPrecision = 25;
    private int dilatePrecision = 50;

    static {
        // Runs once, when the class is first loaded, before any conversion can use OpenCV; a
        // failed load is only logged, and the activity still starts.
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "OpenCV is not loaded!");
        } else {
            Log.d(TAG, "OpenCV is loaded!");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logInfo("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        imageview = findViewById(R.id.MainImageView);
        // imageTouched fills the touched region and pickColor samples one pixel, but each does so
        // only in COLORING mode; errors are printed and the touch is ignored.
        imageview.setTouchListener(new ZoomableImageViewTouchListener() {
            @Override
            public void imageTouched(MotionEvent event) {
                if (mode == COLORING) {
                    try {
                        // The returned bitmap, with the fill in the current color, replaces what
                        // is shown, so the next tap works on top of this result.
                        imageview.setImageBitmap(convertTouchesCoordinate(event.getX(), event.getY()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void pickColor(MotionEvent event) {
                if (mode == COLORING) {
                    try {
                        // The sampled color goes into the history as a new swatch, and sampling
                        // ends after one pick, so each sample needs another press of the color
                        // tool.
                        int color = imageview.getColor(event.getX(), event.getY());
                        SelectedColors.getInstance().addColor(color, colorsHistory);
                        imageview.stopColorPicking();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Must be set before any conversion task starts, because both the background conversion
        // and the tap fill call into it.
        imageManagement = new ImageManagement(this);
        findViewById(R.id.bottom_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myBackPressed();
            }
        });
        Intent intent = getIntent();
        // Each action reads its input from a different extra: a URL bundle, a path bundle, or a
        // uri and imagePath pair.
        if (intent.getAction() == Constants.ACTION_LIST) {
            String url = getIntent().getBundleExtra("imageUrlBundle").getString("imageUrl");
            if (url != null)
                new DownloadImageConvertToCountoursAsync(this, blurPrecision, dilatePrecision).execute(url);
            Analytics.sendStatistic(this, Constants.FEATURE_STATISTICS, Constants.FROM_IMAGES_LIST, 0L);

        } else if (intent.getAction() == Constants.ACTION_RESUME) {
            // Resuming shows the saved bitmap as it is, without outline conversion, because it was
            // saved after coloring.
            String imagePath = getIntent().getBundleExtra("imagePathBundle").getString("imagePath");
            // Returns null when the file is missing; the isMutable call below then throws, so the
            // catch shows a toast and closes the activity.
            Bitmap image = getBitmapFromPath(imagePath);
            try {
                if (!image.isMutable()) {
                    imageview.setImageBitmap(convertToMutable(image));
                } else {
                    imageview.setImageBitmap(image);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.image_not_found, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            // Camera and gallery starts: the uri gives the pixels, and imagePath is only used for
            // the EXIF orientation and, for the camera, for deleting the capture.
            String imagePath = intent.getStringExtra("imagePath");
            Uri myUri = Uri.parse(intent.getExtras().getString("uri"));
            InputStream imageStream = null;
            try {
                imageStream = getContentResolver().openInputStream(myUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // When the stream could not be opened, this decodes nothing usable, and resize below
            // throws into the catch, which shows image_not_valid and finishes.
            final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);

            try {
                // Fits the picture to the 800 by 600 box; with these numbers resize always keeps
                // height 600, so 4000x3000 becomes 800x600 and 3000x4000 becomes 450x600.
                sourceImage = resize(selectedImage, 800, 600);

                // The orientation tag can only be read from a file path, so a picture without one
                // is used as decoded.
                if (imagePath != null)
                    sourceImage = imageOrientationValidator(sourceImage, imagePath);
                else
                    logInfo("image path is NULL!!!");

                // rotateImage returns null when memory runs out, so no conversion starts in that
                // case.
                if (sourceImage != null)
                    new ConvertImageToCountoursAsync(this, blurPrecision, dilatePrecision).execute(sourceImage);

                // The temporary camera capture is deleted once it has been decoded and its EXIF
                // read.
                if (intent.getAction() == Constants.ACTION_CAMERA) {
                    File file = new File(imagePath);
                    file.delete();
                    Analytics.sendStatistic(this, Constants.FEATURE_STATISTICS, Constants.FROM_CAMERA, 0L);

                } else {
                    Analytics.sendStatistic(this, Constants.FEATURE_STATISTICS, Constants.FROM_GALLERY, 0L);

                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.image_not_valid, Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        // Picking or editing is stopped first so a tap on the image while the dialog is open does
        // not keep drawing or sampling.
        ImageView colorPicker = findViewById(R.id.colorPicker);
        colorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageview.stopColorPicking();
                imageview.cancelEditing();
                showColorPicker();
            }
        });

        final ImageButton pencilTool = findViewById(R.id.pencilTool);
        pencilTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleDrawing returns the new drawing state, and the pencil background follows
                // it: blue when on, transparent when off.
                boolean result = imageview.toggleDrawing();
                if (result) {
                    pencilTool.setBackgroundColor(Color.BLUE);
                    Analytics.sendStatistic(getApplicationContext(), Constants.DRAWING_STATISTICS, Constants.PENCIL, 0L);
                } else {
                    pencilTool.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });
        final ImageButton eraseTool = findViewById(R.id.eraser);
        eraseTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The eraser's highlight is set through the drawing listener's startErasing
                // callback, not here.
                imageview.toggleErasing();
            }
        });


        final ImageButton colorTool = findViewById(R.id.colorTool);
        colorTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing is cancelled before sampling starts so the next touch samples a color
                // instead of drawing.
                imageview.cancelEditing();
                imageview.startColorPicking();
                colorTool.setBackgroundColor(Color.BLUE);
            }
        });

        colorsHistory = findViewById(R.id.colorsHistory);
        // SelectedColors keeps this layout so it can add new swatches to it.
        SelectedColors.getInstance().setLayout(colorsHistory);

        final ImageView undoButton = findViewById(R.id.bottom_undo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // UndoClicked gets the current bitmap and returns the one to show; with an empty
                // UndoManager nothing happens and the counter is not raised.
                Bitmap imageBitmap = ((BitmapDrawable) imageview.getDrawable()).getBitmap();
                int count = UndoManager.getInstance().CountElements();
                if (count != 0) {
                    logInfo("UNDO");
                    imageview.setImageBitmap(imageManagement.UndoClicked(imageBitmap));
                    undoClicksCounter++;
                }
            }
        });

        final ImageView shareButton = findViewById(R.id.bottom_upload);
        shareButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                logInfo("SHARE");
                if (clicksCounter > 0) {
                    Analytics.sendStatistic(getApplicationContext(), Constants.SHARING_STATISTICS, Constants.COLORING_CLICKS_COUNT, clicksCounter);
                }
                if (undoClicksCounter > 0) {
                    Analytics.sendStatistic(getApplicationContext(), Constants.SHARING_STATISTICS, Constants.UNDO_CLICKS_COUNT, undoClicksCounter);
                }

                File f;
                FileOutputStream outStream;
                // Shares go to a fixed file in a colorify folder on external storage, which is
                // deleted and written again on each share.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/colorify";
                File storageDirectory = new File(path);

                if (!storageDirectory.exists()) {
                    storageDirectory.mkdirs();
                }

                f = new File(storageDirectory, "currentImage.jpeg");
                f.delete();
                try {
                    outStream = new FileOutputStream(f);
                    // The watermark asset is read once here and kept in logoImage for later
                    // shares.
                    if (logoImage == null) {
                        logoImage = getBitmapFromAsset(getApplicationContext(), "colorify_watermark_full.png");
                    }
                    // overlay builds a new bitmap, so the watermark appears only in the shared
                    // file, never in the picture being colored.
                    overlay(((BitmapDrawable) imageview.getDrawable()).getBitmap(), logoImage).compress(Bitmap.CompressFormat.PNG, 85, outStream);
                    outStream.flush();
                    outStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Without the export there is nothing to share.
                    Toast.makeText(getApplicationContext(), "Image not shared", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The chooser gets a file URI that points at the freshly written export.
                Uri uri = Uri.fromFile(f);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                intent.putExtra(Intent.EXTRA_STREAM, uri);

                startActivity(Intent.createChooser(intent, "Share Cover Image"));
            }
        });

        final SeekBar blurBar = findViewById(R.id.precisionBlur);
        final SeekBar dilateBar = findViewById(R.id.precisionDilate);

        // Counters start at zero for each new activity instance.
        clicksCounter = 0;
        undoClicksCounter = 0;
        Analytics.setScreenName(this, "MainActivity");

        // Keeps the tool buttons' backgrounds in step with the view's own state changes, such as
        // drawing ending on its own.
        imageview.setDrawingListener(new ZoomableImageViewDrawingListener() {
            @Override
            public void stopDrawing() {
                pencilTool.setBackgroundColor(Color.TRANSPARENT);
                eraseTool.setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void startDrawing() {
                pencilTool.setBackgroundColor(Color.BLUE);
            }

            @Override
            public void startErasing() {
                eraseTool.setBackgroundColor(Color.BLUE);
            }

            @Override
            public void startColorPicking() {
                colorTool.setBackgroundColor(Color.BLUE);
            }

            @Override
            public void stopColorPicking() {
                colorTool.setBackgroundColor(Color.TRANSPARENT);

            }
        });

        // Built once and reused by showColorPicker; picking a color adds a swatch to the history
        // and closes the dialog.
        dialog = ColorPickerDialogBuilder
                .with(this)
                .setTitle("Choose color")
                .initialColor(Color.WHITE)
                .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                .density(12)
                .showAlphaSlider(false)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {
                        try {
                            SelectedColors.getInstance().addColor(selectedColor, colorsHistory);
                            dismissColorPicker();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .build();
        ImageView banner = findViewById(R.id.bannerImage);
        // Fills the banner view; getJson starts fetching its content, and onDestroy clears the
        // helper.
        commercialsHelper = new CommercialsHelper(this, banner);
        commercialsHelper.getJson();
        // The seek bars re-convert the image that was loaded when the activity was created
        final Bitmap loadedImage = sourceImage;

        blurBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Keeps the last value while dragging, so the conversion runs once per release, not on
            // every step.
            int progressChanged = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChanged = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Each release converts the captured original again, not the last result, so
                // earlier settings do not build up.
                blurPrecision = progressChanged;
                new ConvertImageToCountoursAsync(MainActivity.this, blurPrecision, dilatePrecision).execute(loadedImage);
            }
        });

        dilateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChanged = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChanged = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same as the blur bar: the new dilate value is paired with the current blur value
                // for a new conversion.
                dilatePrecision = progressChanged;
                new ConvertImageToCountoursAsync(MainActivity.this, blurPrecision, dilatePrecision).execute(loadedImage);
            }
        });

        final ImageView checkButton = findViewById(R.id.bottom_confirm);
        // Leaves adjusting mode: hides the seek bars and itself, shows the coloring tools, and
        // switches mode so taps start filling.
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logInfo("Start coloring");
                findViewById(R.id.seekBars).setVisibility(View.GONE);
                findViewById(R.id.topBar).setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                undoButton.setVisibility(View.VISIBLE);
                eraseTool.setVisibility(View.VISIBLE);
                pencilTool.setVisibility(View.VISIBLE);
                colorTool.setVisibility(View.VISIBLE);
                checkButton.setVisibility(View.GONE);

                mode = COLORING;
                System.gc();
            }
        });

        // Downloaded and resumed pictures skip the adjusting stage and open straight in coloring
        // mode.
        if (intent.getAction() == Constants.ACTION_LIST || intent.getAction() == Constants.ACTION_RESUME) {
            checkButton.callOnClick();
        }
    }

    /**
     * Releases everything this activity holds; UndoManager is a shared instance, so it is reset
     * here so the next coloring session starts with no undo steps.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        logInfo("onDestroy");
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;

        if (commercialsHelper != null) {
            commercialsHelper.clearInstance();
        }
        commercialsHelper = null;

        if (logoImage != null) {
            logoImage.recycle();
            logoImage = null;
        }

        if (sourceImage != null) {
            sourceImage.recycle();
            sourceImage = null;
        }

        if (imageview != null) {
            imageview.clearAll();
            imageview = null;

        }
        if (colorsHistory != null) {
            colorsHistory = null;
        }
        // Detaches drawables and removes child views from the whole layout tree, starting at the
        // root view.
        unbindDrawables(findViewById(R.id.main_activity));
        imageManagement = null;

        UndoManager.getInstance().reset();
        System.gc();
    }

    /**
     * Recurses through the view tree, clearing each background's callback and then removing each
     * group's children; AdapterView is skipped because it throws UnsupportedOperationException
     * from removeAllViews.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        logInfo("onResume");
    }


    /**
     * Keeps the aspect ratio: a landscape box keeps the given height and derives the width, any
     * other box keeps the width; zero or negative sizes return the original.
     */
    private Bitmap resize(Bitmap originalImage, int width, int height) {
        logInfo("resize");
        if (width > 0 && height > 0) {
            logInfo("resize bitmap");
            float aspectRatio = originalImage.getWidth() / (float) originalImage.getHeight();
            if (width / (float) height > 1) {
                width = (int) (height * aspectRatio);
            } else {
                height = (int) (width / aspectRatio);
            }
            return Bitmap.createScaledBitmap(originalImage, width, height, true);
        } else {
            logInfo("resizing not needed");
            return originalImage;
        }

    }

    void showColorPicker() {
        logInfo("Show color picker");
        // Dismissing first means a second press does not stack the dialog on itself.
        dismissColorPicker();
        try {
            if (dialog != null) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void dismissColorPicker() {
        logInfo("dismiss dialog");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Returns null when no file exists at the path, so callers must handle a missing picture.
     */
    public static Bitmap getBitmapFromPath(String path) {
        logInfo("Getting bitmap from path");
        File imgFile = new File(path);
        if (imgFile.exists()) {
            return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }
        return null;
    }

    /**
     * Shows a modal progress dialog, converts the bitmap passed to execute into its outline image
     * in the background, then displays the result.
     */
    public class ConvertImageToCountoursAsync extends AsyncTask<Object, Bitmap, Object> {
        /**
         * The constructor replaces this dialog with one tied to the activity, and that is the one
         * shown.
         */
        private ProgressDialog dialog = new ProgressDialog(getApplicationContext());
        private final int pBlur;
        private final int pDilate;
        Activity activity;

        public ConvertImageToCountoursAsync(Activity activity, int blur, int dilate) {
            logInfo("ConvertImageToCountoursAsync constructor");
            this.activity = activity;
            this.dialog = new ProgressDialog(activity);
            this.pBlur = blur;
            this.pDilate = dilate;
        }

        @Override
        protected void onPreExecute() {
            logInfo("ConvertImageToCountoursAsync onPreExecute");
            this.dialog.setMessage(getString(R.string.converting));
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        protected Object doInBackground(final Object... args) {
            logInfo("ConvertImageToCountoursAsync doInBackground");
            Bitmap imageToConvert = (Bitmap) args[0];

            // args[0] must be a Bitmap; the blur and dilate values are fixed when the task is
            // built, so later seek bar moves need a new task.
            return imageManagement.convertImageToGrayscale(imageToConvert, this.pBlur, this.pDilate);
        }

        protected void onPostExecute(Object result) {
            logInfo("ConvertImageToCountoursAsync onPostExecute");
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            // imageview is nulled in onDestroy, so a result that arrives after the activity is
            // gone is dropped.
            if (imageview != null) {
                imageview.setImageBitmap((Bitmap) result);
            }
        }
    }

    /**
     * doInBackground only queues a Volley request and returns null, so the framework's own
     * onPostExecute call does nothing; the response listener calls onPostExecute again with the
     * bitmap, which closes the dialog and shows it.
     */
    public class DownloadImageConvertToCountoursAsync extends AsyncTask<Object, Bitmap, Object> {
        private ProgressDialog dialog = new ProgressDialog(getApplicationContext());
        private final int pBlur;
        private final int pDilate;
        Activity activity;

        public DownloadImageConvertToCountoursAsync(Activity activity, int blur, int dilate) {
            logInfo("DownloadImageConvertToCountoursAsync constructor");
            this.activity = activity;
            this.dialog = new ProgressDialog(activity);
            this.pBlur = blur;
            this.pDilate = dilate;
        }

        @Override
        protected void onPreExecute() {
            logInfo("DownloadImageConvertToCountoursAsync onPreExecute");
            this.dialog.setMessage(getString(R.string.preparing));
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        protected Object doInBackground(final Object... args) {
            // Passing 0 and 0 as the maximum size asks Volley not to scale the downloaded image.
            ImageRequest request = new ImageRequest((String) args[0],
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            // The download is kept in sourceImage so onDestroy recycles it.
                            sourceImage = bitmap;
                            if (sourceImage != null) {
                                logInfo("DownloadImageConvertToCountoursAsync doInBackground");
                                onPostExecute(sourceImage);
                            }
                        }
                    }, 0, 0, null,
                    new Response.ErrorListener() {
                        // A failed download shows a toast, closes the progress dialog and finishes
                        // the activity, since there is nothing to color.
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Network error", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            finish();
                        }
                    });

            VolleyApplication.getInstance().getRequestQueue().add(request);
            return null;
        }

        /**
         * Does nothing for a null result, so only the listener's call with a bitmap changes the
         * screen; an immutable download is copied to a mutable bitmap first.
         */
        protected void onPostExecute(Object result) {
            logInfo("DownloadImageConvertToCountoursAsync onPostExecute");
            if (imageview != null) {
                if (result != null) {
                    if (this.dialog.isShowing()) {
                        this.dialog.dismiss();
                    }
                    Bitmap resultBitmap = (Bitmap) result;
                    if (!resultBitmap.isMutable()) {
                        imageview.setImageBitmap(convertToMutable(resultBitmap));
                    } else {
                        imageview.setImageBitmap(resultBitmap);
                    }
                }
            }

        }
    }

    /**
     * Reads the EXIF orientation tag and turns the bitmap upright for the 90, 180 and 270 cases;
     * any other value, or a file whose EXIF cannot be read, leaves it as it is.
     */
    private Bitmap imageOrientationValidator(Bitmap bitmap, String path) {
        logInfo("imageOrientationValidator");
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateImage(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateImage(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateImage(bitmap, 270);
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Builds a rotated copy with filtering; when memory runs out it returns null, which onCreate
     * checks before converting.
     */
    private Bitmap rotateImage(Bitmap source, float angle) {
        logInfo("rotate image: " + angle);
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try {
            source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            source = null;
        }
        return source;
    }

    /**
     * Inverts the view's image matrix to turn a touch in view coordinates into bitmap pixels: with
     * scale 2 and offset (100,50), a touch at (300,250) maps to (100,100).
     */
    private Bitmap convertTouchesCoordinate(float x, float y) {
        Matrix inverse = new Matrix();
        imageview.getImageMatrix().invert(inverse);

        float[] touchPoint = new float[]{x, y};
        inverse.mapPoints(touchPoint);
        Bitmap imageBitmap = ((BitmapDrawable) imageview.getDrawable()).getBitmap();
        // The current color is split into 0 to 255 channels because the fill routine takes red,
        // green and blue separately.
        int r = Color.red(SelectedColors.getInstance().getCurrentColor());
        int g = Color.green(SelectedColors.getInstance().getCurrentColor());
        int b = Color.blue(SelectedColors.getInstance().getCurrentColor());

        Bitmap bitmap = imageManagement.convertImageToCountours(imageBitmap, touchPoint[0], touchPoint[1], imageBitmap.getWidth(), imageBitmap.getHeight(), r, g, b);
        // Counted even when the fill leaves the picture unchanged; the share button reports this
        // total.
        clicksCounter++;
        return bitmap;
    }

    @Override
    public void onBackPressed() {
        logInfo("onBackPressed");
        myBackPressed();
    }

    /**
     * Asks whether to save or discard before leaving; both choices return to HomeActivity with
     * CLEAR_TOP, but saving does so only after a successful write.
     */
    private void myBackPressed() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Saving runs in the background. Navigation home happens in
                        // SaveImageToInternalStorage.onPostExecute, once the write has succeeded.
                        Bitmap imageBitmap = ((BitmapDrawable) imageview.getDrawable()).getBitmap();
                        new SaveImageToInternalStorage().execute(imageBitmap);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Discarding navigates at once; the current picture is not written
                        // anywhere.
                        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.exitColoring)).setPositiveButton(getString(R.string.SaveChanges), dialogClickListener)
                .setNegativeButton(getString(R.string.Discard), dialogClickListener).show();
    }

    /**
     * Writes the given bitmap to the app's images folder behind a modal dialog; doInBackground
     * returns the exception on failure and null on success, and onPostExecute uses that to decide
     * whether to leave.
     */
    public class SaveImageToInternalStorage extends AsyncTask<Object, Object, Object> {
        private ProgressDialog dialog = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute() {
            logInfo("SaveImageToInternalStorage onPreExecute");
            this.dialog.setMessage("Saving...");
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        protected void onPostExecute(Object result) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            // A failed write keeps the user here with the picture, so it is not lost.
            if (result instanceof Exception) {
                Toast.makeText(getApplicationContext(), "Image not saved", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Creates the images folder on first use, so the write below has a directory to go
            // into.
            String path = StorageHelper.getImagesDir(getApplicationContext());
            File storageDirectory = new File(path);
            if (!storageDirectory.exists()) {
                storageDirectory.mkdirs();
            }

            FileOutputStream outStream;
            // generateImageName runs on the background thread here and may update Settings from
            // it.
            File f = new File(storageDirectory, generateImageName());
            try {
                outStream = new FileOutputStream(f);
                ((Bitmap) params[0]).compress(Bitmap.CompressFormat.PNG, 85, outStream);
                outStream.flush();
                outStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }

            return null;
        }
    }

    /**
     * A resumed picture keeps its file name, so saving overwrites it; otherwise the counter in
     * Settings is raised and zero-padded to ten digits, so 41 becomes 0000000042.jpeg.
     */
    private String generateImageName() {
        Intent intent = getIntent();
        if (intent.getAction() == Constants.ACTION_RESUME) {
            String imagePath = getIntent().getBundleExtra("imagePathBundle").getString("imagePath");
            return imagePath.substring(imagePath.lastIndexOf("/") + 1);
        } else {
            int lastImage = Settings.getInstance().getLastImageName();
            lastImage++;
            // The counter is stored before the write, so a failed save still uses up that number.
            Settings.getInstance().setLastImageName(lastImage);
            String name = String.valueOf(lastImage);
            String nameToSet = "";
            for (int i = 0; i < 10 - name.length(); i++) {
                nameToSet += "0";
            }
            nameToSet += name;
            nameToSet += ".jpeg";
            return nameToSet;
        }
    }

    /**
     * The tapped view's position among colorsHistory's children selects the color; indexOfChild
     * returns -1 for a view that is not one of them.
     */
    public void pencilClicked(View view) {
        logInfo("pencil clicked");
        imageview.cancelEditing();
        imageview.stopColorPicking();
        int position = colorsHistory.indexOfChild(view);
        SelectedColors.getInstance().setSelectedColor(position);
    }

    /**
     * Makes a mutable copy while keeping memory use low: the pixels go into a file mapped from
     * external storage, the original is recycled, a new bitmap of the same size and config is
     * created and filled back from the file.
     */
    private Bitmap convertToMutable(Bitmap imgIn) {
        try {
            //this is the file going to use temporally to save the bytes.
            // This file will not be a image, it will store the raw image data.
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");

            //Open an RandomAccessFile
            //Make sure you have added uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"
            //into AndroidManifest.xml file
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

            // get the width and height of the source bitmap.
            int width = imgIn.getWidth();
            int height = imgIn.getHeight();
            Bitmap.Config type = imgIn.getConfig();

            //Copy the byte to the file
            FileChannel channel = randomAccessFile.getChannel();
            // The mapped region is rowBytes times height; an 800x600 ARGB_8888 bitmap has 3200
            // bytes per row, so it maps 1,920,000 bytes.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes() * height);
            imgIn.copyPixelsToBuffer(map);
            //recycle the source bitmap, this will be no longer used.
            imgIn.recycle();
            System.gc();// try to force the bytes from the imgIn to be released

            //Create a new bitmap to load the bitmap again. Probably the memory will be available.
            imgIn = Bitmap.createBitmap(width, height, type);
            // copyPixelsToBuffer moved the position to the end, so it is rewound before reading
            // the pixels back.
            map.position(0);
            //load it back from temporary
            imgIn.copyPixelsFromBuffer(map);
            //close the temporary file and channel , then delete that also
            channel.close();
            randomAccessFile.close();

            // delete the temporary file
            file.delete();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return imgIn;
    }

    /**
     * Returns null when the asset cannot be opened or decoded; overlay then throws, and the share
     * handler reports that the image was not shared.
     */
    private static Bitmap getBitmapFromAsset(Context context, String filePath) {
        logInfo("Getting bitmap from asset");
        AssetManager assetManager = context.getAssets();
        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Draws the picture unchanged on a new bitmap of the same size and config, then stretches the
     * watermark into the lower right box from 60 to 99 percent of the width and 90 to 99 percent
     * of the height; for 800x600 that is Rect(480,540,792,594).
     */
    private static Bitmap overlay(Bitmap image, Bitmap watermark) {
        Bitmap bmOverlay = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(image, new Matrix(), null);
        canvas.drawBitmap(watermark, null, new Rect((int) (image.getWidth() * 0.6), (int) (image.getHeight() * 0.9), (int) (image.getWidth() * 0.99), (int) (image.getHeight() * 0.99)), null);
        return bmOverlay;
    }


    /**
     * Every lifecycle and task step logs through here under the MainActivity tag at info level.
     */
    private static void logInfo(String text) {
        Log.i(TAG, text);
    }
}
