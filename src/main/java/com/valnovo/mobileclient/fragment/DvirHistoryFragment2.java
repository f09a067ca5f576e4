/*
 * Loads one historic DVIR report, chosen by formId, on a background thread. It works out when each
 * open issue was later resolved, stores those times, and then fills the list adapter and header on
 * the main thread. refreshAdapter expects recyclerView, emptyViewContainer and parentView to be
 * assigned first, and it ends by starting the load through setupPullToRefresh. The report field is
 * shared between the background step and the UI step, and the UI step writes to adapter and
 * summaryView. clearAndNotifyEnd slides the header away and then reports completion through a
 * callback.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.adapter.LastInspectionAdapter;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.domain.dvir.DvirIssueFilled;
import com.valnovo.mobileclient.domain.dvir.DvirIssueForConfirmation;
import com.valnovo.mobileclient.domain.dvir.DvirReportFilled;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.DvirFormHeader;
import com.valnovo.mobileclient.view.EmptyView;
import com.valnovo.mobileclient.view.ViewAnimationHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows a historic dvir report together with the resolution state of its issues.
 */

public class DvirHistoryFragment2 extends BaseFragment {

	private static final String TAG = "com.valnovo.mobileclient.fragment.n";

	public static final String LAST_DVIR_FORM_ID_EXTRA = "LAST_DVIR_FORM_ID_EXTRA";

	private DvirReportFilled report;
	/**
	 * Id of the report to load; it stays 0 unless a subclass assigns it before setupPullToRefresh
	 * runs.
	 */
	long formId;
	private LastInspectionAdapter adapter;

	ViewGroup parentView;
	RecyclerView recyclerView;
	protected EmptyView emptyViewContainer;
	protected View progressView;
	private DvirFormHeader summaryView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps formId, report and adapter across activity recreation, while
		// the view fields are dropped in onDestroyView and assigned again later.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		summaryView = null;
	}

	protected void refreshAdapter() {

		// Each call builds a fresh adapter, so items from an earlier load are gone until the new
		// load finishes.
		adapter = new LastInspectionAdapter();

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);

		emptyViewContainer.setIcon(R.drawable.emptyview_dvir_history);


		summaryView = new DvirFormHeader(getActivity());

		// Depending on the application flag, the summary is either a header row inside the adapter
		// or a sticky header drawn over recyclerView inside parentView.
		if (FieldWarriorApplication.isGarmin()) {
			adapter.setHeaderView(summaryView);
		}
		else {
			adapter.attachStickyHeader(parentView, summaryView, recyclerView);
		}
		// The progress view stays visible until refreshUi hides it after the load.
		if(progressView != null) progressView.setVisibility(View.VISIBLE);

		setupPullToRefresh();
	}

	@SuppressLint("StaticFieldLeak")
	protected void setupPullToRefresh() {

		Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "]");
		// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
		// behind them on the default serial executor.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... args) {
				Log.i(TAG, "Async background");
				Thread.currentThread().setName("DvirHistorySetReport");
				// Database reads, and the saves in markResolvedIssues, happen here off the main
				// thread; the result reaches refreshUi through the report field.
				report = DvirReportFilled.getHistoricForm(formId);
				if (report != null) {
					markResolvedIssues(report);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void args) {
				Activity activity = getActivity();

				// If the fragment is no longer attached there is nothing to update, so the result
				// is dropped.
				if (activity == null) return;

				// onPostExecute already runs on the main thread, so runOnUiThread runs refreshUi
				// immediately.
				activity.runOnUiThread(this::refreshUi);

				Log.i(TAG, "Async finished");
			}

			private void refreshUi() {

				// The progress view is hidden even when no report was found, which leaves the list
				// empty.
				if(progressView != null) progressView.setVisibility(View.GONE);

				if (report == null) return;

				adapter.setItems(report.getIssues(), report.getComment());

				showHeader(report);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Sets the resolution timestamp of every open issue to the earliest time it was resolved or marked fine
	 * in a later dvir for the same vehicle, or marked as corrected.
	 */
	private void markResolvedIssues(DvirReportFilled report) {

		List<DvirReportFilled> previousDvirs = getPreviousReports(report);

		for (DvirIssueFilled issue : report.getIssues()) {

			// Only issues that are not fine and have no stored resolution time (zero or negative)
			// are worked out; all others keep their values.
			if (issue.isNotFine() && issue.getResolutionTimestamp() <= 0) {
				long resolvedTimestamp = 0L;

				// Starts with the issue's own id and adds the ids of matching issues from later
				// reports, so corrections recorded under any of those ids also count.
				Set<Integer> issueMatchIds = new HashSet<>(Collections.singletonList(issue.getIssueId()));
				boolean hasLink = ClientUtils.isNotBlank(issue.getIssueLink());

				for (DvirReportFilled previousDvir : previousDvirs) {

					boolean isPreviousReportFromTheSameForm = report.getFormId() == previousDvir.getFormId();

					for (DvirIssueFilled previousIssue : previousDvir.getIssuesByReportId()) {

						// Because && binds tighter than ||, a later issue matches if it has the
						// same non-blank link, or if it comes from the same form and has the same
						// issue id.
						if ((hasLink && issue.getIssueLink().equals(previousIssue.getIssueLink()))
								|| isPreviousReportFromTheSameForm
								&& issue.getIssueId() == previousIssue.getIssueId()) {

							issueMatchIds.add(previousIssue.getIssueId());

							long reported = previousIssue.getResolutionTimestamp();
							// Keeps the earliest non-zero time: zero is replaced by any value, and
							// a non-zero value only by a smaller non-zero one. For example, 0 then
							// 500 gives 500, then 300 gives 300, and then 0 leaves 300.
							resolvedTimestamp = resolvedTimestamp == 0L || reported != 0L && resolvedTimestamp > reported ? reported : resolvedTimestamp;

							// A later report that marked the issue fine counts as a resolution at
							// that report's own timestamp, under the same earliest-time rule.
							if (previousIssue.isFine()) {
								reported = previousDvir.getTimestamp();
								resolvedTimestamp = resolvedTimestamp == 0L || reported != 0L && resolvedTimestamp > reported ? reported : resolvedTimestamp;
							}
						}
					}
				}

				for (Integer issueMatchId : issueMatchIds) {

					long maintenanceTimestamp = getCorrectedTimestamp(report, issueMatchId);

					// Correction times follow the same rule, so an earlier correction replaces a
					// later resolution time.
					if (resolvedTimestamp == 0L || maintenanceTimestamp != 0L && resolvedTimestamp > maintenanceTimestamp) {
						resolvedTimestamp = maintenanceTimestamp;
					}
				}

				// Nothing is saved when no resolution was found, so the issue stays open and is
				// checked again on the next load.
				if (resolvedTimestamp > 0) {
					issue.setResolutionTimestamp(resolvedTimestamp);
					issue.save();
				}
			}
		}
	}

	private long getCorrectedTimestamp(DvirReportFilled report, Integer issueId) {

		long vehicleId = getVehicleLogId(report);

		return DvirIssueForConfirmation.getWhenItWasMarkedAsCorrected(report.getTimestamp(), issueId, vehicleId);
	}

	private long getVehicleLogId(DvirReportFilled report) {

		// Trailer reports try, in order, the stored trailer log id, then a trailer with the same
		// name and a non-zero id, then a car whose trailer name matches and has a non-blank
		// trailer log id; every other case falls back to the car id.
		if (report.isTrailerReport()) {
			if (ClientUtils.isNotZero(report.getTrailerLogId())) {
				return report.getTrailerLogId();
			}
			if (ClientUtils.isNotBlank(report.getTrailerName())) {
				List<Trailer> trailers = Trailer.getAllTrailers(DriverSession2.getCurrentDriverId());

				for (Trailer trailer : trailers) {
					if (trailer.getName().equals(report.getTrailerName())) {
						if (ClientUtils.isNotZero(trailer.getTrailerId())) {
							return trailer.getTrailerId();
						}
					}
				}

				List<Car> carForTrailers = Car.getAll(DriverSession2.getCurrentDriverId());
				for (Car car : carForTrailers) {
					for (Trailer trailer : trailers) {
						if (trailer.getName().equals(report.getTrailerName())) {
							if (car.getTrailerName().equals(trailer.getName())) {
								if (ClientUtils.isNotBlank(car.getTrailerLogId())) {
									// Long.parseLong throws NumberFormatException if the stored id
									// is not a number.
									return Long.parseLong(car.getTrailerLogId());
								}
							}
						}
					}
				}
			}
		}
		return report.getCarId();
	}

	private void showHeader(DvirReportFilled report) {

		summaryView.setTitleName(getString(R.string.fragment_last_inspection_report_header_label));
		summaryView.setFormName(report.getFormName());
		summaryView.setHeaderDate(report.getTimestamp());

		if (report.isTrailerReport()) {
			summaryView.setVehicleName(report.getTrailerName());
		}
		else {
			// If no car is found, the vehicle name in the header is left as it was.
			Car car = Car.getByServerId(DriverSession2.getCurrentDriverId(), report.getCarId());
			if (car != null) summaryView.setVehicleName(car.getName());
		}

		adapter.updateSpacerHeight();
	}

	private List<DvirReportFilled> getPreviousReports(DvirReportFilled curReport) {

		// Reports for the same vehicle are fetched by trailer name for trailer reports and by car
		// id otherwise, together with the current report's timestamp.
		if (curReport.isTrailerReport()) {
			return DvirReportFilled.getLastDvirsByTrailerNameAndAfterTime(curReport.getTrailerName(),
					curReport.getTimestamp(),false);
		} else {
			return DvirReportFilled.getLastDvirsByCarIdAndAfterTime(curReport.getCarId(),
					curReport.getTimestamp(), false);
		}
	}

	@Override
	public void clearAndNotifyEnd(ViewAnimationHelper.EndCallback finishCallBack) {

		// With animations off, the callback fires at once and the header is not animated.
		if (!ViewAnimationHelper.animationsEnabled) {
			if (finishCallBack != null) {
				finishCallBack.onEnd();
			}
			return;
		}

		if (adapter != null && adapter.getItemCount() > 0) {
			adapter.refreshDecorations();
			// When the list has items, the callback fires after a fixed 700 ms rather than at the
			// end of the 300 ms header slide; new Handler() binds to the calling thread's looper.
			new Handler().postDelayed(() -> notifyEndAfterDelay(finishCallBack), 700L);

			ViewAnimationHelper.slideOutVertical(summaryView, 0, "UP", 300);
		} else {
			// With an empty list, completion is tied to the end of the header slide instead.
			ViewAnimationHelper.slideOutVertical(summaryView, 0, "UP", 300, () ->
				invokeEnd(finishCallBack)
			);
		}
	}

	private static void notifyEndAfterDelay(ViewAnimationHelper.EndCallback finishCallBack) {

		if (finishCallBack != null) {
			finishCallBack.onEnd();
		}
	}

	private static void invokeEnd(ViewAnimationHelper.EndCallback finishCallBack) {

		if (finishCallBack != null) {
			finishCallBack.onEnd();
		}
	}
}
