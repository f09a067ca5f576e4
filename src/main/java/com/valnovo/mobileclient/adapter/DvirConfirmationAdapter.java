/*
 * Shows DVIR issues awaiting confirmation as checkable rows under one titled section and writes
 * each toggle straight onto the issue object. Rows are StandardCompound views built in code rather
 * than inflated from a layout. The host calls allChecked to learn whether every issue has been
 * given a value.
 */
package com.valnovo.mobileclient.adapter;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.dvir.DvirIssueForConfirmation;
import com.valnovo.mobileclient.view.StandardCompound;

public class DvirConfirmationAdapter extends DateSectionAdapter<DvirIssueForConfirmation> {

    public DvirConfirmationAdapter(Context context) {
        super(false, context.getString(R.string.dvir_confirmation));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            StandardCompound compound = new StandardCompound(parent.getContext());
            compound.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            // View.setElevation exists only from API level 21, so older devices get the row
            // without a shadow.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                compound.setElevation(parent.getContext().getResources().getDimension(R.dimen.shadow_content));
            }
            return new DvirConfirmationHolder(compound);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    protected void bindItem(RecyclerView.ViewHolder holder, DvirIssueForConfirmation obj) {
        if (holder instanceof DvirConfirmationHolder) {
            ((DvirConfirmationHolder) holder).bind(obj);
        }
    }

    /**
     * An issue counts as answered once its checked state is non-null, whether true or false; an
     * empty list returns true.
     */
    public boolean allChecked() {
        for (DvirIssueForConfirmation issue: getItems()) {
            if (issue.getIsChecked() == null) {
                return false;
            }
        }
        return true;
    }

    private class DvirConfirmationHolder extends RecyclerView.ViewHolder {
        private final StandardCompound compound;

        private DvirConfirmationHolder(View v) {
            super(v);
            this.compound = (StandardCompound) v;
            compound.prepareCompound(4);
        }

        protected void bind(DvirIssueForConfirmation issue) {
            compound.setTitle(issue.getName());
            compound.setChecked(issue.getIsChecked());
            // The listener is replaced on every bind, so a recycled row writes to the issue it
            // currently shows.
            compound.setOnCheckedChangeListener((buttonView, isChecked) -> updateCheckState(issue, buttonView, isChecked));
        }

        private void updateCheckState(DvirIssueForConfirmation issue, CompoundButton buttonView, boolean isChecked) {
            // Changes the issue in place and saves nothing, so the answers live only in the
            // adapter's item objects.
            issue.setIsChecked(isChecked);
        }
    }
}
