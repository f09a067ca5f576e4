/*
 * Handles proximity alerts for stops. It reads the stop id and the entering flag, has
 * GpsLocationService notify or cancel the notification for that stop, and then opens the form list
 * to request a stop-arrival form for the stop.
 */
package com.valnovo.mobileclient.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.service.GpsLocationService;

public class ProximityIntentReceiver extends BroadcastReceiver {

	private static final String tag = ProximityIntentReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {

		// -1 is the default for a missing STOP_ID. In that case the receiver only logs and shows a
		// toast, then returns without notifying or opening a form.
		int stopId = intent.getIntExtra("STOP_ID", -1);
		if (stopId == -1) {
			Log.e(tag, "we have broken location from proximity receiver");
			ToastHelper.showToastStub(context, "Is in location but point is unknown");
			return;
		}

		boolean entering = intent.getBooleanExtra(
				"entering", false);
		if (entering) {
			Log.i(tag, "entering id:"+stopId);
			GpsLocationService.notifyStopById(context, stopId);
		} else {
			Log.i(tag, "exiting id:"+stopId);
			GpsLocationService.cancelNotification(context, stopId);
		}

		// This runs on both entering and exiting, so the form list opens either way.
		Bundle bundle = new Bundle();
		bundle.putSerializable("FORM_TYPE_REQUEST", FormType.STOP_ARRIVAL);
		bundle.putInt("FORM_DATA", stopId);
		EventBroadcaster.changeFragment(FragmentType.FORM_LIST, bundle);

	}

}
