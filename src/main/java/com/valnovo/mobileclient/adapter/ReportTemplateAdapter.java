/*
 * Lists DVIR report templates under one section header and shows a check view on those whose form
 * id is in the selected list. The selection comes from outside through groupByDate. Row clicks go
 * to the base adapter's item-click callback with the row's adapter position.
 */
package com.valnovo.mobileclient.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.domain.dvir.DvirReportTemplate;

import java.util.ArrayList;
import java.util.List;

public class ReportTemplateAdapter extends DateSectionAdapter<DvirReportTemplate> {

    private List<Integer> selectedFormIds = new ArrayList<>();

    public ReportTemplateAdapter() {
        // The header text is read from the application context because the constructor receives no
        // context.
        super(false, FieldWarriorApplication.getAppContext().getString(R.string.fragment_inspection_report_list_header_text));
    }

    @Override
    protected void bindItem(RecyclerView.ViewHolder viewHolder, DvirReportTemplate obj) {
        ReportTemplateHolder holder = (ReportTemplateHolder) viewHolder;
        holder.nameView.setText(obj.getFormName());
        // The check view is set on both branches so a recycled row never keeps an earlier check.
        if (selectedFormIds.contains(obj.getFormId())) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                return new ReportTemplateHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_form_list_item_view, parent, false));
            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    /**
     * Only swaps the list reference, without notifying, so check marks change as rows are next
     * bound. The caller's own list is kept, so later changes to it show on the next bind.
     */
    public void groupByDate(List<Integer> selectedFormIds) {
        this.selectedFormIds = selectedFormIds;
    }

    protected class ReportTemplateHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView nameView;
        final View checkView;

        public ReportTemplateHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.fragment_list_view_item_view);
            checkView = v.findViewById(R.id.fragment_list_view_check_box);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            notifyItemClick(v, getAdapterPosition());
        }
    }
}
