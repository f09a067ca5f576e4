/*
 * Placeholder for when there is nothing to list, with an optional icon, title, description and
 * action button whose values come from XML attributes or setters. Each setter stores its value and
 * calls a matching update method, which shows the child view when a value is present and hides it
 * otherwise. onFinishInflate runs all four updates once inflation completes. The view starts fully
 * transparent and appears only through show, which fades it in via ViewAnimationHelper, or leaves
 * through hideAnimated. After its first layout it centres itself with horizontal margins inside a
 * FrameLayout or RelativeLayout parent.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.brisazo.fieldwarrior.R;
import com.brisazo.resources.IdRes;
import com.valnovo.mobileclient.utils.ClientUtils;

public class EmptyView  extends LinearLayout {

    protected ImageView iconView;
    protected TextView titleView;
    protected TextView descriptionView;
    protected Button actionButton;

    private String title;
    private String description;
    private Drawable icon;
    private String buttonText;
    private OnClickListener clickListener;

    /**
     * With no AttributeSet, every styled value reads back as null, so all parts start hidden.
     */
    public EmptyView(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        int definedStyle = 0;
        int defaultStyle = 0;
        // Both style arguments are 0, so no default style attribute or style resource contributes.
        // Values come only from the XML attributes and the theme.
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs, IdRes.DutySurfaceViewStyleable.EmptyView, definedStyle, defaultStyle);
        try {
            // The indices must match the order of entries in the EmptyView styleable array. Here 3
            // is read as the title, 1 as the description, 0 as the button text and 2 as the icon.
            title = styledAttributes.getString(3);
            description = styledAttributes.getString(1);
            buttonText = styledAttributes.getString(0);
            icon = styledAttributes.getDrawable(2);
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            styledAttributes.recycle();
        }

        setFocusable(false);
        setFocusableInTouchMode(false);

        setOrientation(LinearLayout.VERTICAL);

        // Layout params exist only once the view sits in a parent, so the margins and centering
        // wait for the first global layout.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the setLayoutParams and requestLayout below do not trigger this
                // callback again.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);

                if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    // layout params for a FrameLayout parent
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
                    layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
                    layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
                    layoutParams.gravity = Gravity.CENTER;
                    EmptyView.this.setLayoutParams(layoutParams);
                    EmptyView.this.requestLayout();
                } else if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    // layout params for a RelativeLayout parent
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                    layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
                    layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
                    // Parents of any other type keep their layout params untouched.
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    EmptyView.this.setLayoutParams(layoutParams);
                    EmptyView.this.requestLayout();
                }

            }
        });

        setAlpha(0); // invisible until shown
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateIcon();
        updateTitle();
        updateDescription();
        updateButton();
    }

    /**
     * Resolves the resource right away, replacing any icon set from XML.
     */
    public void setIcon(@DrawableRes int icon) {
        this.icon = getResources().getDrawable(icon);
        updateIcon();
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        updateIcon();
    }

    public void setTitle(String title) {
        this.title = title;
        updateTitle();
    }

    public void setDescription(String description) {
        this.description = description;
        updateDescription();
    }

    public void setDescription(@StringRes int descriptionRes) {
        this.description = getContext().getString(descriptionRes);
        updateDescription();
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
        updateButton();
    }

    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        updateButton();
    }

    private void updateIcon() {
        if (icon != null) {
            iconView.setImageDrawable(icon);
            iconView.setVisibility(VISIBLE);
        } else {
            iconView.setVisibility(GONE);
        }
    }

    private void updateTitle() {
        if (ClientUtils.isNotBlank(title)) {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setVisibility(GONE);
        }
    }

    private void updateDescription() {
        if (ClientUtils.isNotBlank(description)) {
            descriptionView.setText(description);
            descriptionView.setVisibility(VISIBLE);
        } else {
            descriptionView.setVisibility(GONE);
        }
    }

    private void updateButton() {
        // When the layout holds no action button, all button settings are skipped.
        if (actionButton != null) {
            // Blank text with no listener hides the button. Blank text with a listener keeps the
            // button's previous label.
            if (ClientUtils.isNotBlank(buttonText) || clickListener != null) {
                actionButton.setVisibility(VISIBLE);
            } else {
                actionButton.setVisibility(GONE);
            }

            if (ClientUtils.isNotBlank(buttonText)) {
                actionButton.setText(buttonText);
            }

            actionButton.setOnClickListener(clickListener);
        }
    }

    public void hideAnimated() {
        hideAnimatedWithCallback(null);
    }

    public void show() {
        showWithCallback(null);
    }

    public void showWithCallback(final ViewAnimationHelper.EndCallback callback) {
        ViewAnimationHelper.fadeIn(this, callback);
    }

    public void hideAnimatedWithCallback(final ViewAnimationHelper.EndCallback callback) {
        // Fades the view out and hides it, unlike show(), which fades it in.
        ViewAnimationHelper.fadeOut(this, true, callback);
    }

}
