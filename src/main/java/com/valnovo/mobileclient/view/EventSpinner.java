package com.valnovo.mobileclient.view;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

public class EventSpinner extends AppCompatSpinner {

    private SpinnerEventsListener spinnerEventsListener;
    private boolean clickPending = false;

    public EventSpinner(Context context) {
        super(context);
    }

    @Override
    public boolean performClick() {
        try {
            // Opening the popup takes window focus; clickPending marks that focus coming back
            // means the popup has closed.
            clickPending = true;

            if (spinnerEventsListener != null) {
                spinnerEventsListener.onPopupOpening();
                // Reset only when a listener is set; without one, the flag from an earlier choice
                // is kept.
                selectedByUser = false;
            }
            // Attached after layout so that the selection made during setup does not count as a
            // user choice.
            attachSelectionListener();

            boolean result = super.performClick();
            return result;
        } catch (WindowManager.BadTokenException e) {
            // the spinner is not attached to a window
            return true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (isClickPending() && hasFocus) {
            clickPending = false;
            // Runs the check 200 ms later, so that an item chosen as the popup closes can be
            // recorded first.
            scheduleSelectionCheck();
        }
    }

    public boolean isClickPending() {
        return clickPending;
    }

    /**
     * Interface definition for a callback to be invoked when the spinner
     * popup is open/closed, or, when a user selection happened.
     */
    public interface SpinnerEventsListener {

        /**
         * Callback triggered when the spinner popup is going to open
         */
        void onPopupOpening();

        /**
         * Callback triggered when an item in the drop down list is chosen by the user. Not triggered when
         * user leaves the spinner without selecting an item
         */
        void onItemChosen(int position);

        /**
         * Callback triggered when the popup is closed without an item being chosen.
         */
        void onPopupClosed();

    }

    private AdapterView.OnItemSelectedListener itemSelectedListener;

    private boolean selectedByUser = false;

    public void setSpinnerEventsListener(SpinnerEventsListener onEventsListener) {
        this.spinnerEventsListener = onEventsListener;
        this.itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedByUser = true;
                if (spinnerEventsListener != null) {
                    spinnerEventsListener.onItemChosen(i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
    }

    // the selection listener is attached only after the next layout
    private void attachSelectionListener() {
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                EventSpinner.super.setOnItemSelectedListener(itemSelectedListener);
                EventSpinner.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        this.requestLayout();
    }

    private void scheduleSelectionCheck() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Detached again, so later programmatic selections do not count as user choices.
                EventSpinner.super.setOnItemSelectedListener(null);
                if (!selectedByUser) {
                    // window focus came back and nothing was chosen
                    if (spinnerEventsListener != null) {
                        spinnerEventsListener.onPopupClosed();
                    }
                }
            }
        }, 200);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Compared before the super call, because afterwards the position always equals the new
        // one.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            if (getOnItemSelectedListener() != null) {
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            if (getOnItemSelectedListener() != null) {
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }
}
