/*
 * Fills a driver profile screen from the session's driver. refreshAdapter reads the IS_CODRIVER
 * argument, then setupPullToRefresh picks either the session driver or the current driver and
 * writes name, login, app version, carrier, licence and vehicle details into the views, with "N/A"
 * for blank values. The view fields are protected and must be assigned by a subclass before
 * refreshAdapter runs. A null driver leaves every view untouched. After the text is set,
 * updateExpirationBackground gives the expiration field a background level.
 */
package com.valnovo.mobileclient.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.DateUtils;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.StandardAbstract;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class DriverProfileBaseFragment extends BaseFragment {

    private static final String TAG9 = "com.valnovo.mobileclient.fragment.h";

    protected TextView titleView;
    protected TextView driverNameView;
    protected TextView userNameView;
    protected TextView appVersionView;

    protected StandardAbstract carrierNameField;
    protected StandardAbstract carrierIdField;
    protected StandardAbstract licenseNumberField;
    protected StandardAbstract expirationDateField;
    protected StandardAbstract licenseStateField;
    protected StandardAbstract vehicleField;
    protected StandardAbstract trailerField;

    private boolean isCoDriver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps this fragment object and its isCoDriver flag when the
        // hosting activity is recreated.
        setRetainInstance(true);
    }

    protected void refreshAdapter() {
        if (getArguments() != null) {
            // With no arguments bundle isCoDriver keeps its earlier value, which is false on first
            // use, so the main driver is shown. A missing key in a present bundle also yields
            // false.
            isCoDriver = getArguments().getBoolean("IS_CODRIVER", false);
        }

        setupPullToRefresh();
    }

    private void setupPullToRefresh() {
        // True selects DriverSession2.getSessionDriver and false selects getCurrentDriver; when
        // the chosen one is null the method returns before touching any view.
        Driver currentDriver = isCoDriver ? DriverSession2.getSessionDriver() : DriverSession2.getCurrentDriver();
        if (currentDriver == null) {
            return;
        }

        titleView.setText(getString(isCoDriver ? R.string.codriver_profile : R.string.driver_profile));
        driverNameView.setText(currentDriver.getFullName());
        userNameView.setText(currentDriver.getLogin());
        appVersionView.setText(buildVersionText(currentDriver));

        // Each description falls back to "N/A" when ClientUtils.isNotBlank rejects the value.
        carrierNameField.setDescription(ClientUtils.isNotBlank(currentDriver.getCarrierName()) ? currentDriver.getCarrierName() : "N/A");
        carrierIdField.setDescription(ClientUtils.isNotBlank(currentDriver.getCarriedId()) ? currentDriver.getCarriedId() : "N/A");
        licenseNumberField.setDescription(ClientUtils.isNotBlank(currentDriver.getLicenseNumber()) ? currentDriver.getLicenseNumber() : "N/A");
        // The date is tested with isNotZero rather than isNotBlank, so a zero timestamp shows
        // "N/A"; updateExpirationBackground below still runs on that zero value.
        expirationDateField.setDescription(ClientUtils.isNotZero(currentDriver.getExpirationLicenceDate()) ? (currentDriver.getExpirationLicenceDateStringWithComa()) : "N/A");
        licenseStateField.setDescription(ClientUtils.isNotBlank(currentDriver.getState()) ? currentDriver.getState() : "N/A");

        vehicleField.setDescription(ClientUtils.isNotBlank(currentDriver.getCarName()) ? currentDriver.getCarName() : "N/A");
        // The trailer is read only when haveCar is true and the car has a hitched trailer, so
        // getCar is never dereferenced without a car.
        trailerField.setDescription(currentDriver.haveCar() && currentDriver.getCar().getHitchedTrailer() != null ? currentDriver.getCar().getHitchedTrailer().getName() : "N/A");

        // Runs last, after every description is set, so the background applies to the already
        // filled field.
        updateExpirationBackground(currentDriver);
    }

    private String buildVersionText(Driver currentDriver) {
      // A null driver yields an empty version string before any context or resource lookup.
      if(currentDriver == null){
        return "";
      }
        String versionNumber = "";
        try {
            // versionName comes from the package manager for this app's own package. It stays
            // empty when there is no context, and NameNotFoundException is only printed, which
            // also leaves it empty.
            versionNumber = getContext() != null ? getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // AOBRD compliance picks the aobrd_with_version format and otherwise eld_with_version is
        // used; in both cases versionNumber fills the format argument.
        String appVersion = currentDriver.isAOBRDCompliance()
                ? getContext().getResources().getString(R.string.aobrd_with_version, versionNumber)
                : getContext().getResources().getString(R.string.eld_with_version, versionNumber);

        return appVersion;
    }

    /**
     * Marks the expiration date field: error level 1 if the date check fails,
     * level 2 if the date falls in the current month of the current year,
     * level 1 if it shares today's day of month, otherwise level 0.
     */
    private void updateExpirationBackground(Driver currentDriver) {
        // check expiration date
        final Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(new Date());

        final Calendar driverCalendar = Calendar.getInstance();
        // The stored expiration value is treated as epoch milliseconds and turned into a Date
        // through Timestamp.
        Date driverExpDate = new Date(new Timestamp(currentDriver.getExpirationLicenceDate()).getTime());
        driverCalendar.setTime(driverExpDate);

        // Worked example: if today is the 10th, an expiry on the 20th of the same month and year
        // gives level 2. An expiry on the 10th of a later month gives level 1. An expiry on the
        // 15th of a later month gives level 0.
        if (!DateUtils.isInFuture(driverExpDate)) {
            expirationDateField.setBackgroundError(1);
        } else if (currentCalendar.get(Calendar.YEAR) == driverCalendar.get(Calendar.YEAR) &&
                currentCalendar.get(Calendar.MONTH) == driverCalendar.get(Calendar.MONTH)) {
            expirationDateField.setBackgroundError(2);
        } else if (currentCalendar.get(Calendar.DATE) == driverCalendar.get(Calendar.DATE)) {
            expirationDateField.setBackgroundError(1);
        } else {
            expirationDateField.setBackgroundError(0);
        }
    }
}
