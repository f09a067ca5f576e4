/*
 * Base adapter for lists of InputItem that handles repeatable items and groups. A GROUP item is a
 * header, and its int value counts how many of the items right after it belong to it;
 * findGroupHeader walks backward from a row to find that header. updateActionIcons adds or reuses
 * the duplicate and remove icons on each row, and their clicks copy or delete an item or a whole
 * group, adjust the header's count, call the onItemDuplicated or onItemRemoved hook and then
 * rebind every row. Children are animated once, on the first downward scroll after attaching, and
 * again through the ScrollAnimationCallbacks methods.
 */
package com.valnovo.mobileclient.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.model.InputItem;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.view.ListItemAnimator;
import com.valnovo.mobileclient.view.StandardAbstract;

import java.util.ArrayList;
import java.util.List;

abstract class BaseItemAdapter<T extends InputItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListItemAnimator.ScrollAnimationCallbacks {
    protected ListItemAnimator animator = new ListItemAnimator();
    /**
     * The list that is displayed; every position used in this class indexes into it.
     */
    protected List<T> items = new ArrayList<>();
    List<T> allItems = new ArrayList<>();
    boolean validated = false;
    protected RecyclerView recyclerView;

    private ImageView getOrAddCreateIcon(View view) {
        return getOrAddIcon(view, R.id.create_duplicate);
    }

    /**
     * Reuses the view with the given id of a StandardAbstract when it has one. Otherwise it builds
     * one, which is attached only to a StandardAbstract or a LinearLayout.
     */
    private ImageView getOrAddIcon(View view, int id) {
        boolean isStandard = view instanceof StandardAbstract;

        if ((isStandard) && (((StandardAbstract) view).findViewById(id) != null)) {
            return (ImageView) ((StandardAbstract) view).findViewById(id);
        } else {
            Context context = view.getContext();
            ImageView icon = new ImageView(context);
            icon.setId(id);

            if (isStandard) {
                ((StandardAbstract) view).addHorizontalView(icon);
            } else if (view instanceof LinearLayout) {
                ((LinearLayout) view).addView(icon);
            }

            int v = (int) context.getResources().getDimension(R.dimen.card_vertical_padding);
            int h = (int) context.getResources().getDimension(R.dimen.card_horizontal_padding);
            int largeIconSize = (int) context.getResources().getDimension(R.dimen.action_icon_size);
            // The icon size plus the padding on both sides, so with a 24px icon and h of 8 the
            // icon view is 40px wide.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(largeIconSize + 2 * h, largeIconSize + 2 * v);

            // A negative left margin equal to the horizontal padding moves the icon left by that
            // padding.
            params.setMargins(-h, 0, 0, 0);
            icon.setLayoutParams(params);
            icon.setPadding(h, v, h, v);
            TypedValue outValue = new TypedValue();
            // The theme's selectableItemBackground gives the icon the standard touch feedback.
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            icon.setBackgroundResource(outValue.resourceId);

            return icon;
        }
    }

    void updateActionIcons(View parentView, int position) {
        T item = items.get(position);
        Context context = parentView.getContext();
        // Icons of items that report isNotFine take their tint under the AppTheme_Fault style; for
        // all other items 0 is passed.
        int arrowColorStyle = item.isNotFine()? R.style.AppTheme_Fault : 0;

        ImageView createDuplicate = (ImageView) parentView.findViewById(R.id.create_duplicate);
        ImageView removeDuplicate = (ImageView) parentView.findViewById(R.id.remove_duplicate);

        // An item that is neither repeatable nor a copy shows neither icon. Every other item shows
        // the duplicate icon, and only copies also show the remove icon.
        if (!item.isRepeatable() && !item.isRepeated()) {
            if (createDuplicate != null) createDuplicate.setVisibility(View.GONE);
            if (removeDuplicate != null) removeDuplicate.setVisibility(View.GONE);
        } else {
            if (createDuplicate == null) createDuplicate = getOrAddCreateIcon(parentView);

            createDuplicate.setVisibility(View.VISIBLE);
            createDuplicate.setColorFilter(ThemeResources.getColorFromAttr(context, R.attr.icon_color, arrowColorStyle));

            createDuplicate.setImageResource(R.drawable.ic_stamp_grey_32dp);
            // The lambda keeps the position from bind time; each duplicate or remove ends with
            // notifyDataSetChanged, which rebinds the rows with their new positions.
            createDuplicate.setOnClickListener(v -> onCreateDuplicateClicked(position, v));
            if (item.isRepeated()) {
                if (removeDuplicate == null) removeDuplicate = getOrAddIcon(parentView, R.id.remove_duplicate);
                removeDuplicate.setVisibility(View.VISIBLE);
                removeDuplicate.setColorFilter(ThemeResources.getColorFromAttr(context, R.attr.icon_remove_duplicate_color, arrowColorStyle));
                removeDuplicate.setImageResource(R.drawable.ic_delete_grey_32dp);
                removeDuplicate.setOnClickListener(v -> onRemoveDuplicateClicked(position, v));
            } else if (removeDuplicate != null) removeDuplicate.setVisibility(View.GONE);
        }
    }

    private void onCreateDuplicateClicked(int position, View view) {
        duplicateItemGroup(position);
    }

    private void onRemoveDuplicateClicked(int position, View view) {
        removeItemGroup(position);
    }

    private void duplicateItemGroup(int position) {
        T group = items.get(position);
        if (group == null) return;

        int len = 1;
        int copyId = 0;

        if (group.getType() == InputItem.InputType.GROUP) {
            // A group is copied as its header plus the members it counts, so a header whose value
            // is 2 copies 3 items.
            len = group.getIntValue() + 1;
        }

        T lastItem = group;
        // Moves forward over the run of following items that share the same item id, so that
        // copies are placed after the existing copies. When the item being copied is not a header,
        // the scan stops at the next group header.
        for (int i = position + 1; i < items.size(); i++) {
            T item = items.get(i);
            if (((item.getType() == InputItem.InputType.GROUP) && (group.getType() != InputItem.InputType.GROUP)) ||
                    (item.getItemId() != lastItem.getItemId())) break;
            lastItem = item;
        }

        // Example: for a plain item at 3 whose copies are at 4 and 5, lastItem is the item at 5,
        // add is 5, and the new copy goes in at 5 + 0 + 1 = 6. For a header at 2 with value 2
        // whose next item has a different id, add stays 2 and the copies go in at 5, 6 and 7.
        int add = items.indexOf(lastItem);

        // Runs before the insertions so that findGroupHeader still sees the old layout; a plain
        // item inside a group makes its header's count grow by one.
        incrementGroupCount(position);

        for (int i = 0; i < len; i++) {
            // The items read at position + i are the ones being copied, and they stay in place
            // because every insertion goes in after them.
            InputItem copy = items.get(position + i).duplicate();
            if (group.getType() == InputItem.InputType.GROUP) {
                if (copy.getType() == InputItem.InputType.GROUP) {
                    // The header is copied when i is 0, so the copy number it gets is set before
                    // its members are copied and all of them share it.
                    copyId = copy.getCopy();
                    copy.setGroupCopy(copyId);
                } else {
                    copy.setGroupCopy(copyId);
                }
            }

            // Only the first copy is marked as a non-repeatable copy, which makes
            // updateActionIcons give it the remove icon.
            if (i == 0) {
                copy.setRepeatable(false);
                copy.setRepeated(true);
            }
            if (copy.getType() != InputItem.InputType.GROUP) copy.setStringValue(null); //always new empty value if duplicate created

            int duplicatePosition = add + i;
            items.add(duplicatePosition + len, (T) copy);
            // The hook receives the item at add + i as the source, not the item the copy was made
            // from.
            onItemDuplicated(items.get(duplicatePosition), (T) copy, len);
        }

        notifyDataSetChanged();
    }

    private void removeItemGroup(int position) {
        T group = items.get(position);

        if (group.getType() == InputItem.InputType.GROUP) {
            int size = group.getIntValue();

            // Removes from the last member back to the header, size + 1 items in all, so the
            // indices still to be removed do not shift.
            for (int i = size; i >= 0; i--) {
                onItemRemoved(items.get(position + i));
                items.remove(position + i);
            }
        } else {
            // The header count must go down while the item is still in the list, because
            // findGroupHeader works out the group from its position.
            decrementGroupCount(position);
            onItemRemoved(group);
            items.remove(position);
        }

        notifyDataSetChanged();
    }

    protected void onItemDuplicated(T source, T duplicate, int len) {
    }

    protected void onItemRemoved(T item) {
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Turns off change animations so that notifyItemChanged does not cross-fade rows.
        if ((recyclerView.getItemAnimator() != null) && (recyclerView.getItemAnimator() instanceof SimpleItemAnimator)) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        this.recyclerView = recyclerView;
        // The listener removes itself on the first downward scroll, so this path calls
        // animateChildrenOnce at most once per attach.
        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        if (dy > 0) {
                            recyclerView.removeOnScrollListener(this);
                            animator.animateChildrenOnce(recyclerView);
                        }
                    }
                });
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Cleared so that later animator calls do not hold on to a detached RecyclerView.
        this.recyclerView = null;
    }

    @Override
    public void onScrollStopped() {
        animator.onLayoutCompleted(recyclerView);
    }

    @Override
    public void onRecyclerAttached(RecyclerView recyclerView) {
        if (animator != null) animator.animateChildrenOnce(recyclerView);
    }

    T findGroupHeader(int position) {
        // A position past the end of the list has no header.
        if (position >= items.size()) return null;

        for (int i = position; i >= 0; i--) {
            T item = items.get(i);

            // Only the nearest header going back is checked. It owns the row if its count covers
            // the distance: a header at 4 with value 2 covers 5 and 6, but for position 7 the
            // distance is 3 and the result is null. A header at the position itself has distance 0
            // and is returned.
            if (item.getType() == InputItem.InputType.GROUP) {
                if (item.getIntValue() >= position - i) {
                    return item;
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    private void incrementGroupCount(int position) {
        T item = items.get(position);
        // A header's own count is not changed when the header is copied, since that copy starts a
        // separate group.
        if (item.getType() == InputItem.InputType.GROUP) return;

        item = findGroupHeader(position);
        if (item != null) item.setIntValue(item.getIntValue() + 1);
    }

    private void decrementGroupCount(int position) {
        T item = items.get(position);
        if (item.getType() == InputItem.InputType.GROUP) return;

        item = findGroupHeader(position);
        if (item != null) item.setIntValue(item.getIntValue() - 1);
    }

    /**
     * True when a row and the next row have different headers, for example the last member of a
     * group followed by a row outside it, or a group's last row at the end of the list.
     */
    boolean isGroupBoundary(int position) {
        T startGroup = findGroupHeader(position);
        T endGroup = findGroupHeader(position + 1);

        return (startGroup != endGroup);
    }
}
