/*
 * Runs the login flow as a set of stages tracked by StageController, with every Stage required. A
 * Credentials model supplies three string values, and onReset swaps in a new Credentials and sets
 * pendingSetup back to true. The nested VehicleSelector sends the chosen car to the server for
 * each driver, then reads the server's reply. That reply decides whether SELECT_VEHICLE completes
 * at once or only after the driver answers through FINALLY_SELECTED_VEHICLE events. Both
 * resetSession and onAllStagesCompleted call reset().
 */
package com.valnovo.mobileclient.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.brisazo.flags.FeatureFlags;
import com.brisazo.hosengine.DutyType;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.activity.SessionActivity;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.data.SocketResponse;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.model.Credentials;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ListValues;
import com.valnovo.mobileclient.utils.ProgressType;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class LoginController extends StageController<LoginController.Stage> {

	private static final String TAG = LoginController.class.getName();

	private final String controllerName = "login";
	private final String actionKey = "LOGIN_CONTROLLER_ACTION";

	public enum Stage {
		DOWNLOAD_BASICS,
			CLEAR_SET_DRIVER_LOGGED,
			NAVIGATION_INIT,
		CHECK_FOR_NOT_SYNCED_LOGS_BEFORE_40740,
		MIGRATE_FROM_SUGAR_TO_ROOM,
		DOWNLOAD_VEHICLE,
		SELECT_VEHICLE,
		WIPE_OBSOLETE_ATRACK_DATA,
		WIPE_OBSOLETE_LOGS,
		DOWNLOAD_DRIVER_PROFILE,
		CHECK_FOR_NOT_SYNCED_LOGS_WITHOUT_SF,
		START_MENU_ACTIVITY,
		FORM_TEMPLATES_LOGIN_DOWNLOAD,
		DVIR_SELECT_STAGES,

		DVIR_TEMPLATES_PRETRIP_DOWNLOAD,
		FORM_TEMPLATES_LOGIN_SAVE,
		GET_FORM_AUTO_DATA,
		FORM_SHOW,
		DVIR_TEMPLATES_PRETRIP_SAVE,

		DVIR_HISTORY_SAVE,
		DVIR_CONFIRMATION_SAVE,
		DVIR_CONFIRMATION_SHOW,
		DVIR_SHOW_VEHICLE,
		DVIR_SHOW_TRAILER,

		CHECK_SUB_STATUSES_CHANGE,
		CHECK_SYSTEM_MESSAGES,
			UPDATE_UI_CODRIVER,

		CHANGE_TO_DEFAULT_FRAGMENT,
		CREATE_LOGIN_EVENT,
		RECALCULATE_DM_ENGINE,
		NORMALIZE_DIAGNOSTICS_IN_TIME_OF_ABSENCE,
		ECU_LOG,

		HOS_LOGS_CHECK,
		HOS_LOGS,
		HOS_LOGS_GENERATE_FAKE,
		SUGGESTED_LOGS,
		UNASSIGNED_LOGS,
		SPECIAL_LOGS,
		CERTIFICATION_LOGS,

		CHECK_CODRIVER_ENGINE_ON_PRESENT,
		CHECK_DRIVER_LICENCE_INFO,
		DOWNLOAD_SHIPMENT_HISTORY,
		DOWNLOAD_ASSIGNED_STOPS,
		DOWNLOAD_UNASSIGNED_STOPS,
		DOWNLOAD_CLOCK_EVENTS,
		DOWNLOAD_FUEL_LOGS,
		DOWNLOAD_GENERATED_REPORTS_HISTORY,
		DOWNLOAD_DASHCAM_SETTINGS,

		FORM_TEMPLATES_ALL_DOWNLOAD,
		DVIR_TEMPLATES_ALL_DOWNLOAD,
		DVIR_HISTORY_LATE_DOWNLOAD,
		DVIR_CONFIRMATION_LATE_DOWNLOAD,

		GET_TRAILERS,
		FORCE_HITCHING_TRAILER,
		DOWNLOAD_VEHICLE_IF_CODRIVER,
		GET_HISTORIC_MILEAGE,
		HOS_LOGS_HISTORY,

		WAIT_FOR_ELENGINE_CALCULATION,
		CHECK_NOT_CERTIFIED_DAYS,
		WARN_ABOUT_EXEMPT_DIALOG,

		CHECK_FOR_UPDATES,
		SET_DRIVER_LOGGED,

		START_DM_SERVICES,
		SEND_FTS_LINK_FIRMWARE_VERSION,
		CHECK_RULESET,
		CHECK_BETA
	}

	/**
	 * Replaced by a new Credentials on every onReset.
	 */
	private Credentials model = new Credentials();

	/**
	 * True on construction and after each onReset; otherwise changed only through setPendingSetup.
	 */
	private boolean pendingSetup = true;

	private VehicleSelector vehicleSelector;

	/**
	 * Holds the car and source of the latest selection and counts the conflict prompts still open;
	 * onSetVehicleResponse sets the count and selectionReceiver lowers it by one per event.
	 */
	public class VehicleSelector {

		private Car selectedCar;

		private String selectedSource;

		private int pendingCount;

		/**
		 * With one prompt left, a positive answer hides the vehicle fragment, requests the car
		 * change and completes SELECT_VEHICLE, and any answer unregisters the receiver. With more
		 * prompts left, only a negative answer ends the wait, hiding the vehicle-in-use dialog.
		 * For example, with two prompts and two positive answers, the first only drops the count
		 * to 1 and the second completes the stage.
		 */
		private final BroadcastReceiver selectionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean shouldSelectCar = intent.getBooleanExtra("SHOULD_SELECT_CAR", false);
				if (pendingCount == 1) {
					if (shouldSelectCar) {
						EventBus.post("HIDE_VEHICLE_FRAGMENT");
						Car.requestCarChange(selectedCar, selectedSource);
						markStageCompleted(Stage.SELECT_VEHICLE);
					}
					unregisterReceiver();
				} else if (!shouldSelectCar) {
					EventBroadcaster.hideInfoDialog(DialogInfoType.VEHICLE_IN_USE);
					unregisterReceiver();
				}
				pendingCount--;
			}
		};

		public void select(Car selectedCar, String source) {
			this.selectedCar = selectedCar;
			this.selectedSource = source;

			// A source of "V" only stores the selection; any other source sends it once for each
			// driver the session holder iterates.
			if (!"V".equals(source)) {
				DriverSessionHolder.INSTANCE.forEachDriver(new DriverSessionHolder.DriverCallback() {
					@Override
					public void runForDriver(Driver driver) {
						sendSelection(source, driver);
					}
				});
			}
		}

		private void sendSelection(String source, Driver driver) {
			FleetServerRequests.sendSelectedCar(driver, selectedCar, source);
		}

		public void onSetVehicleResponse(SocketRequest request, SocketResponse response) {
			// A reply that arrives with no stored car is logged and ignored, and pendingCount
			// keeps its value.
			if (this.selectedCar == null) {
				Log.e(TAG, "onSetVehicleResponse: received vehicle selection response before we selected vehicle");
				return;
			}

			pendingCount = 0;

			Driver driver = DriverSession2.getLegacyDriver();
			if (ClientUtils.isNotEmpty(response) && driver != null && !FeatureFlags.isDriverPromptsDisabled()) {
				for (List<String> row : response.getArguments()) {
					// The car comes from argument 1 of the request, not from the row, so every row
					// of one reply names the same vehicle; a non-numeric argument throws
					// NumberFormatException here.
					Car car = Car.getByServerId(request.getDriverId(), Integer.parseInt(request.getArgumentByIndex(1)));
					int loginStatus = ListValues.getInt(row, 0);
					String name = ListValues.getString(row, 1);

					Bundle bundle = new Bundle();
					bundle.putString("NAME_FROM_RESPONSE", name);
					bundle.putString("VEHICLE_NAME_FROM_REQUEST", car != null ? car.getName() : "");
					// Status 0 needs nothing and status 1 only shows a notice. Status 2 adds a
					// pending prompt only when the request's driver is the legacy driver, that
					// driver is not driving, and the row's name differs from the driver's full
					// name. Any other status is ignored.
					switch (loginStatus) {
						case 0:
							break;
						case 1:
							EventBroadcaster.showInfoDialogWithText(DialogInfoType.LOGGING_OUT_OF_ANOTHER_DEVICE, name, bundle);
							break;
						case 2:
							if (ClientUtils.isEqualSafe(request.getDriverId(), driver.getId()) && DriverSession2.getEffectiveDutyType() != DutyType.DRIVING) {
								if (!ClientUtils.isEqualSafe((Object) name, (Object) driver.getFullName())) {
									pendingCount++;
									List<Car> drivingOnVehicles = Car.getAllFromIH(driver.getId());
									// The one-vehicle variant of the dialog is chosen when
									// Car.getAllFromIH returns exactly one car for the driver.
									if (drivingOnVehicles.size() == 1) {
										EventBroadcaster.showInfoDialogWithText(DialogInfoType.VEHICLE_IN_USE_WITH_ONE_VEHICLE, name, bundle);
									} else {
										EventBroadcaster.showInfoDialogWithText(DialogInfoType.VEHICLE_IN_USE, name, bundle);
									}
								}
							}
							break;
					}
				}
			}

			// With no prompts open, the selection completes at once and FINALLY_SELECTED_VEHICLE
			// is posted with SHOULD_SELECT_CAR true. Otherwise the progress is hidden and the
			// receiver is registered to wait for the driver's answers.
			if (pendingCount == 0) {
				Car.requestCarChange(selectedCar, selectedSource);
				markStageCompleted(Stage.SELECT_VEHICLE);
				EventBus.post("HIDE_VEHICLE_FRAGMENT");
				EventBus.post("FINALLY_SELECTED_VEHICLE", "SHOULD_SELECT_CAR", true);
			} else {
				EventBroadcaster.hideProgress(ProgressType.SELECT_VEHICLE);
				EventBus.register(selectionReceiver, "FINALLY_SELECTED_VEHICLE");
			}
		}

		private void unregisterReceiver() {
			EventBus.unregister(selectionReceiver);
		}
	}

	public LoginController(DriverSession driverSession) {
		// Passes null as the driver id to the base controller; isOnline and resetSession send
		// getDriverId() to the session holder.
		super(null, driverSession);
		this.vehicleSelector = new VehicleSelector();
	}

	@Override
	protected Set<Stage> loadRequiredStages() {
		return EnumSet.allOf(Stage.class);
	}

	@Override
	public void onProceedRequired(SessionActivity activity) {
		activity.registerLoginListener(this);
	}

	@Override
	protected void onReset() {
		this.pendingSetup = true;
		this.setModel(new Credentials());
	}

	/**
	 * These three getters read from the current model, so after onReset they return whatever a new
	 * Credentials holds.
	 */
	public String formatElapsed() {
		return model.getPrimaryValue();
	}

	public String broadcastProceedRequest() {
		return model.getSecondaryValue();
	}

	public String getTertiaryValue() {
		return model.getTertiaryValue();
	}

	/**
	 * Resets the stages and clears this driver from the holder. With updateApp it starts the flow
	 * again through beginProceed. Otherwise, when a driver switch is pending, or sessions exist
	 * while a login controller is current, it presents the driving driver and posts a theme change
	 * 1.5 seconds later.
	 */
	public void resetSession(boolean updateApp) {
		reset();
		DriverSessionHolder.INSTANCE.clearDriver(getDriverId());

		if (updateApp) {
			beginProceed();
		} else {
			if (DriverSession2.isDriverSwitchPending()
					|| (DriverSession2.getSessionCount() > 0 && DriverSessionHolder.INSTANCE.getCurrentLoginController() != null)) {
				DriverSession2.setPresentedDriver(DriverSessionHolder.INSTANCE.getDrivingDriverId());
				// The no-argument Handler binds to the calling thread's Looper, so this path needs
				// a thread with a Looper, such as the main thread.
				new Handler().postDelayed(LoginController::broadcastThemeChange, 1500);
			}
		}
	}

	private static void broadcastThemeChange() {
		EventBus.post("CHANGE_THEME_OF_APP");
	}

	@Override
	public void onAllStagesCompleted() {
		super.onAllStagesCompleted();
		reset();
	}

	/**
	 * True when the driver's session is a server session, not an offline one.
	 */
	public boolean isOnline() {
		return DriverSessionHolder.INSTANCE.isSessionOnline(getDriverId());
	}

	public VehicleSelector getVehicleSelector() {
		return vehicleSelector;
	}

	public boolean isPendingSetup() {
		return pendingSetup;
	}

	@Override
	public String getFlowName() {
		return controllerName;
	}

	@Override
	public String getIntentAction() {
		return actionKey;
	}

	public void setModel(Credentials model) {
		this.model = model;
	}

	public void setPendingSetup(boolean pendingSetup) {
		this.pendingSetup = pendingSetup;
	}

}
