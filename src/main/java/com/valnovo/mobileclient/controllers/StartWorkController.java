/*
 * Walks a driver through the start-of-work checks: trailer hitching, a vehicle pre-trip DVIR, a
 * trailer pre-trip DVIR and shipments, all of them required. Each proceed asks the base for the
 * current stage, and handleStage either shows a prompt or marks that stage done at once.
 * handleStage does not complete any stage it prompts for.
 */
package com.valnovo.mobileclient.controllers;

import com.brisazo.flags.FeatureFlags;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.activity.SessionActivity;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.session.DriverSession;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.task.ShipmentRemindTask;
import com.valnovo.mobileclient.utils.AppPreferences;

import java.util.EnumSet;
import java.util.Set;

public class StartWorkController extends StageController<StartWorkController.Stage> {

	private final String controllerName = "startWork";
	private final String actionKey = "START_WORK_CONTROLLER_ACTION";

	public enum Stage {
		HITCH_TRAILER,
		SHOW_DVIR_VEHICLE,
		SHOW_DVIR_TRAILER,
		CHECK_SHIPMENTS,
	}

	public StartWorkController(Long driverId, DriverSession driverSession) {
		super(driverId, driverSession);
	}

	@Override
	protected Set<Stage> loadRequiredStages() {
		return EnumSet.allOf(Stage.class);
	}

	@Override
	public void onProceedRequired(final SessionActivity activity) {
		proceedToNextStage(new ProceedCallback<Stage>() {
			@Override
			public void makeProceed(Driver driver, Stage currentStage) {
				handleStage(activity, driver, currentStage);
			}
		});
	}

	/**
	 * When driver prompts are disabled, every case completes its stage without a prompt. A null
	 * driver completes the hitching and DVIR stages at once.
	 */
	private void handleStage(SessionActivity activity, Driver driver, Stage stage) {
		switch (stage) {
			case HITCH_TRAILER:
				// The mandatory hitching dialog appears only when the driver already has a car
				// with a hitched trailer; it receives the driver id and a flag marking it as shown
				// from login.
				if (driver != null && driver.isRequireHitchingTrailerOnStartWork() && !FeatureFlags.isDriverPromptsDisabled()
							&& driver.haveCar() && driver.getCar().getHitchedTrailer() != null) {
					activity.showDialog(
							DialogInfoType.MANDATORY_HITCHING_TRAILER_ON_LOGIN,
							"DRIVER_ID", driver.getId(),
							"DIALOG_FROM_LOGIN_CONTROLLER", true
					);
				} else {
					markStageCompletedInContext(activity, Stage.HITCH_TRAILER);
				}
				break;

			case SHOW_DVIR_VEHICLE:
				// Both DVIR prompts are also skipped while formatElapsed reports an active exit
				// controller that is proceeding, so a logout in progress suppresses them.
				if (driver != null && driver.isShowingVehicleDvirOnStartOfWork() && !FeatureFlags.isDriverPromptsDisabled() && driver.isDvirInspectionAllowed()
					&& !this.formatElapsed()) {
					activity.showDialog(DialogInfoType.FORCE_VEHICLE_PRE_TRIP_DVIR);
				} else {
					markStageCompletedInContext(activity, Stage.SHOW_DVIR_VEHICLE);
				}
				break;

			case SHOW_DVIR_TRAILER:
				if (driver != null && driver.isShowingTrailerDvirOnStartOfWork() && !FeatureFlags.isDriverPromptsDisabled() && driver.isDvirInspectionAllowed()
					&& !this.formatElapsed()) {
					activity.showDialog(DialogInfoType.FORCE_TRAILER_PRE_TRIP_DVIR);
				} else {
					markStageCompletedInContext(activity, Stage.SHOW_DVIR_TRAILER);
				}
				break;

			case CHECK_SHIPMENTS:
				if (FeatureFlags.isDriverPromptsDisabled()) {
					markStageCompletedInContext(activity, Stage.CHECK_SHIPMENTS);
				} else if (AppPreferences.getInstance().isFillingShipmentsStarted()) {
					FragmentHostActivity.showFragment(activity, FragmentType.SHIPMENT, null);
				} else if (driver != null && driver.isShowingShipmentOnStartOfWork()) {
					new ShipmentRemindTask().startCheck(driver);
				} else {
					markStageCompletedInContext(activity, Stage.CHECK_SHIPMENTS);
				}
				break;
		}
	}

	/**
	 * True only when there is an active exit controller and it is proceeding; a null controller
	 * gives false.
	 */
	private boolean formatElapsed() {
		ExitController exitController = DriverSession2.getActiveExitController();
		return exitController != null && exitController.isProceeding();
	}

	@Override
	public String getFlowName() {
		return controllerName;
	}

	@Override
	public String getIntentAction() {
		return actionKey;
	}

}
