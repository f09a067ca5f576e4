/*
 * Static helpers that turn app events into broadcasts. Most go through EventBus.broadcast, passing
 * an action name followed by key and value arguments. A few build an Intent and send it through
 * LocalBroadcastManager on the application context. The progress and info-dialog helpers first
 * look for a live host activity from a context and call it directly, broadcasting only when none
 * is found. The short overloads fill in the application context, an empty message or a null
 * bundle, then hand off to one full method. Every member is static, so the abstract class is used
 * without instances.
 */
package com.valnovo.mobileclient.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.DialogHostActivity;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.data.Transport;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.session.DownloadDriverProfileHelper;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.values.PrePostTripMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class EventBroadcaster {
	
	/**
	 * Sends only the data type, with no IS_PRESENTER or DRIVER_ID extras, unlike
	 * sendDownloadSuccessForDriver.
	 */
	public static void sendDownloadSuccess(Serializable dataType) {
		EventBus.broadcast("DOWNLOADING_SUCCESS", "DATA_TYPE", dataType);
	}

	//a null driver id means the loading is for the presenter
	public static void sendDownloadSuccessForDriver(Serializable dataType, Long driverId) {
		// IS_PRESENTER is true for a null id or for the current driver's id, and a null id is sent
		// as DRIVER_ID 0. For example, with current driver 7, driverId 42 gives IS_PRESENTER false
		// and DRIVER_ID 42.
		EventBus.broadcast("DOWNLOADING_SUCCESS", "DATA_TYPE", dataType, "IS_PRESENTER", (driverId == null || driverId.equals(DriverSession2.getCurrentDriverId())), "DRIVER_ID", driverId == null? 0L : driverId);
	}
	/**
	 * Uses a local Intent instead of EventBus, so receivers must listen through
	 * LocalBroadcastManager for PRESENT_VEHICLE_SELECTION.
	 */
	public static void sendVehicleSelection(List<Car> carArrayList) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction("PRESENT_VEHICLE_SELECTION");
		// An ArrayList already fits putExtra's Serializable overload and is passed as it is.
		if (carArrayList instanceof ArrayList) {
			intentBroadcast.putExtra("VEHICLE_LIST",(ArrayList)carArrayList);
		} else if (carArrayList != null) {
			ArrayList<Car> cars = new ArrayList<Car>(carArrayList);
			intentBroadcast.putExtra("VEHICLE_LIST",cars);
		}
		LocalBroadcastManager.getInstance(FieldWarriorApplication.getAppContext()).sendBroadcast(intentBroadcast);
	}

	public static void sendDutyStatus(DutyType dutyType) {
		// Volume is enabled for every duty type except SLEEPER.
		sendFinalStageVolume(dutyType != DutyType.SLEEPER);
	}

	public static void sendFinalStageVolume(boolean volumeEnabled) {
		EventBus.broadcast("FINAL_STAGE_TO_CLOSE_BROADCAST", "VOLUME_ENABLED", volumeEnabled, "FINAL_STAGE_TO_CLOSE_ID", 2);
	}

	public static void sendProgress(ProgressType progressType) {
		// An itemsLeft of -1 stands for a progress with no item count.
		sendProgressUpdate(progressType, -1);
	}
	
	public static void sendProgressUpdate(ProgressType progressType, int itemsLeft) {
		// Looks for the host activity from the application context. If one is found it shows the
		// progress directly, otherwise a broadcast carries the request. VIEW_OPERATION 0 means
		// show and 1 means hide throughout this class.
		FragmentHostActivity activity = FragmentHostActivity.findActivity(FieldWarriorApplication.getAppContext());
		if (activity != null) {
			activity.showProgress(progressType, itemsLeft);
		} else {
			EventBus.broadcast("PROGRESS_DIALOG_ALTERED",
					"PROGRESS_TYPE", progressType,
					"VIEW_OPERATION", 0,
					"TOTAL_COUNT", itemsLeft);
		}
		
	}

	public static void hideProgress(ProgressType progressType) {
		// Hiding always goes by broadcast and never calls the host activity directly, unlike
		// sendProgressUpdate.
		EventBus.broadcast("PROGRESS_DIALOG_ALTERED", 
				"PROGRESS_TYPE", progressType,
				"VIEW_OPERATION", 1
				);
	}

	// SHOWING DIALOGS CROSS-CONTEXT BLOCK
	public static void sendDialogShow(DialogType dialogType,
			Bundle dialogBundle) {
		// The key DIALOG_CUSTOM_TYPE marks custom dialogs. Info dialogs travel on the same action
		// under DIALOG_INFO_TYPE, so receivers tell the two apart by that key.
		EventBus.broadcast("DIALOG_MANAGEMENT_ACTION",
				"DIALOG_CUSTOM_TYPE", dialogType,
				"DIALOG_BUNDLE", dialogBundle,
				"VIEW_OPERATION",
				0);
	}

	public static void sendDialogHide(DialogType dialogType) {
		EventBus.broadcast("DIALOG_MANAGEMENT_ACTION",
				"DIALOG_CUSTOM_TYPE", dialogType,
				"VIEW_OPERATION",
				1);
	}

	public static void showInfoDialog(DialogInfoType dialogType) {
		// The overloads without text pass an empty string rather than null as the dialog text.
		showInfoDialogInContextFull(FieldWarriorApplication.getAppContext(), dialogType, "", null);
	}

	public static void showInfoDialogWithBundle(DialogInfoType dialogType, Bundle bundle) {
		showInfoDialogInContextFull(FieldWarriorApplication.getAppContext(), dialogType, "", bundle);
	}

	public static void showInfoDialogWithText(DialogInfoType dialogType,
			String dialogInfoSubstance, Bundle bundle) {
		showInfoDialogInContextFull(FieldWarriorApplication.getAppContext(), dialogType, dialogInfoSubstance, bundle);
	}
	// SHOWING INFO DIALOGS CROSS-CONTEXT BLOCK

	public static void showInfoDialogInContext(final Context context, DialogInfoType dialogType) {
		showInfoDialogInContextFull(context, dialogType, "", null);
	}

	public static void showInfoDialogInContextWithBundle(final Context context, DialogInfoType dialogType, Bundle bundle) {
		showInfoDialogInContextFull(context, dialogType, "", bundle);
	}

	/**
	 * All info-dialog show overloads end here. A host activity found from the given context shows
	 * the dialog at once, otherwise the type, text and bundle are broadcast for whichever
	 * component handles DIALOG_MANAGEMENT_ACTION.
	 */
	public static void showInfoDialogInContextFull(final Context context, DialogInfoType dialogType, String dialogInfoSubstance, Bundle bundle) {
		DialogHostActivity dialogHostActivity = DialogHostActivity.findDialogHost(context);
		if (dialogHostActivity != null) {
			dialogHostActivity.showDialog(dialogType, dialogInfoSubstance, bundle);
		} else {
			EventBus.broadcast("DIALOG_MANAGEMENT_ACTION",
					"DIALOG_INFO_TYPE", dialogType,
					"DIALOG_INFO_SUBSTANCE", dialogInfoSubstance,
					"DIALOG_BUNDLE", bundle,
					"VIEW_OPERATION",
					0
					);		
		}
	}

	public static void hideInfoDialogInContext(Context context, DialogInfoType dialogType) {
		DialogHostActivity dialogHostActivity = DialogHostActivity.findDialogHost(context);
		if (dialogHostActivity != null) {
			// With a host present, the host hides it directly instead of broadcasting a hide.
			dialogHostActivity.hideDialog(dialogType);
		} else {
			EventBus.broadcast("DIALOG_MANAGEMENT_ACTION", 
					"DIALOG_INFO_TYPE", dialogType,
					"VIEW_OPERATION", 1
					);
		}
	}

	public static void hideInfoDialog(DialogInfoType dialogType) {
		hideInfoDialogInContext(FieldWarriorApplication.getAppContext(), dialogType);
	}

	/**
	 * Enum values are turned into their integer codes because the Intent carries them as an
	 * Integer ArrayList. Called with no arguments, the extra is an empty list.
	 */
	public static void hideAllInfoDialogsExcept(DialogInfoType...exceptDialogInfoTypes) {
		ArrayList<Integer> exceptDialogInfoTypesList = new ArrayList<Integer>();
		for (DialogInfoType exceptDialogInfoType: exceptDialogInfoTypes) {
			exceptDialogInfoTypesList.add(exceptDialogInfoType.getCode());
		}
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction("HIDE_ALL_INFO_DIALOG");
		intentBroadcast.putIntegerArrayListExtra("EXCEPT_DIALOG_INFO_TYPE", exceptDialogInfoTypesList);
		LocalBroadcastManager.getInstance(FieldWarriorApplication.getAppContext()).sendBroadcast(intentBroadcast);
	}

	public static void requestDutyTypeChange(DutyType dutyType) {
		// Uses PrePostTripMode.ANY and a null vehicle flag. The flag is a Boolean, so null is
		// passed on as a third state beside true and false.
		sendDutyTypeChangeRequest(dutyType, PrePostTripMode.ANY, null);
	}

	public static void sendDutyTypeChangeRequest(DutyType dutyType, PrePostTripMode prePostTripMode, Boolean trueForVehicles) {
		EventBus.broadcast("DUTY_TYPE_TRY_TO_CHANGE_MANUALLY", "DUTY_TYPE", dutyType, "PRE_POST_TRIP_MODE", prePostTripMode, "TRUE_FOR_VEHICLES", trueForVehicles);
	}

	public static void sendDutyStatusSwitch(long driverId, DutyType dutyType) {
		EventBus.broadcast("com.valnovo.mobileclient.SWITCH_STATUS", "DUTY_TYPE", dutyType, "DRIVER_ID", driverId);
	}
	
	public static void showLoginFault(boolean coDriver) {
		// Uses the default login-fault text resource.
		showLoginFaultResource(R.string.login_fault_info, coDriver);
	}

	public static void showLoginFaultResource(int errorId, boolean coDriver) {
		// Turns the resource id into text through the application context before broadcasting.
		sendLoginResult((FieldWarriorApplication.getAppContext()).getString(errorId), coDriver);
	}

	public static void sendLoginResult(String loginFaultReason, boolean coDriver) {
		// LOGIN_RESULT_CODE is fixed at 3 on this path, and the text and co-driver flag travel
		// with it.
		EventBus.broadcast("LOGIN_RESULT", 
				"LOGIN_FAULT_REASON_EXPLANATION", loginFaultReason,
				"LOGIN_AS_CODRIVER", coDriver,
				"LOGIN_RESULT_CODE", 3
				);
	}

	public static void showToast(String message) {
		EventBus.broadcast("SHOW_TOAST", "MESSAGE_STRING", message);
	}

	public static void showToastResource(int messageId) {
		// Resolves the resource to text through the application context, then shows it like a
		// plain message.
		showToast((FieldWarriorApplication.getAppContext()).getString(messageId) );
	}
	
	public static void requestEcuData(String requestSource) {
		EventBus.broadcast("com.brisazo.fieldwarrior.ECU_DATA_REQUESTED", "SOURCE", requestSource);
	}
	
	public static void sayMessage(int ttsAction) {
		// A null message body goes with the TTS action.
		sayMessageOrInit(ttsAction, null);
	}
	
	public static void sayMessageOrInit(int ttsAction, String messageBody) {
		EventBus.broadcast("SAY_MESSAGE_OR_INIT_TTS", "MESSAGE_BODY", messageBody, "TTS_ACTION", ttsAction);
	}

	public static void sendEngineRecalculated(Long driverId, boolean engineSwitchedInOrRecalculated) {
		// A null driver id is sent as 0. The non-certified count broadcast always follows the
		// recalculation broadcast, in that order.
		EventBus.broadcast("EL_ENGINE_RECALCULATED", "DRIVER_ID", driverId != null? driverId: 0L, "IT_WAS_INIT", engineSwitchedInOrRecalculated);
		EventBus.broadcast("NON_CERTIFIED_COUNT_CHANGED");
	}

	public static void sendWirelessOperation(int wirelessOperationType, String wirelessOperationData) {
		EventBus.broadcast("WIRELESS_OPERATION", "WIRELESS_OPERATION_TYPE", wirelessOperationType, "WIRELESS_OPERATION_DATA", wirelessOperationData);
	}

	public static void changeFragment(FragmentType fragmentType, Bundle fragmentBundle) {
		// Receivers must register the exact action string used here.
		EventBus.broadcast("CHANGE_FRAMGENT", "FRAGMENT_TYPE", fragmentType, "FRAGMENT_BUNDLE", fragmentBundle);
	}

	public static void sendProximityUpdate(StopEvent stop, boolean update) {
		EventBus.broadcast("UPDATE_PROXIMITY_LOCATION", "UPDATE_PROXIMITY_STOP", stop, "UPDATE_PROXIMITY_ENABLE", update);
	}
	
	public static void sendNetCallComplete(Transport transport, boolean logout) {
		// transport must not be null because its name is read. After the completion broadcast,
		// with the current time, a second broadcast marks the app as online.
		EventBus.broadcast("NET_CALL_COMPLETE", "PROVIDER", transport.getName(), "COMPLETE_DATE", new Date(), "LOGOUT", logout);
		EventBus.broadcast("INTERNET_STATUS_CHANGE", "IS_ONLINE", true);
	}

	public static void sendRestOfDriverData(Driver driver, DownloadDriverProfileHelper.RestOfDataType dataType) {
		EventBus.broadcast("DRIVER_REST_OF_DATA_BY_TYPE", "DRIVER_EXTRA", driver, "REST_OF_DATA_TYPE_EXTRA", dataType);
	}

	/**
	 * Sends the dashcam request as six extras on a local Intent. The first argument goes under
	 * FILE_PATH_OR_REASON, so it may hold a path or a reason.
	 */
	public static void startDashcamStreaming(String videoRequestFilePath, long videoRequestDuration, int videoRequestType, long historicalEventTimestamp, long historicalEventStreamId, long historicalEventQueueItemId) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction("START_DASHCAM_STREAMING");
		intentBroadcast.putExtra("FILE_PATH_OR_REASON", videoRequestFilePath);
		intentBroadcast.putExtra("DURATION", videoRequestDuration);
		intentBroadcast.putExtra("REQUEST_TYPE", videoRequestType);
		intentBroadcast.putExtra("HISTORICAL_TIMESTAMP", historicalEventTimestamp);
		intentBroadcast.putExtra("HISTORICAL_STREAM_ID", historicalEventStreamId);
		intentBroadcast.putExtra("HISTORICAL_QUEUE_ITEM_ID", historicalEventQueueItemId);
		LocalBroadcastManager.getInstance(FieldWarriorApplication.getAppContext()).sendBroadcast(intentBroadcast);
	}


	public static void adjustNotificationTime(boolean applyExtraTimeBonus) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction("ADJUST_NOTIFICATION_TIME");
		intentBroadcast.putExtra("NOTIFICATION_BOOST", applyExtraTimeBonus);
		// NOTIFICATION_BOOST carries the flag under a different name than the parameter.
		LocalBroadcastManager.getInstance(FieldWarriorApplication.getAppContext()).sendBroadcast(intentBroadcast);
	}

	public static void sendDriverEventCreated(Driver driver) {
		// Only the driver's id is broadcast, and driver must not be null.
		EventBus.broadcast("DM_EVENT_CREATED", "DRIVER_ID", driver.getId());
	}
}
