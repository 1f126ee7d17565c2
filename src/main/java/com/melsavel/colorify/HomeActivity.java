/*
 * Runs the home screen. Each of the three buttons (gallery, camera, resume coloring) disables
 * itself, stores its action in the activity field and calls checkForPermission. That method runs
 * the action at once when nothing is missing; otherwise it requests storage and camera permission,
 * and onRequestPermissionsResult runs the action once both are granted. Gallery picks and camera
 * shots return through onActivityResult, which passes the image URI and file path to MainActivity.
 * The camera's target URI and path live in fields that are saved across recreation. Category rows
 * are built by an IAddCategory callback that is registered before ImagesHelper fetches its JSON,
 * and each row opens ImageListActivity for its own index.
 */
package com.melsavel.colorify;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.crittercism.app.Crittercism;
import com.melsavel.colorify.analytics.Analytics;
import com.melsavel.colorify.data.Constants;
import com.melsavel.colorify.data.Settings;
import com.melsavel.colorify.images.IAddCategory;
import com.melsavel.colorify.images.ImagesHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends AppCompatActivity {
    /**
     * Request codes tell the results apart: onActivityResult picks its camera or gallery branch by
     * them, and onRequestPermissionsResult acts only on 124.
     */
    private static final int CAMERA_PIC_REQUEST = 100;
    /**
     * Receives one inflated row per category, inserted at that category's index.
     */
    LinearLayout categoriesHolder;
    String mCurrentPhotoPath;
    /**
     * The action chosen by the most recent button tap. Each tap replaces it, and it runs only
     * after checkForPermission or onRequestPermissionsResult finds both permissions granted.
     */
    private ActivityToStart activity;
    private LinearLayout gallery;
    private LinearLayout photo;
    private LinearLayout resume_coloring;
    /**
     * FileProvider URI handed to the camera as EXTRA_OUTPUT on API 23 and up; the camera branch of
     * onActivityResult forwards it to MainActivity.
     */
    private Uri photoURI;
    /**
     * Path sent to MainActivity as imagePath: the temp file's path for API 23+ camera shots,
     * otherwise whatever getPath derives from the returned URI.
     */
    private String selectedImagePath;
    private static final int SELECT_PICTURE = 5;
    private static final String TAG = "HomeActivity";
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.home_activity);
        // A camera photo may return to a recreated activity, so its file is read back here.
        if (savedInstanceState != null) {
            this.photoURI = savedInstanceState.getParcelable("photoURI");
            this.selectedImagePath = savedInstanceState.getString("selectedImagePath");
        }
        Crittercism.initialize(this.getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
        logInfo("onCreate");
        Analytics.setScreenName(this, "HomeActivity");
        (this.gallery = this.findViewById(R.id.gallery_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Disabled so repeated taps can't launch twice. onResume, or Cancel in the
                // permission dialog, turns the button back on.
                v.setClickable(false);
                activity = new ActivityToStart() {
                    @Override
                    public void activityToStart() {
                        HomeActivity.this.startGalleryActivity();
                    }
                };
                HomeActivity.this.checkForPermission();
            }
        });
        this.categoriesHolder = this.findViewById(R.id.categoriesHolder);
        (this.photo = this.findViewById(R.id.take_photo_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                v.setClickable(false);
                activity = new ActivityToStart() {
                    @Override
                    public void activityToStart() {
                        HomeActivity.this.startCameraActivity();
                    }
                };
                HomeActivity.this.checkForPermission();
            }
        });
        (this.resume_coloring = this.findViewById(R.id.continue_coloring)).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                v.setClickable(false);
                activity = new ActivityToStart() {
                    @Override
                    public void activityToStart() {
                        HomeActivity.this.startResumeColoringActivity();
                    }
                };
                HomeActivity.this.checkForPermission();
            }
        });
        // Settings needs a context before its download flag is read and written just below.
        Settings.getInstance().setContext(this);
        // The && skips the send when the flag is already set, and the flag is set only when
        // sendStatistic returns true, so a failed send is tried again on the next onCreate.
        if (!Settings.getInstance().downloadActionSent() && Analytics.sendStatistic(this, Constants.DOWNLOAD_STATISTICS, Constants.VERSION, 0L)) {
            Settings.getInstance().setDownloadActionSent(true);
        }
        // The callback is registered first so that it is already in place when getJson runs below.
        ImagesHelper.getInstance().set(new IAddCategory() {
            @Override
            public void addCategory(final int index) {
                final LinearLayout categoryView = (LinearLayout) HomeActivity.this.getLayoutInflater().inflate(R.layout.category_view, null);
                final TextView text = categoryView.findViewById(R.id.categoryName);
                text.setText(ImagesHelper.getInstance().getCategory(index).getName());
                final ImageView categoryIcon = categoryView.findViewById(R.id.categoryIcon);
                categoryView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        HomeActivity.this.startImagesActivity(index);
                    }
                });
                // The icon is fetched through the shared Volley queue. A max width and height of 0
                // load it unscaled, the null decode config uses the default, and errors are only
                // printed.
                final ImageRequest request = new ImageRequest(ImagesHelper.getInstance().getCategory(index).getIconUrl(), new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(final Bitmap bitmap) {
                        categoryIcon.setImageBitmap(bitmap);
                    }
                }, 0, 0, null, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        error.printStackTrace();
                    }
                });
                VolleyApplication.getInstance().getRequestQueue().add(request);
                // Inserting at index requires rows 0 to index-1 to exist already, so categories
                // must arrive in ascending order; a larger index makes addView throw.
                HomeActivity.this.categoriesHolder.addView(categoryView, index);
            }
        });
        if (Analytics.isOnline(this)) {
            // Clearing the cache when online stops later requests on this queue from being served
            // from stale cached copies.
            VolleyApplication.getInstance().getRequestQueue().getCache().clear();
        }
        ImagesHelper.getInstance().getJson();
    }

    private void startGalleryActivity() {
        logInfo("startGalleryActivity");
        final Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The chooser wraps an ACTION_PICK on external images, and the picked URI comes back in
        // onActivityResult under SELECT_PICTURE.
        this.startActivityForResult(Intent.createChooser(i, "Select Picture"), HomeActivity.SELECT_PICTURE);
    }

    private void startImagesActivity(final int position) {
        final Intent intent = new Intent(this.getApplicationContext(), ImageListActivity.class);
        final Bundle b = new Bundle();
        // The index travels inside a nested bundle under indexBundle, and ImageListActivity reads
        // it back from there.
        b.putInt("categoryIndex", position);
        intent.putExtra("indexBundle", b);
        this.startActivity(intent);
    }

    private void startCameraActivity() {
        logInfo("startCameraActivity");
        // From API 23 the camera writes its output to a FileProvider file. Older versions start a
        // plain capture and take the image URI from the returned intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.dispatchTakePictureIntent();
        } else {
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With no camera app found nothing starts, and the tapped button stays disabled until
            // the activity next resumes.
            if (intent.resolveActivity(this.getPackageManager()) != null) {
                this.startActivityForResult(intent, HomeActivity.CAMERA_PIC_REQUEST);
            }
        }
    }

    private void startResumeColoringActivity() {
        logInfo("startResumeColoringActivity");
        final Intent intent = new Intent(this.getApplicationContext(), ImageListActivity.class);
        final Bundle b = new Bundle();
        // -1 is the index that ImageListActivity treats as its saved-images list.
        b.putInt("categoryIndex", -1);
        intent.putExtra("indexBundle", b);
        this.startActivity(intent);
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results other than RESULT_OK, such as a cancelled pick or shot, are only logged.
        if (resultCode == RESULT_OK) {
            logInfo("onActivityResult");
            if (requestCode == HomeActivity.SELECT_PICTURE) {
                final Uri selectedImageUri = data.getData();
                InputStream imageStream = null;
                try {
                    imageStream = this.getContentResolver().openInputStream(selectedImageUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                BitmapFactory.decodeStream(imageStream);
                try {
                    if (imageStream != null) {
                        imageStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The URI string and the derived file path are both passed to MainActivity, which
                // gets them under uri and imagePath.
                this.selectedImagePath = this.getPath(data.getData());
                final Intent intent = new Intent(this.getBaseContext(), MainActivity.class);
                intent.putExtra("uri", selectedImageUri.toString());
                final Bundle b = new Bundle();
                b.putString("imagePath", this.selectedImagePath);
                intent.putExtras(b);
                this.startActivity(intent);
            }
            if (requestCode == HomeActivity.CAMERA_PIC_REQUEST) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // On API 23+ the photo was written to the file prepared by
                // dispatchTakePictureIntent, so the stored photoURI and selectedImagePath are sent
                // instead of anything from the returned intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final Intent intent = new Intent(this.getBaseContext(), MainActivity.class);
                    intent.setAction(Constants.ACTION_CAMERA);
                    intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    final Bundle b = new Bundle();
                    b.putString("imagePath", this.selectedImagePath);
                    intent.putExtras(b);
                    intent.putExtra("uri", this.photoURI.toString());
                    this.startActivity(intent);
                    return;
                }
                // Below API 23 the URI comes from the returned intent; any failure here, such as a
                // null intent or URI, is caught and a short toast is shown.
                try {
                    final Uri selectedImageUri = data.getData();
                    this.selectedImagePath = this.getPath(selectedImageUri);
                    final Intent intent2 = new Intent(this.getBaseContext(), MainActivity.class);
                    intent2.setAction(Constants.ACTION_CAMERA);
                    intent2.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    final Bundle b2 = new Bundle();
                    b2.putString("imagePath", this.selectedImagePath);
                    intent2.putExtras(b2);
                    intent2.putExtra("uri", selectedImageUri.toString());
                    this.startActivity(intent2);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    Toast.makeText(this.getBaseContext(), "Not supported", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            logInfo("onActivityResult: result code not OK");
        }
    }

    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Uses the same keys that onCreate reads back when savedInstanceState is not null.
        savedInstanceState.putParcelable("photoURI", this.photoURI);
        savedInstanceState.putString("selectedImagePath", this.selectedImagePath);
    }

    private void checkForPermission() {
        final List<String> permissionsNeeded = new ArrayList<String>();
        // permissionsList gets every permission not yet granted; permissionsNeeded gets a display
        // name only where addPermission returned false.
        final List<String> permissionsList = new ArrayList<String>();
        if (!this.addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionsNeeded.add("External storage");
        }
        if (!this.addPermission(permissionsList, Manifest.permission.CAMERA)) {
            permissionsNeeded.add("Camera");
        }
        // With nothing to request the stored action runs right away. Below API 23 addPermission
        // adds nothing, so older devices always take this branch.
        if (permissionsList.size() <= 0) {
            if (this.activity != null) {
                this.activity.activityToStart();
            }
            return;
        }
        // Every missing permission can show a rationale, so the system request is made directly
        // without this screen's own dialog.
        if (permissionsNeeded.size() <= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), HomeActivity.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
            return;
        }
        // Example: if both are missing and neither should show a rationale, the message reads "You
        // need to grant access to External storage, Camera".
        String message = "You need to grant access to " + permissionsNeeded.get(0);
        for (int i = 1; i < permissionsNeeded.size(); ++i) {
            message = message + ", " + permissionsNeeded.get(i);
        }
        // OK requests every missing permission, including any that could show a rationale; Cancel
        // only re-enables the buttons.
        this.showMessageOKCancel(message, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    HomeActivity.this.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), HomeActivity.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                }
            }
        });
    }

    /**
     * Returns false only when the permission is missing and shouldShowRequestPermissionRationale
     * is false, as on a first request or after the user chose not to be asked again.
     */
    private boolean addPermission(final List<String> permissionsList, final String permission) {
        // Below API 23 this always returns true and adds nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if (!this.shouldShowRequestPermissionRationale(permission)) {
                return false;
            }
        }
        return true;
    }

    private void showMessageOKCancel(final String message, final DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", okListener).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // No request follows, so onResume will not turn the tapped button back on.
                HomeActivity.this.gallery.setClickable(true);
                HomeActivity.this.photo.setClickable(true);
                HomeActivity.this.resume_coloring.setClickable(true);
            }
        }).create().show();
    }

    private File createImageFile() throws IOException {
        final String imageFileName = "JPEG_currentImage_";
        final File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile puts a generated number after the prefix, so each shot gets a new .jpg in
        // the app's external Pictures directory.
        final File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        this.mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    private void dispatchTakePictureIntent() {
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {
            // An IOException leaves photoFile null. No camera then starts, and the button stays
            // disabled until the activity next resumes.
            File photoFile = null;
            try {
                photoFile = this.createImageFile();
            } catch (IOException ex) {}
            if (photoFile != null) {
                // photoURI and selectedImagePath are set before the camera starts because on this
                // path onActivityResult reads them and not the returned intent. The authority
                // string must match the app's FileProvider declaration.
                this.photoURI = FileProvider.getUriForFile(this, "com.melsavel.colorify", photoFile);
                this.selectedImagePath = photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.photoURI);
                this.startActivityForResult(takePictureIntent, HomeActivity.CAMERA_PIC_REQUEST);
            }
        }
    }

    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // Both start as granted, so a permission missing from the result never blocks the
                // action.
                final Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; ++i) {
                    // Results are copied by position, so permissions and grantResults are read as
                    // parallel arrays.
                    perms.put(permissions[i], grantResults[i]);
                }
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    if (this.activity != null) {
                        this.activity.activityToStart();
                        break;
                    }
                    break;
                } else {
                    // On denial the stored action is dropped and is not retried until another
                    // button tap.
                    Toast.makeText(this, "Some Permission is Denied", Toast.LENGTH_SHORT).show();
                    break;
                }
            }
            default: {
                // The 124 case always breaks before reaching here, so only other request codes go
                // to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Returns null for a null URI. Otherwise it returns the MediaStore DATA column of the first
     * row, and uses the URI's own path when the query gives no cursor.
     */
    public String getPath(final Uri uri) {
        if (uri == null) {
            return null;
        }
        final String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery leaves closing the cursor to the activity, so it is not closed here.
        final Cursor cursor = this.managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        return uri.getPath();
    }

    protected void onResume() {
        super.onResume();
        logInfo("onResume");
        // onResume runs after each return from a picker, camera, child screen or permission
        // dialog, which is how a tapped button becomes usable again.
        this.gallery.setClickable(true);
        this.photo.setClickable(true);
        this.resume_coloring.setClickable(true);
    }

    public void onBackPressed() {
        this.myBackPressed();
    }

    /**
     * Back asks for confirmation instead of closing the screen at once.
     */
    private void myBackPressed() {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // Both buttons share this listener, and only Yes closes the screen.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    HomeActivity.this.finish();
                }
            }
        };
        new AlertDialog.Builder(this).setMessage(this.getString(R.string.areYouSure)).setPositiveButton(this.getString(R.string.Yes), dialogClickListener).setNegativeButton(this.getString(R.string.No), dialogClickListener).show();
    }

    private static void logInfo(final String message) {
        Log.i(TAG, message);
    }

    /**
     * A deferred action that runs only after the permission check passes.
     */
    private interface ActivityToStart {
        void activityToStart();
    }
}
