/*
 * Loads an image from a URL into a preview inside an inflated layout that also holds a progress
 * circle and an error view. setImage stores the URL and callback, then loadImage resets the views
 * and starts a Glide load. On failure the error view shows and, if the callback allows
 * downloading, a click opens a confirmation dialog whose OK asks the callback to start the
 * download and shows the progress. While attached, an event bus receiver waits for download
 * success of image data and, if the last load failed, reloads from the URL the callback then
 * supplies.
 */
package com.valnovo.mobileclient.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;

public class ImageViewWithDownloader extends FrameLayout {

	private DownloadCallback listener;
	private String imageUrl;
	/**
	 * Set only when the latest load fails; it gates the reload on download success.
	 */
	private boolean loadFailed;

	public ImageViewWithDownloader(Context context) {
		super(context);
		initView(context);
	}

	public ImageViewWithDownloader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ImageViewWithDownloader(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	protected void initView(Context context) {
		// Inflates into this frame; the children are later found by id on each use.
		inflate(context, R.layout.image_view_with_downloader, this);
	}

	public void setImage(String url, DownloadCallback listener) {
		this.imageUrl = url;
		this.listener = listener;
		loadImage();
	}

	private void loadImage() {
		final ImageView previewView = findViewById(R.id.photo_preview);
		previewView.setVisibility(VISIBLE);
		loadFailed = false;

		hideProgress();
		hideError();
		// Drops any click handler left over from an earlier failure, so clicks do nothing unless
		// this load also fails.
		setOnClickListener(null);

		Glide.with(getContext()).load(Uri.parse(imageUrl)).listener(new RequestListener<Drawable>() {
			@Override
			public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
				showError();
				previewView.setVisibility(GONE);
				loadFailed = true;

				// The download dialog is offered only when a callback exists and allows
				// downloading.
				if (listener != null && listener.canDownload()) {
					// The method reference binds the anonymous listener's private method, which
					// forwards to the outer showDownloadDialog.
					setOnClickListener(this::onPreviewClick);
				}

				// Returning false lets Glide go on with its own failure handling for the target.
				return false;
			}

			private void onPreviewClick(View v) {
				showDownloadDialog();
			}

			@Override
			public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
				// Returning false lets Glide place the drawable into previewView as usual.
				return false;
			}
		}).into(previewView);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registering on attach and unregistering on detach keeps the receiver active only while
		// the view is in a window.
		EventBus.register(downloadReceiver, "DOWNLOADING_SUCCESS");
	}

	@Override
	protected void onDetachedFromWindow() {
		EventBus.unregister(downloadReceiver);
		super.onDetachedFromWindow();
	}

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DataType type = (DataType) intent.getSerializableExtra("DATA_TYPE");

			// Reloads only after a failed load with a callback present, and only for IMAGE data;
			// success events for other types are ignored.
			if (listener != null && loadFailed && type == DataType.IMAGE) {
				imageUrl = listener.getUrl();

				// A blank new URL leaves the error state as it is.
				if (ClientUtils.isNotBlank(imageUrl)) {
					loadImage();
				}
			}
		}
	};

	private void showDownloadDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
		builder.setTitle(getContext().getString(R.string.do_you_want_download_photo))
				.setNegativeButton(R.string.cancel, ImageViewWithDownloader::cancelDialog)
				.setPositiveButton(R.string.ok, this::onDownloadConfirmed);

		builder.create().show();
	}

	private static void cancelDialog(DialogInterface dialogInterface, int i) {
		dialogInterface.cancel();
	}

	private void onDownloadConfirmed(DialogInterface dialog, int i) {
		// Reached only from the dialog, which is offered only when a callback is present.
		listener.startDownload();
		showProgress();

		ImageView imageView = findViewById(R.id.photo_preview);
		if (imageView != null) {
			imageView.setVisibility(GONE);
		}

		hideError();

		dialog.cancel();
	}

	public void showProgress() {
		ProgressBar progressCircular = findViewById(R.id.progress_circular);

		if (progressCircular != null) {
			progressCircular.setVisibility(VISIBLE);
			// Indeterminate because no download progress value reaches this view.
			progressCircular.setIndeterminate(true);
		}
	}

	public void hideProgress() {
		ProgressBar progressCircular = findViewById(R.id.progress_circular);

		if (progressCircular != null) {
			progressCircular.setVisibility(GONE);
		}
	}

	public void showError() {
		View errorView = findViewById(R.id.photo_error);
		if (errorView != null) {
			errorView.setVisibility(VISIBLE);
		}
	}

	public void hideError() {
		View errorView = findViewById(R.id.photo_error);
		if (errorView != null) {
			errorView.setVisibility(GONE);
		}
	}

	/**
	 * canDownload decides whether a failed image offers a download, startDownload runs on
	 * confirmation, and getUrl supplies the URL to reload after success.
	 */
	public interface DownloadCallback {

		boolean canDownload();

		String getUrl();

		void startDownload();
	}
}
