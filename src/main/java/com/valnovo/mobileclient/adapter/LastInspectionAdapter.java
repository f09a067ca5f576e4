/*
 * Displays the issues of one filled DVIR report. An optional header sits at position 0 and an
 * optional comment row follows the last issue. The header is either an inline view row or, when
 * attached to a FrameLayout, a sticky view laid over the list; in the sticky case position 0 holds
 * a spacer sized to that header. getItemCount, getItemViewType and onBindViewHolder must agree on
 * this layout: each shifts positions by one when any header is present. Bound rows are animated
 * through a ListItemAnimator, which is given the attached RecyclerView reference.
 */
package com.valnovo.mobileclient.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.TimeFormatter;
import com.valnovo.mobileclient.domain.dvir.DvirIssueFilled;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.DvirFormHeader;
import com.valnovo.mobileclient.view.ListItemAnimator;

import java.util.ArrayList;
import java.util.List;

public class LastInspectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String logTag = "com.valnovo.mobileclient.a.j";
    private List<DvirIssueFilled> items = new ArrayList<>();
    private DvirFormHeader headerView;
    private DvirFormHeader stickyHeaderView;
    private View spacerView;
    private ListItemAnimator listDecorator = new ListItemAnimator();
    private RecyclerView recyclerView;
    private String comment;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        if (itemType == -997) {
            // spacer that keeps the first rows below the sticky header
            spacerView = new View(parent.getContext());
            updateSpacerHeight();
            return new SpacerHolder(spacerView);
        } else if (itemType == -995) {
            // The header row wraps the single header view the adapter holds rather than inflating
            // a new one; any unlisted type becomes an issue row.
            return new TopViewHolder(headerView);
        } else if (itemType == -990) {
            return new CommentHeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_item, parent, false));
        } else {
            return new IssueHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_last_inspection_report_item_view, parent, false));
        }
    }

    /**
     * Measured height is known only after layout, so it is read in a global layout listener that
     * removes itself on its first call. Example: a 120 px header with 8 px card spacing gives a
     * 128 px spacer. Nothing happens without a sticky header, or if no spacer exists yet when
     * layout runs.
     */
    public void updateSpacerHeight() {
        if (stickyHeaderView == null) {
            return;
        }
        stickyHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                stickyHeaderView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (spacerView != null) {
                    int margin = (int) stickyHeaderView.getContext().getResources().getDimension(R.dimen.card_spacing);
                    spacerView.getLayoutParams().height = stickyHeaderView.getMeasuredHeight() + margin;
                    spacerView.requestLayout();
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Uses the holder's adapter position, shifted past the header, so issue rows index items
        // from 0.
        int newPosition = holder.getAdapterPosition();
        if (headerView != null || stickyHeaderView != null) {
            newPosition--;
        }
        if (holder instanceof CommentHeaderHolder) {
            ((CommentHeaderHolder) holder).bindHeader();
        } else if (holder instanceof IssueHolder) {
            ((IssueHolder) holder).bindIssue(newPosition);
            ClientUtils.applyCardMargins(holder, false, this.getItemCount());
        }
        listDecorator.animateOnScroll(recyclerView, holder, newPosition);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The cast requires the list to use a SimpleItemAnimator. Turning off change animations
        // means full rebinds do not run change animations on every row.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        this.recyclerView = recyclerView;
        // On the first downward scroll the whole list is rebound, the listener removes itself, and
        // the visible children are animated once.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (dy > 0) {
                    notifyDataSetChanged();
                    view.removeOnScrollListener(this);
                    listDecorator.animateChildrenOnce(view);
                }
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Dropping the reference means refreshDecorations hands null to the animator until the
        // adapter is attached again.
        this.recyclerView = null;
    }

    @Override
    public int getItemViewType(int position) {
        int newPosition = position;
        // A sticky header takes precedence over an inline one for position 0.
        if (newPosition == 0 && (headerView != null || stickyHeaderView != null)) {
            if (stickyHeaderView != null) {
                return -997;
            } else {
                return -995;
            }
        }
        // Example: a header, three issues and a comment give a count of 5. Positions 1 to 3 shift
        // to items 0 to 2. Position 4 shifts to 3, which equals items.size(), so it is the comment
        // row.
        if (headerView != null || stickyHeaderView != null) {
            newPosition--;
        }
        // the comment row follows the issues
        if (ClientUtils.isNotBlank(comment) && newPosition >= items.size()) {
            return -990;
        }
        return -991;
    }

    @Override
    public int getItemCount() {
        // One extra row is counted for a header of either kind and one for a non-blank comment.
        int size = items.size();
        if (headerView != null || stickyHeaderView != null) {
            size++;
        }
        if (ClientUtils.isNotBlank(comment)) {
            size++;
        }
        return size;
    }

    public void setHeaderView(DvirFormHeader headerView) {
        this.headerView = headerView;
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the list width and
        // wraps its height.
        headerView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
    }

    /**
     * Only a FrameLayout parent lets the header overlay the list. There it is added to the parent
     * and given each vertical scroll delta. Any other parent falls back to an inline header row.
     */
    public void attachStickyHeader(ViewGroup parent, DvirFormHeader headerView, RecyclerView recyclerView) {
        if (parent instanceof FrameLayout) {
            parent.addView(headerView);
            stickyHeaderView = headerView;
            headerView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    stickyHeaderView.onScrolled(recyclerView, dy);
                }
            });
        } else {
            setHeaderView(headerView);
        }
    }

    /**
     * Keeps the caller's list itself and rebinds everything; a blank comment removes the comment
     * row.
     */
    public void setItems(List<DvirIssueFilled> items, String comment) {
        this.items = items;
        this.comment = comment;
        notifyDataSetChanged();
    }

    public void refreshDecorations() {
        listDecorator.onLayoutCompleted(recyclerView);
    }

    private class IssueHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final TextView commentView;
        private final TextView resolutionView;
        private final ImageView markView;

        private IssueHolder(View v) {
            super(v);
            this.nameView = v.findViewById(R.id.fragment_last_dvir_issue_name);
            this.commentView = v.findViewById(R.id.fragment_last_dvir_issue_comment);
            this.resolutionView = v.findViewById(R.id.fragment_last_dvir_issue_resolution_date);
            this.markView = v.findViewById(R.id.fragment_last_dvir_mark);
            // The mark is always visible; bindIssue only picks between the fault and fine icons.
            markView.setVisibility(View.VISIBLE);
        }

        private void bindIssue(int position) {
            DvirIssueFilled filled = items.get(position);
            nameView.setText(filled.getCaption());

            if (filled.isNotFine()) {
                markView.setImageResource(R.drawable.ic_fault_color_24dp);
            } else {
                markView.setImageResource(R.drawable.ic_fine_color_24dp);
            }

            // Signature items never show their value as text; other types show it only when it is
            // non-empty.
            switch (filled.getType()) {
                case SIGNATURE:
                    commentView.setVisibility(View.GONE);
                    break;
                default:
                    if (filled.getStringValue() != null && filled.getStringValue().length() > 0) {
                        commentView.setVisibility(View.VISIBLE);
                        commentView.setText(filled.getStringValue());
                    } else {
                        commentView.setVisibility(View.GONE);
                    }
                    break;
            }

            // A zero timestamp hides the resolution line; any other value is formatted into the
            // resolved_on string.
            if (filled.getResolutionTimestamp() != 0) {
                resolutionView.setVisibility(View.VISIBLE);
                resolutionView.setText(resolutionView.getContext().getString(R.string.resolved_on, TimeFormatter.DateFormatter.format(filled.getResolutionTimestamp())));
            } else {
                resolutionView.setVisibility(View.GONE);
            }
        }
    }

    private class SpacerHolder extends RecyclerView.ViewHolder {
        private SpacerHolder(View v) {
            super(v);
        }
    }

    private class TopViewHolder extends RecyclerView.ViewHolder {
        private TopViewHolder(View v) {
            super(v);
        }
    }

    private class CommentHeaderHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        private CommentHeaderHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.txt_title);
        }

        private void bindHeader() {

            titleView.setMaxLines(Integer.MAX_VALUE);

            Context ctx = titleView.getContext();
            int padding = (int) ctx.getResources().getDimension(R.dimen.card_horizontal_padding);
            int passPadding = (int) ctx.getResources().getDimension(R.dimen.card_vertical_padding);
            int spaceWidth = (int) ctx.getResources().getDimension(R.dimen.activity_horizontal_margin);
            int margin = (int) ctx.getResources().getDimension(R.dimen.card_spacing);
            // Margins and padding are applied on each bind, so the comment card gets card spacing
            // and padding instead of the layout's own values.
            RecyclerView.LayoutParams commentParams = new RecyclerView.LayoutParams(-1, -2);
            commentParams.setMargins(spaceWidth, margin, spaceWidth, margin);
            itemView.setLayoutParams(commentParams);
            itemView.requestLayout();

            itemView.setPadding(padding, passPadding, padding, passPadding);
            // The comment is HTML-escaped before being embedded, so markup characters in it
            // display literally while the label stays bold.
            titleView.setText(Html.fromHtml("<b>" + ctx.getString(R.string.comment_label) + "</b><br/>" + TextUtils.htmlEncode(comment)));
        }
    }
}
