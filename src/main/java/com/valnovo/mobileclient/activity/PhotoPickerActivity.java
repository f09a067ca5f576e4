/*
 * PhotoPickerActivity gets a photo from the camera or the gallery and shows it under a
 * SignatureView for drawing. When the user confirms, it merges the drawing into the full photo,
 * saves the result and returns its URI. photoUri is the shared state: it is set by the launch
 * methods, onActivityResult, showLoadingIfNeeded or the save callback, and survives recreation
 * through onSaveInstanceState. Loading runs animateFragmentChange, then clearAnimating, then
 * onBackStackChanged. Confirming runs applyTheme, then buildMergedBitmap on a pool thread, then
 * saveBitmap, onBitmapSaved and finishWithResult.
 */
package com.valnovo.mobileclient.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.listener.Marker;
import com.valnovo.mobileclient.model.ImageUriHolder;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ImageStorageKt;
import com.valnovo.mobileclient.utils.PhotoUtils;
import com.valnovo.mobileclient.view.DotView;
import com.valnovo.mobileclient.view.SignatureView;

import java.io.File;
import java.io.IOException;

/**
 * Activity that takes a photo with the camera or picks one from the gallery,
 * lets the user draw over it and returns the image URI through
 * {@link #setResult(int, Intent)}.
 */
@SuppressLint("Registered")
public class PhotoPickerActivity extends FragmentHostActivity implements Marker {
    /**
     * Log tag shared by every Log call in this activity.
     */
    private static final String TAG = "com.valnovo.mobileclient.activity.j";

    protected View clearColorButton;

    protected ProgressBar progressBar;
    protected View progressPanel;

    /**
     * Brush colour choices; onColorDotClicked keeps at most one of them checked.
     */
    protected DotView colorDot1, colorDot2, colorDot3, colorDot4, colorDot5, colorDot6, colorDot7, colorDot8;
    /**
     * Brush size choices; onSizeDotClicked turns the clicked dot's radius into a brush size.
     */
    protected DotView sizeDot1, sizeDot2, sizeDot3, sizeDot4, sizeDot5;

    ImageView imageView;
    SignatureView signatureView;
    View toolsView;
    View controlsView;
    View emptyView;

    /**
     * Preview shown in imageView, rotated to the screen's orientation; null means the empty view
     * is shown.
     */
    Bitmap photoBitmap;
    /**
     * Last drawing layer; it is rotated to follow photoBitmap and is replaced with the merged
     * source in buildMergedBitmap.
     */
    Bitmap drawBitmap;

    private Uri photoUri = null;
    /**
     * Holds the raw EXIF orientation tag from applyPendingChange, not an angle, and is passed to
     * every PhotoUtils rotate and save call.
     */
    private int rotationDegrees;

    /**
     * True only after a gallery pick; it decides whether saveBitmap passes the source file path.
     */
    boolean fromGallery;
    /**
     * Taken from the launching intent's "PhotoPickerIssueID" extra; its URI string seeds photoUri
     * and is overwritten with the saved URI.
     */
    private ImageUriHolder imageHolder;

    /**
     * Starts the camera flow through clearDialogs.
     */
    protected void hasGooglePlayServices() {
        clearDialogs();
    }

    protected void hasLoginDefaultStage() {
        clearDialogs();
    }

    /**
     * Starts the gallery flow through initNfc.
     */
    protected void hasExitEmptyStage() {
        initNfc();
    }

    protected void needsChangeToDefault() {
        initNfc();
    }

    /**
     * Confirm step: it shows the spinner, then either merges and saves a drawn-on photo off the
     * main thread, or returns the current URI unchanged when nothing was drawn or no photo is set.
     */
    @SuppressLint("StaticFieldLeak")
    protected void applyTheme() {
        chooseThemeResId();

        if (ClientUtils.isNotEmpty(photoUri) && signatureView.getChanged()) {
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... Voids) {
                    Thread.currentThread().setName("MergePhotoOverlay");
                    // Runs on a THREAD_POOL_EXECUTOR thread and does the heavy reload and merge;
                    // onPostExecute brings the result back to the main thread.
                    return buildMergedBitmap();
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    saveBitmap(bitmap);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            finishWithResult();
        }
    }

    /**
     * Shows the spinner and hides the progress panel, tinting the indeterminate drawable white
     * with SRC_ATOP.
     */
    private void chooseThemeResId() {
        progressBar.setVisibility(View.VISIBLE);
        progressPanel.setVisibility(View.GONE);

        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Reverses chooseThemeResId: panel visible, spinner gone.
     */
    private void isCoDriverMode() {
        progressPanel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Launches the camera with request code 111, writing to a timestamped JPEG in the image
     * directory; a missing directory only raises a toast and the launch still goes ahead.
     */
    private void clearDialogs() {
        File outputDirectory = ImageStorageKt.getImageDirectory();
        if (!outputDirectory.exists()) {
            ToastHelper.showToastMessage(PhotoPickerActivity.this, "Can't create images directory");
        }

        resetPhotos();

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {

            File photoFile = new File(outputDirectory, "photo_" + System.currentTimeMillis() + ".jpg");
            // Set before launch because a camera result with no data keeps this file URI as the
            // photo; onSaveInstanceState keeps it if the activity is recreated meanwhile.
            photoUri = Uri.fromFile(photoFile);

            Log.i(TAG, "we will take photo for file " + photoFile.getAbsolutePath() + " / " + photoUri);

            // Before Android M the plain file URI goes to the camera; from M on, a FileProvider
            // content URI with authority "<package>.provider" is passed instead, while photoUri
            // stays the file URI.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            } else {
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);
                Log.i(TAG, "created URI for output " + uri);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }

            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivityForResult(takePictureIntent, 111);
        } else {
            showToast("Camera permission needed");
        }
    }

    @SuppressLint("IntentReset")
    private void initNfc() {
        resetPhotos();
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");

        if (intent.resolveActivity(this.getPackageManager()) != null) {
            try {
                startActivityForResult(intent, 222);
            } catch (ActivityNotFoundException activityNotFoundException) {
                ToastHelper.showToastMessage(PhotoPickerActivity.this, PhotoPickerActivity.this.getResources().getString(R.string.cannot_show_gallery));

                activityNotFoundException.printStackTrace();
            }
        } else {
            ToastHelper.showToastMessage(PhotoPickerActivity.this, PhotoPickerActivity.this.getResources().getString(R.string.cannot_show_gallery));
        }
    }

    @Override
    protected void showLoadingIfNeeded() {
        super.showLoadingIfNeeded();

        if (imageHolder != null && imageHolder.getImageUriString() != null) {
            Uri uri = Uri.parse(imageHolder.getImageUriString());

            if (uri != null && !uri.toString().equals("")) {
                photoUri = uri;
            }
        }

        animateFragmentChange();
        clearAnimating();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null) {
            imageHolder = (ImageUriHolder) getIntent().getExtras().getSerializable("PhotoPickerIssueID");
        }

        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("PhotoPickerActivity.uri");

            if (imageHolder == null) {
                imageHolder = (ImageUriHolder) savedInstanceState.getSerializable("PhotoPickerActivity.holder");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        animateFragmentChange();
        clearAnimating();

        onBackStackChanged();
    }

    @Override
    protected void onPause() {
        // Drops imageView's reference to the bitmap while the activity is in the background.
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing after super discards everything the parent saved, so only the URI and holder
        // keys below remain in the bundle.
        outState.clear();

        outState.putParcelable("PhotoPickerActivity.uri", photoUri);
        outState.putSerializable("PhotoPickerActivity.holder", imageHolder);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                photoUri = data.getData();
                fromGallery = false;
            }
        } else if (requestCode == 222 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                photoUri = data.getData();
                fromGallery = true;
            }
        } else {
            photoUri = null;
        }

        Log.i(TAG, "activity result URI " + photoUri);

        if (ClientUtils.isNotEmpty(photoUri)) {
            animateFragmentChange();
            clearAnimating();
        } else {
            onBackStackChanged();
        }
    }

    /**
     * Puts the kept drawBitmap back into signatureView, calls resetBitmap(false), then updates
     * which views are visible.
     */
    private void clearAnimating() {
        if (drawBitmap != null && signatureView != null) {
            signatureView.setMBitmap(drawBitmap);
        }

        if (signatureView != null) {
            signatureView.resetBitmap(false);
        }

        onBackStackChanged();
    }

    /**
     * Decodes the preview through PhotoUtils.decodeBitmap with the argument 4 and matches its
     * orientation to the screen. Nothing is shown when decoding fails or signatureView is null.
     */
    private void animateFragmentChange() {
        photoBitmap = PhotoUtils.decodeBitmap(PhotoPickerActivity.this, photoUri, 4);

        if (photoBitmap != null && signatureView != null) {
            boolean isPhotoOrientationPortrait = photoBitmap.getHeight() > photoBitmap.getWidth();

            rotationDegrees = applyPendingChange();

            // Rotates only when the photo's shape disagrees with the screen: for example, a
            // 4000x3000 landscape photo on a portrait screen is rotated, but the same photo on a
            // landscape screen is not.
            if ((!isPhotoOrientationPortrait && !ClientUtils.isLandscape(this)) || (isPhotoOrientationPortrait && ClientUtils.isLandscape(this))) {
                photoBitmap = PhotoUtils.rotateBitmapForExif(photoBitmap, rotationDegrees);
                Log.d(TAG, "rotate photoBitmap");
            }

            if (drawBitmap != null && !drawBitmap.isRecycled()) {
                // Despite its name, this flag measures the possibly rotated photoBitmap, so the
                // drawing is turned to match the photo's shape.
                boolean isDrawBitmapPortrait = photoBitmap.getHeight() > photoBitmap.getWidth();
                boolean isSignaturePortrait = drawBitmap.getHeight() > drawBitmap.getWidth();

                if (isSignaturePortrait && !isDrawBitmapPortrait) {
                    drawBitmap = PhotoUtils.rotateBitmapReverse(drawBitmap, rotationDegrees);
                    Log.d(TAG, "rotate drawBitmap counter-clockwise");
                } else if (!isSignaturePortrait && isDrawBitmapPortrait) {
                    drawBitmap = PhotoUtils.rotateBitmapForExif(drawBitmap, rotationDegrees);
                    Log.d(TAG, "rotate drawBitmap clockwise");
                }
            }

            imageView.setImageBitmap(photoBitmap);
            // Gives signatureView the preview bitmap to size its drawing area.
            signatureView.setBounds(photoBitmap);
        }
    }

    // Returns the raw EXIF orientation value of the current photo
    private int applyPendingChange() {
        if (ClientUtils.isNotEmpty(photoUri)) {
            try {
                ExifInterface exif = new ExifInterface(photoUri.getPath());
                return exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
            } catch (IOException e) {
                e.printStackTrace();
                return ExifInterface.ORIENTATION_UNDEFINED;
            }
        }
        return ExifInterface.ORIENTATION_UNDEFINED;
    }

    /**
     * Attaches one shared listener to all colour dots and one to all size dots; it runs each time
     * a photo is shown, and repeating it just replaces the same listeners.
     */
    private void clearExitArmed() {
        View.OnClickListener colorsListener = this::onColorDotClicked;
        View.OnClickListener sizesListener = this::onSizeDotClicked;

        colorDot1.setOnClickListener(colorsListener);
        colorDot2.setOnClickListener(colorsListener);
        colorDot3.setOnClickListener(colorsListener);
        colorDot4.setOnClickListener(colorsListener);
        colorDot5.setOnClickListener(colorsListener);
        colorDot6.setOnClickListener(colorsListener);
        colorDot7.setOnClickListener(colorsListener);
        colorDot8.setOnClickListener(colorsListener);

        sizeDot1.setOnClickListener(sizesListener);
        sizeDot2.setOnClickListener(sizesListener);
        sizeDot3.setOnClickListener(sizesListener);
        sizeDot4.setOnClickListener(sizesListener);
        sizeDot5.setOnClickListener(sizesListener);

        clearColorButton.setOnClickListener(this::onClearColorClicked);
    }

    /**
     * Behaves like a radio group: it unchecks all eight colour dots, then checks the clicked one
     * and uses its stored colour as the brush colour.
     */
    private void onColorDotClicked(View v) {
        colorDot1.setChecked(false);
        colorDot2.setChecked(false);
        colorDot3.setChecked(false);
        colorDot4.setChecked(false);
        colorDot5.setChecked(false);
        colorDot6.setChecked(false);
        colorDot7.setChecked(false);
        colorDot8.setChecked(false);

        if (v instanceof DotView) {
            signatureView.setBrushColor(((DotView) v).getColorStored());
            ((DotView) v).setChecked(true);
        }
    }

    private void onSizeDotClicked(View v) {
        sizeDot1.setChecked(false);
        sizeDot2.setChecked(false);
        sizeDot3.setChecked(false);
        sizeDot4.setChecked(false);
        sizeDot5.setChecked(false);

        if (v instanceof DotView) {
            // Size = 2dp + (radius - 6dp) * 3. At density 1, a 6px dot gives a 2px brush and a
            // 10px dot gives 2 + 4*3 = 14px. A radius below 6dp gives less than 2dp.
            float innerOffset = ClientUtils.dpToPx(this, 2);
            float innerStandard = ClientUtils.dpToPx(this, 6);

            signatureView.setBrushSize(innerOffset + (((DotView) v).getRadius() - innerStandard) * 3);
            ((DotView) v).setChecked(true);
        }
    }

    /**
     * Sets the brush to transparent and unchecks every colour dot; the size dots keep their state.
     */
    private void onClearColorClicked(View v) {
        colorDot1.setChecked(false);
        colorDot2.setChecked(false);
        colorDot3.setChecked(false);
        colorDot4.setChecked(false);
        colorDot5.setChecked(false);
        colorDot6.setChecked(false);
        colorDot7.setChecked(false);
        colorDot8.setChecked(false);

        signatureView.setBrushColor(Color.TRANSPARENT);
    }

    /**
     * The presence of photoBitmap alone decides between the editor (tools, image, drawing,
     * controls) and the empty view; listeners are wired only when the editor is shown.
     */
    private void onBackStackChanged() {
        if (photoBitmap != null) {
            toolsView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            signatureView.setVisibility(View.VISIBLE);
            controlsView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            clearExitArmed();
        } else {
            toolsView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            signatureView.setVisibility(View.GONE);
            controlsView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads the photo at full size through loadBitmapFromUri instead of using the preview. It
     * rotates the drawing to the photo's shape, scales it to the photo's exact size without
     * filtering, and overlays it. It returns null when there is no URI, the drawing is unchanged,
     * the photo fails to load or signatureView returns no bitmap.
     */
    private Bitmap buildMergedBitmap() {
        Bitmap bitmap = null;

        if (ClientUtils.isNotEmpty(photoUri) && signatureView.getChanged()) {
            // Reload the photo from its URI
            Bitmap highResBitmap = PhotoUtils.loadBitmapFromUri(this, photoUri);

            if (highResBitmap != null) {
                drawBitmap = signatureView.getBitmap();

                if (drawBitmap != null) {
                    boolean isPhotoOrientationPortrait = highResBitmap.getHeight() > highResBitmap.getWidth();
                    boolean isSignaturePortrait = drawBitmap.getHeight() > drawBitmap.getWidth();

                    // Rotate the drawing to match the photo orientation
                    if (isSignaturePortrait && !isPhotoOrientationPortrait) {
                        drawBitmap = PhotoUtils.rotateBitmapReverse(drawBitmap, rotationDegrees);
                        Log.d(TAG, "rotate drawBitmap counter-clockwise");
                    } else if (!isSignaturePortrait && isPhotoOrientationPortrait) {
                        drawBitmap = PhotoUtils.rotateBitmapForExif(drawBitmap, rotationDegrees);
                        Log.d(TAG, "rotate drawBitmap clockwise");
                    }

                    // Scale draw bitmap to match photo dimensions
                    Bitmap scaledDraw = Bitmap.createScaledBitmap(
                            drawBitmap,
                            highResBitmap.getWidth(),
                            highResBitmap.getHeight(),
                            false);

                    // Merge them
                    bitmap = PhotoUtils.overlayBitmaps(highResBitmap, scaledDraw);

                    // Clean up intermediates
                    scaledDraw.recycle();
                    // The merged bitmap is kept and recycled later in onBitmapSaved; only the
                    // scaled layer and the full-size source are freed here.
                    highResBitmap.recycle();
                } else {
                    Log.e(TAG, "bitmap is null");
                }
            }
        }

        return bitmap;
    }

    /**
     * Saves the merged bitmap; the resulting URI is delivered through a callback.
     */
    private void saveBitmap(Bitmap bitmap) {
        // A null merge result ends the confirm step here: it restores the panel, shows a toast and
        // the activity stays open.
        if (bitmap == null) {
            isCoDriverMode();
            ToastHelper.showToastRes(PhotoPickerActivity.this, R.string.cannot_save_photo);
            return;
        }

        // The source file path is passed only for camera photos, never for gallery picks, together
        // with the stored EXIF tag; the saved URI arrives through the callback.
        boolean saveStarted = PhotoUtils.saveBitmapWithOrientationCallback(
                PhotoPickerActivity.this,
                bitmap,
                "photo_",
                fromGallery ? null : photoUri.getPath(),
                rotationDegrees,
                true,
                uri -> {
                    onBitmapSaved(bitmap, uri);
                });

        // A save that does not start is reported on the UI thread with the same toast as a failed
        // save.
        if (!saveStarted) {
            runOnUiThread(this::onSaveFailed);
        }
    }

    /**
     * Called when saving the bitmap finishes
     */
    private void onBitmapSaved(Bitmap bitmap, Uri uri) {
        Log.i(TAG, "image returned from saving uri [" + uri + "]");
        // On success it frees the merged bitmap, takes the new URI as the result and mirrors it
        // into imageHolder before finishing on the UI thread; a null URI shows the failure toast.
        if (uri != null) {
            bitmap.recycle();
            photoUri = uri;

            if (imageHolder != null) {
                imageHolder.setImageUriString(photoUri.toString());
            }
            runOnUiThread(this::finishWithResult);
        } else {
            runOnUiThread(this::onSaveFailedFromUri);
        }
    }

    private void onSaveFailedFromUri() {
        // Restores the panel and shows cannot_save_photo so the user can try confirming again.
        isCoDriverMode();
        ToastHelper.showToastRes(PhotoPickerActivity.this, R.string.cannot_save_photo);
    }

    private void onSaveFailed() {
        // Same outcome as onSaveFailedFromUri, for a save that never started.
        isCoDriverMode();
        ToastHelper.showToastRes(PhotoPickerActivity.this, R.string.cannot_save_photo);
    }

    private void finishWithResult() {
        Log.i(TAG, "Finished processing new image with uri: " + photoUri);
        Intent resultIntent = new Intent();
        // RESULT_OK is set whatever photoUri holds, including null when no photo was chosen.
        resultIntent.putExtra("ActivityPhotoPickerImageResult", photoUri);
        setResult(Activity.RESULT_OK, resultIntent);

        // The view is detached before the bitmaps are recycled, so it never draws a recycled
        // bitmap.
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }

        if (photoBitmap != null) {
            photoBitmap.recycle();
            photoBitmap = null;
        }

        if (drawBitmap != null) {
            drawBitmap.recycle();
            drawBitmap = null;
        }

        finish();
    }

    /**
     * Clears the drawing and frees both bitmaps before a new camera or gallery launch, then
     * restores the panel and hides the spinner.
     */
    private void resetPhotos() {
        if (signatureView != null)
            signatureView.clear();

        // Detached before recycling, for the same reason as in finishWithResult.
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }

        if (drawBitmap != null) {
            drawBitmap.recycle();
            drawBitmap = null;
        }

        if (photoBitmap != null) {
            photoBitmap.recycle();
            photoBitmap = null;
        }

        isCoDriverMode();
    }
}
