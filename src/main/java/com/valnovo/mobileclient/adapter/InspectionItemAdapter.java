/*
 * Shows filled inspection items as cards, with an optional extra first row that is either an
 * inline header or a spacer under a floating footer. When headerView or footerView is set,
 * getItemCount adds one row and onBindViewHolder subtracts one from the adapter position, so item
 * indices line up with items. setFooterView floats the footer over the list when the parent is a
 * FrameLayout and forwards scroll deltas to it; with any other parent it uses the footer as the
 * header instead. Each item row shows the caption and a value rendered by input type.
 */
package com.valnovo.mobileclient.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.form.FormItemFilled;
import com.valnovo.mobileclient.model.InputItem;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.FormParser;
import com.valnovo.mobileclient.view.DvirFormHeader;
import com.valnovo.mobileclient.view.ImageViewWithDownloader;

import java.util.List;

public class InspectionItemAdapter extends BaseItemAdapter<FormItemFilled> {
    /**
     * Inline view shown as row 0 when no footer is set.
     */
    private DvirFormHeader headerView;
    /**
     * Floated over the list inside the FrameLayout parent; when set, it turns row 0 into a spacer.
     */
    private DvirFormHeader footerView;
    private View spacerView;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == -997) {
            // spacer keeps the last items reachable above the floating footer
            spacerView = new View(parent.getContext());
            // Spacer height is set once after the footer is laid out: the listener removes itself,
            // then uses the footer's measured height plus card_spacing, e.g. 120 px plus 8 px
            // gives 128 px.
            footerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            footerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            int bottomMargin = (int) footerView.getContext().getResources().getDimension(R.dimen.card_spacing);
                            spacerView.getLayoutParams().height = footerView.getMeasuredHeight() + bottomMargin;
                            spacerView.requestLayout();
                        }

                    });
            return new SpacerHolder(spacerView);

        } else if( viewType == -995 ) {
            // The single headerView instance is reused, which works because only row 0 has this
            // type.
            return new HeaderHolder(headerView);
        } else {
            return new InspectionItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_last_inspection_report_item_view, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With an extra first row every index shifts down by one: adapter position 3 binds
        // items[2], and the extra row itself gets -1.
        int correctPos = holder.getAdapterPosition();
        if (headerView != null || footerView != null) {
            correctPos -= 1;
        }
        if( holder instanceof  InspectionItemHolder){
            ((InspectionItemHolder) holder).bindItem(correctPos);
        }
        // Margins and scroll animation are applied to every row type, including the extra row,
        // using the shifted index.
        ClientUtils.applyCardMargins(holder, isGroupBoundary(correctPos), getItemCount());
        animator.animateOnScroll(recyclerView, holder, correctPos);
    }

    @Override
    public int getItemViewType(int position) {
        // When both views are set, the footer wins: row 0 becomes the spacer and the header is not
        // shown.
        if( (headerView != null || footerView != null ) && position == 0 ){
            return (footerView != null) ? -997 : -995;
        }else{
            return -991;
        }
    }

    @Override
    public int getItemCount() {
        int count = items.size();
        if (headerView != null || footerView != null)
            count += 1;
        return count;
    }

    public void setHeaderView(DvirFormHeader headerView) {
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        this.headerView = headerView;
        this.headerView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
    }

    public void setFooterView(ViewGroup parentListView, DvirFormHeader footerView, RecyclerView recyclerView) {
        // Only a FrameLayout parent lets the footer overlap the list.
        if( parentListView instanceof FrameLayout){
            parentListView.addView(footerView);
            this.footerView = footerView;
            this.footerView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Passes each vertical scroll delta dy on to the footer.
                    InspectionItemAdapter.this.footerView.onScrolled(recyclerView, dy);
                }
            });
        }else{
            setHeaderView(footerView);
        }
    }

    public void setItems(List<FormItemFilled> items) {
        // Replaces the list reference and rebinds every row.
        this.items = items;
        notifyDataSetChanged();
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {

        private HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    private class SpacerHolder extends RecyclerView.ViewHolder {

        private SpacerHolder(View itemView) {
            super(itemView);
        }
    }

    private class InspectionItemHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView commentView;
        private final TextView resolutionDateView;
        private final ImageViewWithDownloader imageView;

        private InspectionItemHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.fragment_last_dvir_issue_name);
            commentView = view.findViewById(R.id.fragment_last_dvir_issue_comment);
            resolutionDateView = view.findViewById(R.id.fragment_last_dvir_issue_resolution_date);
            imageView = view.findViewById(R.id.fragment_last_dvir_issue_image);
        }

        private void bindItem(int position) {
            final FormItemFilled item = items.get(position);
            // An item whose caption and value are both blank is hidden but still holds its
            // position.
            if( ClientUtils.isBlank( item.getCaption()) && ClientUtils.isBlank(item.getStringValue()) ){
                // don't show empty items
                itemView.setVisibility( View.GONE);
            } else{
                // Resets visibility that a recycled holder may have set to GONE.
                itemView.setVisibility( View.VISIBLE);
                resolutionDateView.setVisibility(View.GONE);
                nameView.setText(item.getCaption());

                // Image and signature items need a stored URI to show a picture; with a blank URI
                // they fall through to the plain text branch.
                if( (item.getType() == InputItem.InputType.IMAGE_CAPTURE || item.getType() == InputItem.InputType.SIGNATURE) && ClientUtils.isNotBlank( item.getImageUriString()) ){
                    commentView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImage(item.getImageUriString(), new ImageViewWithDownloader.DownloadCallback() {

                        @Override
                        public boolean canDownload() {
                            // Downloading is allowed only when the item has a non-zero blob id.
                            return ClientUtils.isNotZero(item.getBlobId());
                        }

                        @Override
                        public void startDownload() {
                            item.downloadImage();
                        }

                        @Override
                        public String getUrl() {
                            // Re-reads the item from local storage by its id to pick up a URI
                            // written after the download, then copies it into the bound item.
                            FormItemFilled updatedItem = FormItemFilled.getByLocalId(item.getId());
                            item.setImageUriString( updatedItem.getImageUriString() );// get the new url
                            return updatedItem.getImageUriString();
                        }
                    });
                } else if( item.getType() == InputItem.InputType.CALENDAR ){
                    imageView.setVisibility(View.GONE);
                    commentView.setVisibility(View.VISIBLE);
                    // A null date clears the earlier text on a recycled holder.
                    commentView.setText(item.getDateValue() != null ? FormParser.dateFormat(null).format(item.getDateValue()) : "");
                } else if( item.getType() == InputItem.InputType.TIME ){
                    imageView.setVisibility(View.GONE);
                    commentView.setVisibility(View.VISIBLE);
                    commentView.setText(item.getDateValue() != null ? FormParser.timeFormat(null).format(item.getDateValue()) : "");
                } else if( item.getType() == InputItem.InputType.CHECKBOX ){
                    imageView.setVisibility(View.GONE);
                    commentView.setVisibility(View.VISIBLE);
                    // Boolean.TRUE.equals shows a null value as "no".
                    if( Boolean.TRUE.equals(item.getBooleanValue()) ) commentView.setText(R.string.yes);
                    else commentView.setText(R.string.no);
                } else if( item.getType() == InputItem.InputType.GROUP ){
                    // Group items show only their caption.
                    imageView.setVisibility(View.GONE);
                    commentView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.GONE);
                    commentView.setVisibility(View.VISIBLE);
                    // All other types show the stored string value.
                    commentView.setText(item.getStringValue());
                }
            }
        }
    }
}
