/*
 * Runs a driver's logout as a set of named stages tracked by the StageController base, with every
 * Stage required except three. The static logout method marks a stage done for each driver session
 * that has an exit controller. Two receivers wait for socket responses, and each one completes a
 * single stage: CHANGE_DUTY_STATUS_RESPONSE or STORE_LOGOUT_EVENT. When all stages finish, a
 * background thread dispatches a logout stored procedure for the session id and then clears the
 * driver from the session holder.
 */
package com.valnovo.mobileclient.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.SessionActivity;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.session.DriverSession;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ProgressType;

import java.util.EnumSet;
import java.util.Set;

public class ExitController extends StageController<ExitController.Stage> {

	private final String controllerName = "logout";
	private final String actionKey = "LOGOUT_CONTROLLER_ACTION";

	public enum Stage {
		SOLVE_BACKGROUND_DRIVER,
		CHANGE_THEME,
		CHANGE_TO_EMPTY_FRAGMENT,
		DISABLE_ECU_RECOVERY_THREAD,
		SHOW_EXEMPT_DIALOG,
		CERTIFY,
		CLOCK_OUT,
		SHOW_CLOCK_OUT_FORMS,
		SHOW_LOGOUT_FORMS,
		SHOW_LOGOUT_DVIR_TRAILER,
		SHOW_LOGOUT_DVIR_VEHICLE,
		REMIND_ABOUT_SHIPMENTS,
		CHANGE_DUTY_STATUS,
		CHANGE_DUTY_STATUS_RESPONSE,
		STORE_LOGOUT_EVENT,
		CLEAR_DM_NOTIFICATIONS,
		SHOW_CLOCK_OUT_FORMS_SEND,
		SHOW_LOGOUT_FORMS_SEND,
		SHOW_LOGOUT_DVIR_TRAILER_SEND,
		SHOW_LOGOUT_DVIR_VEHICLE_SEND,
		CHANGE_TO_DEFAULT_FRAGMENT,
		UNMUTE,
		SHUTDOWN_NETWORK,
		STOP_MAIN_SERVICE,
		UPGRADE_APP,
		UPDATE_UI_CODRIVER_LOGOUT;
	}

	/**
	 * Sends the same completed stage to each session the holder iterates; logoutWithSession skips
	 * sessions whose exit controller is null.
	 */
	public static void logout(final Context context, final Stage stage) {
		DriverSessionHolder.INSTANCE.forEachDriverHolder(new DriverSessionHolder.DriverHolderCallback() {
			@Override
			public void runForDriverHolder(DriverSession session) {
				logoutWithSession(context, stage, session);
			}
		});

	}

	private static void logoutWithSession(Context context, Stage stage, DriverSession session) {
		ExitController exitController = session.getExitController();
		if (exitController != null) {
			exitController.markStageCompletedInContext(context, stage);
		}
	}

	private BroadcastReceiver logoutReceiver;
	private BroadcastReceiver responseReceiver;
	/**
	 * These four counters are set to zero in loadRequiredStages each time the required stage set
	 * is rebuilt.
	 */
	public int pendingRequests;
	public int retryCount;
	public int failureCount;
	public int completedSteps;

	public ExitController(Long driverId, DriverSession driverSession) {
		super(driverId, driverSession);
	}

	@Override
	public void onProceedRequired(SessionActivity activity) {
		activity.registerExitListener(this);
	}

	@Override
	protected Set<Stage> loadRequiredStages() {
		// Starting from all stages and removing three means any new Stage value is required by
		// default; with the 26 values listed, logout waits on 23 stages.
		EnumSet<Stage> stages = EnumSet.allOf(Stage.class);
		stages.remove(Stage.CHANGE_THEME);
		stages.remove(Stage.CHANGE_TO_DEFAULT_FRAGMENT);
		stages.remove(Stage.UPGRADE_APP);

		pendingRequests = 0;
		retryCount = 0;
		failureCount = 0;
		completedSteps = 0;

		return stages;
	}

	@Override
	protected void onReset() {
		// Unregisters both socket-response receivers and clears their fields, so responses that
		// arrive after a reset cannot complete stages of the new attempt.
		formatElapsed();
		broadcastProceedRequest();
	}

	/**
	 * The receiver listens for two socket-response actions. On the first match it unregisters
	 * itself through formatElapsed, hides both logout progress indicators and completes
	 * CHANGE_DUTY_STATUS_RESPONSE on the controller passed in.
	 */
	public void registerLogoutReceiver(final ExitController exitController) {
		logoutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					formatElapsed();
					EventBroadcaster.hideProgress(ProgressType.SESSION_LOGOUT);
					EventBroadcaster.hideProgress(ProgressType.SESSION_LOGOUT_OFFLINE);

					exitController.markStageCompleted(Stage.CHANGE_DUTY_STATUS_RESPONSE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SOCKET_RESPONSE_OCCUREDGPS.android_inserteldhosstatus");
		intentFilter.addAction("SOCKET_RESPONSE_OCCUREDGps.android_inserteventlog");
		LocalBroadcastManager.getInstance(FieldWarriorApplication.getAppContext()).registerReceiver(logoutReceiver, intentFilter);
	}

	/**
	 * Clears the field after unregistering, so registerLogoutReceiver can set a new receiver in
	 * its place.
	 */
	public void formatElapsed() {
		EventBus.unregister(logoutReceiver);
		logoutReceiver = null;
	}

	public void registerResponseReceiver(final ExitController exitController) {
		responseReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					SocketRequest request = (SocketRequest) intent.getSerializableExtra("SOCKET_REQUEST");
					if (request == null) {
						return;
					}

					// Only a request whose argument 1 is "5" and argument 9 is "2" completes
					// STORE_LOGOUT_EVENT; other requests on the same action are ignored, and a
					// missing request returns early.
					String argumentsType = request.getArgumentByIndex(1);
					String dhosStatus = request.getArgumentByIndex(9);

					if ("5".equals(argumentsType) && "2".equals(dhosStatus)) {
						// Unregisters this receiver before completing the stage, so it completes
						// STORE_LOGOUT_EVENT at most once per registration.
						broadcastProceedRequest();

						EventBroadcaster.hideProgress(ProgressType.SESSION_LOGOUT);
						EventBroadcaster.hideProgress(ProgressType.SESSION_LOGOUT_OFFLINE);

						exitController.markStageCompleted(Stage.STORE_LOGOUT_EVENT);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		EventBus.register(responseReceiver, "SOCKET_RESPONSE_OCCUREDGPS.android_inserteldevent");
	}

	public void broadcastProceedRequest() {
		EventBus.unregister(responseReceiver);
		responseReceiver = null;
	}

	@Override
	public void onAllStagesCompleted() {
		// Without a session id the method returns before super.onAllStagesCompleted, so the base
		// completion step is skipped and no logout request is sent.
		final String sessionId = DriverSessionHolder.INSTANCE.getSessionId(this.getDriverId());
		if (sessionId == null) {
			this.logMessage("completeLogout: sessionId is empty");
			return;
		}

		// The request runs on a new thread, so super.onAllStagesCompleted below may run before the
		// dispatch or the driver clear has happened.
		new Thread(() -> this.sendLogoutRequest(sessionId)).start();

		super.onAllStagesCompleted();
	}

	private void sendLogoutRequest(String sessionId) {
		this.logMessage("Attempting to log out with sessionId: " + sessionId);

		// Dispatched without a driver context, with the session id as its only argument; the
		// driver is cleared only after dispatch() returns.
		RequestDispatcher.forNoDriver(
				new SocketRequest()
						.setCallType(SocketRequest.CallType.STORED_PROCEDURE)
						.setFunctionName("GPS.ANDROID_LOGOUT")
						.addArgument(sessionId, "SESSION_ID")
						.setOperationContext("LOGOUT_CONTEXT")
		).dispatch();

		DriverSessionHolder.INSTANCE.clearDriver(this.getDriverId());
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
