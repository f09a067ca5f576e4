/*
 * Decides which DVIR screen to open and then opens it. launch runs findDefaultFormId on the thread
 * pool: it fills a blank formSelection from the mode, and for vehicle reports takes a default form
 * id from the current driver's car. The id is kept only if its cloned issue list is not empty.
 * openDvirScreen then runs on the UI thread and shows that form, the list screen, or the form
 * whose id is held in formSelection, and it drops the context afterwards.
 */
package com.valnovo.mobileclient.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.dvir.DvirIssueFilled;
import com.valnovo.mobileclient.domain.dvir.DvirIssueTemplate;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.PrePostTripFragment;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.values.PrePostTripMode;

import java.util.List;

public class DvirLaunchTask extends AsyncTask<Void, Void, Integer> {
	private static final String logTag = DvirLaunchTask.class.getName();
	
	/**
	 * Held until openDvirScreen clears it, so the task keeps the caller's context alive only while
	 * it is pending.
	 */
	@SuppressLint("StaticFieldLeak")
	private Context context;
	private final PrePostTripMode mode;
	private final boolean forVehicles;
	/**
	 * Empty means not set yet; the background step then fills it in from the task's mode.
	 */
	private String formSelection = "";
	
	public DvirLaunchTask(Context context, final PrePostTripMode mode, boolean forVehicles) {
		this.mode = mode;
		this.forVehicles = forVehicles;
		this.context = context;
	}
	
	/**
	 * Must be called before launch, since the background step reads formSelection and may replace
	 * it. Returns this so calls can be chained.
	 */
	public DvirLaunchTask setFormSelection(String formSelection) {
		this.formSelection = formSelection;
		return this;
	}
	
	protected Integer findDefaultFormId(Void[] voids) {
		Log.i(logTag, "Async background");
		Thread.currentThread().setName(getClass().getSimpleName());
		
		final Driver currentDriver = DriverSession2.getCurrentDriver();
		Integer defaultFormId = null;
		
		if(ClientUtils.isBlank(formSelection))
			formSelection = PrePostTripFragment.getReportIdForMode(mode, true);
		
		if(forVehicles && currentDriver != null && currentDriver.haveCar()) {
			final Car car = currentDriver.getCar();
			// A mode-specific default wins, and the general DVIR default is the fallback. For
			// example, a PRE_TRIP run on a car with no pre-trip form skips the POST_TRIP test
			// because the mode differs, then uses getDefaultDvirForm if that is set.
			if(mode == PrePostTripMode.PRE_TRIP && car.getDefaultPreTripForm() != null) {
				defaultFormId = car.getDefaultPreTripForm();
			} else if(mode == PrePostTripMode.POST_TRIP && car.getDefaultPostTripForm() != null) {
				defaultFormId = car.getDefaultPostTripForm();
			} else if(car.getDefaultDvirForm() != null) {
				defaultFormId = car.getDefaultDvirForm();
			}
			
			if(defaultFormId != null) {
				// A default form whose cloned issue list is empty is dropped, so openDvirScreen
				// falls back to formSelection.
				final List<DvirIssueFilled> issues = DvirIssueTemplate.getClonedIssuesForSubmitByFormId(defaultFormId);
				if(ClientUtils.isEmpty(issues)) {
					Log.w(logTag, "Default form set, but no issues");
					defaultFormId = null;
				}
			}
		}
		
		return defaultFormId;
	}
	
	protected void openDvirScreen(Integer defaultFormId) {
		// Only a positive id counts as a vehicle default; null or 0 moves on to formSelection.
		if(defaultFormId != null && defaultFormId > 0) {
			Log.i(logTag, "Default form set on the vehicle: "+defaultFormId);
			final Bundle bundle = new Bundle();
			bundle.putSerializable("DVIR_FORM_ID", defaultFormId);
			bundle.putSerializable("DVIR_REPORT_MODE", mode);
			bundle.putSerializable("ONE_ON_LIST", true);
			bundle.putBoolean("TRUE_FOR_VEHICLES", forVehicles);
			FragmentHostActivity.showFragment(context, FragmentType.DVIR_FORM, bundle);
		} else if(formSelection.equals("MANY_DVIR") || formSelection.equals("LIST_IS_EMPTY")) {
			final Bundle bundle = new Bundle();
			bundle.putSerializable("PRE_POST_TRIP_MODE", mode);
			bundle.putBoolean("TRUE_FOR_VEHICLES", forVehicles);
			FragmentHostActivity.showFragment(context, FragmentType.DVIR_LIST, bundle);
		} else {
			// Any other formSelection must be an integer string, or parseInt throws
			// NumberFormatException on the UI thread.
			final int ret = Integer.parseInt(formSelection);
			final Bundle bundle = new Bundle();
			bundle.putSerializable("DVIR_FORM_ID", ret);
			bundle.putSerializable("DVIR_REPORT_MODE", mode);
			bundle.putSerializable("ONE_ON_LIST", true);
			bundle.putBoolean("TRUE_FOR_VEHICLES", forVehicles);
			FragmentHostActivity.showFragment(context, FragmentType.DVIR_FORM, bundle);
		}
		// Releases the context once the screen has been requested.
		context = null;
		Log.i(logTag, "Async finished");
	}
	
	@Override
	protected Integer doInBackground(Void... voids) {
		return findDefaultFormId(voids);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		openDvirScreen(result);
	}
	
	public DvirLaunchTask launch() {
		Log.i(logTag, "Async requested ["+Thread.currentThread().getName()+"]");
		this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return this;
	}
}
