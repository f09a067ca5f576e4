/*
 * Binds fuel log entries into the rows of a date-sectioned list and adds one item view type to the
 * types DateSectionAdapter supplies. The volume unit is read once at construction from the current
 * driver's default, or is gallons when no driver is set, and every row shows its volume in that
 * unit. onCreateViewHolder inflates a FuelLogViewHolder for view type 1 and leaves other types to
 * the superclass. bindItem fills that holder from one entry, and clicks on the holder's edit
 * button go back through notifyItemClick with the row position.
 */
package com.valnovo.mobileclient.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.DateFormatter;
import com.valnovo.mobileclient.domain.FuelLogEntry;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.values.VolumeUnit;

public class FuelLogAdapter2 extends DateSectionAdapter<FuelLogEntry> {
    private static final String TAG = "com.valnovo.mobileclient.a.q";
    private final VolumeUnit volumeUnit;
    /**
     * Code of the last FuelType constant. bindItem uses an entry's stored type directly as an
     * index into FuelType.values(), so it first clamps the type to this value.
     */
    private int maxFuelTypeIndex = FuelLogEntry.FuelType.values()[FuelLogEntry.FuelType.values().length - 1].getCode();

    public FuelLogAdapter2(Context context) {
        super(false, context.getString(R.string.fuel_logs), true);
        // The unit is fixed for the adapter's life, so a later change to the driver's default unit
        // only shows in a newly built adapter.
        if (DriverSession2.getCurrentDriver() != null)
            volumeUnit = VolumeUnit.fromValue(DriverSession2.getCurrentDriver().getDefaultVolumeUnit());
        else volumeUnit = VolumeUnit.GALLON;

        // Adds extra space after the last row: 96 dp converted to pixels for this device.
        setBottomPadding(ClientUtils.dpToPx(context, 96));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is the fuel log row; DateSectionAdapter creates the holder for any other type.
        if (viewType == 1) {
            return new FuelLogViewHolder(LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.fragment_fuellog_item, parent, false));
        } else
            return super.onCreateViewHolder(parent, viewType);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void bindItem(RecyclerView.ViewHolder viewHolder, FuelLogEntry fuelLogEntry) {
        FuelLogViewHolder holder = (FuelLogViewHolder) viewHolder;
        FuelLogEntry.FuelType[] fuelTypes = FuelLogEntry.FuelType.values();


        Integer fuelType = fuelLogEntry.getFuelType();
        if (fuelType != null) {
            // An out-of-range code is logged and shown as the last fuel type instead of indexing
            // past the array. For example, if the last code is 5, a stored 7 displays as type 5. A
            // null type skips this block, so the icon and site text keep whatever the recycled
            // holder last showed.
            if (fuelType > maxFuelTypeIndex) {
                Log.e(TAG, "FragmentFuelLogsAdapter: fuelType is to big " + "(" + fuelType + " max (" + maxFuelTypeIndex + ")");
                fuelType = maxFuelTypeIndex;
            }
            holder.fuelIcon.setImageResource(fuelTypes[fuelType].getIcon());
            // Site text has two lines: the fuel type's description in bold, then the entry's
            // state.
            holder.siteText.setText(Html.fromHtml("<b>" + holder.fuelIcon.getContext().getString(fuelTypes[fuelType].getDescription()) + "</b><br/>" + fuelLogEntry.getState()));
        }
        String dateStr = DateFormatter.formatDate(fuelLogEntry.getFillupTimestamp());
        holder.dateText.setText(dateStr);
        // Only one status marker shows at a time. A server id of -3 shows only the incorrect
        // marker, an entry waiting for a server save shows only the update marker, and otherwise
        // both are hidden. Each branch sets both views because holders are recycled.
        if (fuelLogEntry.getServerId() == -3) {
            holder.updateButton.setVisibility(View.GONE);
            holder.incorrectButton.setVisibility(View.VISIBLE);
        } else if (fuelLogEntry.isWaitingForSaveInServer()) {
            holder.updateButton.setVisibility(View.VISIBLE);
            holder.incorrectButton.setVisibility(View.GONE);
        } else {
            holder.updateButton.setVisibility(View.GONE);
            holder.incorrectButton.setVisibility(View.GONE);
        }

        // The receipt icon appears when the entry has either a non-blank local image URI or a
        // nonzero blob id.
        if (ClientUtils.isNotBlank(fuelLogEntry.getImageUriString()) || ClientUtils.isNotZero(fuelLogEntry.getBlobId())) {
            holder.receiptIcon.setVisibility(View.VISIBLE);
        } else {
            holder.receiptIcon.setVisibility(View.GONE);
        }
        // The volume and cost cells each put a plain label line above a bold value, rendered
        // through Html.fromHtml.
        holder.volumeText.setText(Html.fromHtml(volumeUnit.getLabel() + "<br/>" + "<b>" + fuelLogEntry.getGallonsString(volumeUnit) + "</b>"));
        holder.priceText.setText(Html.fromHtml(holder.fuelIcon.getContext().getString(R.string.cost) + "<br/>" + "<b>" + fuelLogEntry.getPriceString() + "</b>"));

    }

    /**
     * Holds the row's views, looked up once per inflated layout, and tints four icon views with
     * the theme's icon_color attribute.
     */
    private class FuelLogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView fuelIcon;
        private final TextView dateText;
        private final TextView volumeText;
        private final TextView priceText;
        private final TextView siteText;
        private final ImageView receiptIcon;
        private final ImageView updateButton;
        private final ImageView incorrectButton;

        FuelLogViewHolder(View itemView) {
            super(itemView);
            fuelIcon = itemView.findViewById(R.id.fuel_icon);
            siteText = itemView.findViewById(R.id.refueling_site);
            dateText = itemView.findViewById(R.id.refuel_date);
            volumeText = itemView.findViewById(R.id.refuel_volume);
            priceText = itemView.findViewById(R.id.refuel_price);
            receiptIcon = itemView.findViewById(R.id.refuel_receipt_view);
            updateButton = itemView.findViewById(R.id.refuel_update_button);
            incorrectButton = itemView.findViewById(R.id.refuel_incorrect_button);

            // These two views are only tinted here, and the edit button is wired to a listener, so
            // neither needs a field.
            ImageView editButton = itemView.findViewById(R.id.refuel_edit_button);
            ImageView dateIcon = itemView.findViewById(R.id.refuel_date_icon);

            editButton.setColorFilter(ThemeResources.getThemeColor(itemView.getContext(), R.attr.icon_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
            receiptIcon.setColorFilter(ThemeResources.getThemeColor(itemView.getContext(), R.attr.icon_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
            fuelIcon.setColorFilter(ThemeResources.getThemeColor(itemView.getContext(), R.attr.icon_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
            dateIcon.setColorFilter(ThemeResources.getThemeColor(itemView.getContext(), R.attr.icon_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
            // Only the edit button reports clicks; this holder sets no listener on the rest of the
            // row.
            editButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports the click on the edit button together with this holder's adapter position.
            FuelLogAdapter2.this.notifyItemClick(v, getAdapterPosition());
        }
    }
}
