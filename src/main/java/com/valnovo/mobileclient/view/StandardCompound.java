/*
 * Card row with a trailing checkbox, switch, yes/no switch or tri-state switch, chosen by a styled
 * type value. The attributes give the type and the initial checked state; prepareCompound builds
 * the button, appends it to the horizontal container and routes its change events to
 * checkedChangeListener. A click anywhere on the row toggles the button, while setChecked changes
 * it without notifying the listener.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.brisazo.resources.IdRes;
import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.model.dvir.DvirStatus;
import com.valnovo.mobileclient.utils.ClientUtils;

/**
 * Standard button, which has compound Checkbox.
 */
public class StandardCompound extends StandardAbstract {

    /* Fields */

    /**
     * Button with compound.
     */
    private CompoundButton compoundButton;

    /**
     * Type of the created compound.
     */
    private int compoundType = 0;

    /**
     * This listener can be provided by the client for custom
     * additional behaviour.
     */
    protected CompoundButton.OnCheckedChangeListener checkedChangeListener;

    /* Constructors */

    public StandardCompound(Context context) {
        // The base constructor sets the title first, which prepareCompound needs for the content
        // description.
        super(context);
        initCompoundAttributes(context, null);
    }

    public StandardCompound(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCompoundAttributes(context, attrs);
    }

    public StandardCompound(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCompoundAttributes(context, attrs);
    }

    public StandardCompound(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCompoundAttributes(context, attrs);
    }

    private void initCompoundAttributes(Context context, AttributeSet attrs) {

        int[] attr = IdRes.DutySurfaceViewStyleable.StandardCompound;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, attr, 0, 0);

        int type;
        boolean checked;
        try {
            type = a.getInt(1, 0);
            checked = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }

        // Type 0 creates nothing, so the row has no button.
        if (type != 0) {
            CompoundButton cb = prepareCompound(type);

            if (cb != null) {
                cb.setChecked(checked);
            }
        }

        // If no compound was created (type 0), a click here does nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the inner compound notifies the checked-change listener, if one is set
                if (compoundButton != null) {
                    compoundButton.toggle();
                }
            }
        });
    }

    public CompoundButton prepareCompound(final int type) {
        // The field is refreshed from the view tree first, so a button added earlier is found
        // again.
        compoundButton = findViewById(R.id.compound);

        // A new button is built only when the type changes or none exists; with the same type, the
        // existing button is just made visible.
        if ((type != compoundType) || (compoundButton == null)) {
            removeHorizontalView(compoundButton);

            if (type == 0) {
                return null;
            }

            // Types 2 to 4 pick the switch kinds; 1 and any other nonzero value give a CheckBox.
            switch (type) {
                case 2:
                    compoundButton = new SwitchCompat(getContext());
                    break;
                case 3:
                    compoundButton = new YesNoSwitch(getContext());
                    break;
                case 4:
                    compoundButton = new TriStateSwitch(getContext());
                    break;
                default:
                    compoundButton = new CheckBox(getContext());
                    break;
            }

            compoundType = type;

            final int leftMargin = ClientUtils.dpToPx(getContext(), 8);
            LinearLayout.LayoutParams iconViewLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            iconViewLayout.setMargins(leftMargin, 0, 0, 0);

            compoundButton.setLayoutParams(iconViewLayout);
            compoundButton.setId(R.id.compound);
            // Joins the current title with a fixed suffix; a null title yields the text null
            // followed by the suffix.
            compoundButton.setContentDescription(getTitleText() + "CompoundButton");

            addHorizontalView(compoundButton);
            // Routed through onCheckedChanged, which reads the field when the event fires, so a
            // listener set later still receives events without rewiring.
            compoundButton.setOnCheckedChangeListener((v, checked) -> {
                onCheckedChanged(v, checked);
            });
        } else {
            compoundButton.setVisibility(View.VISIBLE);
        }

        return compoundButton;
    }

    private void onCheckedChanged(final CompoundButton v, final boolean checked) {
        if (checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(v, checked);
        }
    }

    public void setStatus(final DvirStatus status) {
        setChecked(status.toBoolean());
    }

    public void setChecked(final Boolean checked) {
        // The listener is detached during the change so a programmatic set fires no callback, then
        // restored.
        CompoundButton.OnCheckedChangeListener l = checkedChangeListener;

        setOnCheckedChangeListener(null);

        // Only the tri-state switch receives null; the other kinds treat null as unchecked.
        if (compoundButton instanceof TriStateSwitch) {
            ((TriStateSwitch) compoundButton).setChecked(checked);
        } else if (compoundButton != null) {
            Boolean checkedValue = (checked == null) ? false : checked;
            compoundButton.setChecked(checkedValue);
        }

        setOnCheckedChangeListener(l);
    }

    public Boolean isChecked() {
        if (compoundButton instanceof TriStateSwitch) {
            return ((TriStateSwitch) compoundButton).cancelAnimation();
        } else {
            // Returns false when no button exists.
            return compoundButton != null && compoundButton.isChecked();
        }
    }

    /**
     * Client can register this listener for getting notifications when compound have changed.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedListener) {
        this.checkedChangeListener = checkedListener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Skipped if no compound was created.
        if (compoundButton != null) {
            // Disables the button itself, so direct taps on it are ignored as well.
            compoundButton.setEnabled(enabled);
        }
    }
}
