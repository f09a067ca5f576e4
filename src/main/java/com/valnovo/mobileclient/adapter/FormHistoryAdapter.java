/*
 * Lists filled DVIR reports, both drafts and submitted ones, under a date-sectioned header and
 * shows each report's upload state in its row. bindItem derives a progress/total pair from the
 * report's counters. From that pair it picks one of four looks: a percentage, a retry button, a
 * delete button for drafts, or a plain completed look. The retry and delete handlers act on the
 * report record directly, then refresh or remove the row through the base adapter. Row clicks are
 * forwarded to the base adapter's item-click callback.
 */
package com.valnovo.mobileclient.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.TimeFormatter;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.dvir.DvirReportFilled;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.values.PrePostTripMode;
import com.valnovo.mobileclient.view.SimpleProgressBar;
import com.orm.query.Condition;
import com.orm.query.Select;

public class FormHistoryAdapter extends DateSectionAdapter<DvirReportFilled> {

    public FormHistoryAdapter(Context ctx) {
        super(false, ctx.getString(R.string.last_dvir), true);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void bindItem(final RecyclerView.ViewHolder holder, final DvirReportFilled formHistory) {
        // The cast assumes the holder was created for view type 1 in onCreateViewHolder.
        FormHistoryHolder history = (FormHistoryHolder) holder;
        Context context = history.progressBar.getContext();

        // Trailer reports show their own trailer name. Vehicle reports look up the car in the
        // local database by server id, limited to the current driver. A missing or blank name
        // leaves the subtitle empty.
        String trailerName = "";
        if (formHistory.isTrailerReport()) {
            if (ClientUtils.isNotBlank(formHistory.getTrailerName())) {
                trailerName = formHistory.getTrailerName();
            }
        } else {
            Car car = Select.from(Car.class).where(Condition.prop("server_id").eq(formHistory.getCarId()), Condition.prop("driver_id").eq(DriverSession2.getCurrentDriverId())).first();
            if (car != null && ClientUtils.isNotBlank(car.getName())) {
                trailerName = car.getName();
            }
        }
        history.nameView.setText(formHistory.getFormName());
        history.iconView.setImageResource(iconResFor(formHistory.getMode(), formHistory.isTrailerReport()));
        history.trailerView.setText(trailerName);
        history.dateView.setText(TimeFormatter.DateFormatter.format(formHistory.getTimestamp()));

        int progress;
        int total;
        // Each branch below sets the visibility of the progress controls and draft label it uses,
        // because recycled rows can carry any earlier state.
        if (formHistory.isDraft()) {
            history.iconView.setColorFilter(
                    context.getResources().getColor(R.color.colorAccent),
                    PorterDuff.Mode.SRC_ATOP); //set icon color
            history.progressBar.setVisibility(View.GONE);
            history.progressPercentView.setVisibility(View.GONE);
            // For drafts the retry view is reused as a delete button with a red tint.
            history.retryView.setImageResource(R.drawable.ic_delete_grey_32dp);
            history.retryView.setColorFilter(
                    context.getResources().getColor(R.color.fw_red_pastel),
                    PorterDuff.Mode.SRC_ATOP);
            history.retryView.setVisibility(View.VISIBLE);
            history.retryView.setOnClickListener(v -> deleteDraft(formHistory, v));
            history.draftView.setVisibility(View.VISIBLE);
        } else {
            history.draftView.setVisibility(View.GONE);
            progress = (int) formHistory.getProgress();
            total = (int) formHistory.getItemToSendSize();
            // A report without a server id has sent nothing and is forced to 0 of 1. A report with
            // an id but nothing to send counts as 1 of 1, which falls into the completed branch.
            if (formHistory.getReportId() <= 0) {
                progress = 0;
                total = 1;
            } else if (total == 0) {
                progress = 1;
                total = 1;
            }
            if (progress < total) {
                boolean haveRejectedImages = formHistory.haveRejectedImages();
                // a new send attempt is offered once the last one is older than five minutes
                boolean retryTime = formHistory.getLastSendTryTimestamp() + 5 * 60 * 1000 < System.currentTimeMillis();
                // Retry needs three things: nothing sent yet, the keepAlive flag set, and an old
                // enough last attempt. Rejected images switch to the retry button below regardless
                // of this flag.
                boolean allowRetry = FragmentHostActivity.keepAlive && progress == 0 && retryTime;
                if (progress > 0) {
                    history.progressBar.setVisibility(View.VISIBLE);
                    // The bar takes a fraction; 3 of 4 items gives 0.75.
                    history.progressBar.setProgress((float) progress / total);
                } else {
                    history.progressBar.setVisibility(View.GONE);
                }
                int accentColorResId;
                // Red marks either no progress yet or rejected images; partial progress with no
                // rejections uses the accent color.
                if (progress > 0 && !haveRejectedImages) {
                    accentColorResId = R.color.colorAccent;
                } else {
                    accentColorResId = R.color.fw_red;
                }
                int accentColor = context.getResources().getColor(accentColorResId);
                history.iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP); //set icon color
                history.progressPercentView.setTextColor(accentColor);
                if (!haveRejectedImages && !allowRetry) {
                    // The multiplication happens before the division and the result is truncated,
                    // so 1 of 3 shows 33%.
                    history.progressPercentView.setText((int) ((double) (progress * 100) / (double) total) + "%");
                    history.progressPercentView.setVisibility(View.VISIBLE);
                    history.retryView.setVisibility(View.GONE);
                } else {
                    history.retryView.setImageResource(R.drawable.ic_update_icon_grey_24dp);
                    history.retryView.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
                    history.retryView.setVisibility(View.VISIBLE);
                    history.progressPercentView.setVisibility(View.GONE);
                    history.retryView.setOnClickListener(v -> retrySend(formHistory, holder, v));
                }
            } else {
                // Completed reports take their icon tint from the theme's label text color and
                // hide every progress control.
                int themeTextColor = ThemeResources.getThemeTextColor(context, R.style.StandardText_Label_Small);
                history.iconView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_ATOP); //set icon color
                history.progressBar.setVisibility(View.GONE);
                history.progressPercentView.setVisibility(View.GONE);
                history.retryView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the draft's created images and deletes its stored record before dropping it from the
     * list.
     */
    private void deleteDraft(DvirReportFilled formHistory, View v) {
        formHistory.clearCreatedImages();
        formHistory.delete();
        removeItem(formHistory);
    }

    /**
     * Without a server report id the header is sent first; otherwise the form items are sent. The
     * attempt time is saved before the row is refreshed. The rebind then sees a recent attempt and
     * withholds the retry button for the next five minutes.
     */
    private void retrySend(DvirReportFilled formHistory, RecyclerView.ViewHolder holder, View v) {
        if (formHistory.getReportId() <= 0) {
            FleetServerRequests.insertDvirHeader(formHistory);
        } else {
            formHistory.sendFormItems(v.getContext(), null);
        }
        formHistory.setLastSendTryTimestamp(System.currentTimeMillis());
        formHistory.save();
        notifyItemChanged(holder.getAdapterPosition());
    }

    /**
     * Any mode other than POST_TRIP, including null, gets a pre-trip icon.
     */
    private int iconResFor(PrePostTripMode mode, boolean isTrailerReport) {
        if (isTrailerReport) {
            if (mode == PrePostTripMode.POST_TRIP) {
                return R.drawable.ic_post_trailer_grey_36dp;
            } else {
                return R.drawable.ic_pre_trailer_grey_36dp;
            }
        } else {
            if (mode == PrePostTripMode.POST_TRIP) {
                return R.drawable.ic_post_trip_grey_36dp;
            } else {
                return R.drawable.ic_pre_trip_grey_36dp;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_form_history_item_view, parent, false);
                return new FormHistoryHolder(view);
            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    protected class FormHistoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView iconView;
        final TextView nameView;
        final TextView trailerView;
        final TextView dateView;
        final TextView progressPercentView;
        final ImageView retryView;
        final SimpleProgressBar progressBar;
        final TextView draftView;

        public FormHistoryHolder(View v) {
            super(v);
            iconView = v.findViewById(R.id.form_history_icon);
            draftView = v.findViewById(R.id.form_history_draft);
            nameView = v.findViewById(R.id.form_history_main_name);
            trailerView = v.findViewById(R.id.form_history_sub_name);
            retryView = v.findViewById(R.id.form_history_retry);
            dateView = v.findViewById(R.id.form_history_date);
            progressPercentView = v.findViewById(R.id.progress_percent);
            progressBar = v.findViewById(R.id.progress_bar);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            notifyItemClick(v, getAdapterPosition());
        }
    }
}
