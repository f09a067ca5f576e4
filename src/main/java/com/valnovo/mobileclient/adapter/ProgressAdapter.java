/*
 * Shows one row for each DialogProgressState. A state with a total gets a determinate bar, a
 * percentage and a pending/total count, and a state without a total gets only an indeterminate
 * circular spinner. Both kinds of row show a description taken from the state's type id. Views are
 * shown or hidden in both branches because a recycled row may come from the other kind.
 */
package com.valnovo.mobileclient.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.fragment.dialog.DialogProgressState;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.util.List;

/**
 * Adapter for progress status
 */
public class ProgressAdapter extends RecyclerView.Adapter {
    /**
     * The list is kept as passed in, so getItemCount and bindProgress read its current contents.
     */
    private final List<DialogProgressState> items;

    public ProgressAdapter(List<DialogProgressState> items) {
        super();
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createProgressViewHolder(parent, viewType);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ProgressViewHolder fuelViewHolder = (ProgressViewHolder) holder;
        bindProgress(fuelViewHolder, position);
    }

    public ProgressViewHolder createProgressViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.dialog_fragment_progress_item, parent, false);
        return new ProgressViewHolder(contactView);
    }

    @SuppressLint("SetTextI18n")
    public void bindProgress(ProgressViewHolder holder, int position) {
        // When ClientUtils.isEmpty reports the list empty, the row is left unbound.
        if (ClientUtils.isEmpty(items)) return;
        DialogProgressState state = items.get(position);
        if (state.hasTotal()) {
            holder.circularProgress.setVisibility(View.GONE);
            holder.percentsText.setVisibility(View.VISIBLE);
            holder.percentsText.setText(state.getPercent() + "%");
            holder.progressBar.setVisibility(View.VISIBLE);
            // the maximum goes first, otherwise the progress is clamped to the previous maximum
            holder.progressBar.setMax(state.getTotalCount());
            // The bar's fill is the pending count: with a total of 40 and 10 pending it is a
            // quarter full.
            holder.progressBar.setProgress(state.getPendingCount());
            holder.itemsLeftText.setVisibility(View.VISIBLE);
            holder.itemsLeftText.setText(state.getPendingCount() + "/" + state.getTotalCount());
            holder.description.setText(state.getTypeId());
        } else {
            // Hides the determinate views that a recycled row may still be showing from a state
            // that had a total.
            holder.progressBar.setVisibility(View.GONE);
            holder.percentsText.setVisibility(View.GONE);
            holder.itemsLeftText.setVisibility(View.GONE);
            holder.circularProgress.setVisibility(View.VISIBLE);
            holder.description.setText(state.getTypeId());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    class ProgressViewHolder extends RecyclerView.ViewHolder {
        private TextView description;
        private ProgressBar progressBar;
        private TextView percentsText;
        private TextView itemsLeftText;
        private ProgressBar circularProgress;

        /**
         * The views are looked up once per holder and reused on every bind.
         */
        ProgressViewHolder(View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.description);
            circularProgress = (ProgressBar) itemView.findViewById(R.id.progress_circular);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            percentsText = (TextView) itemView.findViewById(R.id.percents);
            itemsLeftText = (TextView) itemView.findViewById(R.id.items_left);
        }
    }
}
