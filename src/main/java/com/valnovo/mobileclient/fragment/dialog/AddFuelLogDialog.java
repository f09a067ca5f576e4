/*
 * Creates a new fuel log entry or edits an existing one, with edit mode meaning an original entry
 * was found by its local id. readArguments restores the working entry, loads the original, fills
 * the state options and, for a fresh start, copies the original into a new working entry.
 * bindViews sets the grid's column count and the fuel-type list; setupContent fills every view
 * from the entry, then attaches listeners that write each change back into the entry and re-run
 * validation. On confirm, buildResult stamps driver, vehicle, location and fill-up time onto the
 * entry, saves it locally, sends it to the fleet server, and returns it with the edit flag.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.adapter.FuelLogAdapter;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.FuelLogEntry;
import com.valnovo.mobileclient.model.form.Option;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.service.GpsLocationService;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.values.VolumeUnit;
import com.valnovo.mobileclient.view.StandardCalendarView;
import com.valnovo.mobileclient.view.StandardDropDown;
import com.valnovo.mobileclient.view.StandardInputText;
import com.valnovo.mobileclient.view.StandardPhotoTaker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class AddFuelLogDialog extends BaseDialog {
    private static final String TAG = "com.valnovo.mobileclient.fragment.dialog.f";

    private StandardInputText volumeInput;
    private StandardInputText priceInput;
    private RecyclerView fuelLogRecycler;
    private StandardDropDown stateDropDown;
    private StandardCalendarView dateView;
    private GridLayout gridLayout;
    private StandardPhotoTaker receiptPhoto;

    private FuelLogEntry originalEntry;
    private FuelLogEntry entry;
    /**
     * Fixed at construction from the current driver's default unit, or GALLON without a driver; it
     * decides whether volume input is stored as gallons or liters.
     */
    private VolumeUnit volumeUnit;
    private FuelLogAdapter fuelLogAdapter;

    /**
     * Position 0 is a "choose" option with a null value, followed by one option per AmericaStates;
     * a dropdown position indexes this list directly.
     */
    private List<Option> stateOptions = new ArrayList<>();

    public AddFuelLogDialog() {
        this.contentLayoutId = R.layout.dialog_fragment_add_fuel_log;
        this.cancelable = true;

        Driver driver = DriverSession2.getCurrentDriver();
        if (driver != null) {
            volumeUnit = VolumeUnit.fromValue(driver.getDefaultVolumeUnit());
        } else {
            volumeUnit = VolumeUnit.GALLON;
        }
    }

    @Override
    public void readArguments(Bundle arguments) {
        if (arguments != null) {
            // Filled only while null, so a working entry already held is kept.
            if (entry == null) {
                entry = (FuelLogEntry) arguments.getSerializable("FUEL_LOG_PRIM");
            }
            if (originalEntry == null) {
                // Defaults to -1 when the key is absent; the id is copied onto the restored
                // working entry only when it is 0 or more.
                long originalEntryId = arguments.getLong("FUEL_LOG_ID", -1);
                originalEntry = FuelLogEntry.getByLocalId(originalEntryId);
                if (entry != null && originalEntryId >= 0) {
                    entry.setId(originalEntryId);
                }
            }
        }

        // Example: with an original entry the labels are the edit title and "save"; without one,
        // the plain title and "add".
        titleResId = findErrorOffset() ? R.string.edit_fuel_logs_title: R.string.fuel_logs_title;
        positiveButtonResId = findErrorOffset() ? R.string.save : R.string.add;

        // The empty check stops repeated readArguments calls from adding the options twice.
        if (ClientUtils.isEmpty(stateOptions)) {
            stateOptions.add(new Option(null, getString(R.string.choose)));
            for (FuelLogEntry.AmericaStates state : FuelLogEntry.AmericaStates.values()) {
                stateOptions.add(new Option(state.getCode(), state.getDescription()));
            }
        }

        // A new working entry copies the original's values and id; a server id of -1 becomes -2.
        if (entry == null) {
            entry = new FuelLogEntry();

            if (originalEntry != null) {
                entry.applyValues(originalEntry);
                entry.setId(originalEntry.getId());
                if (entry.getServerId() == -1){
                    entry.setServerId(-2);
                }
            }

            // Set for new and edited entries alike, only when the working entry is created here.
            entry.setWaitingForSaveInServer(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (originalEntry != null) {
            // Only the original's id is stored, and readArguments reloads the original by it; the
            // working entry is stored whole.
            outState.putLong("FUEL_LOG_ID", originalEntry.getId());
        }
        outState.putSerializable("FUEL_LOG_PRIM", entry);
    }

    @Override
    protected Bundle buildResult() {
        // The local save and server request happen here, before the result bundle is built.
        scheduleScrollToError();
        // The entry goes under FUEL_LOG_PRIM and the edit-mode flag under ITS_EDIT.
        return ClientUtils.toBundle(
                "FUEL_LOG_PRIM",
                entry,
                "ITS_EDIT",
                findErrorOffset());
    }

    @Override
    public void bindViews(View rootView) {
        volumeInput = rootView.findViewById(R.id.fuel_log_add_volume);
        priceInput = rootView.findViewById(R.id.fuel_log_add_price);
        dateView = rootView.findViewById(R.id.fuel_log_add_date);
        stateDropDown = rootView.findViewById(R.id.fuel_log_add_state);
        receiptPhoto = rootView.findViewById(R.id.fuel_log_photo_of_receipt);
        gridLayout = rootView.findViewById(R.id.fuel_logs_gridlayout);
        fuelLogRecycler = rootView.findViewById(R.id.fuel_logs_recycler_view);

        // fuelLogAdapter is created in this step, and setupContent uses it, so bindViews must run
        // before setupContent.
        fixLayoutHeight();
        super.bindViews(rootView);
    }

    private void fixLayoutHeight() {
        if (getContext() == null) {
            return;
        }

        int dpi = ClientUtils.getColumnCount(getContext(), 300);
        // Clamped to 1 or 2 columns. Example: a count of 3 gives 2, and 0 gives 1.
        int copiesNumber = Math.max(1, Math.min(2, dpi));

        gridLayout.setColumnCount(copiesNumber);

        if (copiesNumber > 1) {
            // Side margins are needed only when fields sit in two columns.
            buildDialog(getContext());
        }

        fuelLogAdapter = new FuelLogAdapter(getContext());
        // -1 means no fuel type is selected.
        fuelLogAdapter.selectedIndex = -1;

        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(fuelLogRecycler.getLayoutParams());
        // The list spans every column and is centered.
        layoutParams.columnSpec = GridLayout.spec(0, copiesNumber);
        layoutParams.setGravity(Gravity.CENTER);
        fuelLogRecycler.setLayoutParams(layoutParams);

        fuelLogRecycler.setLayoutManager(fuelLogAdapter.createLayoutManager(getContext()));

        fuelLogRecycler.setHasFixedSize(true);

        fuelLogRecycler.setAdapter(fuelLogAdapter);

        scrollToTop();
    }

    @Override
    public void setupContent() {
        createTitleView();
        handleBackgroundClick();
    }

    private void buildDialog(Context context) {
        int margin = ClientUtils.dpToPx(context, 8);

        // Child 0 is left untouched. From child 1 on, odd indices get an 8 dp right margin and
        // even indices an 8 dp left margin; for example, child 1 gets a right margin and child 2 a
        // left one.
        for (int i = 1; i < gridLayout.getChildCount(); i++) {
            View view = gridLayout.getChildAt(i);
            GridLayout.LayoutParams params = (GridLayout.LayoutParams) view.getLayoutParams();

            if (i % 2 == 0) {
                params.setMargins(margin, 0, 0, 0);
            } else {
                params.setMargins(0, 0, margin, 0);
            }

            view.requestLayout();
        }
    }

    public void createTitleView() {
        final Context context = volumeInput.getContext();
        int messageContainerWidth = fuelLogRecycler.getMeasuredWidth();

        // Volume is shown in the driver's unit; a unit other than GALLON or LITER leaves the field
        // empty.
        if (entry.getGallons() != null) {
            if (volumeUnit == VolumeUnit.GALLON) {
                volumeInput.getEditText().setHint(R.string.fuel_log_volume_hint_gal);
                volumeInput.setText(entry.getGallons().toString());
            } else if(volumeUnit == VolumeUnit.LITER) {
                volumeInput.getEditText().setHint(R.string.fuel_log_volume_hint_liters);
                volumeInput.setText(entry.getLiters().toString());
            }
        }

        if (entry.getPrice() != null) {
            priceInput.setText(entry.getPrice().toString());
        }

        // Without a stored fill-up time the picker starts at now.
        if (entry.getFillupTimestamp() != null) {
            dateView.setTimestamp(entry.getFillupTimestamp());
        } else {
            dateView.setToNow();
        }

        // A stored fuel type selects the list item; otherwise any adapter selection is copied into
        // the entry.
        if (entry.getFuelType() != null){
            fuelLogAdapter.setSelectedIndex(entry.getFuelType());
        } else if (fuelLogAdapter.selectedIndex >= 0){
            entry.setFuelType(fuelLogAdapter.selectedIndex);
        }

        // A local photo path wins; otherwise a non-zero blob id shows the "no image" placeholder,
        // which the download listener can replace.
        if (entry.getImageUriString() != null){
            receiptPhoto.setImageString(entry.getImageUriString());
        } else if (ClientUtils.isNotZero(entry.getBlobId())){
            receiptPhoto.setImageString("no image");
        }

        stateDropDown.setSpinnerOptions(stateOptions);

        // The stored state code is matched to its description to select it in the dropdown.
        if (entry.getState() != null) {
            for (FuelLogEntry.AmericaStates state : FuelLogEntry.AmericaStates.values()) {
                if (entry.getState().equals(state.getCode())) {
                    stateDropDown.setSelection(state.getDescription());
                    break;
                }
            }
        } else {
            // With no state set, the current location is reverse-geocoded. The first result's
            // admin area picks the dropdown index, and that option's value is stored only when the
            // index is 0 or more. On IOException the trace is printed and the state stays null.
            if (GpsLocationService.getCurrentLocation() != null) {
                Geocoder gcd = new Geocoder(context, Locale.getDefault());

                try {
                    List<Address> addresses = gcd.getFromLocation(
                            GpsLocationService.getCurrentLocation().getLatitude(),
                            GpsLocationService.getCurrentLocation().getLongitude(), 1);

                    if (addresses != null && !addresses.isEmpty()) {
                        int index = stateDropDown.setDescriptionOnUiThread(addresses.get(0).getAdminArea());
                        stateDropDown.setSelection(index);
                        if (index >= 0) {
                            entry.setState(stateOptions.get(index).getValue());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The fuel-type list's width and layout manager are rebuilt once content is filled, using
        // the width measured at the start.
        fuelLogAdapter.updateWidth(context, messageContainerWidth);
        fuelLogRecycler.setLayoutManager(fuelLogAdapter.createLayoutManager(context));
    }

    void handleBackgroundClick() {
        // Each listener below writes into the entry and then re-runs validation.
        stateDropDown.setOnItemSelectedListener((s, position) -> {
            onDropDownChanged(s, position);
        });

        ClientUtils.StringTextWatcher volumeTextWatcher = new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(String s) {
                // A comma is accepted as the decimal separator, so "12,5" is stored as 12.5.
                // Unparseable text stores null gallons.
                try {
                    if (volumeUnit == VolumeUnit.GALLON) {
                        entry.setGallons(Double.parseDouble(s.replace(",", ".")));
                    } else if (volumeUnit == VolumeUnit.LITER) {
                        entry.setLiters(Double.parseDouble(s.replace(",", ".")));
                    }
                } catch (NumberFormatException e) {
                    entry.setGallons(null);
                }
                isInputValid();
            }
        };

        volumeInput.setOnTextChangeListener(volumeTextWatcher);

        ClientUtils.StringTextWatcher priceTextWatcher = new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(String text) {
                try {
                    // Same comma handling as volume; unparseable text stores a null price.
                    entry.setPrice(Double.parseDouble(text.replace(",", ".")));
                } catch (NumberFormatException e) {
                    entry.setPrice(null);
                }
                isInputValid();
            }
        };

        priceInput.setOnTextChangeListener(priceTextWatcher);

        dateView.setCalendarChangeListener((calendar) -> {
            onCalendarChanged(calendar);
        });

        fuelLogAdapter.setSelectionListener((position) -> {
            postScrollToOffset(position);
        });

        receiptPhoto.setOnPhotoChangeListener((path) -> {
            onPhotoChanged(path);
        });

        receiptPhoto.setOnPhotoDownloadListener(new StandardPhotoTaker.PhotoDownloadListener() {
            @Override
            public boolean canDownload() {
                // A download is offered only for a non-zero blob id.
                return ClientUtils.isNotZero(entry.getBlobId());
            }

            @Override
            public void startDownload() {
                entry.downloadImage();
            }

            @Override
            public String getPhotoPath() {
                // The entry is re-read by server id, and its image path is copied into both the
                // working entry and the original.
                FuelLogEntry entry = FuelLogEntry.getByServerId(AddFuelLogDialog.this.entry.getServerId());
                if (originalEntry != null) {
                    originalEntry.setImageUriString(entry.getImageUriString());
                }
                AddFuelLogDialog.this.entry.setImageUriString(entry.getImageUriString());
                return entry.getImageUriString();
            }
        });
    }

    private void onDropDownChanged(String message, int position){
        // Position 0 maps to the null "choose" value, which validation then flags.
        entry.setState(stateOptions.get(position).getValue());
        isInputValid();
    }

    private void onCalendarChanged(Calendar calendar) {
        entry.setFillupTimestamp(calendar.getTimeInMillis());
        isInputValid();
    }

    private void postScrollToOffset(int position){
        entry.setFuelType(position);
        isInputValid();
    }

    private void onPhotoChanged(String newPhotoPath) {
        entry.setImageUriString(newPhotoPath);
        // A new photo clears the blob id, so the earlier server image is no longer linked.
        entry.setBlobId(null);
        isInputValid();
    }

    /**
     * True in edit mode, meaning an original entry was loaded.
     */
    public boolean findErrorOffset() {
        return originalEntry != null;
    }

    @Override
    public boolean isInputValid() {
        // Until okRequested is set, validation returns false without marking any field.
        if (!okRequested) {
            return false;
        }

        boolean valid = true;

        if (entry.getFuelType() == null) {
            // translucent red highlight for the missing fuel type
            fuelLogRecycler.setBackgroundColor(fuelLogRecycler.getContext().getResources().getColor(R.color.fw_red) & 0xdfffffff);
            valid = false;
        } else {
            fuelLogRecycler.setBackground(null);
        }

        if (entry.getState() == null) {
            stateDropDown.setError(R.string.choose);
            valid = false;
        } else {
            stateDropDown.clearError();
        }

        // An empty field fails; otherwise the text is parsed with a comma as the decimal point.
        // Example: "10000" and "0" pass, "10000,5" is too big, "-1" is wrong, and "abc" is wrong.
        if (ClientUtils.isEmpty(volumeInput)) {
            volumeInput.setError(R.string.field_cannot_be_empty);
            valid = false;
        } else {
            try {
                double volume = Double.parseDouble(volumeInput.getText().replace(",", "."));
                if (volume > 10000) {
                    volumeInput.setError(R.string.value_to_big_10k);
                    valid = false;
                } else if (volume < 0) {
                    volumeInput.setError(R.string.wrong_value);
                    valid = false;
                } else {
                    volumeInput.clearError();
                }
            } catch (Exception e) {
                volumeInput.setError(R.string.wrong_value);
                valid = false;
            }
        }

        // Price follows the same rules and limits as volume.
        if (ClientUtils.isEmpty(priceInput)) {
            priceInput.setError(R.string.field_cannot_be_empty);
            valid = false;
        } else {
            try {
                double price = Double.parseDouble(priceInput.getText().replace(",", "."));
                if (price > 10000) {
                    priceInput.setError(R.string.value_to_big_10k);
                    valid = false;
                } else if (price < 0) {
                    priceInput.setError(R.string.wrong_value);
                    valid = false;
                } else {
                    priceInput.clearError();
                }
            } catch (Exception e) {
                priceInput.setError(R.string.wrong_value);
                valid = false;
            }
        }

        return valid;
    }

    public void scheduleScrollToError() {
        Driver driver = DriverSession2.getCurrentDriver();

        // Without a driver nothing is saved or sent, but buildResult still returns the bundle.
        if (driver == null) {
            Log.e(TAG, "saveEntry: driver is null");
            return;
        }

        Double latitude = null;
        Double longitude = null;

        // Without a location fix, 0.0 is stored for both coordinates.
        if (GpsLocationService.getCurrentLocation() != null) {
            latitude = GpsLocationService.getCurrentLocation().getLatitude();
            longitude = GpsLocationService.getCurrentLocation().getLongitude();
        } else {
            latitude = 0.0;
            longitude = 0.0;
        }

        entry.setDriverId(driver.getId());
        entry.setVehicleId(driver.getCarId());
        entry.setLatitude(latitude);
        entry.setLongitude(longitude);
        // The fill-up time is taken from the picker at save time and replaces whatever the entry
        // held.
        entry.setFillupTimestamp(dateView.getTimestamp());

        // The entry is saved locally before the server request, and the returned id is logged.
        long entryId = entry.save();

        Log.i(TAG, "Fuel log entry " + (findErrorOffset() ? "edited" : "saved") + " with id: " + entryId);

        FleetServerRequests.insertFuelLog(entry, driver);
    }
}
