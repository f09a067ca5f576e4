/*
 * Shows a comment box and photo thumbnail for one DVIR issue, writing typed text and picked image
 * URIs back into the bound DvirIssueFilled. bindIssue chooses visibility and background from the
 * issue's comment state, detaches any earlier text watcher, and attaches a new one only while the
 * view is visible, so edits reach only the issue bound last. When the device has a camera,
 * loadImage switches between a small dashed camera placeholder and a Glide-loaded photo. Camera
 * taps pick, replace or remove the photo, and the ChangeListener is called after each URI change.
 */
package com.valnovo.mobileclient.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.domain.dvir.DvirIssueFilled;
import com.valnovo.mobileclient.model.InputItem;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.PhotoUtils;

public class DvirCommentView extends ConstraintLayout {
	private EditText commentInput;
	private ImageViewDashedEdge cameraView;
	private TextWatcher commentWatcher;
	private ChangeListener changeListener;

	/**
	 * URI last handed to Glide, or "" after the placeholder was shown; loadImage returns early
	 * when the issue's URI equals it, so rebinding the same photo starts no new load.
	 */
	private String lastImageUri;

	public DvirCommentView(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		inflate(context, R.layout.fragment_dvir_form_comment, this);
		commentInput = (EditText) findViewById(R.id.inspection_report_comment_input);
		cameraView = (ImageViewDashedEdge) findViewById(R.id.inspection_report_camera);
	}

	public void setOnChangeListener(ChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public void hide() {
		setVisibility(GONE);
	}

    /**
     * The old watcher is removed before anything else, so the setText below cannot write this
     * issue's text into the previously bound issue.
     */
    public void bindIssue(final DvirIssueFilled dvirIssue) {
        if (commentWatcher != null) {
            commentInput.removeTextChangedListener(commentWatcher);
            commentWatcher = null;
        }
        // An OK comment keeps the box only for always-image issues: one minimum line without a
        // photo, four with one. Otherwise the box hides and a CHECKBOX issue's text is cleared.
        if (dvirIssue.isCommentOK()) {
            if (dvirIssue.isAlwaysImage()) {
                setVisibility(VISIBLE);
                setBackgroundResource(R.color.fw_grey_500);
                if (ClientUtils.isBlank(dvirIssue.getImageUriString())) {
                    commentInput.setMinLines(1);
                    commentInput.requestLayout();
                } else {
                    commentInput.setMinLines(4);
                }
            } else {
                hide();
                if (dvirIssue.getType() == InputItem.InputType.CHECKBOX) {
                    dvirIssue.setStringValue("");
                }
            }
        } else {
            // A non-OK issue shows the box only for CHECKBOX type, and that decision is also
            // stored on the issue before being read back.
            dvirIssue.setCommentBoxVisible(dvirIssue.getType() == InputItem.InputType.CHECKBOX);
            if (dvirIssue.isCommentBoxVisible()) {
                setVisibility(VISIBLE);
                setBackgroundResource(R.color.fw_red_pastel);
                commentInput.setMinLines(4);
            } else {
                hide();
                if (dvirIssue.getType() == InputItem.InputType.CHECKBOX) {
                    dvirIssue.setStringValue("");
                }
            }
        }

        if (getVisibility() == VISIBLE) {
            // Text is set while no watcher is attached, so loading the stored value does not echo
            // back through onTextValue.
            commentInput.setText(dvirIssue.getStringValue());

            commentWatcher = new ClientUtils.StringTextWatcher() {
                @Override
                public void onTextValue(String text) {
                    dvirIssue.setStringValue(text);
                }
            };
            commentInput.addTextChangedListener(commentWatcher);
            // Without a camera the thumbnail is hidden and no click handler is set, so no photo
            // can be added.
            if (!PhotoUtils.hasCamera()) {
                cameraView.setVisibility(GONE);
            } else {
                cameraView.setVisibility(VISIBLE);
                loadImage(dvirIssue);
                cameraView.setOnClickListener(v -> onCameraClick(dvirIssue, v));
            }
        } else {
            commentInput.removeTextChangedListener(commentWatcher);
            commentWatcher = null;
        }
    }

	/**
	 * With no photo, the picker opens and photoRequested is set at once, before any result
	 * arrives; with a photo, a dialog offers cancel, remove or replace.
	 */
	private void onCameraClick(final DvirIssueFilled dvirIssue, View view) {
		if (ClientUtils.isBlank(dvirIssue.getImageUriString())) {
			PhotoUtils.launchPhotoPicker(
            FragmentHostActivity.findActivity(getContext()), uri -> {
				dvirIssue.setImageUriString(uri.toString());
				if (changeListener != null) {
					changeListener.onChange();
				}
			});
            dvirIssue.setPhotoRequested(true);
		} else {
			AlertDialog.Builder modifyPhoneDialogBuilder =
				new AlertDialog.Builder(getContext(),
                    R.style.DialogTheme)
				.setTitle(
                    getContext().getString(R.string.modify_photo))
				.setNeutralButton(
                    android.R.string.no,
                    (dialog, which) -> onCancelDialog(dialog, which))
				.setNegativeButton(
                    R.string.remove,
                    (dialog, which) -> {
                        // Remove deletes the stored file before clearing the URI, then notifies
                        // the listener so the caller can rebind and show the placeholder.
                        dialog.dismiss();
                        PhotoUtils.deleteFile(
                            getContext(), dvirIssue.getImageUriString());
                        dvirIssue.setImageUriString(null);
                        if (changeListener != null) {
                            changeListener.onChange();
                        }
                    })
				.setPositiveButton(
                    R.string.replace,
                    (dialog, which) -> {
                        PhotoUtils.launchPhotoPicker(
                        FragmentHostActivity.findActivity(getContext()), uri -> {
                            // The old file is deleted only inside the picker callback, so backing
                            // out of the picker keeps the existing photo.
                            PhotoUtils.deleteFile(
                                getContext(), dvirIssue.getImageUriString());
                            dvirIssue.setImageUriString(
                                    uri.toString());
                                if (changeListener != null) {
                                    changeListener.onChange();
                                }
                            });
                        dvirIssue.setPhotoRequested(true);
                        dialog.dismiss();
                    });
			Dialog modifyPhotoDialog = modifyPhoneDialogBuilder.create();
			modifyPhotoDialog.show();
		}
	}

	private static void onCancelDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

    public interface ChangeListener {
        public void onChange();
    }

	/**
	 * Placeholder layout: a 64dp-wide, 64dp-minimum-high dashed icon, with this view's own minimum
	 * height reset to 0.
	 */
	private void applySmallThumbnail() {
		int width = ClientUtils.dpToPx(cameraView.getContext(), 64);
		cameraView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		cameraView.getLayoutParams().width = width;
		setMinimumHeight(0);
		cameraView.setMinimumHeight(width);
		cameraView.setDashedEdge(true);
		cameraView.requestLayout();
	}

	/**
	 * A blank URI shows the camera icon; otherwise the photo is loaded from the parsed URI through
	 * the application context.
	 */
	private void loadImage(DvirIssueFilled dvirIssue) {
		if (ClientUtils.isBlank(dvirIssue.getImageUriString())) {
			lastImageUri = "";
			cameraView.setImageResource(R.drawable.ic_camera_add_white_32dp);
			applySmallThumbnail();
		} else {
			if (dvirIssue.getImageUriString().equals(lastImageUri)) {
				return;
			}

			lastImageUri = dvirIssue.getImageUriString();
			Glide.with(FieldWarriorApplication.getAppContext())
				.load(Uri.parse(dvirIssue.getImageUriString()))
				.listener(new RequestListener<Drawable>() {
					@Override
					public boolean onLoadFailed(GlideException e, Object model,
						Target<Drawable> target, boolean isFirstResource) {
						// On failure a white-tinted error icon is shown at placeholder size;
						// returning false leaves Glide's own failure handling in place.
						Drawable errorImage =
							getContext().getResources().getDrawable(
								R.drawable.ic_image_purging_threshold_grey_36dp);
						errorImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
						cameraView.setImageDrawable(errorImage);
						applySmallThumbnail();
						return false;
					}

					@Override
					public boolean onResourceReady(Drawable resource, Object model,
						Target<Drawable> target, DataSource dataSource,
						boolean isFirstResource) {
						return false;
					}
				})
				.into(cameraView);

			// Photo layout is applied right away, before the load finishes: wrap-content width, no
			// dashed edge, and a 128dp minimum height on this view.
			int height = ClientUtils.dpToPx(cameraView.getContext(), 128);
			cameraView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
			cameraView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			cameraView.setDashedEdge(false);
			setMinimumHeight(height);
			cameraView.setMinimumHeight(0);
			cameraView.requestLayout();
		}
	}

	/**
	 * Calls the listener once, on the next global layout: the observer removes itself before
	 * calling it, so later layouts do not repeat the call.
	 */
	public void notifyWhenLaidOut(ChangeListener listener) {
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						getViewTreeObserver().removeGlobalOnLayoutListener(
								this);
						listener.onChange();
					}
				});
	}
}
