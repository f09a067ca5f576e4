/*
 * Form field that lays out a list of Option items as radio buttons in one RadioGroup and reports
 * the checked option to a CheckedChangeListener. Each button's view id is its option's index, so a
 * checked id maps straight back into the options list, and checking a button from a value works
 * through that same index. The group is inflated once, then emptied and refilled on later builds,
 * with each option's information text added right after its button.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.model.form.Option;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class implements a list of radio buttons
 *
 * To use this class, the expected order of usage is:
 * - Set title (optional)
 * - Set button strings
 * - Set checked change listener
 */
public class StandardRadioButtons extends StandardAbstract {

    private List<Option> options;
    /**
     * Package-private, and cleared by every buildGroup call, so it has to be set after building,
     * in the order the class comment gives.
     */
    CheckedChangeListener checkedListener;

    public StandardRadioButtons(Context context) {
        super(context);
    }

    public StandardRadioButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StandardRadioButtons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StandardRadioButtons(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public RadioGroup buildGroupFromArray(String[] strings) {
        // The array is copied into a list, and each string becomes both the value and the
        // description of its option.
        return buildGroupFromList(new ArrayList<>(Arrays.asList(strings)));
    }

    public RadioGroup buildGroupFromList(List<String> strings) {
        List<Option> options = new ArrayList<>();
        for (String s : strings) {
            options.add(new Option(s, s));
        }
        return buildGroup(options);
    }
    
    public RadioGroup buildGroup(List<Option> options) {

        // Drops the previous listener so that a rebuild reports to nobody until the caller sets
        // one again.
        this.setOnCheckedChangeListener(null);
        this.options = options;

        RadioGroup group = findViewById(R.id.radio_group);
        RadioButton radioButton;
        TextView infoChildren;

        // Reuse the existing group or create a new one
        if (group != null) {
            group.removeAllViews();
            group.setVisibility(VISIBLE);
        } else {
            group = (RadioGroup) inflate(getContext(), R.layout.standard_radio_group, null);
            group.setId(R.id.radio_group);
            addVerticalView(group);
            // The content description is set only when the group is first created, from the title
            // at that moment.
            group.setContentDescription(getTitleText() + "StandardRadioButton");
        }

        if (ClientUtils.isNotEmpty(options)) {
            for (Option s:options) {
                radioButton = (RadioButton) inflate(
                        getContext(), R.layout.standard_radio_button, null);
                radioButton.setText(s.getDescription());
                // The index doubles as the view id, which onChildChecked uses to fetch the option
                // back from the list.
                radioButton.setId(options.indexOf(s));
                radioButton.setEnabled(s.isEnabled());
                group.addView(radioButton);

                // Check if there are children information
                if (s.getInformation() != null && !s.getInformation().isEmpty()){
                    infoChildren = (TextView) inflate(
                            getContext(), R.layout.standard_radio_button_information, null);
                    infoChildren.setText(s.getInformation());
                    group.addView(infoChildren);
                }
            }
        }

        group.setOnCheckedChangeListener(this::onChildChecked);

        return group;
    }

    private void onChildChecked(RadioGroup group, int checkedId) {
        // clearCheck() reports an id of -1, so the negative check keeps the listener quiet when
        // the check is cleared, for example by setBackgroundErrorOnUiThread.
        if (checkedListener != null && checkedId >= 0) {
            checkedListener.onCheckedChanged(checkedId, options.get(checkedId));
        }
    }

    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        this.checkedListener = listener;
    }

    public void setDescriptionOnUiThread(String string) {
        // A blank value checks the button with id 0, the first option; a value that matches no
        // option leaves the group as it is. For example, an option with description "Yes" and
        // value "Y" is checked by either string.
        if (ClientUtils.isBlank(string)) {
            setBackgroundErrorOnUiThread(0);
        } else {
            for (int i = 0; i < options.size(); i++) {
                if (string.equals(options.get(i).getDescription())
                        || string.equals(options.get(i).getValue())) {
                    setBackgroundErrorOnUiThread(i);
                    break;
                }
            }
        }
    }

    /**
     * The argument is an option's index, which is its button's id; info text children shift the
     * buttons' positions in the group. The check is cleared first, so a negative value leaves
     * nothing checked.
     */
    public void setBackgroundErrorOnUiThread(int error) {
        final RadioGroup group = findViewById(R.id.radio_group);
        if (group != null) {
            group.clearCheck();
            RadioButton button = error >= 0 ? group.findViewById(error) : null;
            if (button != null) {
                button.setChecked(true);
            }
        }
    }

    /**
     * A required group with no button checked is refused, as the other fields refuse an empty
     * value.
     */
    @Override
    public boolean validate() {
        RadioGroup group = findViewById(R.id.radio_group);
        // A disabled or optional field always passes, and so does one whose group hasn't been
        // built yet.
        if (isRequired() && isEnabled() && group != null && group.getCheckedRadioButtonId() < 0) {
            setError(R.string.field_is_empty);
            return false;
        }
        clearError();
        return true;
    }

    public interface CheckedChangeListener {
        /**
         * id is the checked button's id, equal to checkedOption's index in the list given to
         * buildGroup.
         */
        void onCheckedChanged(int id, Option checkedOption);
    }
}
