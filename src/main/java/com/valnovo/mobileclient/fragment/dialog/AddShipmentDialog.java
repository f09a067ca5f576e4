/*
 * Adds a new shipment or edits an existing one in a dialog the user cannot cancel. readArguments
 * sets up a working Shipment: a serialized one from the arguments, a copy of a stored original
 * loaded by ID, or a newly generated one. It also picks the title and button texts. setupContent
 * copies the shipment into the fields and date views, then installs listeners that write each edit
 * back and rerun isInputValid. Start and end dates are stored as start and end of day in the
 * driver's terminal time zone, or in GMT. buildResult normalizes the document number, saves the
 * shipment locally, sends it to the server and posts SHIPMENT_SAVED. onSaveInstanceState writes
 * the same keys readArguments reads.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.StandardCalendarView;
import com.valnovo.mobileclient.view.StandardCompound;
import com.valnovo.mobileclient.view.StandardInputText;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class AddShipmentDialog extends BaseDialog {
    private StandardInputText documentNumberEdit;
    private StandardInputText bolNumberEdit;
    private StandardInputText shipperEdit;
    private StandardInputText commodityEdit;

    private StandardCalendarView startDateView;
    private StandardCalendarView endDateView;
    private StandardCompound coDriverCheckbox;

    /**
     * shipment is the working copy that every listener edits; originalShipment is the stored
     * record loaded by ID, and a non-null value means the dialog is editing.
     */
    private Shipment shipment;
    private Shipment originalShipment;
    /**
     * Kept as a Boolean so null means not yet read; readArguments fills it only while it is null.
     */
    private Boolean fromLogoutList;
    /**
     * Zero counts as unread, so readArguments reads the argument while it is still 0.
     */
    private long driverId;
    private Driver driver;

    public AddShipmentDialog() {
        contentLayoutId = R.layout.dialog_fragment_add_shipment;
        cancelable = false;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_ADD_SHIPMENT;
    }

    @Override
    protected Bundle buildResult() {
        // Runs before save, so a stored shipment never keeps a blank document number.
        handleBackgroundClick();
        shipment.save();
        FleetServerRequests.insertShipment(shipment);
        // The ITS_EDIT value is true when an original shipment exists, meaning an edit rather than
        // an add.
        EventBus.post("SHIPMENT_SAVED", "SHIPMENT", shipment, "ITS_EDIT", fixLayoutHeight());
        // The co-driver copy is made only after the local save and the server insert.
        if (coDriverCheckbox.isChecked())
            shipment.createCopyForCodriver();

        return super.buildResult();
    }

    @Override
    public void bindViews(View view) {
        startDateView = view.findViewById(R.id.start_date_and_time_calendar_view_shipments);
        endDateView = view.findViewById(R.id.end_date_calendar_view_shipments);

        documentNumberEdit = view.findViewById(R.id.document_number_edit_text);
        bolNumberEdit = view.findViewById(R.id.bol_number_edit_text);
        shipperEdit = view.findViewById(R.id.shipper_edit_text);
        commodityEdit = view.findViewById(R.id.commodity_edit_text);

        coDriverCheckbox = view.findViewById(R.id.add_to_co_driver_checkbox);

        super.bindViews(view);
    }

    @Override
    public void readArguments(Bundle arguments) {
        if (arguments != null) {
            if (shipment == null)
                shipment = (Shipment) arguments.getSerializable("SHIPMENT_PRIM");
            if (originalShipment == null) {
                // A missing ID yields -1, which loads nothing. An ID above 0 loads the original.
                // An ID of 0 sets 0 on the restored shipment but loads no original.
                long shipmentId = arguments.getLong("SHIPMENT_ID", -1L);
                if (shipmentId > 0)
                    originalShipment = Shipment.findById(Shipment.class, shipmentId);
                if (shipment != null && shipmentId >= 0)
                    shipment.setId(shipmentId);
            }

            if (fromLogoutList == null)
                fromLogoutList = arguments.getBoolean("FROM_LOGOUT_LIST");

            if (driverId == 0)
                driverId = arguments.getLong("DRIVER_ID");

            // Overwritten on every call, and false when the key is absent.
            okRequested = arguments.getBoolean("SHIPMENT_BUTTON_CLICKED", false);
        }

        // Runs when the arguments held no serialized shipment; with no original either,
        // copyShipment generates a new one.
        if (shipment == null) {
            shipment = copyShipment(originalShipment);
        }


        // Coming from the logout list takes precedence; otherwise the presence of an original
        // chooses edit text over add text.
        titleResId = Boolean.TRUE.equals(fromLogoutList) ? R.string.shipment_has_missing_fields : fixLayoutHeight() ? R.string.edit_shipment : R.string.add_shipment;
        positiveButtonResId = fixLayoutHeight() ? R.string.save : R.string.add;
        // Set to 0 when coming from the logout list; otherwise it uses the platform's "no" string.
        negativeButtonResId = !Boolean.TRUE.equals(fromLogoutList) ? android.R.string.no : 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (originalShipment != null)
            outState.putLong("SHIPMENT_ID", originalShipment.getId());
        outState.putSerializable("SHIPMENT_PRIM", shipment);
        if (fromLogoutList != null)
            outState.putBoolean("FROM_LOGOUT_LIST", fromLogoutList);
        outState.putBoolean("SHIPMENT_BUTTON_CLICKED", okRequested);
        // Stored as a boxed Long, which readArguments reads back with getLong.
        outState.putSerializable("DRIVER_ID", driverId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setupContent() {
        // The co-driver checkbox is shown only when adding and only while DriverSession2 reports
        // an active presented session.
        if (fixLayoutHeight() || !DriverSession2.isPresentedSessionActive()) {
            coDriverCheckbox.setVisibility(View.GONE);
        } else
            coDriverCheckbox.setVisibility(View.VISIBLE);

        documentNumberEdit.getEditText().setHintTextColor(documentNumberEdit.getEditText().getTextColors());

        documentNumberEdit.setText(shipment.getDocumentNumber());
        bolNumberEdit.setText(shipment.getBolNumber());
        shipperEdit.setText(shipment.getShipper());
        commodityEdit.setText(shipment.getCommodity());

        // A timestamp of 0 is treated as unset, and the view shows the current time instead.
        if (shipment.getStartTimestamp() != 0) {
            startDateView.setTimestamp(shipment.getStartTimestamp());
        } else {
            startDateView.setToNow();
        }

        if (shipment.getEndTimestamp() != 0) {
            endDateView.setTimestamp(shipment.getEndTimestamp());
        } else {
            endDateView.setToNow();
        }

        // Runs once at setup, so errors appear immediately when okRequested was restored as true.
        isInputValid();

        setupListeners();
    }

    /**
     * True when the document number is non-blank and not "NONE" in any case or spacing, or when a
     * BOL number exists, or when both shipper and commodity exist. For example, the document
     * number " none " with only a shipper filled gives false.
     */
    private boolean hasAnyIdentifier(final String documentNumber, final String bolNumber, final String shipper, final String commodity) {
        return (ClientUtils.isNotBlank(documentNumber) && !"NONE" .equals(documentNumber.toUpperCase().trim()))
                || ClientUtils.isNotBlank(bolNumber) || (ClientUtils.isNotBlank(commodity) && ClientUtils.isNotBlank(shipper));
    }

    /**
     * The copy keeps the original's ID; a server ID of -1 becomes -2; every copy, new or not, is
     * marked as waiting to be saved on the server.
     */
    private Shipment copyShipment(@Nullable Shipment original) {
        Shipment copy;

        if (original != null) {
            copy = original.copy();
            copy.setId(original.getId());

            if (original.getServerId() == -1)
                copy.setServerId(-2L);
        } else {
            copy = Shipment.generate();
        }

        copy.setWaitingForSaveInServer(true);

        return copy;
    }

    private Driver createTitleView() {
        // Caches the driver after the first successful lookup; a null result is looked up again on
        // every call.
        return driver != null ? driver : (driver = DriverSession2.getDriverByLegacyId(driverId));
    }

    // Stores a blank document number, or any casing of "NONE", as "NONE"
    private void handleBackgroundClick() {
        final String documentNumber = shipment.getDocumentNumber();

        if (ClientUtils.isBlank(documentNumber)) {
            shipment.setDocumentNumber("NONE");
        } else if ("NONE" .equals(documentNumber.toUpperCase().trim())) {
            // Rewrites only when the casing or spacing differs, so " None" becomes "NONE" and an
            // existing "NONE" is left untouched.
            if (!"NONE" .equals(documentNumber))
                shipment.setDocumentNumber("NONE");
        }
    }

    /**
     * Returns 23:59:59 on the end view's calendar day in the driver's zone; the milliseconds come
     * from the view's date.
     */
    private long findErrorOffset() {
        final Calendar calendar = Calendar.getInstance();

        // The zone is set before setTime and the field sets, so the hour is taken in the driver's
        // zone rather than in the device zone.
        onCalendarChanged(calendar);
        calendar.setTime(endDateView.getDate());
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);

        return calendar.getTimeInMillis();
    }

    /**
     * The counterpart for the start date: returns 00:00:00 on the start view's calendar day in the
     * same zone.
     */
    private long scheduleScrollToError() {
        final Calendar calendar = Calendar.getInstance();

        onCalendarChanged(calendar);
        calendar.setTime(startDateView.getDate());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        return calendar.getTimeInMillis();
    }

    // Uses the driver's terminal time zone, falling back to GMT
    private void onCalendarChanged(@NonNull Calendar calendar) {
        if (createTitleView() != null) {
            if (createTitleView().getTerminalTimeZone() != null) {
                calendar.setTimeZone(createTitleView().getTerminalTimeZone());
            } else {
                calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
        } else {
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
    }

    private boolean isEndAfterStart(final Date startDate, final Date endDate) {
        // False when either date is null or when both are equal.
        return startDate != null && endDate != null && endDate.after(startDate);
    }

    private boolean fixLayoutHeight() {
        // True exactly when an original shipment was loaded, that is, when editing.
        return originalShipment != null;
    }

    private void setupListeners() {
        documentNumberEdit.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {

            @Override
            public void onTextValue(@Nullable String value) {
                shipment.setDocumentNumber(documentNumberEdit.getText());
                isInputValid();
            }
        });

        bolNumberEdit.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(@Nullable String value) {
                shipment.setBolNumber(bolNumberEdit.getText());
                isInputValid();
            }
        });

        shipperEdit.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(@Nullable String value) {
                shipment.setShipper(shipperEdit.getText());
                isInputValid();
            }
        });

        startDateView.setCalendarChangeListener(this::onStartDateChanged);
        endDateView.setCalendarChangeListener(this::onEndDateChanged);

        commodityEdit.getEditText().setImeOptions(EditorInfo.IME_ACTION_GO);
        // The GO action on the commodity field hides the keyboard; hideKeyboardOnAction returns
        // true, so it consumes every editor action.
        commodityEdit.getEditText().setOnEditorActionListener(AddShipmentDialog::hideKeyboardOnAction);
        commodityEdit.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(@Nullable String value) {
                shipment.setCommodity(commodityEdit.getText());
                isInputValid();
            }
        });
    }

    private void onStartDateChanged(@NonNull Calendar calendar) {
        // The stored value comes from the start view's date, normalized by scheduleScrollToError,
        // rather than from the calendar passed in.
        shipment.setStartTimestamp(scheduleScrollToError());
        isInputValid();
    }

    private void onEndDateChanged(@NonNull Calendar calendar) {
        shipment.setEndTimestamp(findErrorOffset());
        isInputValid();
    }

    private static boolean hideKeyboardOnAction(@NonNull TextView textView, int actionId, KeyEvent event) {
        final InputMethodManager inputMethodManager = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
        }

        return true;
    }


    @Override
    protected boolean isInputValid() {
        boolean valid = true;

        // Until okRequested is set, no check runs and the method returns true without showing
        // errors.
        if (okRequested) {
            // When the document-number field fails its own validation, the remaining checks are
            // skipped.
            if (!documentNumberEdit.validate())
                return false;

            // Fast path: the view dates must be strictly ordered and an identifier must exist; it
            // clears every error.
            if (isEndAfterStart(startDateView.getDate(), endDateView.getDate()) && hasAnyIdentifier(documentNumberEdit.getText(), bolNumberEdit.getText(), shipperEdit.getText(), commodityEdit.getText())) {
                startDateView.clearError();
                endDateView.clearError();
                documentNumberEdit.clearError();
                bolNumberEdit.clearError();
                commodityEdit.clearError();
                shipperEdit.clearError();

                return true;
            }

            if (startDateView.getDate() != null) {
                startDateView.clearError();
            } else {
                startDateView.setError(R.string.field_is_empty);
                valid = false;
            }

            if (endDateView.getDate() != null) {
                endDateView.clearError();
            } else {
                endDateView.setError(R.string.field_is_empty);
                valid = false;
            }

            // Compares the stored day-normalized timestamps. Two equal dates fail the fast path
            // but pass here, because 23:59:59 follows 00:00:00, so a same-day shipment with an
            // identifier ends up valid.
            if (shipment.getEndTimestamp() < shipment.getStartTimestamp()) {
                endDateView.setError(R.string.end_calendar_error);
                valid = false;
            }

            if (hasAnyIdentifier(documentNumberEdit.getText(), bolNumberEdit.getText(), shipperEdit.getText(), commodityEdit.getText())) {
                documentNumberEdit.clearError();
                bolNumberEdit.clearError();
                commodityEdit.clearError();
                shipperEdit.clearError();
            } else {
                // The document-number field is flagged when it is empty or holds any form of
                // "NONE".
                if (!documentNumberEdit.isEmpty() && !"NONE" .equals(documentNumberEdit.getText().toUpperCase().trim())) {
                    documentNumberEdit.clearError();
                } else {
                    documentNumberEdit.setError(R.string.field_is_empty);
                }

                if (bolNumberEdit.isEmpty()) {
                    bolNumberEdit.setError(R.string.field_is_empty);
                } else {
                    bolNumberEdit.clearError();
                }

                if (shipperEdit.isEmpty()) {
                    shipperEdit.setError(R.string.field_is_empty);
                } else {
                    shipperEdit.clearError();
                }

                if (commodityEdit.isEmpty()) {
                    commodityEdit.setError(R.string.field_is_empty);
                } else {
                    commodityEdit.clearError();
                }

                // Invalid whenever no identifier combination holds, even if some fields are
                // filled, for example a shipper without a commodity.
                valid = false;
            }
        }

        return valid;
    }

}
