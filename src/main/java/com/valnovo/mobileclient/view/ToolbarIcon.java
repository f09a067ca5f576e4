/*
 * Builds one toolbar tab button: it inflates a layout holding a background, two separators and an
 * icon, then tints the icon with one of three theme colors depending on whether it is enabled and
 * clicked. The fields enabledState, clicked and currentColor are shared by setClicked and
 * setEnabled: setEnabled stores the flag and then re-applies the last clicked value through
 * setClicked. A badge view is created lazily by setDot or setCounter. Clicks pass through a
 * wrapper that forwards them to the stored listener only while enabled, and otherwise shows a
 * message through the hosting BaseNavigationActivity.
 */
package com.valnovo.mobileclient.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brisazo.resources.IdRes;
import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.activity.BaseNavigationActivity;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;

public class ToolbarIcon extends FrameLayout {
    private static final String TAG = ToolbarIcon.class.getName();
    private ToolbarBallCounter dotView;
    private boolean enabledState;
    private boolean clicked;
    /**
     * Last tint applied to the icon; setClicked skips re-tinting and re-running the animations
     * when the target color already equals it.
     */
    private int currentColor = -1;
    private int inactiveColor;
    private int activeColor;
    private int disabledColor;
    private Drawable icon;
    /**
     * Counter read from the XML attributes; it is only used during construction to decide whether
     * to show the badge.
     */
    private int counter;
    private ImageView iconView;
    private int iconPadding;
    private int shadowFrontSize;
    private int shadowContentSize;
    private View rightSeparator;
    private View leftSeparator;
    private OnClickListener clickListener;
    private Context context;

    private View backgroundView;

    public ToolbarIcon(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ToolbarIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ToolbarIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    @SuppressWarnings({"ResourceType", "NullableProblems"})
    private void initAttributes(Context context, AttributeSet attrs) {
        this.context = context;
        // Attributes are read by position in the styleable array: index 2 as a drawable, index 0
        // as an integer defaulting to 0, and index 3 as a dimension defaulting to 0.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, IdRes.DutySurfaceViewStyleable.ToolbarIcon, 0, 0);
        try {
            icon = a.getDrawable(2);
            counter = a.getInteger(0, 0);
            iconPadding = (int) a.getDimension(3, 0);
        } finally {
            // Recycling in finally returns the TypedArray even if one of the reads throws.
            a.recycle();
        }
        // The three tint colors are resolved once here, so a later theme change does not update an
        // existing icon.
        disabledColor = ThemeResources.getThemeColor(getContext(), R.attr.tab_disabled_icon_color);
        inactiveColor = ThemeResources.getThemeColor(getContext(), R.attr.tab_inactive_icon_color);
        activeColor = ThemeResources.getThemeColor(getContext(), R.attr.tab_active_icon_color);
        // Disabled and active states use the shadowContentSize elevation; the inactive state uses
        // shadowFrontSize.
        shadowContentSize = (int) getResources().getDimension(R.dimen.shadow_content);
        shadowFrontSize = (int) getResources().getDimension(R.dimen.shadow_front);
        // Inflating with this view as root attaches the children, so the findViewById lookups
        // below only work after this call.
        inflate(context, R.layout.toolbar_icon, this);
        backgroundView = findViewById(R.id.background);
        rightSeparator = findViewById(R.id.background_right_separator);
        leftSeparator = findViewById(R.id.background_left_separator);
        iconView = (ImageView) findViewById(R.id.icon);
        iconView.setImageDrawable(icon);
        // Only top and bottom padding is applied; left and right are set to 0.
        iconView.setPadding(0, iconPadding, 0, iconPadding);

        // A counter of zero or less from the attributes creates no badge.
        if (counter > 0) {
            setCounter(counter);
        }

        // Once laid out, share the toolbar width equally with the other icons
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this run only once; otherwise the
                // setLayoutParams and requestLayout below would trigger it again on every global
                // layout.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The cast assumes the parent is a LinearLayout; any other parent throws
                // ClassCastException here.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
                params.weight = 1;
                params.width = 0;
                setLayoutParams(params);
                requestLayout();
            }
        });

        setBackgroundDrawable(ThemeResources.getThemeDrawable(context, R.attr.background_resource));
    }

    /**
     * Passing true creates the badge if needed and hands it the "EMPTY" string. Passing false only
     * clears an existing badge with null and never creates one.
     */
    public void setDot(boolean dot) {
        if (dot) {
            ensureDotView();
            dotView.setToolbarBallCount("EMPTY");
        } else if (dotView != null) {
            dotView.setToolbarBallCount(null);
        }
    }

    /**
     * Only a positive count creates the badge. Zero or a negative count only updates a badge that
     * already exists, so setCounter(0) with no badge does nothing.
     */
    public void setCounter(long counter) {
        if (counter > 0) {
            ensureDotView();
        }
        if (dotView != null) {
            dotView.setToolbarBallCount(counter);
        }
    }

    /**
     * Runs once per view. The badge is sized from toolbar_icon_dot_size, centered, and then
     * shifted 16dp right and 8dp down; elevation is set only on API 21 and later.
     */
    private void ensureDotView() {
        if (dotView == null) {
            int dotPadding = ClientUtils.dpToPx(context, 8);
            int dotElevation = ClientUtils.dpToPx(context, 16);
            int dotSize = (int) context.getResources().getDimension(R.dimen.toolbar_icon_dot_size);
            dotView = new ToolbarBallCounter(context);
            FrameLayout.LayoutParams params = new LayoutParams(dotSize, dotSize);
            params.gravity = Gravity.CENTER;
            dotView.setLayoutParams(params);
            dotView.setGravity(Gravity.CENTER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dotView.setElevation(dotElevation);
            }
            // The horizontal shift reuses the 16dp elevation value.
            dotView.setTranslationX(dotElevation);
            dotView.setTranslationY(dotPadding);
            addView(dotView);
        }
    }

    /**
     * The disabled state takes priority over clicked, and clicked over inactive. Each branch is
     * guarded by currentColor so repeated calls do not restart the fade and elevation animations.
     */
    public void setClicked(boolean clicked) {
        if (!enabledState) {
            if (currentColor != disabledColor) {
                iconView.setColorFilter(disabledColor);
                ViewAnimationHelper.setElevation(this, shadowContentSize);
                ViewAnimationHelper.fadeOut(backgroundView, true);
                currentColor = disabledColor;
            }
        } else if (clicked) {
            if (currentColor != activeColor) {
                iconView.setColorFilter(activeColor);
                ViewAnimationHelper.setElevation(this, shadowContentSize);
                ViewAnimationHelper.fadeIn(backgroundView);
                currentColor = activeColor;
            }
        } else if (currentColor != inactiveColor) {
            iconView.setColorFilter(inactiveColor);
            ViewAnimationHelper.setElevation(this, shadowFrontSize);
            ViewAnimationHelper.fadeOut(backgroundView, true);
            currentColor = inactiveColor;
        }
        // The clicked value is stored even while disabled. For example, setClicked(true) on a
        // disabled icon shows the disabled tint, and a later setEnabled(true) calls
        // setClicked(true) and switches it to the active tint.
        this.clicked = clicked;
    }

    @Override
    public void setEnabled(final boolean isEnabled) {
        // Any exception from updating the views is caught. If the context is an Activity, the
        // update is retried on its UI thread; otherwise it is only logged. View's own enabled flag
        // is never changed here, so clicks still arrive and onIconClicked decides what to do with
        // them.
        try {
            setEnabledUI(isEnabled);
        } catch (Exception e) {
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setEnabledOnUiThread(isEnabled);
                    }
                });
            } else {
                Log.e(TAG, "setEnabled: trying to enable/disable on wrong thread");
            }
        }
    }

    private void setEnabledOnUiThread(boolean isEnabled) {
        setEnabledUI(isEnabled);
    }

    private void setEnabledUI(boolean isEnabled) {
        // The flag is set before setClicked runs so that the branch selection sees the new value.
        enabledState = isEnabled;
        setClicked(clicked);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is stored and a wrapper is installed in its place; the wrapper is what View
        // actually calls. Passing null still installs the wrapper.
        clickListener = l;
        super.setOnClickListener(v -> {
            onIconClicked(v);
        });
    }

    private void onIconClicked(View v) {
        if (enabledState) {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        } else {
            ((BaseNavigationActivity) context).showMessageRes(R.string.button_isnt_enabled);
        }
    }
}
