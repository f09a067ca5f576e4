/*
 * Lets a driver who is not currently driving edit the license number, license state and expiration
 * date. The driver is loaded by legacy id from the arguments, and the state dropdown is filled
 * from FuelLogEntry.AmericaStates in enum order. On save, the values go to the Driver record, to
 * its DriverProfile if one exists, and to the fleet server. Validation checks the license number
 * against the selected state with LicenseChecker, except for the state code NA.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.licenseChecker.LicenseChecker;
import com.brisazo.licenseChecker.Model.LicenseCheckResult;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.DriverProfile;
import com.valnovo.mobileclient.domain.FuelLogEntry;
import com.valnovo.mobileclient.model.form.Option;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.view.StandardCalendarView;
import com.valnovo.mobileclient.view.StandardDropDown;
import com.valnovo.mobileclient.view.StandardInputText;

import java.util.ArrayList;
import java.util.List;

public class UpdateDriverInfoDialog extends BaseDialog {

    private static final String logTag = "com.valnovo.mobileclient.fragment.dialog.ah";

    private Driver driver;
    private StandardInputText licenseNumberInput;
    private StandardDropDown stateDropDown;
    private StandardCalendarView expirationCalendar;
    private List<Option> stateOptions = new ArrayList<>();

    public UpdateDriverInfoDialog(){
        contentLayoutId = R.layout.dialog_fragment_update_driver_info;
        titleResId = R.string.driver_update_information;
        positiveButtonResId = R.string.save;
        cancelable = false;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_UPDATE_DRIVER_INFO;
    }

    @Override
    public void setupContent() {
        // A missing driver, or one whose current duty type is DRIVING, closes the dialog without
        // filling any field.
        if (driver == null || driver.getCurrentDutyType() == DutyType.DRIVING) {
            dismiss();
        } else {

            stateOptions.clear();
            String currentState = null;

            // Options are added in enum order, so a dropdown position equals the enum ordinal, and
            // buildResult and isInputValid index values() with it directly. The stored state may
            // be either a code or a description; either match selects by description. With no
            // match, the selection is null.
            for (FuelLogEntry.AmericaStates item : FuelLogEntry.AmericaStates.values()) {
                stateOptions.add(new Option(item.getCode(), item.getDescription()));
                if (item.getCode().equals(driver.getState())) {
                    currentState = item.getDescription();
                }else if (item.getDescription().equals(driver.getState())) {
                    currentState = item.getDescription();
                }
            }

            stateDropDown.setSpinnerOptions(stateOptions);
            licenseNumberInput.setText(driver.getLicenseNumber());
            stateDropDown.setSelection(currentState);
            expirationCalendar.setTimestamp(driver.getExpirationLicenceDate());

            attachInputListener(licenseNumberInput);
            attachInputListener(stateDropDown);
            attachInputListener(expirationCalendar);
        }
    }

    @Override
    public void readArguments(Bundle arguments) {
        // The driver is loaded only while it is still null; once set, later arguments do not
        // replace it.
        if (arguments != null && driver == null) {
            long driverId = arguments.getLong("DRIVER_ID_ARG");
            driver = DriverSession2.getDriverByLegacyId(driverId);
        }
    }

    @Override
    protected Bundle getCancelResult() {
        Bundle result = super.getCancelResult();
        result.putSerializable("DRIVER_ID_ARG", driver);
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the id is saved, under the key that readArguments reads as the legacy id.
        if (driver != null) {
            outState.putSerializable("DRIVER_ID_ARG", driver.getId());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void bindViews(View parentView) {
        licenseNumberInput = ((StandardInputText) parentView.findViewById(R.id.license_number_edit_text));
        stateDropDown = ((StandardDropDown) parentView.findViewById(R.id.license_state_drop_down));
        expirationCalendar = ((StandardCalendarView) parentView.findViewById(R.id.license_expiration_date_edit_text));
        super.bindViews(parentView);
    }

    @Override
    protected Bundle buildResult() {
        if (driver == null) {
            return null;
        }

        String licenseNumber = licenseNumberInput.getText();
        long expirationDate = expirationCalendar.getTimestamp();
        // The state code is looked up by enum ordinal from the selected position; isInputValid
        // only accepts a position of zero or more.
        String state = FuelLogEntry.AmericaStates.values()[stateDropDown.getSelectedPosition()].getCode();

        driver.setExpirationLicenceDate(expirationDate);
        driver.setLicenseNumber(licenseNumber);
        driver.setState(state);
        // The driver is saved first. The same three values are then copied to its stored
        // DriverProfile when one exists, and the updated driver is sent to the server.
        driver.save();

        DriverProfile profile = DriverProfile.getDriverProfileFromDatabase(driver.getId());
        if (profile != null) {
            profile.setExpirationLicenceDate(expirationDate);
            profile.setLicenseNumber(licenseNumber);
            profile.setState(state);
            profile.save();
        } else {
            Log.e(logTag, "Driver profile cannot be found, driver id:" + driver.getId());
        }

        FleetServerRequests.updateDriverInfo(driver);

        Bundle result = new Bundle();
        result.putSerializable("DRIVER_ID_ARG", driver);
        return result;
    }

    @Override
    protected boolean isInputValid() {
        // Before OK is requested nothing is checked, and the input counts as valid.
        if (!okRequested) {
            return true;
        }
        // Starts false and becomes true only on two success paths: a license number that
        // LicenseChecker accepts for the selected state, or any number that passes its own
        // validation when the state code is NA. If no state is selected, the dropdown shows the
        // empty-field error and the result stays false.
        boolean valid = false;
        if (licenseNumberInput.validate()) {
            if (stateDropDown.getSelectedPosition() >= 0) {
                stateDropDown.clearError();
                String state = FuelLogEntry.AmericaStates.values()[stateDropDown.getSelectedPosition()].getCode();
                if (!"NA".equals(state)) {
                    LicenseCheckResult result = LicenseChecker.validate(state, licenseNumberInput.getText());
                    if(!result.getResult()) {
                        licenseNumberInput.setError(result.getDescription());
                    }else {
                        licenseNumberInput.clearError();
                        valid = true;
                    }
                } else {
                    licenseNumberInput.clearError();
                    valid = true;
                }
            }else {
                licenseNumberInput.clearError();
                stateDropDown.setError(R.string.field_is_empty);
            }
        }
        return valid;
    }
}
