/*
 * Shows a list of strings as chip buttons in a RecyclerView, with at most one chip selected at a
 * time. A tap goes from ChipViewHolder.onClick to selectChip, which redraws the old and the new
 * row and then tells the listener. bindChip chooses the text style and background from the
 * selection, runs the scroll animation with the RecyclerView stored in onAttachedToRecyclerView,
 * and sets margins so the list's first and last chips get a wider outer margin. The outer margin
 * comes from the second constructor, or from a dimension resource when none was given.
 */
package com.valnovo.mobileclient.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.view.ListItemAnimator;

import java.util.List;

@SuppressLint("SimpleDateFormat")
public class AnnotationAdapter extends RecyclerView.Adapter {
    private List<String> chips;
    /**
     * Boxed so that the one-argument constructor leaves it null, which makes applyMargins fall
     * back to the activity_horizontal_margin dimension.
     */
    private Float margin;
    private OnChipSelectedListener listener;
    /**
     * -1 means no chip is selected; clearSelection returns to this value through selectChip(-1).
     */
    private int selectedPosition = -1;
    /**
     * Set only in onAttachedToRecyclerView and stays null until then; bindChip passes it to the
     * animator.
     */
    private RecyclerView recyclerView;
    private ListItemAnimator animator = new ListItemAnimator();

    public AnnotationAdapter(List<String> messages) {
        super();
        this.chips = messages;
    }

    public AnnotationAdapter(List<String> messages, float margin) {
        super();
        this.chips = messages;
        this.margin = margin;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChipViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChipViewHolder fuelViewHolder = (ChipViewHolder) holder;
        bindChip(fuelViewHolder, position);
    }

    @Override
    public int getItemCount() {
        return chips.size();
    }

    public void bindChip(ChipViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        String chip = chips.get(position);

        holder.label.setText(chip);

        // The selected row gets the reversed text style and the pressed background; on Lollipop
        // and later this is a ripple drawable resource, on older versions a drawable resolved from
        // a theme attribute.
        if (holder.getAdapterPosition() == selectedPosition) {
            holder.label.setTextAppearance(context, R.style.StandardText_Reversed);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.label.setBackgroundResource(R.drawable.chips_background_ripple_pressed);
            } else {
                holder.label.setBackground(
                        ThemeResources.getThemeDrawable(
                                context, R.attr.background_resource_for_chip_pressed));
            }
        } else {
            holder.label.setTextAppearance(context, R.style.StandardText);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.label.setBackgroundResource(R.drawable.chips_background_ripple);
            } else {
                holder.label.setBackground(
                        ThemeResources.getThemeDrawable(
                                context, R.attr.background_resource_for_chip));
            }
        }

        animator.animateOnScroll(recyclerView, holder, position);
        // The item count lets applyMargins tell which row is the last one.
        applyMargins(holder, getItemCount());
    }

    public ChipViewHolder createChipViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.chip_list_item, parent, false);
        return new ChipViewHolder(contactView);
    }

    private void selectChip(int position) {
        // Tapping the chip that is already selected, or clearing when nothing is selected, does
        // nothing, so the listener is not called a second time.
        if (position == selectedPosition) return;

        int prevPosition = selectedPosition;
        // selectedPosition is cleared before notifyItemChanged(prevPosition) and set before
        // notifyItemChanged(position), so anything reading it during each call sees the state
        // that row should show.
        selectedPosition = -1;
        notifyItemChanged(prevPosition);
        selectedPosition = position;
        notifyItemChanged(position);

        // Clearing sets the selection to -1, so clearSelection never reaches the listener; only a
        // real selection is reported.
        if ((listener != null) && (selectedPosition >= 0))
            listener.onSelected(selectedPosition, chips.get(selectedPosition));
    }

    private void applyMargins(RecyclerView.ViewHolder holder, int count) {
        // Any NullPointerException raised in this block is swallowed, and the item then keeps
        // whatever margins it already had.
        try {
            Context context = holder.itemView.getContext();
            // A margin given to the constructor is truncated by intValue(), so 16.7f becomes 16
            // pixels.
            int side = margin == null? (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin) : margin.intValue();

            int v = (int) context.getResources().getDimension(R.dimen.card_spacing);
            int h = (int) context.getResources().getDimension(R.dimen.card_spacing);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.
                    getLayoutParams();

            // The first item gets the side margin on its left, the last one on its right
            if (holder.getLayoutPosition() == 0) {
                // A list with one chip takes only this branch: its left margin is the side margin,
                // but its right margin is the normal spacing h.
                params.setMargins(side, v, h, v);
            } else if (holder.getLayoutPosition() == count - 1) {
                // The last chip gets no left margin because the previous chip's right margin
                // already supplies the spacing between them.
                params.setMargins(0, v, side, v);
            } else {
                params.setMargins(0, v, h, v);
            }

            holder.itemView.setLayoutParams(params);
            holder.itemView.requestLayout();

        } catch (NullPointerException ignored) {}
    }

    public void clearSelection() {
        selectChip(-1);
    }

    public void setOnSelectedListener(OnChipSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // item changes are applied without animation
        recyclerView.setItemAnimator(null);

        this.recyclerView = recyclerView;
    }


    public interface OnChipSelectedListener {
        void onSelected(int position, String text);
    }

    class ChipViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Button label;

        ChipViewHolder(View itemView) {
            super(itemView);
            label = (Button)itemView.findViewById(R.id.chip_title);
            label.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while updates are pending;
            // selectChip then treats the tap as clearing the selection.
            selectChip(getAdapterPosition());
        }
    }
}
