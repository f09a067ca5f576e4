package com.valnovo.mobileclient.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.domain.dispatch.Job;
import com.valnovo.mobileclient.domain.dispatch.Route;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.domain.form.FormReportFilled;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.navigation.NavigationPoint;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ProgressType;

import java.util.List;

/**
 * Binds one set of route or stop action views found under a shared root, shows only the ones the
 * current status allows, and carries out the chosen action. The same instance can be rebound, so
 * every bind call sets each view it manages to VISIBLE or GONE.
 */
public class StopRouteButtons {
	private ViewGroup buttonContainer;
	private View
        seeMapIcon, formsIcon,
        completeButton, startButton, acceptButton,
        declineButton, seeMapButton, formsButton,
        completedView, releaseButton, enrouteButton;

	private StopEvent stopEvent;
	private Route route;

    public static interface RouteStopListener {
        void onStopUpdated();

        void onRouteDeclined();

        void onRouteHasUncompletedStops(Route route);
    }
	private RouteStopListener listener;

	/**
	 * A value of -1 means no filter. matchesRouteFilter also needs jobIdFilter to be -1, so a
	 * screen filtered to one job never gets route-level actions.
	 */
	private long jobIdFilter, routeIdFilter;

	public StopRouteButtons(View root) {
        completeButton = root.findViewById(R.id.stops_button_complete);
        completedView = root.findViewById(R.id.stops_completed_view);
        acceptButton = root.findViewById(R.id.stops_button_accept);
        declineButton = root.findViewById(R.id.stops_button_decline);
        seeMapButton = root.findViewById(R.id.stops_button_seemap);
        formsButton = root.findViewById(R.id.stops_button_forms);
        enrouteButton = root.findViewById(R.id.stops_button_enroute);
        releaseButton = root.findViewById(R.id.stops_button_release);
        startButton = root.findViewById(R.id.stops_button_start);
        seeMapIcon = root.findViewById(R.id.stops_icon_seemap);
        formsIcon = root.findViewById(R.id.stops_icon_forms);

		buttonContainer = (ViewGroup) root.findViewById(R.id.button_contener);
	}

	/**
	 * Each button's visibility comes from route.getStatus(): 0 shows accept/decline, 1 is
	 * navigating, 2 accepted, 3 completed. The status set by acceptRoute (1) and finishRoute (3)
	 * feeds back into these checks on the next bind.
	 */
	public void bindRoute(Route route, long routeIdFilter, long jobIdFilter, boolean showFormsButton,
                          RouteStopListener listener) {
        Driver driver = DriverSession2.getCurrentDriver();
        boolean startNavigationEnabled = driver != null && driver.isRouteStartEnabled();

		this.route = route;
		this.routeIdFilter = routeIdFilter;
		this.jobIdFilter = jobIdFilter;
		this.listener = listener;

        final boolean canAcceptOrDecline =
            driver != null && driver.isDeclineAcceptAllow();

		// With a status of 0, accept and decline show when the driver may accept or decline, or
		// when the route is not yet assigned. Accepting an unassigned route asks the server for
		// it.
		final boolean showAccept = (route.getStatus() == 0) &&
				(canAcceptOrDecline ||
				 !route.isAssigned());

		final boolean showComplete =
            matchesRouteFilter(route);

		final boolean navigating =
            route.getStatus() == 1;

        final boolean accepted = route.getStatus() == 2;
        final boolean completed = route.getStatus() == 3;

		if (showComplete && showAccept) {
			setButtonVisibility(buttonContainer, acceptButton, View.VISIBLE);
			acceptButton.setOnClickListener(view -> onAcceptClick(view));
		} else {
			setButtonVisibility(buttonContainer, acceptButton, View.GONE);
		}

		if (showAccept) {
			setButtonVisibility(buttonContainer, declineButton, View.VISIBLE);
			declineButton.setOnClickListener(view -> onDeclineClick(view));
		} else {
			setButtonVisibility(buttonContainer, declineButton, View.GONE);
		}

		// Start shows while navigating, or for an assigned route the driver cannot decline that is
		// not yet accepted (status other than 2). It never shows once the route is completed.
		if (showComplete && startNavigationEnabled && !completed &&
				(navigating ||
				 (!canAcceptOrDecline &&
				  route.isAssigned() && !accepted))) {
			setButtonVisibility(buttonContainer, startButton, View.VISIBLE);
			startButton.setOnClickListener(view -> onStartRouteClick(view));
		} else {
			setButtonVisibility(buttonContainer, startButton, View.GONE);
		}

		// When the driver cannot accept or decline, an assigned route gets Complete at any status,
		// with no accept step.
		if (showComplete && (accepted || navigating ||
				(!canAcceptOrDecline && route.isAssigned()))) {
			setButtonVisibility(buttonContainer, completeButton, View.VISIBLE);
			completeButton.setOnClickListener(view -> onCompleteRouteClick(view));
		} else {
			setButtonVisibility(buttonContainer, completeButton, View.GONE);
		}

		if (route.isAccepted() && showFormsButton) {
			setButtonVisibility(buttonContainer, formsButton, View.VISIBLE);
			formsButton.setOnClickListener(view -> onRouteFormsClick(view));
		} else {
			setButtonVisibility(buttonContainer, formsButton, View.GONE);
		}

		if (completed) {
			setButtonVisibility(buttonContainer, completedView, View.VISIBLE);
		} else {
			setButtonVisibility(buttonContainer, completedView, View.GONE);
		}

		// Route rows never use see-map, release or en-route, so they are hidden here in case this
		// instance was last bound to a stop.
		setButtonVisibility(buttonContainer, seeMapButton, View.GONE);
		setButtonVisibility(buttonContainer, releaseButton, View.GONE);
		setButtonVisibility(buttonContainer, enrouteButton, View.GONE);

		// DynamicGridLayout keeps its own record of child visibility, so it rebuilds its layout
		// only after all changes are made.
		if (buttonContainer instanceof DynamicGridLayout) {
			((DynamicGridLayout) buttonContainer).relayoutChildren();
		}
	}

	private void onAcceptClick(View view) {
		acceptRoute();
	}

	private void onDeclineClick(View view) {
		declineRoute();
	}

	private void onStartRouteClick(View view) {
		startRoute();
	}

	private void onCompleteRouteClick(View view) {
		completeRoute();
	}

	private void onRouteFormsClick(View view) {
		openRouteForms();
	}

	/**
	 * Stop statuses used here: 100 navigating, 101 completed, 110 started, 301 checked by start
	 * and en-route. Unlike bindRoute, this does not touch the route field.
	 */
	public void bindStop(StopEvent stopEvent, Job job, boolean hideSeeMapBtn,
                         long jobIdFilter, boolean showFormsButton, RouteStopListener callbackListener) {
        Driver driver = DriverSession2.getCurrentDriver();
		this.stopEvent = stopEvent;
		this.jobIdFilter = jobIdFilter;
		this.listener = callbackListener;

		boolean matchesJob = matchesJobFilter(stopEvent);

		boolean stopCompleted = stopEvent.getStatus() == 101;

        boolean jobCompleted = job.getStatus() == 3;

		boolean canAcceptOrDecline =
			driver != null && driver.isDeclineAcceptAllow();

		// Stop rows never offer accept, decline, release or the row-level forms and see-map
		// buttons. Forms and map use the icons further down.
		setButtonVisibility(buttonContainer, acceptButton, View.GONE);
		setButtonVisibility(buttonContainer, declineButton, View.GONE);
		setButtonVisibility(buttonContainer, releaseButton, View.GONE);
		setButtonVisibility(buttonContainer, formsButton, View.GONE);
		setButtonVisibility(buttonContainer, seeMapButton, View.GONE);

		if ((stopEvent.isAccepted() || !canAcceptOrDecline) &&
				!stopCompleted && stopEvent.isAssigned()) {
			setButtonVisibility(buttonContainer, completeButton, View.VISIBLE);
			completeButton.setOnClickListener(view -> onCompleteStopClick(view));
		} else {
			setButtonVisibility(buttonContainer, completeButton, View.GONE);
		}

		if (stopCompleted && !jobCompleted) {
			setButtonVisibility(buttonContainer, completedView, View.VISIBLE);
		} else {
			setButtonVisibility(buttonContainer, completedView, View.GONE);
		}

		// Start is hidden once the stop is started (110) or completed (101). Without the
		// accept/decline permission, any other status is enough.
		if (driver != null && driver.isStopStartEnabled() &&
				(stopEvent.getStatus() == 301 ||
						stopEvent.getStatus() == 100 ||
						!canAcceptOrDecline) &&
						matchesJob &&
				stopEvent.getStatus() != 110 &&
				stopEvent.getStatus() != 101 &&
				stopEvent.isAssigned()) {
			setButtonVisibility(buttonContainer, startButton, View.VISIBLE);
			startButton.setOnClickListener(view -> onStartStopClick(view));
		} else {
			setButtonVisibility(buttonContainer, startButton, View.GONE);
		}

		// En-route is hidden while already navigating (100), started (110) or completed, so it
		// only moves a stop into navigation.
		if ((stopEvent.getStatus() == 301 || !canAcceptOrDecline) &&
				matchesJob &&
				stopEvent.getStatus() != 110 &&
				stopEvent.getStatus() != 100 && !stopCompleted &&
				stopEvent.isAssigned()) {

			setButtonVisibility(buttonContainer, enrouteButton, View.VISIBLE);
			enrouteButton.setOnClickListener(view -> onEnrouteClick(view));
		} else {
			setButtonVisibility(buttonContainer, enrouteButton, View.GONE);
		}

		if (buttonContainer instanceof DynamicGridLayout) {
			((DynamicGridLayout) buttonContainer).relayoutChildren();
		}

		// {{ Navigation buttons.
		if (!hideSeeMapBtn && (stopEvent.getLatitude() > 0 || stopEvent.getLongitude() > 0)) {
			seeMapIcon.setVisibility(View.VISIBLE);
			seeMapIcon.setOnClickListener(view -> {
                StopRouteButtons.onSeeMapClick(stopEvent, view);
            });
		} else {
			seeMapIcon.setVisibility(View.GONE);
		}

		if ((stopEvent.isAccepted() || !canAcceptOrDecline) && showFormsButton && stopEvent.isAssigned()) {
			formsIcon.setVisibility(View.VISIBLE);
			formsIcon.setOnClickListener(view -> onStopFormsClick(view));
		} else {
			formsIcon.setVisibility(View.GONE);
		}
		// }}
	}

	private void onCompleteStopClick(View view) {
		completeStop();
	}

	private void onStartStopClick(View view) {
		startStop();
	}

	private void onEnrouteClick(View view) {
		enrouteStop();
	}

	/**
	 * A stop with a stored path navigates along its points. Otherwise the target is the single
	 * stop position.
	 */
	private static void onSeeMapClick(StopEvent stopEvent, View view) {
        if (stopEvent.isHasPath()) {
            EventBus.sendBroadcast("com.brisazo.fieldwarrior.NAVIGATE_THROUGH_PATH",
                    "NAVIGATE_TO_TARGET", stopEvent.getPathPoints());
        } else {
            NavigationPoint point = new NavigationPoint(stopEvent);
            EventBus.sendBroadcast("com.brisazo.fieldwarrior.NAVIGATE_TO_POINT",
                    "NAVIGATE_TO_TARGET", point);
        }
	}

	private void onStopFormsClick(View view) {
		openStopForms();
	}

	/**
	 * With a DynamicGridLayout the change goes through the layout so it can track the child. Any
	 * other container sets the view directly and skips views missing from the layout.
	 */
	private void setButtonVisibility(ViewGroup containerView, View button, int visibility) {
		if (containerView instanceof DynamicGridLayout) {
			((DynamicGridLayout) containerView).setChildSpan(button, visibility);
		} else {
			if (button != null)
			button.setVisibility(visibility);
		}
	}

	private boolean matchesJobFilter(StopEvent stopEvent) {
		return jobIdFilter == -1 || jobIdFilter == stopEvent.getJobId();
	}

	private boolean matchesRouteFilter(Route route) {
		return (routeIdFilter == -1 || routeIdFilter == route.getRouteId()) && jobIdFilter == -1;
	}

	/**
	 * An assigned route is accepted on the device by setting status 1, which bindRoute treats as
	 * navigating, and both stop lists are refreshed. An unassigned route is requested from the
	 * server and only shows progress here.
	 */
	private void acceptRoute() {
        if (route.isAssigned()) {
            route.logLine("accept of assigned");
            route.setStatus(1);
            route.save();
            route.acceptAllStopsInside();
            route.setAsExclusive();
            showRouteForms(route, FormType.ROUTE_ACCEPTED);
            EventBroadcaster.sendDownloadSuccess(DataType.ASSIGNED_STOPS);
            EventBroadcaster.sendDownloadSuccess(DataType.UNASSIGNED_STOPS);
        } else {
            route.logLine("accept of unassigned");
            EventBroadcaster.sendProgress(ProgressType.DISPATCH_ASSIGNING);
            FleetServerRequests.callRouteFunction("GPS.ANDROID_REQUESTMANIFEST", route);
        }
	}

	/**
	 * Status 4 is saved before the stops are declined. Decline forms are shown only for routes
	 * that were assigned.
	 */
	private void declineRoute() {
        route.logLine("decline");
        route.setStatus(4);
        route.save();
        route.declineAllStopsInside();
        if (route.isAssigned()) {
            showRouteForms(route, FormType.ROUTE_DECLINED);
        }
        if (listener != null)
        listener.onRouteDeclined();
	}

	private Context getContext() {
		if (buttonContainer != null) {
			return buttonContainer.getContext();
		}

		if (enrouteButton != null) {
			return enrouteButton.getContext();
		}

		return null;
	}

	/**
	 * When a shipment has to be attached, a dialog with the driver id and local route id handles
	 * the start, and the route is not started here.
	 */
	private void startRoute() {
        if (needsShipmentAttachment(route)) {
            EventBroadcaster.showInfoDialogWithBundle(
                DialogInfoType.ATTACH_ROUTE_MANIFEST_TO_SHIPMENTS,
                ClientUtils.toBundle("DRIVER_ID", DriverSession2.getCurrentDriverId(),
                        "ROUTE_LOCAL_ID", route.getId()));
        } else {
            // Simple start without the need to attach a shipment to the route.
            route.startIt();
        }
	}

	/**
	 * A shipment is required only when the driver setting is on, the route has a customer manifest
	 * number, and the driver has no shipment for that number yet.
	 */
	private boolean needsShipmentAttachment(Route route) {
		Driver driver = DriverSession2.getCurrentDriver();
		if (driver == null)
			return false;

		if (!driver.isCreationOfShipmentOnRouteStart())
			return false;

		if (ClientUtils.isBlank(route.getCustomerManifestNo())) {
			return false;
		}

		List<Shipment> existingShipments =
		Shipment.getForCustomerManifestNumber(
            driver.getId(), route.getCustomerManifestNo());
		// Returns true when no shipment exists for the manifest.
		return !ClientUtils.isNotEmpty(existingShipments);
	}

	private void completeRoute() {
        route.logLine("complete");
        if (hasUncompletedStops(route)) {
            if (listener != null) {
                listener.onRouteHasUncompletedStops(route);
            }

            EventBroadcaster.showInfoDialogInContext(
                getContext(), DialogInfoType.ROUTE_WITH_UNCOMPLETED_STOPS);
        } else {
            finishRoute(route);
		}
	}

	/**
	 * Proximity tracking is switched off first for the active stops of the job returned by
	 * getNonCompletedExclusiveJobId. The route then stops being exclusive and is saved as
	 * completed (3). Routes with id 0 are never checked out on the server.
	 */
	public static void finishRoute(Route route) {
        Driver driver = DriverSession2.getCurrentDriver();
        if (driver == null) return;

        for (Job job : route.getJobs()) {
            if (job.getJobId() == Job.getNonCompletedExclusiveJobId()) {
                for (StopEvent stopEvent : job.getActiveStops()) {
                    EventBroadcaster.sendProximityUpdate(stopEvent, false);
                }
            }
        }
        route.removeAsExclusive(driver.getId());
        route.setStatus(3);
		route.save();
		showRouteForms(route, FormType.ROUTE_COMPLETED);
		if (driver.isCompleteRouteCompleteStops()) {
            route.completeAllStopsInside();
		}
		EventBroadcaster.sendDownloadSuccess(DataType.ASSIGNED_STOPS);
		EventBroadcaster.sendDownloadSuccess(DataType.UNASSIGNED_STOPS);
		if (route.getRouteId() != 0)
			RequestDispatcher.forActiveSession(
                new SocketRequest().setFunctionName("GPS.ANDROID_CHECKOUT")
                    .addArgument(DriverSession2.getPresentedSessionKey(), "SESSION_ID")
                    .addArgument(route.getRouteId())
                    .addArgumentCurrentDateUTC()).dispatch();
	}

	/**
	 * Any active stop whose status is not 101 counts as uncompleted. An empty route counts as
	 * completed.
	 */
	private boolean hasUncompletedStops(Route route) {
		for (Job job : route.getJobs()) {
			for (StopEvent stop : job.getActiveStops()) {
				if (stop.getStatus() != 101) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Status 110 is saved before the forms open, so the forms see the started stop. Start forms
	 * include the arrival subsection.
	 */
	private void startStop() {
		stopEvent.logLine("start");
		stopEvent.setStatus(110);
		stopEvent.save();
		showStopFormsWithSubsection(stopEvent, FormType.STOP_STARTED, FormType.STOP_ARRIVAL);
		FleetServerRequests.callStopFunction("GPS.ANDROID_STOP_STARTED", stopEvent);
		if (listener != null) {
            listener.onStopUpdated();
		}
	}

	/**
	 * The stop is marked navigating at once. Whether an en-route form exists is checked
	 * afterwards, without blocking, and that decides between showing forms and showing a
	 * confirmation dialog.
	 */
	private void enrouteStop() {
		stopEvent.logLine("enroute");
		markStopNavigating(stopEvent);
		FormType.checkExistenceAsync(FormType.STOP_ENROUTE, this::onEnrouteFormChecked);
	}

	private void onEnrouteFormChecked(boolean formExists) {
		if (formExists) {
			showStopForms(stopEvent, FormType.STOP_ENROUTE);
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("STOP_ID", stopEvent.getStopId());

			EventBroadcaster.showInfoDialogInContextWithBundle(
                getContext(), DialogInfoType.STOP_NAVIGATION_CONFIRMATION, bundle);
		}
	}

	private void markStopNavigating(StopEvent stopEvent) {
        stopEvent.setStatus(100);
		stopEvent.save();
		FleetServerRequests.callStopFunction("GPS.ANDROID_STOP_NAVIGATE", stopEvent);
		EventBroadcaster.sendDownloadSuccess(DataType.ASSIGNED_STOPS);
		EventBroadcaster.sendProximityUpdate(stopEvent, true);
	}

	/**
	 * With the filled-form setting on, completion stops with a toast and nothing is saved until
	 * some report exists for the stop.
	 */
	private void completeStop() {
		Driver driver = DriverSession2.getCurrentDriver();
		if (driver != null && driver.isCanBeCompletedOnlyIfThereIsFilledForm()) {
			if (!FormReportFilled.isFilledAnyReportForStop(driver.getId(), stopEvent.getStopId())) {
				EventBroadcaster.showToastResource(R.string.can_be_completed_only_if_there_is_filled_form);
				return;
			}
		}

		stopEvent.logLine("complete");
		stopEvent.setStatus(101);
		stopEvent.save();
		showStopForms(stopEvent, FormType.STOP_COMPLETION);
		FleetServerRequests.callStopFunction("GPS.ANDROID_STOP_COMPLETE", stopEvent);
		EventBroadcaster.sendProximityUpdate(stopEvent, false);
		Job job = stopEvent.getJob();

		boolean jobEnded = false;

		if (job != null) {
			jobEnded = job.updateJobStatus();
            job.removeAsExclusive(DriverSession2.getCurrentDriverId());
		}

		// Checked before the refresh below, so the next stop is chosen before listeners run.
		if (driver != null && driver.isJumpToNextStop()) {
			stopEvent.jumpToNext();
		}

		// When the job ended, the assigned list is refreshed as a whole instead of notifying this
		// row's listener.
		if (jobEnded) {
			EventBroadcaster.sendDownloadSuccess(DataType.ASSIGNED_STOPS);
		} else {
			if (listener != null) {
				listener.onStopUpdated();
			}
		}
	}

	private void openRouteForms() {
		showRouteForms(route, FormType.ROUTE);
	}

	private void openStopForms() {
		showStopForms(stopEvent, FormType.STOP);
	}

	public static void showStopForms(StopEvent stopEvent, FormType formType) {
		showStopFormsWithSubsection(stopEvent, formType, null);
	}

	private static void showStopFormsWithSubsection(StopEvent stopEvent, FormType formType, FormType subsectionFormType) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("FORM_TYPE_REQUEST", formType);

		if (subsectionFormType != null) {
			bundle.putSerializable("FORM_TYPE_REQUEST2", subsectionFormType);
		}

		bundle.putInt("FORM_DATA", stopEvent.getStopId());
		EventBroadcaster.changeFragment(FragmentType.FORM_LIST, bundle);
	}

	private static void showRouteForms(Route route, FormType formType) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("FORM_TYPE_REQUEST", formType);
		bundle.putInt("FORM_DATA", route.getRouteId());
		EventBroadcaster.changeFragment(FragmentType.FORM_LIST, bundle);
	}

	/**
	 * Forms for a job are keyed by the id of its first active stop. A job with no active stops
	 * opens nothing.
	 */
	public static void showJobForms(Job job, FormType formType) {
		if (ClientUtils.isEmpty(job.getActiveStops())) {
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putSerializable("FORM_TYPE_REQUEST", formType);
		bundle.putInt("FORM_DATA", ((StopEvent) job.getActiveStops().get(0)).getStopId());
		EventBroadcaster.changeFragment(FragmentType.FORM_LIST, bundle);
	}
}
