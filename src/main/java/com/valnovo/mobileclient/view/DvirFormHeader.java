/*
 * Renders the inspection report header (title, form name, date and vehicle or trailer name) and
 * slides it up as the list beneath it scrolls. The hosting code feeds scroll deltas to onScrolled,
 * which keeps scrollOffset clamped and applies it as a negative translation. It also toggles
 * elevation so a shadow shows only while part of the header is still visible. Soft keyboard
 * visibility arrives over EventBus while the view is attached. keyboardShown then hands
 * translation control to the slide animations, and onScrolled stops moving the view until the flag
 * clears. trailerMode decides whether the vehicle name appears as plain text or as a clickable
 * spinner.
 */
package com.valnovo.mobileclient.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DateFormatter;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.values.PrePostTripMode;

import java.util.Date;

public class DvirFormHeader extends LinearLayout {

    private static final String TAG = "com.valnovo.mobileclient.view.e";

    private TextView titleView;
    private TextView formNameView;
    private TextView vehicleTextView;
    private TextView dateView;
    private TextView vehicleSpinnerView;

    /**
     * How far the header is currently pushed up, in pixels, kept within 0 to min(remaining scroll,
     * maxHeight).
     */
    private int scrollOffset;
    /**
     * Absolute vertical scroll offset of the list, recorded at the last onScrolled. slideOut and
     * settleTranslation use it as their slide target.
     */
    private int lastScrollOffset;
    /**
     * Header height, captured lazily from the first positive measurement. It stays zero until
     * then.
     */
    private int maxHeight;

    private boolean shadowShown = false;

    private boolean trailerMode = false;
    /**
     * True while a keyboard slide or settle animation owns translationY, so onScrolled must not
     * overwrite it.
     */
    private boolean keyboardShown;
    /**
     * Kept so enableTrailerMode can re-apply the same name in the other presentation.
     */
    private String vehicleName;

    public DvirFormHeader(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.fragment_dvir_form_header, this);
        titleView = findViewById(R.id.dvir_header_title);
        formNameView = findViewById(R.id.dvir_header_description);
        dateView = findViewById(R.id.dvir_header_date_text);
        vehicleTextView = findViewById(R.id.dvir_header_vehicle_text);
        vehicleSpinnerView = findViewById(R.id.dvir_header_vehicle_spinner);

        setOrientation(VERTICAL);

        setBackground(ThemeResources.getThemeDrawable(getContext(), R.attr.background_resource_for_top));

        setFocusable(true);
    }

    public void onScrolled(RecyclerView recyclerView, int dy) {
        // Before the first layout the measured height is still 0, so this check retries on each
        // scroll until a real height is available.
        if (maxHeight <= 0) {
            // recompute
            maxHeight = getMeasuredHeight();
        }
        Log.d(TAG, "onScrolled mob=" + ClientUtils.getScrollRemaining(recyclerView) + " h=" + maxHeight + " s=" + (scrollOffset
                + dy) + "  (dy=" + dy + ")");
        // Example: maxHeight 200, scrollOffset 150, dy 80 and remaining scroll 500 give
        // min(min(500,200),230)=200, so the header is pushed fully off. A dy of -300 would clamp
        // to 0. Limiting by the remaining scroll stops the header hiding further than the list can
        // actually move.
        scrollOffset = Math.max(0, Math.min(Math.min(ClientUtils.getScrollRemaining(recyclerView), maxHeight), scrollOffset + dy));
        if (!keyboardShown) {
            setTranslationY(-scrollOffset);
        }

        // The minus one means an offset of 199 or 200 out of 200 both count as fully hidden and
        // drop the shadow. The shadowShown flag avoids calling setElevation on every scroll event.
        if (scrollOffset >= maxHeight - 1) {
            if (shadowShown) {
                ViewAnimationHelper.setElevation(this, 0);
                shadowShown = false;
            }
        } else {
            if (!shadowShown) {
                ViewAnimationHelper.setElevation(this, (int) getContext().getResources().getDimension(R.dimen.shadow_front));
                shadowShown = true;
            }
        }
        lastScrollOffset = recyclerView.computeVerticalScrollOffset();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This registration and the unregister in onDetachedFromWindow are paired, so the bus
        // delivers keyboard changes only while the view is in a window.
        EventBus.register(keyboardReceiver, "SOFT_KEYBOARD_VISIBILITY_CHANGE");
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.unregister(keyboardReceiver);
        super.onDetachedFromWindow();
    }

    private BroadcastReceiver keyboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to false and is treated as the keyboard being hidden.
            if (intent.getBooleanExtra("KEYBOARD_VISIBLE", false)) {
                DvirFormHeader.this.slideOut();
            } else {
                DvirFormHeader.this.slideIn();
            }
        }
    };

    /**
     * keyboardShown stays true until the animation ends, so scroll events during the slide do not
     * fight it. The target is the same scroll-driven offset onScrolled would apply.
     */
    public void slideIn() {
        animate().setDuration(300L).setInterpolator(new DecelerateInterpolator()).translationY
                (-scrollOffset).setListener(new ViewAnimationHelper.EndCallbackListener() {
            @Override
            public void onEnded() {
                keyboardShown = false;
            }
        });
    }

    /**
     * Setting the flag before starting blocks onScrolled at once. The target hides the header by
     * as much as the list is scrolled, capped at its height; for example, lastScrollOffset 50 and
     * maxHeight 200 give -50. animate() reuses one animator, so clearing the listener stops a
     * pending slideIn end callback from resetting keyboardShown afterwards.
     */
    public void slideOut() {
        keyboardShown = true;
        animate().setDuration(300L).setInterpolator(new AccelerateInterpolator())
                .translationY(Math.max(-lastScrollOffset, -maxHeight)).setListener(null);
    }

    /**
     * Suspends scroll tracking and animates to min(lastScrollOffset, remaining scroll, maxHeight).
     * At the end it recomputes the same formula into scrollOffset, because the remaining scroll
     * may have changed meanwhile. It then restores the earlier flag and detaches the listener so
     * later animations do not rerun it.
     */
    public void settleTranslation(final RecyclerView recyclerView) {
        final boolean wasKeyboardShown = this.keyboardShown;
        this.keyboardShown = true;
        final int finalTarget = Math.min(lastScrollOffset, Math.min(ClientUtils.getScrollRemaining(recyclerView), maxHeight));
        animate().setDuration(300).setInterpolator(new AccelerateInterpolator()).translationY(-finalTarget)
                .setListener(new ViewAnimationHelper.EndCallbackListener() {
                    @Override
                    public void onEnded() {
                        scrollOffset = Math.min(lastScrollOffset, Math.min(ClientUtils.getScrollRemaining(recyclerView), maxHeight));
                        keyboardShown = wasKeyboardShown;
                        animate().setListener(null);
                    }
                });
    }

    @SuppressLint("SetTextI18n")
    public void setUpdateMode(PrePostTripMode prePostTrip) {
        if (titleView == null) {
            return;
        }
        if (prePostTrip != null) {
            titleView.setText(prePostTrip.getTitlePrefix() + getResources().getString(R.string.fragment_inspection_report_header_label));
        } else {
            titleView.setText(getResources().getString(R.string.fragment_inspection_report_header_label));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setTitleName(String title) {
        if (titleView == null) {
            return;
        }
        if (ClientUtils.isBlank(title)) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        }
    }

    public void setFormName(String formName) {
        if (formNameView == null) {
            return;
        }
        if (ClientUtils.isBlank(formName)) {
            formNameView.setVisibility(GONE);
        } else {
            formNameView.setVisibility(VISIBLE);
            formNameView.setText(formName);
        }
    }

    /**
     * A null car shows the grey car icon and the select_car prompt. The icon and drop-down arrow
     * go on the spinner view, which setVehicleName shows only in trailer mode. In night mode both
     * drawables are tinted with the theme icon colour.
     */
    public void setVehicleNameByCar(Car mostRecentCar) {
        Drawable boundsDrawable, vehicleIcon;
        Resources resources = getContext().getResources();
        boundsDrawable = resources.getDrawable(R.drawable.ic_arrow_drop_down_black_24dp);

        if (mostRecentCar != null) {
            vehicleIcon = mostRecentCar.getIsCommercialIcon(getContext());
            setVehicleName(mostRecentCar.getName());
        } else {
            vehicleIcon = getContext().getResources().getDrawable(R.drawable.ic_car_grey_16dp);
            setVehicleName(getResources().getString(R.string.select_car));
        }
        if (FragmentHostActivity.nightMode) {
            vehicleIcon.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color), PorterDuff.Mode.SRC_ATOP);
            boundsDrawable.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color), PorterDuff.Mode.SRC_ATOP);
        }
        vehicleSpinnerView.setCompoundDrawablesWithIntrinsicBounds(vehicleIcon, null, boundsDrawable, null);
    }

    public void setVehicleNameByTrailer(Trailer trailer) {
        // Icons change only in trailer mode. The name below is set in either mode, falling back to
        // the select_trailer prompt for a null trailer.
        if (trailerMode) {
            Resources resources = getContext().getResources();
            Drawable trailerIcon = resources.getDrawable(R.drawable.ic_trailer_grey_16dp);
            Drawable boundsDrawable = resources.getDrawable(R.drawable.ic_arrow_drop_down_black_24dp);
            if (FragmentHostActivity.nightMode) {
                trailerIcon.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color), PorterDuff.Mode.SRC_ATOP);
                boundsDrawable.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color), PorterDuff.Mode
                        .SRC_ATOP);
            }
            vehicleSpinnerView.setCompoundDrawablesWithIntrinsicBounds(trailerIcon, null, boundsDrawable, null);
        }
        if (trailer != null) {
            setVehicleName(trailer.getName());
        } else {
            setVehicleName(getResources().getString(R.string.select_trailer));
        }
    }

    /**
     * A blank name hides both views. Otherwise exactly one of them shows it: the spinner in
     * trailer mode, or the plain text view.
     */
    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
        if (ClientUtils.isBlank(vehicleName)) {
            vehicleTextView.setVisibility(GONE);
            vehicleSpinnerView.setVisibility(GONE);
        } else {
            if (trailerMode) {
                vehicleSpinnerView.setVisibility(VISIBLE);
                vehicleTextView.setVisibility(GONE);
                vehicleSpinnerView.setText(vehicleName);
            } else {
                vehicleTextView.setVisibility(VISIBLE);
                vehicleSpinnerView.setVisibility(GONE);
                vehicleTextView.setText(vehicleName);
            }
        }
    }

    /**
     * ts is passed to Date as milliseconds since the epoch.
     */
    public void setHeaderDate(long ts) {
        setHeaderDate(new Date(ts));
    }

    public void setHeaderDate(Date date) {
        // Any formatting failure is printed and hides the date row, so stale text is never left
        // showing.
        try {
            final String reportDateString = DateFormatter.formatDate("EEE. MMMM dd, yyyy", date);
            dateView.setText(reportDateString);
            dateView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            dateView.setVisibility(View.GONE);
        }
    }

    /**
     * Re-applies the stored name so the switch from the text view to the spinner happens
     * immediately.
     */
    public void enableTrailerMode() {
        trailerMode = true;
        setVehicleName(vehicleName);
    }

    /**
     * The listener goes on the spinner, so clicks reach it only while trailer mode makes the
     * spinner visible.
     */
    public void setSpinner(OnClickListener onClickListener) {
        vehicleSpinnerView.setOnClickListener(onClickListener);
    }
}
