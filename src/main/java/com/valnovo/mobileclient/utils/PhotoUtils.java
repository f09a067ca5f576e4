/*
 * Static helpers for photos: decoding images from content or file URIs with optional downsampling,
 * turning drawables into bitmaps, saving bitmaps as JPEG files with an optional EXIF orientation
 * and media scan, deleting images by file path or media store entry, and rotating or layering
 * bitmaps. Deleting and saving both resolve a URI string to a file path through the media store
 * DATA column when they can. Static state ties calls together: launchPhotoPicker stores a listener
 * that dispatchPhotoReceived calls once and then clears. purgeOldTempImages reads maxAgeDays on a
 * pool thread to remove aged files from the image directory.
 */
package com.valnovo.mobileclient.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.PhotoPickerActivity_;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class PhotoUtils {
    private static final String logTag = "com.valnovo.mobileclient.utils.i";

    /**
     * Age limit in days handed to FileFilterByCreationDate by purgeOldTempImages; the value -1
     * turns purging off.
     */
    public static int maxAgeDays = 7;

    /**
     * One pending picker listener at a time; a later launchPhotoPicker replaces it, and
     * dispatchPhotoReceived clears it after one delivery.
     */
    private static PhotoListener photoListener;

    /** Compresses the image with growing sample sizes until it fits the supplied byte limit */
    public static byte[] compressToMaxBytes(Context context, Uri uri, int maxBytes) {
        // Tries sample sizes 1, 2, 4 and 8, so there are at most four decodes. Each step halves
        // width and height, e.g. a 4000x3000 image becomes 2000x1500 at size 2. Returns the first
        // JPEG at quality 60 within maxBytes, or null if even size 8 is too big. A failed decode
        // skips to the next size.
        for (int size = 1; size <= 8; size *= 2) {
            Bitmap sample = decodeBitmap(context, uri, size);
            if (sample == null) continue;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            sample.compress(Bitmap.CompressFormat.JPEG, 60, out);
            // The bitmap is recycled right after compressing, because only the bytes in the stream
            // are kept.
            sample.recycle();
            byte[] compressed = out.toByteArray();
            if (compressed.length <= maxBytes) {
                return compressed;
            }
        }
        return null;
    }

    /**
     * @param path string as uri
     */
    public static Bitmap loadBitmapFromPath(Context context, String path) {
        return loadBitmapFromUri(context, Uri.parse(path));
    }

    /**
     * Loads a bitmap with the given inSampleSize; returns null if it could not be loaded.
     *
     * @param path string as uri
     */
    public static Bitmap loadBitmapSampled(Context context, String path, int inSampleSize){
        return decodeBitmap(context, Uri.parse(path), inSampleSize);
    }

    /**
     * Full-resolution decode, the same as a sample size of 1.
     */
    public static Bitmap loadBitmapFromUri(Context context, Uri uri) {
        return decodeBitmap(context, uri, 1);
    }

    /**
     * Returns null for a null uri, a decode failure, any exception or an OutOfMemoryError. When
     * the content resolver cannot open the uri, the media store is tried instead. BitmapFactory
     * uses inSampleSize as a power-of-two reduction factor, so 4 yields a quarter of each
     * dimension.
     */
    public static Bitmap decodeBitmap(Context context, Uri uri, int inSampleSize) {
        if (uri == null)
            return null;
        try {
            try (InputStream stream = context.getContentResolver().openInputStream(uri)) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;

                // The opened stream is closed once decoding finishes.
                return BitmapFactory.decodeStream(stream, null, options);
            }

        } catch (FileNotFoundException fne) { // fall back to the media store
            return loadBitmapFromMediaStore(context, uri);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The copy gives a mutable ARGB_8888 bitmap. An IOException from the media store is logged and
     * turned into null.
     */
    private static Bitmap loadBitmapFromMediaStore(Context context, Uri uri) {
        try {
            return MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri).copy(Bitmap.Config.ARGB_8888, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only a missing resource is caught and mapped to null; other failures in the conversion
     * propagate.
     */
    public static Bitmap getBitmapFromResource(int resourceId, Context context) {
        Bitmap loadedBitmap;
        try {
            loadedBitmap = drawableToBitmap(androidx.core.content.ContextCompat.getDrawable(context, resourceId));
        } catch (Resources.NotFoundException rnfe) {
            Log.e(logTag, "drawableToBitmap: resource not found", rnfe);
            return null;
        }
        return loadedBitmap;
    }

    /**
     * A BitmapDrawable that already holds a bitmap returns that same bitmap object, with
     * anti-aliasing switched on as a side effect. Any other drawable is rendered onto a new
     * ARGB_8888 canvas.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmapDrawable.setAntiAlias(true);
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap newBitmap;
        // On Lollipop and later, a non-vector drawable without a positive intrinsic size is
        // drawn into a 1x1 bitmap, so only its colour at one pixel survives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
                    && !(drawable instanceof VectorDrawable)
                    && !(drawable instanceof androidx.vectordrawable.graphics.drawable.VectorDrawableCompat)) {
            newBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);  // Single color bitmap will be created of 1x1 pixel
        } else {
            // Vector drawables, and all drawables before Lollipop, take their intrinsic width and
            // height as the bitmap size.
            newBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        final Canvas canvas = new Canvas(newBitmap);
        // The bounds cover the whole canvas, so the drawable is stretched to fill the new bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return newBitmap;
    }

    /**
     * Delete a file at a given path, be it a file path or a uri string
     */
    public static void deleteFile(Context context, String path) {

        if (ClientUtils.isBlank(path)) {
            Log.e(logTag, "file path is empty!");
            return;
        }

        if (deleteFileAtPath(path))
            Log.i(logTag, "file Deleted :" + path + " (This string was directory path)");

            //just in case it was string as uri that actually wasn't path
        else
            deleteMediaByUri(Uri.parse(path));
    }

    /**
     * True only when the file existed and File.delete succeeded. Blank, missing and undeletable
     * paths log and return false.
     */
    public static boolean deleteFileAtPath(String path) {
        if (ClientUtils.isBlank(path)) {
            Log.e(logTag, "file path is empty!");
            return false;
        }
        File file = new File(path);
        if (file.exists()) {
            if (file.delete()) {
                Log.i(logTag, "file Deleted :" + path);
                return true;
            } else {
                Log.e(logTag, "file not Deleted :" + path);
                return false;
            }
        } else {
            Log.e(logTag, "file not exist! :" + path);
            return false;
        }
    }

    public static String getPathFromUriString(Context context, String uriString){
        return getFilePathFromUri(context, Uri.parse(uriString));
    }

    /**
     * Queries the media store DATA column for the uri and returns the path from its first row, or
     * null. A null cursor, an empty result (getString then throws) or any other query exception
     * all end in null. The cursor is closed in the finally block before that outer catch runs.
     */
    public static  String getFilePathFromUri(Context context, Uri uri) {

        String picturePath = null;
        String[] projection = { MediaStore.Images.Media.DATA };

        try {
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

            if (cursor != null) {
                try {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                    cursor.moveToFirst();

                    picturePath = cursor.getString(columnIndex);
                }
                finally {
                    if(cursor != null)
                    {
                        try
                        {
                            cursor.close();
                        }
                        // failures while closing are ignored
                        catch(Throwable e){}
                    }
                }
            }
        } catch (Exception e) {
            Log.w(logTag, "problem with obtaining photo from " + uri.getPath());
        }
        return picturePath;
    }

    /**
     * Deletes the media store entry of the given uri, retrying after a second if nothing was deleted
     */
    public static void deleteMediaByUri(Uri uri) {

        String path = getFilePathFromUri(FieldWarriorApplication.getAppContext(), uri);
        int itemsDeleted = 0;

        Log.i(logTag, "file ContentResolverDeleting : " + uri.getPath() + " " + path);

        ContentResolver contentResolver = FieldWarriorApplication.getAppContext().getContentResolver();

        try {
            itemsDeleted = contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{path});
            Log.i(logTag, "file ContentResolverDeleting files deleted :" + itemsDeleted + " " + uri.getPath());

        } catch (Exception e) {
            Log.w(logTag, "Exception during file deletion :" + uri.getPath() + " " + path);
        }

        if (itemsDeleted == 0) {

            //delete again after 1s
            Handler someRefresh = new Handler(Looper.getMainLooper());

            someRefresh.postDelayed(() -> {
                retryDeleteUri(uri);
            }, 1000);
        }

    }

    /**
     * Deletes by the uri with no selection. The count is only logged, and no further retry
     * follows.
     */
    private static void retryDeleteUri(Uri uri) {
        Log.i(logTag, "file ContentResolverDeleting retry :" + uri.getPath());

        ContentResolver contentResolver = FieldWarriorApplication.getAppContext().getContentResolver();
        int itemsDeleted = 0;

        try {
            itemsDeleted = contentResolver.delete(uri, null, null);
            Log.i(logTag, "file ContentResolverDeleting files deleted :" + itemsDeleted + " " + uri.getPath());

        } catch (Exception e) {
            Log.w(logTag, "Exception during file deletion :" + uri.getPath());
        }

    }

    /**
     * Saves the bitmap passed in parameter to a file identified by fileName, or to a new file in the image
     * directory. Overwrites any existing file with the same name.
     *
     * @return uri path to image
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap, String prefix, String fileName, boolean broadcastUpdate) {
        return saveBitmapWithOrientation(context, bitmap, prefix, fileName, 0, broadcastUpdate);
    }

    /**
     * @return uri path to image
     */
    public static Uri saveBitmapWithOrientation(Context context, Bitmap bitmap,
                                                String prefix, String fileName,
                                                int orientation,
                                                boolean broadcastUpdate) {
        // Picks the target file in three ways. A blank fileName gets a new file in the image
        // directory named prefix plus the current milliseconds plus ".jpg". Otherwise fileName is
        // first resolved as a media store URI string. If that gives no path, it is used as a plain
        // file path, and a new file in the image directory is used when that file does not exist.
        // An existing file is overwritten.
        File imageFile = null;
        FileOutputStream fileOutputStream = null;

        try {
            if (ClientUtils.isBlank(fileName)) {
                // Only existence is checked here; a missing directory returns null without being
                // created.
                File directory = ImageStorageKt.getImageDirectory();
                if (!directory.exists()) {
                    Log.e(logTag, "Can't create directory " + directory.getAbsolutePath());
                    return null;
                }
                imageFile = new File(directory, prefix + System.currentTimeMillis() +".jpg");
                fileOutputStream = new FileOutputStream(imageFile);
            } else {

                String existingFileName = getPathFromUriString(FieldWarriorApplication.getAppContext(), fileName);

                if (ClientUtils.isBlank(existingFileName)) {
                    imageFile = new File(fileName);
                    if(!imageFile.exists())
                        imageFile = new File(ImageStorageKt.getImageDirectory(), prefix + System.currentTimeMillis() +".jpg");
                    fileOutputStream = new FileOutputStream(imageFile);
                } else {
                    fileName = existingFileName;
                    imageFile = new File(fileName);
                    fileOutputStream = new FileOutputStream(imageFile);
                }
            }

            if (bitmap == null || bitmap.isRecycled()) {
                Log.e(logTag, "saveBitmap: bitmap already recycled");
                return null;
            }

            // Quality 85 JPEG. The stream is flushed and closed before the EXIF step, because
            // ExifInterface reads and rewrites the finished file on disk.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();

            writeOrientationExif(imageFile.getAbsolutePath(), orientation);

            Log.d(logTag, "saveBitmap: " + imageFile.getAbsolutePath());

            if (broadcastUpdate) {
                broadcastMediaScan(context, imageFile);
            }

            // The result is a file-scheme URI for the written file, not a content URI.
            return Uri.fromFile(imageFile);

        } catch (Exception e) {
            // Any failure while opening, writing or scanning is logged and the method returns
            // null.
            Log.e(logTag, "Error saving the image", e);
        }

        return null;
    }

    /**
     * Called only after a successful save, with the file URI of the written image.
     */
    public interface ImageSaveListener {
        void onImageSaved(Uri path);
    }

    /**
     * The listener runs synchronously on the caller's thread before true is returned. On failure
     * it is not called, and false is returned.
     */
    public static boolean saveBitmapWithCallback(Context context, Bitmap bitmap, String prefix, String fileName,
                                              boolean broadcastUpdate, ImageSaveListener listener) {
        Uri result = saveBitmapWithOrientation(context, bitmap, prefix, fileName, 0, broadcastUpdate);

        if (result != null) {
            listener.onImageSaved(result);
            return true;
        }

        return false;
    }

    /**
     * Same as saveBitmapWithCallback, but passes the EXIF orientation on to
     * saveBitmapWithOrientation.
     */
    public static boolean saveBitmapWithOrientationCallback(Context context, Bitmap bitmap, String prefix, String fileName, int orientation,
                                                 boolean broadcastUpdate, ImageSaveListener listener) {
        Uri result = saveBitmapWithOrientation(context, bitmap, prefix, fileName, orientation, broadcastUpdate);

        if (result != null) {
            listener.onImageSaved(result);
            return true;
        }

        return false;
    }


    /**
     * Asks the media scanner to index the new file so gallery apps can see it.
     */
    private static void broadcastMediaScan(Context context, File imageFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File newfileToBeScanned = new File(imageFile.getAbsolutePath());
        Uri contentUri = Uri.fromFile(newfileToBeScanned);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * The orientation is an ExifInterface orientation value, e.g. ORIENTATION_ROTATE_90, stored as
     * text in TAG_ORIENTATION. Errors are only logged, and the saved image stays on disk.
     */
    private static void writeOrientationExif(String path, int orientation) {
        if (orientation == 0) {
            return;
        }

        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();

        } catch(Exception e) {
            Log.e(logTag, "Error saving exif to image", e);
        }
    }

    /* Draws the second bitmap over the first one */
    public static Bitmap overlayBitmaps(Bitmap bmp1, Bitmap bmp2) {

        Bitmap.Config bitmapConfig = bmp1.getConfig();

        if (bitmapConfig == null) {
            Log.w(logTag, "generateWithOverlay: config from bitmap is null, using ARGB_8888");
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        Bitmap overlayImageArea;

        overlayImageArea = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bitmapConfig);
        Canvas canvas = new Canvas(overlayImageArea);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);

        return overlayImageArea;
    }

    /**
     * Asynchronously delete images in the image directory that are older than maxAgeDays
     */
    public static void purgeOldTempImages() {

        //if set to -1 don't purge images
        if(maxAgeDays == -1){
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                Thread.currentThread().setName("PurgingImagesInTempFolder");
                File[] oldTempImageFiles = ImageStorageKt.getImageDirectory().listFiles(new FileFilterByCreationDate(maxAgeDays));

                if (oldTempImageFiles != null) {
                    for (File f : oldTempImageFiles) {
                        String thisFileName = f.getName();
                        Log.i("Files", "FileName: " + thisFileName + " is too old, deleting!");
                        deleteFileAtPath(f.getAbsolutePath());
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * With no camera, a toast is shown and the listener is not stored. Otherwise the listener is
     * stored before the picker activity starts with request code 2004.
     */
    public static void launchPhotoPicker(Activity context, PhotoListener listener) {
        if (!hasCamera()) {
            ToastHelper.showToastMessage(context, FieldWarriorApplication.getAppContext().getString(R.string.no_camera_long));
            return;
        }
        photoListener = listener;
        androidx.core.app.ActivityCompat.startActivityForResult(context, new Intent(context, PhotoPickerActivity_.class), 2004, null);
    }

    /**
     * On the device family checked first, only one model counts as having a camera. On KitKat and
     * later the package manager's FEATURE_CAMERA_ANY decides, and earlier versions count cameras
     * through the legacy Camera API.
     */
    public static boolean hasCamera() {

        if (FieldWarriorApplication.isGarmin() && !FieldWarriorApplication.isGarminModel780()) {
            Log.w(logTag, "Photo requested on a device that has no camera (garmin)");
            return false;
        }
        /* check for other devices without a camera: */
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (!FieldWarriorApplication.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY )) {
                    Log.w(logTag, "Photo requested on a device that has no camera");
                    return false;
                }
            } else if (Camera.getNumberOfCameras() == 0) {
                Log.w(logTag, "Photo requested on a device that has zero cameras");
                return false;
            }
        }
        return true;
    }

    /**
     * Delivers to the stored listener and clears it, so a second result without a new
     * launchPhotoPicker call is only logged.
     */
    public static void dispatchPhotoReceived(Uri path) {
        if (getPhotoListener() != null) {
            Log.i(logTag, "onPhotoReceived: dispatching to listener " + path);
            getPhotoListener().onPhotoReceived(path);
            //the listener is used only once
            setPhotoListener(null);
        } else {
            Log.i(logTag, "onPhotoReceived: there is no listener");
        }
    }

    public static PhotoListener getPhotoListener() {
        return photoListener;
    }

    public static void setPhotoListener(PhotoListener listener) {
        photoListener = listener;
    }

    /**
     * ORIENTATION_ROTATE_270 rotates 90 degrees counter-clockwise and every other value rotates 90
     * degrees clockwise, so width and height swap. The source is recycled, and callers must use
     * only the returned bitmap.
     */
    public static Bitmap rotateBitmapForExif(Bitmap source, int orientation) {
        Matrix matrix = new Matrix();

        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(-90);
        } else {
            matrix.postRotate(90);
        }

        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return result;
    }

    /**
     * Rotates in the direction opposite to rotateBitmapForExif for the same orientation value. A
     * null or already recycled source returns null, and otherwise the source is recycled after the
     * copy.
     */
    public static Bitmap rotateBitmapReverse(Bitmap source, int orientation) {
        Matrix matrix = new Matrix();

        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(90);
        } else {
            matrix.postRotate(-90);
        }

        if (source == null || source.isRecycled())
            return null;

        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return result;
    }

    public interface PhotoListener {

        void onPhotoReceived(Uri path);
    }
}
