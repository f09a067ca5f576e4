/*
 * Dialog for choosing or naming a trailer for a driver, optionally hitching it and advancing the
 * start-work flow. readArguments resolves the driver id, the driver and that driver's trailers.
 * bindViews then calls setupContent, which chooses the title and button labels from the driver's
 * hitching requirement and fills a dropdown whose first entry stands for a new trailer.
 * isInputValid resolves the choice into selectedTrailer, which buildResult hitches when requested
 * and returns, while the neutral button logs the session out.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.controllers.StartWorkController;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.TrailerHitchHelper;
import com.valnovo.mobileclient.view.StandardDropDown;
import com.valnovo.mobileclient.view.StandardInputText;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for select trailer dialog.
 */
public final class HitchTrailerDialog extends BaseDialog {
    /**
     * Trailer hitched in the session when the dialog was constructed; it sets the title and the
     * initially selected dropdown entry, matched by name.
     */
    private Trailer initialTrailer;

    /**
     * List of user's trailers
     */
    private List<Trailer> trailers;

    /**
     * Selected trailer
     */
    private Trailer selectedTrailer;

    /**
     * The driver id.
     */
    private long driverId;

    /**
     * Resolved from driverId in readArguments or setupContent; it stays null if no driver matches
     * the id.
     */
    private Driver driver;

    /**
     * The trailer name.
     */
    private StandardInputText customTrailerInput;

    /**
     * View used to spacing elements
     */
    private View separatorView;

    /**
     * List to select existing trailer with
     */
    private StandardDropDown trailerDropdown;

    /**
     * Indicates whether the selected trailer should be hitched.
     */
    private boolean shouldHitch;

    /**
     * Indicates that the dialog has been started from the login controller
     */
    private boolean fromLogin;

    /**
     * Indicates that the dialog has been started from the start work controller
     */
    private boolean fromStartWork;

    /**
     * Whether we should show DVIR form electronic after hitched trailer
     */
    private boolean shouldFillDvir;

    /**
     * Creates new dialog.
     */
    public HitchTrailerDialog() {
        contentLayoutId = R.layout.dialog_fragment_trailer_list;
        this.initialTrailer = DriverSession2.getHitchedTrailer2();
        cancelable = false;
    }

    // ## BaseDialog requirements

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_HITCH_TRAILER;
    }

    @Override
    protected Bundle buildResult() {
        // Hitching happens here only when SHOULD_HITCH_ARG was set; otherwise the trailer is just
        // returned in the result.
        if (shouldHitch) {
            TrailerHitchHelper.hitchTrailer(this.driver, selectedTrailer, shouldFillDvir);
        }
        // A current HITCH_TRAILER stage is completed whether or not the trailer was hitched.
        StartWorkController startWorkController = DriverSession2.getStartWorkController(driver);
        if (startWorkController != null && startWorkController.isCurrentStage(StartWorkController.Stage.HITCH_TRAILER)) {
            startWorkController.markStageCompleted(StartWorkController.Stage.HITCH_TRAILER);
        }
        Bundle result = new Bundle();
        // The result carries the trailer under TRAILER_ARG, the same key TrailerPossibilityDialog
        // reads.
        result.putSerializable("TRAILER_ARG", selectedTrailer);
        result.putLong("DRIVER_ID", driverId);
        return result;
    }

    @Override
    protected Bundle getCancelResult() {
        // if this trailer hitching event is not optional
        if (this.driver != null && this.driver.isRequireHitchingTrailerOnLogin() && fromLogin) {
            // Only a driver who must hitch at login and came from the login flow gets the
            // proceed-without-trailer info dialog, which receives the origin flags and driver id.
            Bundle bundle = new Bundle();
            bundle.putBoolean("DIALOG_FROM_LOGIN_CONTROLLER", fromLogin);
            bundle.putBoolean("DIALOG_FROM_START_WORK_CONTROLLER", fromStartWork);
            bundle.putLong("DRIVER_ID", driverId);
            EventBroadcaster.showInfoDialogInContextWithBundle(getContext(), DialogInfoType.PROCEED_WITHOUT_TRAILER, bundle);
        }

        // As on the positive path, cancelling also completes a current HITCH_TRAILER stage.
        StartWorkController startWorkController = DriverSession2.getStartWorkController(driver);
        if (startWorkController != null && startWorkController.isCurrentStage(StartWorkController.Stage.HITCH_TRAILER)) {
            startWorkController.markStageCompleted(StartWorkController.Stage.HITCH_TRAILER);
        }

        Bundle resultBundle = new Bundle();
        resultBundle.putBoolean("CANCEL_BUTTON_RESULT", true);
        return resultBundle;
    }

    @Override
    protected void onNeutral() {
        // log out the session and report the login result
        RequestDispatcher.forNoDriver(new SocketRequest()
                .setCallType(SocketRequest.CallType.STORED_PROCEDURE)
                .setFunctionName("GPS.ANDROID_LOGOUT")
                .addArgument(DriverSession2.getSessionId(), "SESSION_ID"))
                .dispatch();
        // Posts LOGIN_RESULT with code 0, not as co-driver, as soon as the logout request has been
        // dispatched.
        EventBus.post("LOGIN_RESULT",
                "LOGIN_AS_CODRIVER", false,
                "LOGIN_RESULT_CODE", 0);
        dismiss();
    }

    @Override
    protected boolean isInputValid() {
        // Validation also resolves the trailer: selectedTrailer is overwritten, and validation
        // fails when nothing can be resolved.
        selectedTrailer = createTitleView();
        return selectedTrailer != null;
    }

    @Nullable
    private Trailer createTitleView() {
        // Position 0 is the create-new entry, so position p maps to trailers.get(p - 1); for
        // example, position 2 selects the second trailer.
        if (ClientUtils.isNotEmpty(trailers) && trailerDropdown.getSelectedPosition() > 0) {
            return trailers.get(trailerDropdown.getSelectedPosition() - 1);
        }
        // Otherwise the typed name is used once the input validates; it is trimmed and compared
        // exactly with existing names before a new Trailer with that name and driver id is built.
        if (customTrailerInput.validate()) {
            String trailerName = customTrailerInput.getText().trim();
            if (ClientUtils.isNotEmpty(trailers)) {
                // reuse an existing trailer with the same name
                for (Trailer trailer : trailers) {
                    if (trailer.getName().equals(trailerName)) {
                        return trailer;
                    }
                }
            }
            // trailer was not found, finally create it
            Trailer trailer = new Trailer();
            trailer.setName(trailerName);
            trailer.setDriverId(driverId);
            return trailer;
        }
        return null;
    }

    @Override
    public void bindViews(View layout) {
        trailerDropdown = layout.findViewById(R.id.dialog_hitch_trailer_dropdown);
        separatorView = layout.findViewById(R.id.dialog_hitch_trailer_separator);
        customTrailerInput = layout.findViewById(R.id.dialog_hitch_trailer_custom);
        // setupContent runs here, after the views are found and before the superclass binding; it
        // iterates trailers, so readArguments must already have filled that list.
        setupContent();
        super.bindViews(layout);
    }

    @Override
    public void readArguments(Bundle arguments) {
        if (arguments != null) {
            shouldHitch = arguments.getBoolean("SHOULD_HITCH_ARG", false);
            // DRIVER_ID falls back to the session's current driver id, or to 0 when there is none.
            driverId = arguments.getLong("DRIVER_ID", DriverSession2.getCurrentDriverId() != null ? DriverSession2.getCurrentDriverId() : 0);
            fromLogin = arguments.getBoolean("DIALOG_FROM_LOGIN_CONTROLLER", false);
            fromStartWork = arguments.getBoolean("DIALOG_FROM_START_WORK_CONTROLLER", false);
            shouldFillDvir = arguments.getBoolean("SHOULD_FILL_DVIR_AFTER_HITCH_ARG", false);
        }
        // An id of 0, from the argument or the fallback, is replaced by the current driver's id
        // when the session has one.
        if (driverId == 0 && DriverSession2.getCurrentDriverId() != null) {
            driverId = DriverSession2.getCurrentDriverId();
        }
        if (driver == null) {
            driver = DriverSession2.getDriverByLegacyId(driverId);
        }
        // driver and trailers are loaded only once, so later readArguments calls keep the first
        // values.
        if (trailers == null) {
            trailers = Trailer.getAllTrailers(driverId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("SHOULD_HITCH_ARG", shouldHitch);
        outState.putLong("DRIVER_ID", driverId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setupContent() {
        if (this.driver == null) {
            this.driver = DriverSession2.getDriverByLegacyId(driverId);
        }
        // Drivers required to hitch get a logout button and a no-trailer negative button from
        // login, and plain cancel otherwise. The dropdown title asks for confirmation when their
        // car already has a hitched trailer.
        if (driver != null && driver.isRequireHitchingTrailerOnLogin()) {
            if (fromLogin) {
                neutralButtonResId = R.string.logout;
            }
            if (fromLogin) {
                negativeButtonResId = R.string.no_trailer;
            } else {
                negativeButtonResId = R.string.cancel;
            }
            if (this.driver.getCar().getHitchedTrailer() != null) {
                trailerDropdown.setTitle(R.string.confirm_selected_trailer);
            } else {
                trailerDropdown.setTitle(R.string.select_trailer_description);
            }
            // The title asks for confirmation when a trailer was hitched at construction time.
            if (initialTrailer == null) {
                titleResId = R.string.select_trailer;
            } else {
                titleResId = R.string.confirm_trailer;
            }
        } else {
            // Without the requirement, no negative or neutral button is set here.
            titleResId = R.string.select_trailer;
            trailerDropdown.setTitle(R.string.select_trailer_description);
        }
        customTrailerInput.setOnEditorActionListener(this::onEditorAction);

        // controlling dropdown and editor visibility
        ArrayList<String> dropdownStrings = new ArrayList<>();
        // Entry 0 is the create-new option, and trailer names follow in list order, which the p -
        // 1 mapping in createTitleView relies on.
        dropdownStrings.add(getString(R.string.create_new_trailer));
        for (Trailer trailer : trailers) {
            String trailerName = trailer.getName();
            dropdownStrings.add(trailerName);
            // select trailer
            if (initialTrailer != null && initialTrailer.getName().equals(trailerName)) {
                // Preselects the trailer whose name equals the initially hitched one; with
                // duplicate names, the last match wins.
                selectedTrailer = trailer;
            }
        }
        trailerDropdown.setSpinnerStrings(dropdownStrings);
        if (selectedTrailer != null) {
            trailerDropdown.setSelection(selectedTrailer.getName());
        }
        trailerDropdown.setOnItemSelectedListener(this::onDropDownChanged);

        // The custom name input shows only while position 0 is selected, and the dropdown is
        // hidden when the driver has no trailers.
        if (ClientUtils.isNotEmpty(trailers)) {
            // do select trailer from predefined list
            trailerDropdown.setVisibility(View.VISIBLE);

            // select own trailer
            if (trailerDropdown.getSelectedPosition() < 1) {
                separatorView.setVisibility(View.VISIBLE);
                customTrailerInput.setVisibility(View.VISIBLE);
            } else {
                separatorView.setVisibility(View.GONE);
                customTrailerInput.setVisibility(View.GONE);
            }
        } else {
            // select own trailer
            separatorView.setVisibility(View.GONE);
            trailerDropdown.setVisibility(View.GONE);
        }
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Done on the keyboard submits like the positive button; returning false leaves other
        // actions to the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // submit as if the positive button was pressed
            onPositiveClicked();
            return true;
        } else {
            return false;
        }
    }

    /**
     * called after dds selection changed
     */
    private void onDropDownChanged(String value, int position) {
        // Position 0 reveals the name input; any other position hides it along with the separator.
        if (position == 0) {
            // own trailer
            separatorView.setVisibility(View.VISIBLE);
            customTrailerInput.setVisibility(View.VISIBLE);
        } else {
            // from list, hide separator and editor
            separatorView.setVisibility(View.GONE);
            customTrailerInput.setVisibility(View.GONE);
            createTitleView();
        }
    }
}
