/*
 * Shows vehicles in a RecyclerView as three kinds of rows chosen by view type: 12 for a vehicle,
 * 10 for an action label (wireless connection or manual selection), and 14 for an empty-state
 * message; any other type goes to the base adapter. The adapter keeps a single selected row: a tap
 * stores it in selectedItem and selectedCar, and findSelectedCar resolves it again from the
 * current items by car equality or, failing that, by the car name remembered by
 * VehicleListFragment. The wirelessConnecting and manualSelecting flags drive the label rows,
 * which show a progress bar while set and are rebound whenever a setter changes them. Favorite car
 * ids and the inspection permission are read once from the session driver at construction.
 */
package com.valnovo.mobileclient.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.fragment.VehicleListFragment;
import com.valnovo.mobileclient.logs.EventLogQuery;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;

import java.util.List;

/**
 * Adapter to populate the list of vehicles
 */
public class VehicleListAdapter extends DateSectionAdapter<VehicleListAdapter.VehicleListItem> {

    /**
     * Car to reselect when items change; findSelectedCar matches it with equals.
     */
    private Car selectedCar;
    /**
     * Selected row object, compared by identity in applyBackground, so the highlight follows this
     * exact instance.
     */
    private VehicleListItem selectedItem;
    private boolean wirelessConnecting;
    private boolean manualSelecting;
    private View.OnClickListener wirelessClickListener;
    /**
     * Ids of cars linked to the current driver in the event log, used to show the star icon; null
     * when no driver was in session at construction.
     */
    private List<Long> favoriteCarIds;
    private boolean dvirInspectionAllowed;

    public VehicleListAdapter(FilterListener filterListener, View.OnClickListener wirelessClickListener) {
        super(false, null,
                true, filterListener);
        this.wirelessClickListener = wirelessClickListener;
        // When no driver is in session, favoriteCarIds stays null and dvirInspectionAllowed stays
        // false, so inspection icons are hidden.
        Driver currentDriver = DriverSession2.getCurrentDriver();
        if (currentDriver != null) {
            this.favoriteCarIds = EventLogQuery.listCarIdsForDriver(currentDriver);
            this.dvirInspectionAllowed = currentDriver.isDvirInspectionAllowed();
        }
    }

    /**
     * Setting the flag rebinds only label rows, so the wireless label swaps its icon for a
     * progress bar or back.
     */
    public void setWirelessConnecting(boolean wirelessConnecting) {
        this.wirelessConnecting = wirelessConnecting;
        refreshLabels();
    }

    public void setManualSelecting(boolean manualSelecting) {
        this.manualSelecting = manualSelecting;
        refreshLabels();
    }

    /**
     * Walks all items and notifies each row of type 10 on its own, so vehicle rows are not
     * rebound.
     */
    private void refreshLabels() {
        if (ClientUtils.isNotEmpty(getItems())) {
            for (int i = 0; i < getItems().size(); i++) {
                VehicleListItem item = getItems().get(i);
                // 10 is the label view type
                if (item.viewType == 10) {
                    notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public void refresh() {
        // The selection is resolved before the base refresh runs.
        findSelectedCar();
        super.refresh();
    }

    /**
     * Clears the cached row first so findSelectedCar searches the items for the new car instead of
     * returning the old row. A null car falls through to the name lookup.
     */
    public void setSelectedCar(Car car) {
        selectedItem = null;
        selectedCar = car;
        findSelectedCar();
    }

    /**
     * Returns the cached row's car without checking that it is still in the list. Otherwise it
     * searches items by car equality, then by the name remembered by VehicleListFragment, caching
     * the first match. For example, after a reload that creates new Car objects, equals may fail
     * but a car with the same name as before is still picked. Returns null when nothing matches or
     * there are no items.
     */
    public Car findSelectedCar() {
        if (selectedItem != null) return selectedItem.getCar();

        //find car in items
        if (selectedCar != null && ClientUtils.isNotEmpty(getItems())) {
            for (VehicleListItem item : getItems()) {
                if (selectedCar.equals(item.getCar())) {
                    selectedItem = item;
                    return selectedItem.getCar();
                }
            }
        }

        //find car in items that has the same name as was selected previously
        String selectedCarName = VehicleListFragment.getSelectedCarName();
        if (ClientUtils.isNotBlank(selectedCarName) && ClientUtils.isNotEmpty(getItems())) {
            for (VehicleListItem item : getItems()) {
                // Label and empty rows have no car and are skipped here.
                if (item.getCar() != null && selectedCarName.equals(item.getCar().getName())) {
                    selectedItem = item;
                    return selectedItem.getCar();
                }
            }
        }

        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Maps view types to layouts: 12 to the vehicle row, 10 to the label card, 14 to the empty
        // message. Anything else is built by the base adapter.
        return viewType == 12 ?
                new VehicleItemHolder(LayoutInflater.from(
                        viewGroup.getContext()).inflate(R.layout.fragment_vehicle_list_item, viewGroup, false)) :
                viewType == 10 ?
                        new VehicleLabelHolder(LayoutInflater.from(
                                viewGroup.getContext()).inflate(R.layout.fragment_vehicle_list_label, viewGroup, false)) :
                        viewType == 14 ?
                                new EmptyViewHolder(LayoutInflater.from(
                                        viewGroup.getContext()).inflate(R.layout.fragment_vehicle_list_emptyview, viewGroup, false)) :
                                super.onCreateViewHolder(viewGroup, viewType);
    }

    @Override
    protected void bindItem(RecyclerView.ViewHolder holder, VehicleListItem item) {
        // Dispatches on the holder class rather than the view type. Holders created by the base
        // adapter match none of these branches and are not bound here.
        if (holder instanceof VehicleItemHolder) {
            VehicleItemHolder itemHolder = (VehicleItemHolder) holder;
            itemHolder.bind(item);
        } else if (holder instanceof VehicleLabelHolder) {
            VehicleLabelHolder labelHolder = (VehicleLabelHolder) holder;
            labelHolder.bind(item);
        } else if (holder instanceof EmptyViewHolder) {
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
            emptyViewHolder.bind(item);
        }
    }


    /**
     * Row model shared by all three view types. Vehicle rows carry a car; label and empty rows use
     * isWirelessConnection to pick which variant they show.
     */
    public static class VehicleListItem extends AdapterItem {
        String description;
        Car car;
        boolean hasBluetooth;
        boolean hasCradlepoint;
        boolean isWirelessConnection;

        /**
         * clickable starts false in every constructor and is changed only by select and deselect.
         */
        public VehicleListItem(int vt) {
            super(vt);
            clickable = false;
        }

        public VehicleListItem(int vt, boolean isWirelessConnection) {
            super(vt);
            this.isWirelessConnection = isWirelessConnection;
            clickable = false;
        }

        public VehicleListItem(Car car) {
            super(12);
            this.car = car;
            clickable = false;
        }

        public void select() {
            clickable = true;
        }

        public void deselect() {
            clickable = false;
        }


        /**
         * Requires a car, so it applies only to vehicle rows built with one.
         */
        @Override
        int getKey() {
            return car.getServerId();
        }

        /**
         * Prefers the car name, then the description, and falls back to an empty string so callers
         * never receive null.
         */
        public String getTitle() {
            if (car != null && car.getName() != null) {
                return car.getName();
            } else if (description != null) {
                return description;
            }
            return "";
        }

        /**
         * Rows without a car get Double.MAX_VALUE, which is larger than any real distance.
         */
        public Double getDistance() {
            return car != null ? car.getDistance_m() : Double.valueOf(Double.MAX_VALUE);
        }

        @Override
        public String toString() {
            // Empty rows of type 14 report "filter", like any type that is neither a vehicle nor a
            // label.
            if (viewType == 12) {
                return "" + getTitle();
            } else if (viewType == 10) {
                return "label";
            }
            return "filter";
        }

        public Car getCar() {
            return car;
        }

        public String getDescription() {
            return description;
        }

        public boolean isBluetooth() {
            return hasBluetooth;
        }

        public boolean isCradlepoint() {
            return hasCradlepoint;
        }

        public void setCar(Car car) {
            this.car = car;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setBluetooth(boolean hasBluetooth) {
            this.hasBluetooth = hasBluetooth;
        }

        public void setCradlepoint(boolean hasCradlepoint) {
            this.hasCradlepoint = hasCradlepoint;
        }
    }


    /**
     * Vehicle row; tapping it moves the selection highlight to this row.
     */
    private class VehicleItemHolder extends BaseViewHolder implements View.OnClickListener {

        private TextView titleView;
        private TextView descriptionView;
        private ImageView dvirIcon, starIcon, cmvIcon, deviceIcon;
        private View layoutView;

        VehicleItemHolder(View itemView) {
            super(itemView);
            layoutView = itemView.findViewById(R.id.vehicle_list_item_layout);
            titleView = (TextView) itemView.findViewById(R.id.vehicle_list_item_title);
            descriptionView = (TextView) itemView.findViewById(R.id.vehicle_list_item_description);
            starIcon = (ImageView) itemView.findViewById(R.id.vehicle_list_item_star_icon);
            dvirIcon = (ImageView) itemView.findViewById(R.id.vehicle_list_item_dvir_icon);
            cmvIcon = (ImageView) itemView.findViewById(R.id.vehicle_list_item_cmv_icon);
            deviceIcon = (ImageView) itemView.findViewById(R.id.vehicle_list_item_icon);
            itemView.setOnClickListener(this);
        }

        /**
         * Every view's visibility is set on each bind so a recycled holder does not keep icons
         * from its previous row.
         */
        void bind(VehicleListItem item) {
            Car car = item.getCar();
            Context context = itemView.getContext();

            applyIconTint();

            applyBackground(context, item);

            if (car != null) {
                titleView.setText(car.getName());

                // The inspection icon appears only when the session driver was allowed inspections
                // at construction.
                if (dvirInspectionAllowed) {
                    dvirIcon.setVisibility(View.VISIBLE);
                    dvirIcon.setImageDrawable(car.getIsIssueIcon(context));
                } else {
                    dvirIcon.setVisibility(View.GONE);
                }

                cmvIcon.setVisibility(View.VISIBLE);

                if (ClientUtils.isNotBlank(item.description)) {
                    descriptionView.setVisibility(View.VISIBLE);
                    descriptionView.setText(item.description);
                } else {
                    descriptionView.setVisibility(View.GONE);
                }

                // The server id is cast to long so contains compares Long with Long; a boxed
                // Integer would never equal a Long in the list.
                if (ClientUtils.isNotEmpty(favoriteCarIds) && favoriteCarIds.contains((long) car.getServerId())) {
                    starIcon.setVisibility(View.VISIBLE);
                } else {
                    starIcon.setVisibility(View.GONE);
                }

                cmvIcon.setImageDrawable(car.getIsCommercialIcon(context));

                titleView.setAlpha(1f);
            } else {
                descriptionView.setVisibility(View.GONE);
                dvirIcon.setVisibility(View.GONE);
                starIcon.setVisibility(View.GONE);
                cmvIcon.setVisibility(View.GONE);
                titleView.setText(item.description);
                titleView.setAlpha(0.5f);
            }

            // hasBluetooth takes precedence over hasCradlepoint when both are set, and only one
            // device icon is shown.
            if (item.hasBluetooth) {
                deviceIcon.setVisibility(View.VISIBLE);
                deviceIcon.setImageResource(R.drawable.ic_bluetooth_darkblue_24dp);
            } else if (item.hasCradlepoint) {
                deviceIcon.setVisibility(View.VISIBLE);
                deviceIcon.setImageResource(R.drawable.ic_cradlepoint_logo_24dp);
            } else {
                deviceIcon.setVisibility(View.GONE);
            }

        }

        private void applyIconTint() {
            // Tinting happens only in night mode and uses the theme's icon color on all three
            // status icons.
            if (FragmentHostActivity.nightMode) {
                int iconColor = ThemeResources.getThemeColor(getItemContext(), R.attr.icon_color);
                cmvIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
                deviceIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
                dvirIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            }
        }

        @SuppressWarnings("deprecation")
        private void applyBackground(Context context, VehicleListItem item) {
            // The selected row gets the highlighted theme color; other rows get the normal color
            // and the theme's divider drawable.
            if (selectedItem == item) {
                layoutView.setBackgroundDrawable(null);
                layoutView.setBackgroundColor(ThemeResources.getThemeColor(context, R.attr.background_highlighted_color));
            } else {
                layoutView.setBackgroundColor(ThemeResources.getThemeColor(context, R.attr.background_color));
                layoutView.setBackgroundDrawable(ThemeResources.getThemeDrawable(context, R.attr.background_resource_with_divider));
            }
        }

        @Override
        public void onClick(View v) {
            // Looks up the previous row's index before replacing selectedItem, then notifies both
            // the old and new positions so one loses the highlight and the other gains it. For
            // example, moving from row 3 to row 5 rebinds rows 3 and 5.
            int wasSelected = indexOfItem(selectedItem);
            int selected = getPosition();
            VehicleListItem item = getItemAt(selected);
            // Leaves the selection unchanged when no item exists at the holder's position.
            if (item == null) return;

            selectedItem = item;
            selectedCar = selectedItem.getCar();

            notifyItemChanged(wasSelected);
            notifyItemChanged(selected);
        }
    }


    /**
     * Action card for the wireless connection or manual selection. Its icon starts the action, and
     * a progress bar replaces the icon while the matching flag is set.
     */
    private class VehicleLabelHolder extends BaseViewHolder {
        private TextView titleView;
        private ImageView iconView;
        private ProgressBar progressView;

        VehicleLabelHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.fragment_vehicle_list_label_title);
            iconView = (ImageView) itemView.findViewById(R.id.fragment_vehicle_list_label_icon);
            progressView = (ProgressBar) itemView.findViewById(R.id.fragment_vehicle_list_label_progress);
            // The white tint is applied once when the holder is created, since it does not depend
            // on the bound item.
            iconView.setColorFilter(getColorRes(R.color.white), PorterDuff.Mode.SRC_ATOP);
            progressView.getIndeterminateDrawable().setColorFilter(getColorRes(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }

        void bind(VehicleListItem item) {
            if (item.isWirelessConnection) {
                titleView.setText(R.string.wireless_connection);
                // The wireless icon becomes INVISIBLE and keeps its space, whereas the manual icon
                // below becomes GONE. The click listener is attached only in the idle branch.
                if (wirelessConnecting) {
                    progressView.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.INVISIBLE);
                } else {
                    iconView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                    iconView.setOnClickListener(this::onWirelessClick);
                }
                itemView.setBackgroundResource(R.drawable.card_bg_darkblue);
            } else {
                titleView.setText(R.string.select_manually);
                if (manualSelecting) {
                    progressView.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.GONE);
                } else {
                    iconView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                    iconView.setOnClickListener(this::onManualClick);
                }
                itemView.setBackgroundResource(R.drawable.card_bg_accent);
            }
        }

        /**
         * Marks the wireless label as busy and rebinds it, then forwards the click to the listener
         * given at construction, if any.
         */
        private void onWirelessClick(View v) {
            setWirelessConnecting(true);
            if (wirelessClickListener != null)
                wirelessClickListener.onClick(v);
        }

        /**
         * Marks the manual label as busy and asks the server for the current driver's car list.
         * Neither click handler clears its flag; that is done through the public setters.
         */
        private void onManualClick(View v) {
            setManualSelecting(true);
            FleetServerRequests.downloadCarList(DriverSession2.getCurrentDriver());
        }
    }

    /**
     * The whole inflated view is the TextView, and the image is drawn above the message.
     */
    private class EmptyViewHolder extends BaseViewHolder {
        private TextView messageView;

        EmptyViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView;
        }

        void bind(VehicleListItem item) {
            // Wireless empty rows and plain empty rows each choose their own image and message.
            Drawable icon = getDrawableRes(item.isWirelessConnection ?
                    R.drawable.emptyview_nowireless_grey500_102x58dp : R.drawable.emptyview_novehicles_grey500_102x58dp);
            icon.setColorFilter(getPixelSize(R.attr.icon_color), PorterDuff.Mode.SRC_ATOP);
            messageView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            messageView.setText(item.isWirelessConnection ?
                    R.string.np_connections_available : R.string.no_vehicles);
        }
    }

    /**
     * Returns the cached selection as is; it may be null before any tap or match.
     */
    public VehicleListItem getSelectedItem() {
        return selectedItem;
    }
}
