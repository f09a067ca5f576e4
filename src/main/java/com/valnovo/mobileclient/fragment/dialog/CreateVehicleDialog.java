/*
 * Creates a vehicle for the current driver from a name, a VIN and a commercial flag. isInputValid
 * checks both text fields through their own validation. buildResult assembles the Car through
 * buildCar, saves it and returns it in the result bundle under CAR_ARG.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.os.Bundle;
import android.view.View;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.view.StandardCompound;
import com.valnovo.mobileclient.view.StandardInputText;

/**
 * This dialog provides interface for adding new vehicle for current user.
 */
public final class CreateVehicleDialog extends BaseDialog {

    private StandardInputText vehicleNameInput;
    private StandardInputText vinInput;
    private StandardCompound commercialCheckBox;

    /**
     * Creates new Create Vehicle Dialog.
     */
    public CreateVehicleDialog() {
        titleResId = R.string.create_new_vehicle;
        contentLayoutId = R.layout.dialog_fragment_create_new_vehicle;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_CREATE_VEHICLE;
    }

    @Override
    public void bindViews(View view) {
        vehicleNameInput = (StandardInputText) view.findViewById(R.id.vehicle_name);
        vinInput = (StandardInputText) view.findViewById(R.id.vin_number);
        commercialCheckBox = (StandardCompound) view.findViewById(R.id.car_is_commercial);
        super.bindViews(view);
    }

    @Override
    protected Bundle buildResult() {
        Car createdCar = buildCar();
        // The car is saved before it is put into the result bundle.
        createdCar.save();

        Bundle result = new Bundle();
        result.putSerializable("CAR_ARG", createdCar);
        return result;
    }

    @Override
    protected boolean isInputValid() {
        // Until okRequested is set, nothing is validated and the input counts as invalid.
        if (!okRequested) {
            return false;
        }

        boolean valid = true;

        valid &= vehicleNameInput.validate();
        valid &= vinInput.validate();

        return valid;
    }

    @Override
    public void setupContent() {
        attachInputListener(vehicleNameInput);
        attachInputListener(vinInput);
    }

    private Car buildCar() {
        Car car = new Car();
        car.setName(vehicleNameInput.getText());
        car.setDriverId(DriverSession2.getCurrentDriverId());
        // Every run of non-alphanumeric characters is removed, so 1HG-CM 826 becomes 1HGCM826.
        car.setVin(vinInput.getText().replaceAll("[^a-zA-Z0-9]+", ""));
        car.setServerId(-1);
        car.setCommercial(commercialCheckBox.isChecked());
        return car;
    }
}
