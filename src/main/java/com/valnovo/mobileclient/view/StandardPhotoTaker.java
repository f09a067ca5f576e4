/*
 * Form field that shows either a tappable "take photo" row or a thumbnail of the chosen photo,
 * depending on whether photoPath is blank. Both views are created once, found again by id, and
 * switched by visibility. Picking a photo stores its URI string, tells the PhotoChangeListener and
 * shows the preview. Tapping the preview either offers a download, when the thumbnail couldn't be
 * loaded and the PhotoDownloadListener allows it, or offers to keep, remove or replace the photo.
 * A confirmed download shows progress until a "DOWNLOADING_SUCCESS" EventBus event with an image
 * data type arrives, and the field listens for that event only while it is attached to a window.
 */
package com.valnovo.mobileclient.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.PhotoUtils;

/**
 * Form field that lets the user take a photo and then shows its preview.
 * How to configure:
 *     - set PhotoDownloadListener
 *     - set PhotoChangeListener
 */
public class StandardPhotoTaker extends StandardAbstract {

    /**
     * URI string of the current photo, where null or blank means none; it is also the file deleted
     * on remove or replace.
     */
    private String photoPath;
    private PhotoChangeListener photoChangeListener;
    private PhotoDownloadListener downloadListener;
    /**
     * Set by showPreview when the bitmap can't be loaded; it gates both the download offer and the
     * handling of the download-success event.
     */
    private boolean needsDownload;

    public StandardPhotoTaker(Context context) {
        super(context);
        // photoPath has no value yet at this point, so construction always ends in the taker view.
        refreshView();
    }

    public StandardPhotoTaker(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshView();
    }

    public StandardPhotoTaker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshView();
    }

    public StandardPhotoTaker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        refreshView();
    }

    private void refreshView() {
        if (ClientUtils.isBlank(photoPath)) {
            showTakerView();
        } else {
            showPreview();
        }
    }

    public void showTakerView() {
        TextView view = findViewById(R.id.photo_taker);
        ImageView preview = findViewById(R.id.photo_preview);

        // Hide preview
        if (preview != null) {
            // Both display methods hide the other view and the progress first, so taker and
            // preview never show together.
            preview.setVisibility(GONE);
        }
        hideProgress();

        // Taker
        if (view != null) {
            view.setVisibility(VISIBLE);
        } else {
            // Built only on the first call; later calls find it by R.id.photo_taker and just make
            // it visible again.
            view = (TextView) inflate(getContext(), R.layout.standard_text, null);
            view.setId(R.id.photo_taker);
            view.setCompoundDrawablePadding(ClientUtils.dpToPx(getContext(), 8));
            view.setGravity(Gravity.CENTER_VERTICAL);
            addHorizontalView(view);
        }

        // No camera available?
        Drawable icon;
        if (!PhotoUtils.hasCamera()) {
            icon = getTintedDrawable(R.drawable.ic_camera_disabled_grey_24dp);
            view.setText(R.string.no_camera_short);
        } else {
            icon = getTintedDrawable(R.drawable.ic_camera_grey_24dp);
            view.setText(R.string.take_photo);
        }
        view.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        // The click handler sits on the whole field, not on the text row, and each display method
        // replaces it, so a tap acts on whatever is shown.
        this.setOnClickListener(this::onTakePhotoClick);
    }

    private void onTakePhotoClick(View view) {
        PhotoUtils.launchPhotoPicker(FragmentHostActivity.findActivity(getContext()), this::onPhotoPicked);
    }

    private void onPhotoPicked(Uri data) {
        // The URI's string form becomes the path, and the listener hears it before the preview
        // loads from it.
        photoPath = data.toString();
        if (photoChangeListener != null) {
            photoChangeListener.onPhotoChanged(photoPath);
        }
        showPreview();
    }

    public void showPreview() {
        ImageView view = findViewById(R.id.photo_preview);
        TextView picker = findViewById(R.id.photo_taker);

        // Hide picker
        if (picker != null) {
            picker.setVisibility(GONE);
        }
        hideProgress();

        // Preview
        if (view != null) {
            view.setVisibility(VISIBLE);
        } else {
            // Created on the first preview only; the fixed 64dp height with adjusted bounds lets
            // the width follow the image's aspect ratio.
            view = new ImageView(getContext());
            view.setId(R.id.photo_preview);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    ClientUtils.dpToPx(getContext(), 64));
            view.setAdjustViewBounds(true);
            view.setLayoutParams(params);
            addHorizontalView(view);
        }

        // When the bitmap can't be loaded, a placeholder icon is shown and needsDownload is set,
        // so a later tap offers a download.
        Bitmap bitmap = PhotoUtils.loadBitmapSampled(getContext(), photoPath, 8);
        if (bitmap == null) {
            view.setImageDrawable(getTintedDrawable(R.drawable.ic_image_purging_threshold_grey_36dp));
            needsDownload = true;
        } else {
            view.setImageBitmap(bitmap);
            needsDownload = false;
        }
        this.setOnClickListener(this::onPreviewClick);
    }

    private void onPreviewClick(View view) {
        showDownloadOrModifyDialog();
    }

    private void showDownloadOrModifyDialog() {
        // All three conditions must hold; without a listener, or when canDownload() returns false,
        // the tap goes straight to the modify dialog.
        if (needsDownload && downloadListener!=null && downloadListener.canDownload()) {
            new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.DialogTheme)
                    .setTitle(getContext().getString(R.string.do_you_want_download_photo))
                    .setNegativeButton(R.string.cancel, this::onDownloadCancelled)
                    .setPositiveButton(R.string.ok, this::onDownloadConfirmed)
                    .create()
                    .show();
        } else {
            showModifyDialog();
        }
    }

    private void onDownloadCancelled(DialogInterface dialogInterface, int i) {
        showModifyDialog();
    }

    private void onDownloadConfirmed(DialogInterface dialog, int which) {
        // The preview is hidden behind the progress indicator and the click handler stays
        // onPreviewClick; the view changes again only when the success event reaches
        // photoReceiver.
        downloadListener.startDownload();
        showProgress();
        ImageView preview = findViewById(R.id.photo_preview);
        if (preview != null) {
            preview.setVisibility(GONE);
        }
        dialog.cancel();
    }

    private void showModifyDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.DialogTheme)
                .setTitle(getContext().getString(R.string.modify_photo))
                .setNeutralButton(android.R.string.no, StandardPhotoTaker::dismissDialog)
                .setNegativeButton(R.string.remove, this::removePhoto)
                .setPositiveButton(R.string.replace, this::replacePhoto)
                .create()
                .show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void removePhoto(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The file is deleted before the path is cleared, and the listener then receives null
        // rather than a path.
        PhotoUtils.deleteFile(getContext(), photoPath);
        photoPath = null;
        if (photoChangeListener != null) {
            photoChangeListener.onPhotoChanged(null);
        }
        showTakerView();
    }

    private void replacePhoto(DialogInterface dialog, int which) {
        // The old file is kept until a new photo arrives in replacePhotoWith, which deletes it
        // before storing the new path.
        PhotoUtils.launchPhotoPicker(FragmentHostActivity.findActivity(getContext()), this::replacePhotoWith);
    }

    private void replacePhotoWith(Uri data) {
        PhotoUtils.deleteFile(getContext(), photoPath);
        photoPath = data.toString();
        if (photoChangeListener != null) {
            photoChangeListener.onPhotoChanged(photoPath);
        }
        showPreview();
    }

    /**
     * Loads a stored path without notifying the PhotoChangeListener, unlike picking, replacing or
     * removing a photo.
     */
    public void setImageString(String imagePath) {
        photoPath = imagePath;
        if (ClientUtils.isBlank(photoPath)) {
            showTakerView();
        } else {
            showPreview();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration lasts only while attached, and onDetachedFromWindow removes it before the
        // superclass detaches, so a detached field gets no download events.
        EventBus.register(photoReceiver, "DOWNLOADING_SUCCESS");
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.unregister(photoReceiver);
        super.onDetachedFromWindow();
    }

    private BroadcastReceiver photoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            DataType dataType = (DataType) intent.getSerializableExtra("DATA_TYPE");

            // Only a pending download of an image is handled; photoPath is overwritten even when
            // the listener returns a blank path, and in that case the view is left as it was.
            if (downloadListener != null && needsDownload && dataType == DataType.IMAGE) {
                photoPath = downloadListener.getPhotoPath();
                if (ClientUtils.isNotBlank(photoPath)) {
                    showPreview();
                }
            }
        }
    };

    //region Listeners

    public void setOnPhotoChangeListener(PhotoChangeListener photoChangeListener) {
        this.photoChangeListener = photoChangeListener;
    }

    public void setOnPhotoDownloadListener(PhotoDownloadListener photoDownloadListener) {
        this.downloadListener = photoDownloadListener;
    }

    public interface PhotoDownloadListener {
        /**
         * Checked before the download dialog is offered.
         */
        boolean canDownload();
        /**
         * Called when the user confirms the download, just before the progress indicator appears.
         */
        void startDownload();
        /**
         * Read when the download-success event arrives; its result becomes photoPath.
         */
        String getPhotoPath();
    }

    public interface PhotoChangeListener {
        /**
         * Receives the new path after a pick or replace, and null after a removal.
         */
        void onPhotoChanged(String photoPath);
    }

    //endregion
}
