/*
 * Shows filled form reports in a date-sectioned list, one row per report, with a draft,
 * upload-in-progress, retry or finished look. bindItem chooses the look from the draft flag, the
 * server report id, and the ratio of sent progress to items to send. deleteReport and resendReport
 * are attached to the row's action button; each changes the stored report and then refreshes the
 * list. onCreateViewHolder builds a FormHistoryHolder for view type 1 and leaves every other view
 * type to the DateSectionAdapter base.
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
import com.brisazo.util.DateFormatter;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.domain.form.FormReportFilled;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.view.SimpleProgressBar;

public class FormHistoryAdapter2 extends DateSectionAdapter<FormReportFilled> {

    public FormHistoryAdapter2(Context context) {
        // The section title is read from string resources once, when the adapter is built.
        super(false, context.getString(R.string.forms_history), true);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void bindItem(RecyclerView.ViewHolder adapterHolder, FormReportFilled item) {
        // The cast relies on item rows having been created as FormHistoryHolder by
        // onCreateViewHolder.
        FormHistoryHolder holder = (FormHistoryHolder) adapterHolder;
        Context context = holder.progressBar.getContext();

        holder.mainName.setText(item.getName());
        holder.icon.setImageResource(FormType.fromPosition(item.getRequestedType()).getIconResourceId());
        holder.subName.setText(FormType.fromPosition(item.getRequestedType()).getDescriptionResourceId());
        holder.dateText.setText(DateFormatter.format(item.getTimestamp()));

        // Every branch sets each view's visibility and listener itself, so a recycled holder never
        // keeps the state of an earlier report.
        if (item.isDraft()) {
            holder.icon.setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            holder.progressBar.setVisibility(View.GONE);
            holder.progressPercent.setVisibility(View.GONE);
            holder.retryButton.setImageResource(R.drawable.ic_delete_grey_32dp);
            holder.retryButton.setColorFilter(context.getResources().getColor(R.color.fw_red_pastel), PorterDuff.Mode.SRC_ATOP);
            holder.retryButton.setVisibility(View.VISIBLE);
            holder.retryButton.setOnClickListener(view -> deleteReport(item, view));
            holder.draftBadge.setVisibility(View.VISIBLE);
        } else {
            // Progress and item counts are truncated to int before any comparison or ratio.
            int progressInt = (int) item.getProgress();
            int totalItems = (int) item.getItemToSendSize();

            long reportId = item.getReportId();
            // This normalizes to a fraction: without a server id the report counts as 0 of 1
            // (unsent), and with an id but no items it counts as 1 of 1 (done); otherwise, for
            // example, progress 2 and size 5 stay 2 of 5.
            if( reportId <= 0 ){
                // report is not properly send to the server, since no reportId was received
                progressInt = 0;
                totalItems = 1;
            }else if( totalItems == 0 ){
                // report was uploaded, but no images added
                progressInt = 1; // +1 for report itself
                totalItems = 1;
            }

            // Progress below the total means the upload is unfinished; equal or higher falls to
            // the finished look.
            if (progressInt < totalItems) {
                boolean allowReRun = item.haveRejectedImages();

                // True once the last send attempt is more than 5 minutes (300000 ms) old; a try at
                // T gives false at T+200000 and true at T+301000.
                boolean needSend = item.getLastSendTryTimestamp() + 5*60*1000 < System.currentTimeMillis();
                // A retry is offered for a stalled report only when keepAlive is set, nothing has
                // been sent yet and the 5-minute wait has passed.
                boolean needRetry = FragmentHostActivity.keepAlive && progressInt == 0 && needSend;

                if (progressInt > 0) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    // For example, 2 of 5 sets the bar to 0.4.
                    holder.progressBar.setProgress((float) progressInt / totalItems);
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                }
                // Red marks a report with nothing sent yet or with rejected images; a partly sent
                // report uses the accent color.
                int color = progressInt <= 0 || allowReRun ? R.color.fw_red : R.color.colorAccent;
                color = context.getResources().getColor(color);
                holder.icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                holder.progressPercent.setTextColor(color);

                // The retry button takes the place of the percentage text.
                if (allowReRun || needRetry ) {
                    holder.retryButton.setImageResource(R.drawable.ic_sync_problem_black_24dp);
                    holder.retryButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    holder.retryButton.setVisibility(View.VISIBLE);
                    holder.progressPercent.setVisibility(View.GONE);
                    holder.retryButton.setOnClickListener(view -> resendReport(item, adapterHolder, view));
                } else {
                    // Integer percent: 2 of 5 gives 200/5 = 40, shown as "40%"; 1 of 3 gives
                    // 33.33, truncated to "33%".
                    holder.progressPercent.setText((int) ((double) (progressInt * 100) / totalItems) + "%");
                    holder.progressPercent.setVisibility(View.VISIBLE);
                    holder.retryButton.setVisibility(View.GONE);
                }
            } else {
                // Finished reports take the neutral label text color from the theme, and no
                // progress or action is shown.
                holder.icon.setColorFilter(ThemeResources.getThemeTextColor(context, R.style.StandardText_Label_Small), PorterDuff.Mode.SRC_ATOP);
                holder.progressBar.setVisibility(View.GONE);
                holder.progressPercent.setVisibility(View.GONE);
                holder.retryButton.setVisibility(View.GONE);
            }

            // Clears a draft badge that a recycled holder may still be showing.
            holder.draftBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the report's created images and the stored report, then drops the row from the
     * adapter.
     */
    private void deleteReport(FormReportFilled item, View view) {
        item.clearCreatedImages();
        item.delete();
        removeItem(item);
    }

    /**
     * A report with no server id is inserted again as a whole; otherwise only its items are sent.
     * The saved send-try timestamp makes needSend false for the next 5 minutes, so the retry
     * button then stays hidden unless images were rejected. The row is rebound at its current
     * adapter position.
     */
    private void resendReport(FormReportFilled item, RecyclerView.ViewHolder holder, View view) {
        if( item.getReportId() <= 0 ){
            FleetServerRequests.insertForm(item);
        }else{
            item.sendFormItems(view.getContext(), null);
        }
        item.setLastSendTryTimestamp( System.currentTimeMillis() );
        item.save();
        notifyItemChanged(holder.getAdapterPosition());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 marks a report row; other view types, such as section rows, come from the
        // base class.
        if( viewType == 1){
            return new FormHistoryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_form_history_item_view, parent, false));
        }else{
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    /**
     * Caches the row's subviews and forwards a click on the whole row to notifyItemClick with the
     * row's current adapter position.
     */
    protected class FormHistoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView icon;
        final TextView draftBadge;
        final TextView mainName;
        final TextView subName;
        final ImageView retryButton;
        final TextView dateText;
        final TextView progressPercent;
        final SimpleProgressBar progressBar;

        public FormHistoryHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.form_history_icon);
            draftBadge = (TextView) view.findViewById(R.id.form_history_draft);
            mainName = (TextView) view.findViewById(R.id.form_history_main_name);
            subName = (TextView) view.findViewById(R.id.form_history_sub_name);
            retryButton = (ImageView) view.findViewById(R.id.form_history_retry);
            dateText = (TextView) view.findViewById(R.id.form_history_date);
            progressPercent = (TextView) view.findViewById(R.id.progress_percent);
            progressBar = (SimpleProgressBar) view.findViewById(R.id.progress_bar);

            view.setOnClickListener(this);
        }

        // Handles the row being clicked
        @Override
        public void onClick(View view) {
            notifyItemClick(view, getAdapterPosition());
        }
    }
}
