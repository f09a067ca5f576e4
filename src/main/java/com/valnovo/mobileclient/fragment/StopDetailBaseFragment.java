/*
 * Fills a stop detail screen from one StopEvent. refreshAdapter loads the stop by stopEventId
 * once, then fills the title, time, location, image, email, phone, comments and stop actions,
 * hiding rows whose data is blank. It then binds the route buttons through setupMap. Subclasses
 * must bind the protected view fields and set stopEventId before calling refreshAdapter. Tapping
 * the email opens a mail chooser, and tapping the phone places a call once CALL_PHONE is granted;
 * setupPullToRefresh requests that permission. onDialogAction turns a confirmed stop navigation
 * dialog into a navigation broadcast.
 */
package com.valnovo.mobileclient.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ActivityCompat;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.dispatch.Job;
import com.valnovo.mobileclient.domain.dispatch.Route;
import com.valnovo.mobileclient.domain.dispatch.StopAction;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.domain.form.FormTemplate;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.navigation.NavigationPoint;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.DynamicGridLayout;
import com.valnovo.mobileclient.view.StopRouteButtons;
import com.valnovo.mobileclient.view.StopsActionsView;

import java.util.List;

public class StopDetailBaseFragment extends BaseFragment {

    /**
     * Local id used to look up the stop. A subclass sets it before refreshAdapter runs.
     */
    protected long stopEventId;
    protected ViewGroup gridLayout;
    protected TextView titleLabel;
    protected ImageView imageView;
    protected View timeIcon;
    protected TextView timeLabel;
    protected View locationIcon;
    protected TextView locationLabel;
    protected View phoneIcon;
    protected TextView phoneLabel;
    protected View emailIcon;
    protected TextView emailLabel;
    protected TextView commentLabel;
    protected Guideline guideline;
    protected LinearLayout actionContainer;
    protected LinearLayout commentContainer;
    protected View actionsLabel;
    private StopRouteButtons stopMap;
    /**
     * Cached after the first successful lookup, so later refreshes reuse this object and do not
     * reload by stopEventId.
     */
    private StopEvent stopEvent;
    private int imageResId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the cached stopEvent across configuration changes.
        this.setRetainInstance(true);
    }

    protected void refreshAdapter() {
        // The lookup runs only while nothing is cached. A null result leaves the views unfilled
        // and returns right after isRefreshEnabled.
        if (stopEvent == null) {
            stopEvent = StopEvent.getByLocalId(stopEventId);
        }
        if (stopEvent == null) {
            isRefreshEnabled();
            return;
        }
        titleLabel.setText(
                getString(R.string.redif, stopEvent.getJobRefNo())
        );
        String timePresentation = stopEvent.getTimePresentation(getActivity());
        String localizationPresentation = stopEvent.getLocationPresentation();

        // Non-blank time text is rendered as HTML. Blank text hides both the label and its icon
        // through the grid helper.
        if (ClientUtils.isNotBlank(timePresentation)) {
            timeLabel.setText(Html.fromHtml(timePresentation));
        } else {
            setViewVisibility(gridLayout, timeLabel,  View.GONE);
            setViewVisibility(gridLayout, timeIcon, View.GONE);
        }

        if (ClientUtils.isNotBlank(localizationPresentation)) {
            locationLabel.setText(Html.fromHtml(localizationPresentation));
        } else {
            setViewVisibility(gridLayout, locationLabel,  View.GONE);
            setViewVisibility(gridLayout, locationIcon, View.GONE);
        }
        // When there is no image resource, the image is hidden and the guideline, if present,
        // moves to percent 1, the far end of its parent.
        if (this.imageResId > 0) {
            imageView.setImageResource(imageResId);
        } else {
            setViewVisibility(gridLayout, imageView,  View.GONE);
            if (guideline != null) {
                guideline.setGuidelinePercent(1);
            }
        }

        if (ClientUtils.isNotBlank(stopEvent.getEmail())) {
            emailLabel.setText(stopEvent.getEmail());
            emailLabel.setOnClickListener(this::sendEmail);
        } else {
            emailIcon.setVisibility(View.GONE);
            emailLabel.setVisibility(View.GONE);
        }

        if (ClientUtils.isNotBlank(stopEvent.getPhone())) {
            phoneLabel.setText(stopEvent.getPhone());
            // The click handler is attached only on devices reporting telephony. On other devices
            // the number is shown, but tapping it does nothing.
            final PackageManager packageManager = phoneLabel.getContext().getPackageManager();
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                phoneLabel.setOnClickListener(this::callPhone);
            }

        } else {
            phoneLabel.setVisibility(View.GONE);
            phoneIcon.setVisibility(View.GONE);
        }

        // The text is set even when the container is hidden, so a blank comment still overwrites
        // the label.
        commentContainer.setVisibility(ClientUtils.isBlank(stopEvent.getComments()) ? View.GONE : View.VISIBLE);
        commentLabel.setText(stopEvent.getComments());
        List<StopAction> actions = stopEvent.getVisibleStopActions();
        // Each visible action appends a new row to actionContainer. With no actions, actionsLabel
        // is hidden.
        if (ClientUtils.isNotEmpty(actions)) {
            for (StopAction a : actions) {
                addStopAction(a.getAction(), a.getPrice(), a.getQuantity(), a.getDescription(), a.getComments());
            }
        } else {
            actionsLabel.setVisibility(View.GONE);
        }

        // The grid is relaid out only after every span and visibility above has been set.
        if (gridLayout instanceof DynamicGridLayout) {
            ((DynamicGridLayout) gridLayout).relayoutChildren();
        }

        // StopRouteButtons is built from the fragment's root view, so it is created only once a
        // view exists.
        if (getView() != null) {
            stopMap = new StopRouteButtons(getView());
            setupMap();
        }
    }

    /**
     * Builds a mailto URI with the stop's email as the scheme-specific part and lets the user pick
     * an app through a chooser.
     */
    private void sendEmail(View View) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto",stopEvent.getEmail() , null));
        ActivityCompat.startActivity(View.getContext(), Intent.createChooser(emailIntent, "Send email..."), null);
    }

    private void callPhone(View view) {
        // Without CALL_PHONE, a tap only triggers the permission request and returns. The user
        // must tap again after granting it.
        if (ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            setupPullToRefresh();
            return;
        }
        // Keeps only digits and plus signs. For example, "+1 (20) 30-40" becomes "+1203040" before
        // it is put into the tel URI.
        String phone = stopEvent.getPhone().replaceAll("[^\\d+]", "");

        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        ActivityCompat.startActivity(view.getContext(), intent, null);
    }

    private void setupMap() {
        final Driver driver = DriverSession2.getCurrentDriver();
        // The address is hidden only for an unassigned stop when a current driver exists and has
        // the hide flag set. A null driver means the address is shown.
        final boolean hideAddress = !stopEvent.isAssigned()
                && driver != null && driver.isHideUnassignedStopAddress();
        stopMap.bindStop(stopEvent, stopEvent.getJob(),
                hideAddress,
                Job.getNonCompletedExclusiveJobId(),
                hasStopForms(), new StopRouteButtons.RouteStopListener() {
            @Override
            public void onStopUpdated() {
                // A stop update rebinds the same cached stopEvent by running setupMap again on the
                // existing stopMap.
                setupMap();
            }

            @Override
            public void onRouteDeclined() {
                isRefreshEnabled();
            }

            @Override
            public void onRouteHasUncompletedStops(Route route) {

            }
        });
    }

    /**
     * Children of a DynamicGridLayout go through setChildSpan with the visibility value. Any other
     * parent simply gets setVisibility.
     */
    private void setViewVisibility(ViewGroup gridLayout, View view, final int visibility) {
        if (gridLayout instanceof DynamicGridLayout) {
            ((DynamicGridLayout)gridLayout).setChildSpan(view, visibility);
        } else {
            view.setVisibility(visibility);
        }
    }

    private boolean hasStopForms() {
        // True when at least one STOP form template exists for the current driver id.
        return !ClientUtils.isEmpty(FormTemplate.getByType(DriverSession2.getCurrentDriverId(),
                FormType.STOP));
    }

    /**
     * Creates a new StopsActionsView for every call and appends it. Calling it twice with the same
     * action therefore adds two rows.
     */
    private void addStopAction(String action, double price, int quantity, String details, String comments) {
        StopsActionsView stopsActionsView = new StopsActionsView(getActivity());
        stopsActionsView.setAction(action);
        stopsActionsView.setPrice(price);
        stopsActionsView.setQuantity(quantity);
        stopsActionsView.setDetails(details);
        stopsActionsView.setComments(comments);
        actionContainer.addView(stopsActionsView);
    }

     /**
      * Only asks for CALL_PHONE, and only when it is not yet granted; with no activity attached it
      * does nothing. 666 is the request code that the permission result will carry back.
      */
     protected void setupPullToRefresh() {

         if (getActivity() == null) {
             return;
         }

         if (ActivityCompat.checkSelfPermission(getActivity(),
                 Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
             ActivityCompat.requestPermissions(
                     getActivity(),
                     new String[] { Manifest.permission.CALL_PHONE },
                     666);
         }
    }

    protected void onDialogAction(
            final DialogInfoType dialogType,
            final Bundle bundle,
            final boolean isConfirmed) {
        // A null type returns early, because switching on a null enum would throw.
        if (dialogType == null) {
            return;
        }
        switch (dialogType) {
            case STOP_NAVIGATION_CONFIRMATION:
                // Acts only on a confirmed dialog that has a bundle. The stop is looked up afresh
                // by the bundle's int STOP_ID for the current driver, not taken from the cached
                // stopEvent.
                if (isConfirmed && bundle != null) {
                    StopEvent stopEvent = StopEvent.getStop(DriverSession2.getCurrentDriverId(), bundle.getInt("STOP_ID"));
                    if (stopEvent != null) {
                        // A stop with a path sends its path points. Any other stop sends a single
                        // NavigationPoint built from it. Both go under the NAVIGATE_TO_TARGET key.
                        if (stopEvent.isHasPath()) {
                            EventBus.sendBroadcast("com.brisazo.fieldwarrior.NAVIGATE_THROUGH_PATH",
                                    "NAVIGATE_TO_TARGET", stopEvent.getPathPoints());
                        } else {
                            EventBus.sendBroadcast("com.brisazo.fieldwarrior.NAVIGATE_TO_POINT",
                                    "NAVIGATE_TO_TARGET", new NavigationPoint(stopEvent));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
