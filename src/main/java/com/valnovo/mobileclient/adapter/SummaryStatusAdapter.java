/*
 * Builds a RecyclerView list that summarizes the active hours-of-service engine: a title row, a
 * summary row when a last log exists, and up to five remaining-time rows. loadItems fills the item
 * list once, and later calls only ask for existing rows to be rebound. Items carry only a view
 * type and a row index. Each holder's bind() reads live values from
 * DriverSession2.getActiveEngineEvents(), so a rebind shows current numbers. getItemViewType feeds
 * onCreateViewHolder, which picks a layout. onBindViewHolder binds the row and then passes the
 * holder to ListItemAnimator.
 */
package com.valnovo.mobileclient.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.reporting.ErrorReporter;
import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DateFormatter;
import com.valnovo.mobileclient.utils.DurationFormat;
import com.valnovo.mobileclient.view.ListItemAnimator;
import com.valnovo.mobileclient.view.SimpleProgressBar;

import java.util.ArrayList;

public class SummaryStatusAdapter extends RecyclerView.Adapter<SummaryStatusAdapter.BaseViewHolder> implements ListItemAnimator.ScrollAnimationCallbacks {
    private static final String TAG = SummaryStatusAdapter.class.getName();
    /**
     * View type constants stored in SummaryItem.type and returned by getItemViewType;
     * onCreateViewHolder maps each to a layout, and any other value falls through to
     * EmptyViewHolder.
     */
    private final static int TITLE = 0;
    private final static int SUMMARY = 2;
    private static final int REMAINING_TIME = 4;


    /**
     * Common holder for all row kinds; subclasses fetch their own data inside bind(), which
     * onBindViewHolder calls for every bind.
     */
    abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        BaseViewHolder(View itemView) {
            super(itemView);
        }

        protected Context getContext() {
            return itemView.getContext();
        }

        protected String getString(int stringId) {return itemView.getContext().getResources().getString(stringId);}

        SummaryItem getItem() {
            // getAdapterPosition() is the position of this holder; -1 means the holder is no longer
            // bound to a row, so callers must handle a null item.
            int position = getAdapterPosition();
            return position == -1 ? null : SummaryStatusAdapter.this.items.get(position);
        }

        abstract void bind();
    }

    /**
     * Ignores its item and always shows the fixed status-summary string.
     */
    private class TitleViewHolder extends BaseViewHolder {

        private final TextView text;

        private TitleViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.simple_list_adapter_text_view);
        }

        @Override
        void bind() {
            text.setText(R.string.status_summary);
        }
    }



    /**
     * Shows details of the engine's last log rather than anything stored in its SummaryItem, whose
     * event is left null by loadItems.
     */
    private class SummaryViewHolder extends BaseViewHolder {
        private final TextView startValue;
        private final TextView nowValue;
        private final TextView statusValue;
        private final TextView durationValue;
        private final TextView exceptionValue;
        private final TextView lastResetLabel;
        private final TextView lastResetValue;

        private SummaryViewHolder(View itemView) {
            super(itemView);
            startValue = (TextView)itemView.findViewById(R.id.summary_value_start);
            nowValue = (TextView)itemView.findViewById(R.id.summary_value_now);
            statusValue = (TextView)itemView.findViewById(R.id.summary_value_status);
            durationValue = (TextView)itemView.findViewById(R.id.summary_value_duration);
            exceptionValue = (TextView)itemView.findViewById(R.id.summary_value_exception);
            lastResetLabel = (TextView)itemView.findViewById(R.id.summary_label_last_reset);
            lastResetValue = (TextView)itemView.findViewById(R.id.summary_value_last_reset);
        }

        @SuppressLint({"InflateParams", "SetTextI18n"})
        @Override
        void bind() {
            final ELEventFinal activeStatus = DriverSession2.getActiveEngineEvents().getLastLog();
            // loadItems adds this row only when a last log exists; if none exists at bind time,
            // the views keep whatever text they already had.
            if (activeStatus == null) {
                Log.e(TAG, "getAllAdditionalInfo: there are no logs" );
                return;
            }

            final long startTime = activeStatus.getTimestamp();
            final long endTime = activeStatus.getEndTimestamp();
            // Length of the last log, e.g. start 10:00 and end 11:30 give 5,400,000 ms; the
            // formatter is given "0s" as its fallback text.
            final long durationTIme = endTime - startTime;

            startValue.setText(DateFormatter.formatMillis("MMM dd, yyyy h:mm a", startTime));
            nowValue.setText(DateFormatter.formatMillis("MMM dd, yyyy h:mm a", System.currentTimeMillis()));
            statusValue.setText(activeStatus.getDutyTypeHumanReadableName());
            durationValue.setText(DurationFormat.formatShortDurationOrFallback(durationTIme, "0s"));
            exceptionValue.setText(getExceptionText(getContext()));
            // formatDriveTime returns either an empty string or text ending in a space, so the
            // reset duration, when present, sits between the two resource strings.
            lastResetLabel.setText(getContext().getString(R.string.last) + " " + formatDriveTime() + getContext().getString(R.string.reset));
            lastResetValue.setText(DateFormatter.formatMillis("MMM dd, yyyy h:mm a", DriverSession2.getActiveEngineEvents().getLastResetTimestamp()));
        }
    }

    /**
     * One row per limit index: 0 reads the engine's shift and on-duty values, 1 cycle, 2 driving,
     * 3 break and 4 reset; the same index drives title, value and progress.
     */
    private class RemainingTimeViewHolder extends BaseViewHolder {
        private final TextView title;
        private final SimpleProgressBar progressBar;
        private final TextView remainingValue;
        private final TextView remainingTitle;

        private RemainingTimeViewHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.rule_set_title);
            progressBar = (SimpleProgressBar) itemView.findViewById(R.id.summary_progress_bar);
            remainingValue = (TextView)itemView.findViewById(R.id.remaining_time_value);
            remainingTitle = (TextView)itemView.findViewById(R.id.remaining_title);
        }

        @SuppressLint("InflateParams")
        @Override
        void bind() {
            final SummaryItem summaryItem = getItem();
            // A null item means the holder is no longer attached to a row, so nothing is bound.
            if (summaryItem == null) return;
            bindTitle(summaryItem.index);
            bindRemainingValue(summaryItem.index);
            bindProgress(summaryItem.index);
        }

        @SuppressLint("SetTextI18n")
        private void bindTitle(int index) {
            String dutyPrefix = getDutyPrefix(index);
            float hours = getHours(index);
            String breakLabel = dutyPrefix + getBreakLabel(index);
            // Limits of 999 h or more, or 0, show only the label. Otherwise whole hours are
            // truncated: 14 h gives "14h " and 10.5 h gives "10h ". Below one hour minutes are
            // used: 0.5 h gives "30m ".
            if (hours >= 999F || hours == 0) {
                title.setText(breakLabel);
            } else if (hours >= 1) {
                title.setText(((int) hours) + "h " + breakLabel);
            } else {
                title.setText(((int) (hours * 60)) + "m " + breakLabel);
            }
            // Break and reset rows get their own caption; all other indices share the generic
            // "remaining" caption.
            if (index == 3) remainingTitle.setText(getString(R.string.till_break));
            else if (index == 4) remainingTitle.setText(getString(R.string.reset_in));
            else remainingTitle.setText(getString(R.string.remaining));
        }

        private void bindProgress(int index) {
            // The fraction comes from the adapter's remainingFraction, which returns -1 when 900 h
            // or more remain.
            progressBar.setProgress(remainingFraction(index));
        }

        private void bindRemainingValue(int index) {
            final HosLogEngine<ELEventFinal, Driver> activeEngineEvents = DriverSession2.getActiveEngineEvents();
            long remainingTime = 0;
            // An index outside 0–4 leaves remainingTime at 0. The formatted text is parsed as
            // HTML, with "0m 0s" passed as the fallback.
            switch(index) {
                case 0: remainingTime = activeEngineEvents.getOnDutyLimitRemaining(); break;
                case 1: remainingTime = activeEngineEvents.getCycleRemaining(System.currentTimeMillis()); break;
                case 2: remainingTime = activeEngineEvents.getDrivingRemaining(); break;
                case 3: remainingTime = activeEngineEvents.getBreakRemaining(); break;
                case 4: remainingTime = activeEngineEvents.getResetRemaining(); break;
            }

            remainingValue.setText(Html.fromHtml(DurationFormat.formatDurationOrFallback(remainingTime, "0m 0s")));
        }

        private float getHours(int index) {
            // 3,600,000 ms per hour, e.g. 39,600,000 ms gives 11.0.
            return getDutyMillis(index) / 3600000F;
        }

        /**
         * Indices 0 and 1 both use the on-duty name, 3 is a single space, 4 is the reset string,
         * and any other index falls back to the empty prefix.
         */
        private String getDutyPrefix(int index) {
            String prefix = "";

            switch (index) {
                case 0:return DutyType.fromValue(DutyType.ON_DUTY.getValue()).getHumanName() + " "; //on_duty
                case 1: return DutyType.fromValue(DutyType.ON_DUTY.getValue()).getHumanName() + " "; //on_duty
                case 2: return DutyType.fromValue(DutyType.DRIVING.getValue()).getHumanName() + " "; //driving
                case 3: return  " ";
                case 4: return  getContext().getResources().getString(R.string.reset) + " ";
                default: return prefix;
            }
        }

        @SuppressLint("ResourceType")
        private String getBreakLabel(int index) {
            // Only index 3 has a label resource; 0 stands for none and yields an empty string.
            int breakLabel = 0;
            switch (index) {
                case 3: breakLabel = R.string.fragment_summary_break_label; break;
            }

            return (breakLabel > 0) ? (getContext().getString(breakLabel)) : ("");
        }

        /**
         * Returns 0 when there is no active engine or the index is outside 0–4, and getHours then
         * makes bindTitle show the label without a time.
         */
        private long getDutyMillis(int index) {
            if(DriverSession2.getActiveEngineEvents() != null) {
                if (index == 0) return DriverSession2.getActiveEngineEvents().getShiftLimit();
                if (index == 1) return DriverSession2.getActiveEngineEvents().getCycleLimit();
                if (index == 2) return DriverSession2.getActiveEngineEvents().getDrivingLimit();
                if (index == 3) return DriverSession2.getActiveEngineEvents().getBreakLimit();
                if (index == 4) return DriverSession2.getActiveEngineEvents().getResetDuration();
            }
            return 0;
        }
    }

    /**
     * type selects the view type, and index is read only by remaining-time rows.
     */
    public class SummaryItem {
        ELEventFinal event;
        int type;
        int index;

        SummaryItem(int type) {
            this.type = type;
        }

        SummaryItem(int type, ELEventFinal event, int index) {
            this.event = event;
            this.type = type;
            this.index = index;
        }
    }

    @NonNull
    @Override public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        // Inflates with attachToRoot false so RecyclerView can attach the view itself.
        switch (viewType) {
            case TITLE: return new TitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_title_on_background, parent, false));
            case SUMMARY: return new SummaryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_summary_status_description_label_item, parent, false));
            case REMAINING_TIME: return new RemainingTimeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_remaining_time_label, parent, false));
            // Unknown types are reported and get a holder whose bind does nothing, so the list
            // still renders.
            default:
                ErrorReporter.report("FragmentSummaryStatusAdapter, Unknown viewType " + viewType);
                return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.emergency_item, parent, false));
        }
    }

    /**
     * The row is bound before it is animated, so the animation runs on filled views.
     */
    @Override public void onBindViewHolder(@NonNull BaseViewHolder holder, final int position) {
        holder.bind();
        if (scrollHelper != null) {
            scrollHelper.animateOnScroll(recyclerView, holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private class EmptyViewHolder extends BaseViewHolder {
        EmptyViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bind() {

        }
    }

    /**
     * Owned by this adapter and filled only by loadItems; positions here are the adapter positions
     * used by getItem and getItemViewType.
     */
    private final ArrayList<SummaryItem> items = new ArrayList<>();
    private ListItemAnimator scrollHelper = new ListItemAnimator();
    /**
     * Set while attached and cleared on detach; onBindViewHolder and onScrollStopped hand it to
     * the animator.
     */
    private RecyclerView recyclerView;

    @Override public void onAttachedToRecyclerView(@NonNull final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // One-shot listener: the first downward scroll (dy > 0) removes it and animates the
        // visible children once.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    recyclerView.removeOnScrollListener(this);
                    scrollHelper.animateChildrenOnce(recyclerView);
                }
            }
        });
    }

    @Override public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override public void onScrollStopped() {
        scrollHelper.onLayoutCompleted(recyclerView);
    }

    @Override public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override public void onRecyclerAttached(final RecyclerView recyclerView) {
        if (scrollHelper != null) {
            scrollHelper.animateChildrenOnce(recyclerView);
        }
    }

    /**
     * Remaining time divided by that limit's total, e.g. 18,000,000 ms left of 39,600,000 ms gives
     * about 0.45. An unknown index keeps remaining 0 over duration 1 and yields 0. A zero duration
     * gives Infinity or NaN from float division rather than an exception.
     */
    private float remainingFraction(int index) {
        HosLogEngine<ELEventFinal, Driver> activeEngineEvents = DriverSession2.getActiveEngineEvents();
        long remainingTime = 0;
        long duration = 1;
        switch (index) {
            case 0: {
                remainingTime = activeEngineEvents.getOnDutyLimitRemaining();
                duration = activeEngineEvents.getShiftTotal();
            } break;
            case 1: {
                remainingTime = activeEngineEvents.getCycleRemaining(System.currentTimeMillis());
                duration = activeEngineEvents.getCycleLimit();
            } break;
            case 2: {
                remainingTime = activeEngineEvents.getDrivingRemaining();
                duration = activeEngineEvents.getDrivingLimit();
            } break;
            case 3: {
                remainingTime = activeEngineEvents.getBreakRemaining();
                duration = activeEngineEvents.getBreakTotal();
            } break;
            case 4:
                remainingTime = activeEngineEvents.getResetRemaining();
                duration = activeEngineEvents.getResetDuration();
                break;
        }

        // Remaining times of 900 hours or more are not shown
        if (remainingTime / 3600000 < 900) {
            // The hour check uses integer division, so 899.9 h counts as 899 and is still shown.
            float fraction = (float) remainingTime / (float) duration;
            return fraction;
        }
        return -1;
    }

    /**
     * The first call on an empty list builds the rows. Later calls rebind every row except the
     * title at position 0, e.g. positions 1–6 of 7, and skip even that while the animator is
     * running.
     */
    public void loadItems() {
        if (ClientUtils.isEmpty(items)) {
            items.add(new SummaryItem(TITLE));
            if(DriverSession2.getActiveEngineEvents().getLastLog() != null)
                items.add(new SummaryItem(SUMMARY));
            // A negative fraction (900 h or more remaining) drops that row; the row set is fixed
            // once the list is no longer empty.
            for(int i = 0; i < 5; ++i){
                if(remainingFraction(i) >= 0)
                    items.add(new SummaryItem( REMAINING_TIME, null, i));
            }
        } else {
            if (!scrollHelper.isAnimating()) {
                notifyItemRangeChanged(1, getItemCount() - 1);
            }
        }
    }

    /**
     * Reset duration in hours: 34 h gives "34h ", 0.5 h gives "30m ", and 0 or 999 h and above
     * give "".
     */
    private String formatDriveTime() {
        float quotient = DriverSession2.getActiveEngineEvents().getResetDuration() / 3600000F;
        if (quotient >= 999 || quotient == 0) return "";
        else if (quotient >= 1) {
            return ((int) quotient) + "h ";
        } else {
            return ((int) (quotient * 60)) + "m ";
        }
    }

    /**
     * Joins the adverse-conditions and 16-hour texts with ", " when both apply, and falls back to
     * the no-exception string when neither does or there is no engine.
     */
    private String getExceptionText(Context context) {
        String exceptionText = "";
        final HosLogEngine<ELEventFinal, Driver> engine = DriverSession2.getActiveEngineEvents();
        if (engine != null) {
            if (engine.isAdverseConditions()) {
                exceptionText += context.getString(R.string.adverse_conditions);
            }
            if (engine.isExceed16HrUsed()) {
                if (ClientUtils.isNotBlank(exceptionText)) exceptionText += ", ";
                exceptionText += context.getString(R.string.is_exceed_16hr_used);
            }
        }

        if (ClientUtils.isBlank(exceptionText)) exceptionText = context.getString(R.string.no_exception);

        return exceptionText;
    }


}
