/*
 * Drives the driver login screen. On a fresh start it clears cached engine data and shows the
 * login fragment. It reads an NFC tag from each launching or new intent as a car server id. It
 * turns each car list it receives into an automatic selection, an NFC-based car change or a
 * vehicle-list screen. A static flag records whether an instance is between resume and pause, and
 * a timestamp limits how often the driving-without-login warning appears.
 */
package com.valnovo.mobileclient.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brisazo.fieldwarrior.R;
import com.brisazo.flags.FeatureFlags;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.fragment.FragmentStackItem;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.LoginFragment;
import com.valnovo.mobileclient.fragment.PagerBaseFragment;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.fragment.dialog.InfoDialogs;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.service.EngineDataService_;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.task.DeleteSfRequestsTask;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.NfcUtils;
import com.valnovo.mobileclient.utils.ProgressType;

import java.util.ArrayList;

/**
 * This activity shows the fragments of the driver login, handles NFC tags that identify a car
 * and prompts the user to choose a car when more than one is available.
 */
@SuppressLint("Registered")
public class LoginActivity
    extends SessionActivity
{

    /**
     * Static, so it is shared across instances; it is set on resume and cleared on pause.
     */
    private static boolean activityResumed;
    /**
     * Server id parsed from the last readable NFC tag. It stays set, so onCarListReceived retries
     * the same lookup whenever it gets other than exactly one car.
     */
    private Long nfcCarServerId = null;
    /**
     * Starts at 0, so the first driving report always shows the warning.
     */
    private long lastDrivingWarningTime;

    public static boolean isActivityResumed() {
        return activityResumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start resets the engine cache and pushes the login fragment; a recreated
        // activity skips both.
        if (savedInstanceState == null) {
            hasExitEmptyStage();
            changeFragment(FragmentType.LOGIN);
        }

        // The launching intent's tag is handled on every creation, restored or not.
        handleNfcTag(getIntent());
        backgroundDriverMissing = false;
        if (!isStateRestored()) {
            // Deletion runs only when there was no saved state.
            new DeleteSfRequestsTask().startDelete("androidlogin");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activityResumed = true;
    }

    @Override
    public void onPause() {
        activityResumed = false;
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        handleNfcTag(intent);
        super.onNewIntent(intent);
    }

    private void handleNfcTag(Intent intent) {
        String tagContents = NfcUtils.readTag(intent);
        // Example: text "12345" sets the id to 12345 and tries the car change; "12a" shows car not
        // found and leaves any earlier id in place.
        if (ClientUtils.isNotBlank(tagContents)) {
            // Tag text must be a decimal number; other text is reported as car not found.
            try {
                nfcCarServerId = Long.parseLong(tagContents);
            } catch (NumberFormatException e) {
                ToastHelper.showToastMessage(this, getString(R.string.car_not_found));
                return;
            }
            hasLoginDefaultStage();
        }
    }

    /**
     * This login uses NFC tag to find car by server id
     *
     * @return true if car is found
     */
    public boolean hasLoginDefaultStage() {
        // Looks the id up among the current driver's cars. On a match it requests the change with
        // the fixed reason code and toasts the car name.
        if (nfcCarServerId != null) {
            Car car = Car.getByServerId(DriverSession2.getCurrentDriverId(), nfcCarServerId);
            if (car != null) {
                Car.requestCarChange(car, "N");
                ToastHelper.showToastMessage(this, getString(R.string.check_NFC_tag_car, car.getName()));
                return true;
            } else {
                ToastHelper.showToastMessage(this, getString(R.string.car_not_found));
            }
        }
        return false;
    }

    @Override
    protected Fragment createFragment(FragmentStackItem stackItem) {
        FragmentType fragment = stackItem.getFragmentType();
        Fragment result;
        switch (fragment) {
            case VEHICLE_LIST:
                // Same choice as in the stack host: a dialog and a null result when the resource
                // says so, else the pager fragment.
                if (getResources().getBoolean(R.bool.fragment_vehicle_list_is_dialog)) {
                    DialogManager.showDialog(this, DialogType.DIALOG_VEHICLE_SCREEN, stackItem.bundle);
                    return null;
                }
                result = PagerBaseFragment.createInstance();
                break;
            case LOGIN:
                result = LoginFragment.createInstance();
                break;
            default:
                result = super.createFragment(stackItem);
        }
        return result;
    }

    public void onCarListReceived(ArrayList<Car> cars) {
        // Exactly one car is selected at once through the current driver's login controller, if
        // there is one, with an extra warning for a car with issues.
        if (cars.size() == 1) {
            Car car = cars.get(0);
            LoginController controller = DriverSession2.getLoginController(DriverSession2.getCurrentDriverId());
            if (controller != null) {
                controller.getVehicleSelector().select(car, "S");
            }
            if (car.isIssue() && !FeatureFlags.areWarningsSuppressed()) {
                InfoDialogs.display(this, DialogInfoType.VEHICLE_WITH_ISSUES_SELECTED);
            }
        } else if (!hasLoginDefaultStage()) {
            hideProgress(ProgressType.SELECT_VEHICLE);
            Bundle bundle = new Bundle();
            bundle.putSerializable("VEHICLE_LIST", cars);
            bundle.putString("REASON_FOR_CHANGE", "M");
            bundle.putSerializable("CAN_LOGOUT", true);
            changeFragment(FragmentType.VEHICLE_LIST, bundle);
        }
    }

    protected void checkDrivingWithoutLogin(boolean isDriving) {
        // 1000 * 60 * 5 is 300000 ms, five minutes. After a warning at time t, a report at t + 4
        // min is skipped and one at t + 6 min shows the warning again.
        if (isDriving && (lastDrivingWarningTime < System.currentTimeMillis() - 1000 * 60 * 5)) {
            lastDrivingWarningTime = System.currentTimeMillis();
            showDialog(DialogInfoType.DRIVING_WITHOUT_USER_LOGGED_IN);
        }
        if (!isDriving) {
            // When not driving the warning is taken off.
            hideDialog(DialogInfoType.DRIVING_WITHOUT_USER_LOGGED_IN);
        }
    }

    private void hasExitEmptyStage() {
        // Resets the cached VIN to null and the power-cycle reset flag to false.
        final String vin = null;
        final boolean powerReset = false;
        EngineDataCache engineCache = EngineDataCache.getInstance();
        engineCache.setVin(vin);
        engineCache.setPowerCycleReset(powerReset);
    }

    @Override
    protected void prepareExit() {
        stopService(new Intent(this, EngineDataService_.class));
    }

    public void goToMenu() {
        // The login screen is finished before the menu starts, so it does not stay behind the
        // menu.
        finish();
        Intent intent = new Intent(this, MenuActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public String toString() {
        return "FieldWarrior LoginActivity";
    }

}
