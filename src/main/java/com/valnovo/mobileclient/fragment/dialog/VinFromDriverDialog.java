package com.valnovo.mobileclient.fragment.dialog;

import android.os.Bundle;
import android.view.View;

import com.brisazo.util.SharedPrefs;
import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.utils.Utils;
import com.valnovo.mobileclient.view.StandardInputText;

/**
 * Requests a VIN code of a vehicle from the driver.
 */
public final class VinFromDriverDialog extends BaseDialog {

    private StandardInputText vinInput;

    private String engineVin;
    private boolean updateEngineData;

    public VinFromDriverDialog() {
        contentLayoutId = R.layout.dialog_vin_from_driver;
        titleResId = R.string.vin_the_truck;
        positiveButtonResId = R.string.save;
        cancelable = false;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_VIN_FROM_DRIVER;
    }

    @Override
    public void bindViews(View view) {
        vinInput = view.findViewById(R.id.vin_from_driver_edit_text);

        super.bindViews(view);
    }

    @Override
    public void readArguments(Bundle args) {
        if (args != null) {
            // With no arguments updateEngineData stays false and engineVin stays null, so the
            // entered VIN is only returned as a result.
            updateEngineData = args.getBoolean("SHOULD_UPDATE_ENGINE_DATA", true);
            engineVin = args.getString("VIN_FROM_ENGINE");
        }
    }

    @Override
    public void setupContent() {
        if (Utils.isNotBlank(engineVin)) {
            vinInput.setDescription(getString(R.string.vin_from_engine) + " " + engineVin);
        }
        attachInputListener(vinInput);
    }

    @Override
    protected boolean isInputValid() {
        // Before save is pressed the input is not validated, so no error is shown while typing.
        if (!okRequested) {
            return false;
        }

        return vinInput.validate();
    }

    @Override
    protected Bundle buildResult() {
        final String vinFromDriver = vinInput.getText();
        // Store the entered VIN, prefixed with "-", under the engine VIN
        String incorrectVin = "-" + vinFromDriver;
        // Skipped for a blank engine VIN, since the key would then be only the prefix.
        saveIncorrectVin(engineVin, incorrectVin);
        if (updateEngineData) {
            EngineDataCache.getInstance().setEngineVin(incorrectVin);

            Driver driver = DriverSession2.getLegacyDriver();
            // The server VIN update is sent only when no local car matched the entered VIN.
            if (driver != null && !assignCarByVin(driver, vinFromDriver)) {
                FleetServerRequests.setVehicleVin(driver, vinFromDriver);
            }
            return null;
        }

        // Otherwise only report the entered VIN as the dialog result
        Bundle result = new Bundle();
        result.putString("VIN_FROM_DRIVER", vinFromDriver);
        return result;
    }

    @Override
    protected Bundle getCancelResult() {
        // Cancelling with engine data updates requested flags a power cycle reset in the engine
        // data cache.
        if (updateEngineData) {
            EngineDataCache.getInstance().setPowerCycleReset(true);
        }
        return super.getCancelResult();
    }

    /**
     * Returns an empty string when nothing was saved for this engine VIN.
     */
    public static String getIncorrectVin(String engineVIN) {
        return SharedPrefs.getPrefs().getString("INCORRECT_VIN_MAP" + engineVIN, "");
    }

    private void saveIncorrectVin(String engineVIN, String incorrectVin) {
        if (Utils.isNotBlank(engineVIN)) {
            SharedPrefs.getPrefs().edit()
                    .putString("INCORRECT_VIN_MAP" + engineVIN, incorrectVin)
                    .apply();
        }
    }

    /**
     * Saves the selected Car into the session driver and it returns if the operation succeded.
     *
     * @param currentDriver the driver to register Car on.
     * @param vehicleVin    VIN code of the car.
     * @return {@code true} if the operation was successful, otherwise {@code false}.
     */
    private boolean assignCarByVin(final Driver currentDriver, final String vehicleVin) {
        // A held driver, if any, gets the same car so both drivers stay in step.
        Driver heldDriver = DriverSession2.getHeldDriver();
        // Only drivers with a locally created car get a car assigned by VIN
        if (currentDriver.getCar().isLocallyCreated()) {
            Car selectedByVin = Car.getByVin(currentDriver.getId(), vehicleVin);
            if (selectedByVin != null) {
                FleetServerRequests.sendSelectedCar(currentDriver, selectedByVin, "O");
                currentDriver.setCar(selectedByVin);
                currentDriver.saveThatDriver();
                if (heldDriver != null) {
                    FleetServerRequests.sendSelectedCar(heldDriver, selectedByVin, "O");
                    heldDriver.setCar(selectedByVin);
                    heldDriver.saveThatDriver();
                }
                return true;
            }
        }
        return false;
    }
}
