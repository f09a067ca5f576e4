/*
 * Shows logged ELD events together with the current driver's shipments in a RecyclerView, loading
 * both from the database on a background task. refreshAdapter installs a fresh DmEventsAdapter,
 * then either starts refreshFromDb when no events are held or rebinds the held lists through
 * onPullRefresh. The task's onPostExecute stores the events and also ends in onPullRefresh, which
 * pushes events and shipments into the adapter and then switches the empty view. The shipments
 * field is written in doInBackground and read later on the UI thread, and checking an event in the
 * adapter saves it through onEventChecked.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.adapter.DmEventsAdapter;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.listener.StageProvider;
import com.valnovo.mobileclient.logs.AbstractEventDM;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.EmptyView;
import com.brisazo.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EldEventLogFragment extends BaseFragment implements DmEventsAdapter.EventCheckListener, StageProvider {
	private List<ELEventFinal> events = new ArrayList<>();
	private static final String LOG_TAG = "com.valnovo.mobileclient.fragment.b";
	private List<Shipment> shipments = new ArrayList<>();

	protected EmptyView emptyView;
	protected RecyclerView recyclerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the events and shipments lists across configuration
		// changes, so refreshAdapter can rebind them instead of querying again.
		setRetainInstance(true);
	}

	/**
	 * Needs emptyView and recyclerView already bound. A new adapter is created on every call, so
	 * even held data must be pushed into it again, which is why the else branch calls
	 * onPullRefresh.
	 */
	public void refreshAdapter() {
		final DmEventsAdapter adapter = new DmEventsAdapter(this);
		emptyView.setIcon(R.drawable.emptyview_malfunctions);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);
		if (ClientUtils.isEmpty(this.events)) {
			refreshFromDb();
		} else {
			onPullRefresh();
		}
	}

	private void onPullRefresh() {
		// onPostExecute can arrive after the view was torn down, so a missing RecyclerView or
		// adapter only logs and drops the result.
		if (recyclerView == null || recyclerView.getAdapter() == null) {
			Log.e(LOG_TAG, "bind: screen don't exist");
			return;
		}
		((DmEventsAdapter) recyclerView.getAdapter()).setData(this.events,this.shipments);
		setupPullToRefresh();
	}

	protected void setupPullToRefresh() {
		if (emptyView == null) {
			Log.e(LOG_TAG, "bindEmptyView: screen don't exist");
			return;
		}
		// With no events the inherited checkPendingDownloads decides what the empty view shows;
		// otherwise the empty view is hidden.
		if (!ClientUtils.isNotEmpty(this.events)) {
			checkPendingDownloads();
		} else {
			emptyView.hideAnimated();
		}
	}

	@Override
	public LoginController.Stage getStage() {
		return LoginController.Stage.SPECIAL_LOGS;
	}

	@Override
	public void onResume() {
		super.onResume();
		setActivityBottomInset(R.drawable.ic_info_white_24dp);
		attachClickListener(view -> onInfoClicked(view));
	}

	private void onInfoClicked (View view) {
		DialogManager.showDialog(getContext(), DialogType.DIALOG_MALFUNCTION_INFO, new Object[0]);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.setActivityIcon((Drawable) null);
		this.resetActivityState();
	}

	@SuppressLint("StaticFieldLeak")
	private void refreshFromDb(){
		// The driver is read in onPreExecute on the UI thread and then used in doInBackground.
		new AsyncTask<Void, Void, List<ELEventFinal>>() {
			Driver driver;

			@Override
			protected List<ELEventFinal> doInBackground(Void... values) {
				Thread.currentThread().setName("RefreshDMEventsFragment");
				long startDate;
				if(driver != null && driver.getRuleSet() != null) {
					// The shipment window starts the rule set's days-shown-for-inspection count of
					// days before now, computed with the driver passed to DateUtils.
					startDate = DateUtils.calendarWithDayOffset(driver, -driver.getRuleSet().getDaysShownForInspection_d()).getTimeInMillis();
				} else {
					Log.e(LOG_TAG, "refreshFromDB: driver is null");
					// Fallback window of 8 days: 1000 * 60 * 60 * 24 * 8 = 691,200,000 ms before
					// now.
					startDate = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 8;
				}
				// Events are loaded even when the driver is null, and the same list is handed to
				// compareLoggedEventsWithCleared before it is returned.
				List<ELEventFinal> allEvents = AbstractEventDM.getAllLoggedEvents(this.driver);
				AbstractEventDM.compareLoggedEventsWithCleared(driver, allEvents);
				// Without a driver the shipments field is left untouched, so an earlier result
				// stays in place.
				if(this.driver != null) {
					shipments = Shipment.getForDriverAndAfterTimestamp(this.driver.getId(), startDate);
					// Shipments end up in ascending order of start timestamp.
					Collections.sort(shipments, (Shipment shipment, Shipment shipment1) -> compareByStartTimestamp(shipment,shipment1));
				}
				return allEvents;
			}

			private static int compareByStartTimestamp(Shipment shipment, Shipment shipment1) {
				return (int) (shipment.getStartTimestamp() - shipment1.getStartTimestamp());
			}

			@Override
			protected void onPreExecute() {
				this.driver = DriverSession2.getCurrentDriver();
			}

			@Override
			protected void onPostExecute(List<ELEventFinal> eldEvents) {
				// Runs on the UI thread: the loaded list replaces the field, then it is bound.
				EldEventLogFragment.this.events = eldEvents;
				EldEventLogFragment.this.onPullRefresh();
			}
		}.execute();
	}

	@Override
	public void onEventChecked(ELEventFinal elef) {
		// Called by the adapter for a checked event; only that event is saved and nothing is
		// reloaded.
		Log.i(LOG_TAG, " DMEvent_checked: " + elef.getServerId());
		elef.save();
	}

	protected void reloadEvents() {
		// A reload is started only while a driver is in session.
		if(DriverSession2.getCurrentDriver() != null) {
			EldEventLogFragment.this.refreshFromDb();
		}
	}

	@Override
	public String getName2() {
		return "GPS.ANDROID_DOWNLOADELDEVENTLOGS";
	}
}
