/*
 * Lists form templates in date-sectioned rows, showing each template's name and, for form types
 * other than GENERAL, a completion mark when the template is completed. The form type is fixed at
 * construction and read in bindItem. onCreateViewHolder inflates a template row for view type 1
 * and defers other view types to DateSectionAdapter. A click on a row reaches notifyItemClick with
 * that row's adapter position.
 */
package com.valnovo.mobileclient.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.form.FormTemplate;
import com.valnovo.mobileclient.model.form.FormType;

public class FormTemplateAdapter extends DateSectionAdapter<FormTemplate> {

    private FormType formType;

    public FormTemplateAdapter(String dateTitle, FormType formType) {
        super(false, dateTitle);
        this.formType = formType;
    }

    @Override
    protected void bindItem(RecyclerView.ViewHolder adapterHolder, FormTemplate item) {
        FormTemplateHolder holder = (FormTemplateHolder) adapterHolder;
        holder.nameText.setText(item.getName());
        // Both branches set the mark's visibility explicitly, so a recycled row never keeps the
        // mark of the template it showed before.
        if (formType != FormType.GENERAL) {
            holder.checkBox.setVisibility(item.isCompleted() ? View.VISIBLE : View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new FormTemplateHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_form_list_item_view, parent, false));
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    protected class FormTemplateHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView nameText;
        final View checkBox;

        public FormTemplateHolder(View view) {
            super(view);

            nameText = (TextView) view.findViewById(R.id.fragment_list_view_item_view);
            checkBox = view.findViewById(R.id.fragment_list_view_check_box);

            view.setOnClickListener(this);
        }

        // Handles the row being clicked
        @Override
        public void onClick(View view) {
            notifyItemClick(view, getAdapterPosition());
        }
    }
}
