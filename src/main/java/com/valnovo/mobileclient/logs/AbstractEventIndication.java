/*
 * Makes a type 3 copy of a type 1 event on a background thread, then saves it and uploads it for
 * the event's driver. No copy is made if that driver already has a status 1, type 3 record with
 * the same timestamp.
 */
package com.valnovo.mobileclient.logs;

import android.util.Log;

import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.service.DiagnosticService;
import com.valnovo.mobileclient.session.DriverSession2;

public class AbstractEventIndication extends AbstractEventDuty {

	private static final String LOG_TAG = AbstractEventIndication.class.getName();

	/**
	 * Events of any type other than 1 are logged and dropped. The duplicate check, copy, save and
	 * upload all run on the new thread.
	 */
	public static void createIndicationAndSend(ELEventFinal event) {
		if (event.getEventType() != 1){
			Log.e(LOG_TAG, "You are trying to create Indication from not Duty Log (" + event.getEventType() + ")");
			return;
		}
		Log.d(LOG_TAG, "createIndicationEventAndSend for " + event);
		new Thread(() -> copyAndSendIndication(event)).start();
	}

	private static void copyAndSendIndication(ELEventFinal event) {
		if (isIndicationAlreadyCreated(event)) return;

		// Fields not reset below come from event.copy(), including the timestamp that the
		// duplicate check compares.
		ELEventFinal indication = event.copy();

		indication.setEventType(3);
		indication.setRecordStatus(1);
		indication.setOrigin(1);
		indication.setServerId(0);
		indication.fillSequenceId();
		indication.setAnnotation("");
		indication.save();
		DiagnosticService.checkMissingFields(indication);

		SocketRequest request = EventLogUploader.createRequest(DriverSession2.getSessionIdByDriver(indication.getDriver()), indication);
		RequestDispatcher.forDriver(indication.getDriver(), request).dispatch();
	}

	/**
	 * A null driver never counts as a duplicate. Only timestamps are compared.
	 */
	private static boolean isIndicationAlreadyCreated(ELEventFinal event) {
		Driver driver = event.getDriver();
		if (driver != null) {
			for (ELEventFinal i : EventLogQuery.findByDriverEventTypeAndStatus(driver, 3, 1)) {
				if (i.getTimestamp() == event.getTimestamp()) {
					Log.d(LOG_TAG, "We already created indication for this log: dropping");
					return true;
				}
			}
		}
		return false;
	}
}
