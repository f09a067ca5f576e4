/*
 * Message composer bar with an optional horizontal list of canned texts taken from the current
 * driver. Picking a canned text fills the input and arms a one-shot text watcher, so the first
 * later edit drops the adapter's selection; clearing the field after a send counts as an edit.
 * sendMessage checks the text, then saves the message, passes it to
 * FleetServerRequests.insertMessage and posts a NEW_MESSAGE_SEND event.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.adapter.AnnotationAdapter;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.MessengerMessage;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ThemeResources;

import java.util.List;

public class MessengerInputView extends ConstraintLayout {

    public RecyclerView cannedList;
    public EditText messageInput;
    public CheckBox urgentCheckBox;

    public MessengerInputView(Context context) {
        super(context);
        applyStyle();
    }

    public MessengerInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }

    public MessengerInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyle();
    }

    /**
     * Applies the bottom-bar background in every constructor, plus the front shadow elevation on
     * API 21 and later.
     */
    private void applyStyle() {
        setBackground(ThemeResources.getThemeDrawable(getContext(), R.attr.background_resource_for_bottom));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(getContext().getResources().getDimension(R.dimen.shadow_front));
        }
    }

    public AnnotationAdapter cannedAdapter;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // With no driver or no canned texts the list is hidden and cannedAdapter stays null, which
        // also keeps later setCannedHidden(false) calls from showing it.
        Driver driver = DriverSession2.getCurrentDriver();
        if (driver == null) {
            setCannedListVisible(false);
            return;
        }
        List<String> cannedStrings = driver.getCannedMessagesString();
        if (ClientUtils.isEmpty(cannedStrings)) {
            setCannedListVisible(false);
            return;
        }
        cannedList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        cannedAdapter = new AnnotationAdapter(cannedStrings);
        cannedList.setAdapter(cannedAdapter);
        setCannedListVisible(true);

        cannedAdapter.setOnSelectedListener((position,selection)->onCannedSelected(position,selection));
    }

    private TextWatcher inputWatcher;
    private void onCannedSelected(int position, String selection) {
        // The previous watcher is removed first so this setText does not fire it and clear the
        // selection just chosen.
        if (inputWatcher != null) {
            messageInput.removeTextChangedListener(inputWatcher);
        }
        messageInput.setText(selection);
        attachTextWatcher();
    }

    // clears the canned selection on the next edit of the input
    private void attachTextWatcher() {
        inputWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Removes itself on the first change, so only one edit clears the selection.
                messageInput.removeTextChangedListener(inputWatcher);
                inputWatcher = null;
                cannedAdapter.clearSelection();
            }
        };
        messageInput.addTextChangedListener(inputWatcher);
    }

    public void setCannedHidden(boolean hidden) {
        setCannedListVisible(!hidden);
    }

    protected void sendMessage() {
        String messageValue = messageInput.getText().toString();

        // Blank input is ignored; text over 2000 characters shows a toast with its length and the
        // limit, and stays in the field for editing.
        if (ClientUtils.isBlank(messageValue)) {
            return;
        } else if (messageValue.length() > 2000) {
            // If the length is too long, show too long toast
            EventBroadcaster.showToast(getContext().getString(R.string.text_is_too_long, messageValue.length(), 2000));
        } else {
            // The message takes the driver current at send time and the state of the urgent box.
            MessengerMessage message = new MessengerMessage(DriverSession2.getCurrentDriver(), messageValue, urgentCheckBox.isChecked());
            message.save();
            FleetServerRequests.insertMessage(message);
            EventBus.post("NEW_MESSAGE_SEND", "MESSAGE", message);

            // Clearing the input also fires any armed watcher, which clears the canned selection.
            messageInput.setText("");
        }
    }

    private void setCannedListVisible(boolean visible) {
        // A request to show the list is ignored until an adapter exists; while the list is hidden,
        // the bar gets bottom padding instead.
        if (visible && cannedAdapter != null) {
            cannedList.setVisibility(VISIBLE);
            setPadding(0,0,0,0);
        } else {
            cannedList.setVisibility(GONE);
            setPadding(0, 0, 0, (int)getResources().getDimension(R.dimen.card_vertical_padding));
        }
        requestLayout();
    }

}
