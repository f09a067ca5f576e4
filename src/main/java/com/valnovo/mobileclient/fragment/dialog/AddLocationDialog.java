/*
 * Collects a state and a city when the device position cannot be determined, in a dialog the user
 * cannot cancel. readArguments builds the state options once, and setupContent loads them into the
 * drop-down. It also attaches listeners that store the chosen state and typed city. Those
 * listeners switch the positive button to save text only when both values are non-blank, and to
 * proceed text otherwise. buildResult returns the two values under STATE_ARG and CITY_ARG. While
 * the dialog is open, a local broadcast receiver for UPDATE_LAST_POSITION confirms the dialog with
 * null values and closes it once GPS is reliable again.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.model.form.Option;
import com.valnovo.mobileclient.service.GpsLocationService;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.StandardDropDown;
import com.valnovo.mobileclient.view.StandardInputText;

import java.util.ArrayList;
import java.util.List;

public final class AddLocationDialog extends BaseDialog {

    private StandardInputText cityEdit;
    private StandardDropDown stateDropDown;
    /**
     * Built once by buildDialog; index 0 is a placeholder entry, and every later entry is a real
     * state.
     */
    private List<Option> stateOptions;

    /**
     * Both start as empty strings, so the blank checks fail until the user fills them; the
     * location receiver replaces them with null.
     */
    private String state = "";
    private String city = "";

    private BroadcastReceiver locationReceiver;

    public AddLocationDialog() {
        contentLayoutId = R.layout.dialog_fragment_add_location;

        titleResId = R.string.unable_to_determine_location;
        messageResId = R.string.unable_to_determine_location_message;
        positiveButtonResId = R.string.proceed;

        cancelable = false;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_ADD_LOCATION;
    }

    @Override
    protected Bundle buildResult() {
        final Bundle result = new Bundle();
        result.putString("STATE_ARG", state);
        result.putString("CITY_ARG", city);

        return result;
    }

    @Override
    public void readArguments(Bundle arguments) {
        // Skipped when there is no context or the list already exists, so a null context leaves
        // stateOptions null until a later call.
        if (getContext() != null && stateOptions == null) {
            stateOptions = buildDialog(getContext());
        }
    }

    @Override
    protected void onContextReady(Context context) {
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // While GPS is still unreliable the broadcast is ignored and the dialog stays
                // open.
                if (!GpsLocationService.isGpsUnreliable()) {
                    // A position is available again, so proceed without a manually entered location
                    state = null;
                    city = null;

                    onPositiveClicked();

                    if (dialog != null && dialog.isShowing()) {
                        final Activity ownerActivity = dialog.getOwnerActivity();

                        // The owner activity must be neither finishing nor destroyed; isDestroyed
                        // only exists from API 17, so older versions check finishing alone.
                        if (ownerActivity != null && !ownerActivity.isFinishing())
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !ownerActivity.isDestroyed())
                                closeDialog();

                    }
                }
            }
        };

        // The receiver listens only to broadcasts sent through the app-local LocalBroadcastManager
        // for the context given here.
        LocalBroadcastManager.getInstance(context).registerReceiver(locationReceiver, new IntentFilter("UPDATE_LAST_POSITION"));
    }

    @Override
    protected void onDialogClosed() {
        EventBus.unregister(locationReceiver);

        locationReceiver = null;
    }

    @Override
    public void setupContent() {
        stateDropDown.setSpinnerOptions(stateOptions);

        cityEdit.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(@Nullable String city) {
                // The parameter city shadows the field, so this check uses the newly typed text
                // together with the current state.
                final Button button = ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);

                if (ClientUtils.isNotBlank(city) && ClientUtils.isNotBlank(state)) {
                    button.setText(R.string.save);
                } else {
                    button.setText(R.string.proceed);
                }

                // The field is updated only after the button text is chosen; the drop-down
                // listener later reads it to decide its own button text.
                AddLocationDialog.this.city = city;
            }
        });

        stateDropDown.setOnItemSelectedListener(this::onDropDownChanged);
    }

    /**
     * Position 0 is the placeholder option, so choosing it resets state to an empty string and
     * forces the proceed text.
     */
    private void onDropDownChanged(@NonNull String stateName, int position) {
        final Button button = ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);

        if (position != 0) {
            state = stateName;
        } else {
            state = "";
        }

        if (position != 0 && ClientUtils.isNotBlank(city)) {
            button.setText(R.string.save);
        } else {
            button.setText(R.string.proceed);
        }
    }

    @Override
    public void bindViews(View dialogView) {
        cityEdit = dialogView.findViewById(R.id.city_edit_text);
        stateDropDown = dialogView.findViewById(R.id.state_drop_down);

        // The child views are looked up before super.bindViews runs.
        super.bindViews(dialogView);
    }

    /**
     * Returns the placeholder followed by one option per string-array entry. Each entry is split
     * on "-", and its first two parts become the option's two values, so every entry must contain
     * a "-". For example, "X-Y" gives Option("X", "Y").
     */
    private List<Option> buildDialog(@NonNull Context context) {
        final String[] dialogStates = context.getResources().getStringArray(R.array.usa_states);

        List<Option> usaStates = new ArrayList<>();

        usaStates.add(new Option(context.getResources().getString(R.string.choose_state), context.getResources().getString(R.string.choose_state)));
        for (final String dialogState : dialogStates) {
            final String[] splits = dialogState.split("-");

            usaStates.add(new Option(splits[0], splits[1]));
        }

        return usaStates;
    }
}
