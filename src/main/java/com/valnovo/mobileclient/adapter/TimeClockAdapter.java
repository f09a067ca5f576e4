/*
 * Shows clock-in and clock-out periods inside DateSectionAdapter's date-sectioned list. The
 * superclass owns the list and section handling. This class creates its own holder for view type 1
 * and fills it in bindItem from a ClockPeriod's start and end times and addresses.
 */
package com.valnovo.mobileclient.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.fragment.BaseTimeClockFragment;
import com.valnovo.mobileclient.utils.DateFormatter;
import com.valnovo.mobileclient.utils.DurationFormat;

public class TimeClockAdapter extends DateSectionAdapter<BaseTimeClockFragment.ClockPeriod> {
    /**
     * Used only to look up label strings while binding.
     */
    private Context context;

    public TimeClockAdapter(Context context) {
        super(false, null, true);
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        // View type 1 is a clock-period row; DateSectionAdapter creates every other type.
        if (viewType == 1)
            return new ClockViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_time_clock_recycler_view_item, parent, false));

        return super.onCreateViewHolder(parent, viewType);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void bindItem(RecyclerView.ViewHolder holder, final BaseTimeClockFragment.ClockPeriod abstractEvent) {
        // Other holder kinds get nothing from this method.
        if (holder instanceof ClockViewHolder) {
            final ClockViewHolder item = (ClockViewHolder) holder;

            long startTime = abstractEvent.getStartTime();
            long endTime = abstractEvent.getEndTime();

            // End minus start, e.g. 08:00 to 16:30 gives 30,600,000 ms in short form, with "0s" as
            // the fallback.
            final String deltaFormatted = DurationFormat.formatShortDurationOrFallback(endTime - startTime, "0s");

            // The date comes from the start time only, so a period crossing midnight is shown
            // under its start day.
            item.dayAndYear.setText(formatDate(startTime));
            // Label and time go on two lines via "\n".
            item.clockOutTime.setText(context.getString(R.string.clock_out) + "\n" + formatTime(endTime));
            item.clockInTime.setText(context.getString(R.string.clock_in) + "\n" + formatTime(startTime));
            item.totalTime.setText(context.getString(R.string.total_time) + " " + deltaFormatted);
            item.clockInAddress.setText(abstractEvent.getStartAddress());
            item.clockOutAddress.setText(abstractEvent.getEndAddress());
        }
    }

    private String formatDate(long timestamp) {
        return DateFormatter.formatMillis("MMM dd, yyyy", timestamp);
    }

    private String formatTime(long timestamp) {
        return DateFormatter.formatMillis("h:mm a", timestamp);
    }

    /**
     * Looks up its text views once in the constructor so bindItem only sets text.
     */
    public class ClockViewHolder extends RecyclerView.ViewHolder {
        TextView totalTime;
        TextView clockInTime;
        TextView clockInAddress;
        TextView clockOutTime;
        TextView clockOutAddress;
        TextView dayAndYear;

        ClockViewHolder(View view) {
            super(view);
            dayAndYear = (TextView) view.findViewById(R.id.clock_recycler_day_and_year);
            totalTime = (TextView) view.findViewById(R.id.clock_recycler_total_time_hours);
            clockInAddress = (TextView) view.findViewById(R.id.clock_recycler_address_for_clock_in);
            clockOutAddress = (TextView) view.findViewById(R.id.clock_recycler_address_for_clock_out);
            clockOutTime = (TextView) view.findViewById(R.id.clock_recycler_clock_out_time);
            clockInTime = (TextView) view.findViewById(R.id.clock_recycler_time_hour_clock_in);
        }
    }

}
