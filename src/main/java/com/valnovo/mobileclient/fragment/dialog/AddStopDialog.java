/*
 * Lets the driver add a stop manually through a dialog the user cannot cancel. The working
 * StopEvent comes from the arguments, or setupContent creates one with the current time as
 * arrival. Text listeners copy each field into the StopEvent and rerun validation. A location icon
 * in the address field fills the address and coordinates from the current GPS fix through the
 * nearest-place lookup, while typing an address resets the coordinates to 0. buildResult marks the
 * stop as assigned and manually created, saves it, sends it to the server and broadcasts
 * assigned-stop download success for the current driver.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.brisazo.fieldwarrior.R;
import com.brisazo.geo.GeoPoint;
import com.brisazo.geo.NearestPlaceFinder;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.service.GpsLocationService;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.view.StandardCalendarView;
import com.valnovo.mobileclient.view.StandardInputText;

import java.util.Calendar;

public final class AddStopDialog extends BaseDialog {
    private StandardInputText nameEdit;
    private StandardInputText refNumberEdit;
    private StandardInputText addressEdit;
    private StandardInputText commentEdit;
    private ImageView locationIcon;

    private StandardCalendarView arrivalDateView;

    private StopEvent stopEvent;
    /**
     * Starts as the current session driver's ID; readArguments replaces it whenever arguments are
     * present.
     */
    private Long driverId = DriverSession2.getCurrentDriverId();

    public AddStopDialog() {
        contentLayoutId = R.layout.dialog_fragment_add_stop;

        titleResId = R.string.add_stop;
        positiveButtonResId = R.string.add;

        cancelable = false;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_ADD_STOP_EVENT;
    }

    @Override
    protected Bundle buildResult() {
        stopEvent.setAssigned(true);
        stopEvent.setCreatedManually(true);
        stopEvent.setStatus(301);
        stopEvent.setArriveTimeUsage(true);

        // Runs before save, so the stored stop and the server request both carry the current
        // drivers.
        stopEvent.fillWithCurrentDrivers();
        stopEvent.save();
        FleetServerRequests.insertStop(DriverSession2.getCurrentDriver(), stopEvent);

        // Signals that assigned-stop data changed for the current driver, so views that listen for
        // that download event can pick up the new stop.
        EventBroadcaster.sendDownloadSuccessForDriver(DataType.ASSIGNED_STOPS, DriverSession2.getCurrentDriverId());

        return super.buildResult();
    }

    @Override
    public void bindViews(View view) {
        nameEdit = view.findViewById(R.id.dialog_add_stop_name);
        refNumberEdit = view.findViewById(R.id.dialog_add_stop_ref_number);
        addressEdit = view.findViewById(R.id.dialog_add_stop_address);
        commentEdit = view.findViewById(R.id.dialog_add_stop_comment);

        arrivalDateView = view.findViewById(R.id.dialog_add_stop_arrival);
        // Looked up inside the address field; when it is not found, setupContent creates and
        // attaches it.
        locationIcon = addressEdit.findViewById(R.id.dialog_add_stop_location);

        super.bindViews(view);
    }

    @Override
    public void setupContent() {
        // A new stop is created only when readArguments found none, with the arrival time set to
        // now.
        if (stopEvent == null) {
            stopEvent = new StopEvent();
            stopEvent.setArriveTime(System.currentTimeMillis());
        }

        // The icon is built and added only when bindViews found none, which avoids a second icon
        // in the same view.
        if (locationIcon == null) {
            locationIcon = new ImageView(addressEdit.getContext());
            locationIcon.setId(R.id.dialog_add_stop_location);
            locationIcon.setImageResource(R.drawable.ic_gps_fixed_black_24dp);
            locationIcon.setColorFilter(ThemeResources.getThemeColor(addressEdit.getContext(), R.attr.icon_color));

            locationIcon.setOnClickListener(this::fixContentHeight);
            addressEdit.addHorizontalView(locationIcon);
        }

        // The listeners are installed before handleBackgroundClick copies the stop's values into
        // the fields.
        createTitleView();
        handleBackgroundClick();
    }

    // Fills the address from the nearest place to the current location
    private void fixContentHeight(final View view) {
        final Location location = GpsLocationService.getCurrentLocation();

        // With no current fix, the click changes nothing.
        if (location != null) {
            GeoPoint geoPoint = NearestPlaceFinder.findNearest(location.getLatitude(), location.getLongitude());
            // The address text is built as the nearest place's code, a comma and a space, and then
            // its name.
            final String address = geoPoint.getCode() + ", " + geoPoint.getName();

            stopEvent.setLatitude(location.getLatitude());
            stopEvent.setLongitude(location.getLongitude());
            stopEvent.setAddress1(address);

            addressEdit.setText(address);
            isInputValid();
        }
    }

    private void createTitleView() {
        nameEdit.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(@Nullable String name) {
                stopEvent.setName(name);
                isInputValid();
            }
        });

        refNumberEdit.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(@Nullable String ref) {
                stopEvent.setJobRefNo(ref);
                isInputValid();
            }
        });

        addressEdit.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(@Nullable String address) {
                stopEvent.setAddress1(address);
                // A typed address discards earlier coordinates, since they may no longer match the
                // text.
                stopEvent.setLatitude(0.0);
                stopEvent.setLongitude(0.0);
                isInputValid();
            }
        });


        commentEdit.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(@Nullable String comment) {
                stopEvent.setComments(comment);
                isInputValid();
            }
        });

        // Arrival changes only update the stop; they do not rerun validation.
        arrivalDateView.setCalendarChangeListener(this::onCalendarChanged);
    }

    private void onCalendarChanged(Calendar calendar) {
        stopEvent.setArriveTime(calendar.getTimeInMillis());
    }

    private void handleBackgroundClick() {
        nameEdit.setText(stopEvent.getName());
        refNumberEdit.setText(stopEvent.getJobRefNo());
        addressEdit.setText(stopEvent.getAddress1());
        commentEdit.setText(stopEvent.getComments());
        arrivalDateView.setTimestamp(stopEvent.getArriveTime());
    }

    @Override
    protected boolean isInputValid() {
        boolean valid = true;

        // Before okRequested is set, the method returns false and shows no field errors.
        if (!okRequested)
            return false;

        // The &= operator evaluates every validate call, so all invalid fields show their errors
        // at once.
        valid &= nameEdit.validate();
        valid &= refNumberEdit.validate();
        valid &= addressEdit.validate();
        valid &= commentEdit.validate();

        return valid;
    }

    @Override
    public void readArguments(Bundle arguments) {
        if (arguments != null) {
            // getLong yields 0 when the key is absent, which overwrites the default driver ID.
            driverId = arguments.getLong("DRIVER_ID");
            // A serialized stop is taken only when none is held yet.
            if (stopEvent == null)
                stopEvent = (StopEvent) arguments.getSerializable("STOP_EVENT");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("DRIVER_ID", driverId);
        outState.putSerializable("STOP_EVENT", stopEvent);
        super.onSaveInstanceState(outState);
    }
}
