/*
 * Grid picker that shows every FuelLogEntry.FuelType with its icon and description. When it is
 * built, it preselects the fuel type stored in the last fuel log for the current driver's car,
 * then works out the column count from the screen width and an 80dp item width. onBindViewHolder
 * shows the selected icon at full size and opacity and dims the others, then sets left margins so
 * the items are spaced out and the last, partly filled row is centred. A click moves the
 * selection, redraws the old and new cells and sends the fuel type's code to the listener.
 */
package com.valnovo.mobileclient.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.FuelLogEntry;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.ViewAnimationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FuelLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Adapter positions are indexes into this list, which follows the enum's declaration order.
     */
    private final List<FuelLogEntry.FuelType> fuelTypes = new ArrayList<>(Arrays.asList(FuelLogEntry.FuelType.values()));
    public int selectedIndex = -1;
    private int previousIndex = -1;
    private int columnCount;
    private FuelTypeSelectionListener selectionListener;
    private int screenWidth;
    /**
     * Index of the first item in the last, partly filled row; items from here on are offset to
     * centre that row.
     */
    private int fullRowEnd;
    private int partialRowOffset;
    private int sideMargin;

    public FuelLogAdapter(Context context) {
        Driver driver = DriverSession2.getCurrentDriver();
        // previousIndex still holds its initial -1 here, so this branch runs whenever a driver is
        // in session.
        if (previousIndex < 0 && driver != null) {
            FuelLogEntry lastFuelLog = FuelLogEntry.fetchLastFuelLogForVehicle(driver.getCarId());

            if ((lastFuelLog != null) && (lastFuelLog.getFuelType() != null)) {
                // Both fields take the stored fuel type value, and onBindViewHolder compares that
                // value with adapter positions.
                previousIndex = lastFuelLog.getFuelType();
                selectedIndex = lastFuelLog.getFuelType();
            }
        }
        recalculateLayout(context);
    }

    private int computeColumnCount(Context context, int itemWidthDp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // Dividing by density turns pixels into dp: 1080px at density 3 is 360dp, and 360 / 80
        // truncates to 4 columns.
        if (screenWidth == 0) screenWidth = metrics.widthPixels;
        return (int) ((screenWidth / metrics.density) / itemWidthDp);
    }

    public void setSelectedIndex(int fuelTypeId) {
        this.selectedIndex = fuelTypeId;
    }

    public GridLayoutManager createLayoutManager(Context context) {
        // The span count is read when this is called, so it uses the column count from the most
        // recent recalculateLayout.
        return new GridLayoutManager(context, columnCount);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View fuelView = inflater.inflate(R.layout.dialog_fuellog_recyclerview_item, parent, false);
        return new FuelTypeViewHolder(fuelView);
    }

    /**
     * Replaces the display width with the width passed in, in pixels, and then rebinds every cell
     * so the new margins take effect.
     */
    public void updateWidth(Context context, int width) {
        screenWidth = width;
        recalculateLayout(context);
        notifyDataSetChanged();
    }

    private void recalculateLayout(Context context) {
        int itemWidthDp = 80;
        int px = ClientUtils.dpToPx(itemWidthDp);

        columnCount = computeColumnCount(context, itemWidthDp);

        int rawCount = fuelTypes.size();
        // Example: with 6 fuel types and 4 columns, rem is 2, fullRowEnd is 4, and with px of 240
        // the offset is (4 - 2) * 240 / 2 = 240. When rem is 0, fullRowEnd equals the item count
        // and no item gets the offset.
        int rem = rawCount % columnCount;

        // Split into two zones: Full Rows and Last (Partial) Row
        fullRowEnd = rawCount - rem;

        // Calculate the offset needed to center the last row
        // (Total cols - items in last row) * item_width / 2 -> (centering logic)
        partialRowOffset = ((columnCount - rem) * px) / 2;

        // Calculate standard spacing logic
        sideMargin = ((screenWidth - (px * columnCount)) / columnCount) / 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FuelLogEntry.FuelType fuelType = fuelTypes.get(position);
        FuelTypeViewHolder fuelViewHolder = (FuelTypeViewHolder) holder;
        fuelViewHolder.labelView.setText(fuelType.getDescription());
        fuelViewHolder.iconView.setImageResource(fuelType.getIcon());
        // With nothing selected, the value loaded from the last fuel log is used.
        if (selectedIndex < 0) { selectedIndex = previousIndex; }
        if (position == selectedIndex) {
            // With animations off the final state is applied at once; otherwise the icon animates
            // to it over 300ms.
            if (!ViewAnimationHelper.animationsEnabled) {
                fuelViewHolder.iconView.setScaleX(1.0F);
                fuelViewHolder.iconView.setScaleY(1.0F);
                fuelViewHolder.iconView.setAlpha(1.0F);
            } else {
                fuelViewHolder.iconView.animate()
                        .setDuration(300)
                        .setInterpolator(new DecelerateInterpolator())
                        .alpha(1.0F)
                        .scaleX(1.0F)
                        .scaleY(1.0F);
            }
        } else {
            if (!ViewAnimationHelper.animationsEnabled) {
                fuelViewHolder.iconView.setScaleX(0.8F);
                fuelViewHolder.iconView.setScaleY(0.8F);
                fuelViewHolder.iconView.setAlpha(0.3F);
            } else {
                fuelViewHolder.iconView.animate()
                        .setDuration(300)
                        .setInterpolator(new DecelerateInterpolator())
                        .alpha(0.3F)
                        .scaleX(0.8F)
                        .scaleY(0.8F);
            }
        }

        // --- APPLY MARGINS FOR CENTERING ---
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        int currentPos = holder.getLayoutPosition();

        // With the numbers above, items 4 and 5 get a left margin of 240 + 15 = 255, and all other
        // items get 15.
        if (currentPos >= fullRowEnd) {
            // Last Row: Apply calculated offset to center items
            params.setMargins(partialRowOffset + sideMargin, 0, 0, 0);
        } else {
            // Full Rows: Standard spacing
            params.setMargins(sideMargin, 0, 0, 0);
        }

        holder.itemView.setLayoutParams(params);
        holder.itemView.requestLayout(); // Force layout update
    }

    @Override
    public int getItemCount() {
        return fuelTypes.size();
    }

    public void setSelectionListener(FuelTypeSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public interface FuelTypeSelectionListener {
        void selectionIsExecuted(int fuelTypeId);
    }

    private class FuelTypeViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView labelView;

        FuelTypeViewHolder(View fuelView) {
            super(fuelView);
            iconView = fuelView.findViewById(R.id.fuel_icon_recycler_item);
            labelView = fuelView.findViewById(R.id.fuel_name_recycler_item);
            fuelView.setOnClickListener(this::onItemClicked);
        }

        private void onItemClicked(View view) {
            // previousIndex must be saved before selectedIndex is overwritten, so both the old and
            // the new position go to notifyItemChanged().
            previousIndex = selectedIndex;
            selectedIndex = getAdapterPosition();
            // Both cells are redrawn, so the old icon dims and the new one grows.
            notifyItemChanged(previousIndex);
            notifyItemChanged(selectedIndex);
            if (selectionListener != null) {
                // The listener receives the fuel type's code, not its position in the grid.
                selectionListener.selectionIsExecuted(fuelTypes.get(selectedIndex).getCode());
            }
        }
    }
}
