/*
 * Shows a focusable speech-bubble PopupWindow describing one ELEventFinal: its duty type name, its
 * subtype and exception text, and a formatted time. The constructor runs the steps in a fixed
 * order: inflate, bind the event text, build the window and measure its content, apply elevation,
 * then position and show it. positionPopup uses the size measured in createPopupWindow to place
 * the bubble above the event's bounds. The side it picks matches the background, because both
 * methods apply the same left-half test. The caller's dismiss listener is attached last.
 */
package com.valnovo.mobileclient.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.TimestampFormatter;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.utils.ClientUtils;

/**
 * Class that represents event info balloon.
 */
public class EventBubblePopup {

    /**
     * Event rectangle relative to the parent view. Its left, top and horizontal centre decide
     * where the bubble points.
     */
    private final RectF bounds;


    /**
     * pointerOffset is the least distance of the anchor x from the parent's left edge. width is
     * the span kept free at the right edge.
     */
    public EventBubblePopup(final View parent, ELEventFinal eventelement, RectF bounds, int pointerOffset, int width,
                            PopupWindow.OnDismissListener onDismissListener) {
        this.bounds = bounds;
        View popupView = inflatePopupView(parent.getContext());
        bindEvent(popupView, eventelement);
        PopupWindow window = createPopupWindow(parent, popupView);
        applyElevation(window);
        positionPopup(parent, window, pointerOffset, width);
        window.setOnDismissListener(onDismissListener);
    }

    @NonNull
    private PopupWindow createPopupWindow(View parent, View popupView) {
        Context context = popupView.getContext();

        // Selects backgrounds by event position: if the element is located on the right side, then the ribbon displays on the left
        final boolean isPointerToTheLeft = bounds.centerX() < parent.getWidth() / 2;

        PopupWindow window = new PopupWindow(context);
        window.setContentView(popupView);
        window.setFocusable(true);
        window.setBackgroundDrawable(context.getResources().getDrawable(isPointerToTheLeft ? R.drawable.bubble_popup_right :
                R.drawable.bubble_popup_left));
        // Wrap content in both directions, so the window takes the size of the bubble layout.
        window.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Measuring with unspecified specs gives the content's natural size, which positionPopup
        // needs before the window is ever laid out. Without this the measured width and height
        // stay 0 and the bubble is not shifted.
        window.getContentView().measure(0, 0);
        return window;
    }

    private void positionPopup(View parent, PopupWindow window, int pointerOffset, int width) {
        final int[] location = getScreenLocation(parent);
        // Example: the parent is at screen x 100 with width 400, pointerOffset is 20, width is 150
        // and bounds.left is 10. That gives x 110, which the left clamp raises to 120; the right
        // clamp would cap x at 350. An event centred at 30 lies in the left half, so x stays 120.
        final Point point = new Point((int) (bounds.left + location[0]), (int) bounds.top + location[1]);

        if (point.x < location[0] + pointerOffset) {
            point.x = pointerOffset + location[0];
        }

        if (point.x > location[0] + parent.getWidth() - width) {
            point.x = location[0] + parent.getWidth() - width;
        }

        final boolean isPointerToTheLeft = bounds.centerX() < parent.getWidth() / 2;

        // For an event in the right half, the bubble moves left by its own width so that it ends
        // at the anchor point.
        if (!isPointerToTheLeft) {
            point.x -= window.getContentView().getMeasuredWidth();
        }

        // Lifting by the measured height puts the bubble's bottom on the event's top edge.
        point.y -= window.getContentView().getMeasuredHeight();

        window.showAtLocation(parent, Gravity.NO_GRAVITY, point.x, point.y);
    }


    private void applyElevation(PopupWindow window) {
        // Elevation exists only from Lollipop on. Older releases show the bubble without a shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float elevation = window.getContentView().getContext().getResources()
                    .getDimension(R.dimen.shadow_highlighted);
            window.setElevation(elevation);
            window.getContentView().setElevation(elevation);
        }
    }

    private int[] getScreenLocation(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    @SuppressLint("InflateParams")
    private View inflatePopupView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null inflater is reported as an IllegalArgumentException instead of failing later.
        if (inflater == null) {
            throw new IllegalArgumentException("Inflate failed");
        }
        // Inflated without a root, since the content goes into a PopupWindow rather than a parent
        // view group.
        return inflater.inflate(R.layout.fragment_hos_popup, null);
    }

    /**
     * A non-blank subtype goes on its own line above the exception text. Otherwise the exception
     * text alone is returned, and setTextOrHide hides the row if that is blank too.
     */
    private String buildDescription(ELEventFinal eventelement) {
        final String subtypeDescription = eventelement.getSubtypeDescription();
        final String exceptionDescription = eventelement.getExceptionDescription();
        if (ClientUtils.isNotBlank(subtypeDescription)) {
            return subtypeDescription + "\n" + exceptionDescription;
        } else {
            return exceptionDescription;
        }
    }

    private void setTextOrHide(TextView view, String text) {
        if (ClientUtils.isNotBlank(text)) {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        } else {
            view.setVisibility(View.GONE);
        }
    }


    private void bindEvent(View popupView, ELEventFinal eventelement) {
        final TextView statusTv = (TextView) popupView.findViewById(R.id.popup_status);
        final TextView substatusTv = (TextView) popupView.findViewById(R.id.popup_substatus);
        final TextView hourTv = (TextView) popupView.findViewById(R.id.popup_hour);

        statusTv.setText(eventelement.getDutyTypeHumanReadableName());

        setTextOrHide(substatusTv, buildDescription(eventelement));

        hourTv.setText(TimestampFormatter.format(eventelement.getTimestamp()));
    }
}
