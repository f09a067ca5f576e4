/*
 * A RecyclerView adapter base that shows items either as one flat list or split into date
 * sections, ordered today, future, yesterday and past, with a label row before each non-empty
 * section and an optional header row at position 0. setItems stores the list and picks the mode
 * from whether the first item is a TimeRange. It then fills the sections map and re-expands rows
 * whose keys were expanded before. getItemCount, getItemViewType, getDataItem, indexOfItem and
 * getSectionTitle all walk the sections in that same display order, skipping the header and one
 * label slot per non-empty section, so they must stay in step. Expandable AdapterItem rows insert
 * or remove their children directly in the section lists and send range notifications.
 */
package com.valnovo.mobileclient.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.DateUtils;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.DriverMainActivity;
import com.valnovo.mobileclient.listener.TimeRange;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.view.ListItemAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements ListItemAnimator's scroll callbacks so that onScrollStopped and onRecyclerAttached
 * can hand the RecyclerView to scrollHelper.
 */
public abstract class DateSectionAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ListItemAnimator.ScrollAnimationCallbacks {
    private static final String logTag = "com.valnovo.mobileclient.a.ag";
    /**
     * Null until setItems receives a non-empty list, and a later empty list keeps the previous
     * value. Most reads go through Boolean.TRUE.equals, so null behaves as flat mode.
     */
    private Boolean hasDateSections;

    /**
     * The list last passed to setItems. In flat mode this same instance is stored as section 0, so
     * expanding, collapsing and removing rows change it directly.
     */
    private List<T> items;
    // section key -> items: 0 today, 1 yesterday, 2 past, 3 future
    private Map<Integer, List<T>> sections;

    protected boolean showCount;
    private boolean defaultIsChild = false;

    public ListItemAnimator scrollHelper = new ListItemAnimator();
    private RecyclerView recyclerView;

    private ClickListener itemClickListener;
    protected boolean hasHeader;
    private String headerText;
    private FilterListener filterListener;

    /**
     * -1 means no override. All four padding arguments are passed unchanged to
     * ClientUtils.applyCardMargins on every item bind.
     */
    private int bottomPadding = -1;
    private int topPadding = -1;
    private int extraPadding = -1;
    private LongClickListener longClickListener;
    private RemoveListener removeListener;

    @SuppressLint("UseSparseArrays")
    public DateSectionAdapter(boolean showCount, String headerText) {
        sections = new HashMap<>();
        this.showCount = showCount;
        hasHeader = !ClientUtils.isBlank(headerText);
        this.headerText = headerText;
    }

    /**
     * A non-null filterListener makes the header's filter view visible and clickable.
     * defaultIsChild seeds the touch flag passed to applyCardMargins.
     */
    public DateSectionAdapter(boolean showCount, String headerText, boolean defaultIsChild, FilterListener filterListener) {
        sections = new HashMap<>();
        this.showCount = showCount;
        hasHeader = !ClientUtils.isBlank(headerText);
        this.headerText = headerText;
        this.defaultIsChild = defaultIsChild;
        this.filterListener = filterListener;
    }

    public DateSectionAdapter(boolean showCount, String headerText, boolean defaultIsChild) {
        sections = new HashMap<>();
        this.showCount = showCount;
        hasHeader = !ClientUtils.isBlank(headerText);
        this.headerText = headerText;
        this.defaultIsChild = defaultIsChild;
    }

    public void setItems(List<T> items) {
        this.items = items;

        if (ClientUtils.isNotEmpty(items)) {
            final T firstItem = items.get(0);
            //check if we separate list by date sections
            this.hasDateSections = firstItem instanceof TimeRange;
        }

        // Collects the keys of expanded rows before the sections are cleared, so that matching
        // rows in the new list can be expanded again. This only happens when the new items are
        // AdapterItems and old sections exist.
        Set<Integer> expanded = null;
        //when objects of this list can be expanded we store expanded state
        // while checking if they are expandable objects and if we've got already these items before
        if (ClientUtils.isNotEmpty(items) && ClientUtils.isNotEmpty(this.sections) &&
                items.get(0) instanceof AdapterItem) {
            expanded = new HashSet<Integer>();
            for (List<T> group : this.sections.values()) {
                for (T item : group) {
                    AdapterItem aItem = (AdapterItem) item;
                    if (aItem.expanded) {
                        expanded.add(aItem.getKey());
                    }
                }
            }
        }
        //refill
        sections.clear();
        // Date mode copies the items into four new lists, dropping any that are too old. Flat mode
        // stores the caller's list itself as section 0.
        if (Boolean.TRUE.equals(hasDateSections)) {
            groupByDate(items);
        } else {
            sections.put(0, items);
        }
        // Children are inserted without notifications, and setItems sends none of its own, so
        // refresh() is needed to show the new contents.
        if (expanded != null) {
            for (Integer key : expanded) {
                expandSectionItem(key);
            }
        }
    }

    /**
     * Returns <tt>true</tt> if this list or inner sections are empty.
     *
     * @return <tt>true</tt> if this list or inner sections are empty
     */
    public boolean isEmpty() {
        if (ClientUtils.isEmpty(items)) {
            return true;
        }
        if (ClientUtils.isEmpty(sections)) {
            return true;
        }
        // Sections can exist and still all be empty, for example when every date-mode item ends
        // before the recent-days cutoff.
        for (List<T> sec : sections.values()) {
            if (ClientUtils.isNotEmpty(sec)) {
                return false;
            }
        }
        return true;
    }

    // expands the first not yet expanded item with the given key
    private void expandSectionItem(Integer key) {
        T toExpand = null;
        // Only the first unexpanded row with the key is expanded on each call. Keys are stored in
        // a Set, so if two rows share key 7 and both were expanded, only one of them is expanded
        // again.
        outer:
        for (List<T> subList : sections.values()) {
            for (T item : subList) {
                AdapterItem aItem = (AdapterItem) item;
                if (aItem.getKey() == key && !aItem.expanded) {
                    toExpand = item;
                    insertChildren(toExpand, (List<T>) aItem.getChildItems(), false);
                    break outer;
                }
            }
        }
    }

    /**
     * Rebuilds all four section lists on every call, so no item is left over from the previous
     * list.
     */
    private void groupByDate(List<T> items) {
        sections.clear();
        sections.put(3, new LinkedList<T>());
        sections.put(0, new LinkedList<T>());
        sections.put(1, new LinkedList<T>());
        sections.put(2, new LinkedList<T>());

        // The boundaries come from DateUtils.getStartOfDay for the current driver at day offsets
        // 1, 0 and -1, plus the negated recent-days limit. The future boundary is one millisecond
        // before the offset-1 start.
        final long endUpToDay = DateUtils.getStartOfDay(DriverSession2.getCurrentDriver(), 1).getTimeInMillis() - 1;
        final long startOfToday = DateUtils.getStartOfDay(DriverSession2.getCurrentDriver(), 0).getTimeInMillis();
        final long startOfYesterday = DateUtils.getStartOfDay(DriverSession2.getCurrentDriver(), -1).getTimeInMillis();
        // A limit of 0 or less sets the cutoff to 0, so every older item with a non-negative end
        // timestamp lands in the past section.
        final long recentDaysLimit = getRecentDaysLimit() > 0
                ? DateUtils.getStartOfDay(DriverSession2.getCurrentDriver(), -getRecentDaysLimit()).getTimeInMillis() : 0;

        // The first matching branch wins. Only future is tested by start time; the others use end
        // time. An item that starts before the future boundary and ends after the start of today
        // is in today. An item ending before the cutoff matches nothing and is not shown at all.
        for (T item : items) {
            TimeRange dateRange = (TimeRange) item;
            if (dateRange.getStartTimestamp() >= endUpToDay) {
                sections.get(3).add(item);
            } else if (dateRange.getEndTimestamp() >= startOfToday) {
                sections.get(0).add(item);
            } else if (dateRange.getEndTimestamp() >= startOfYesterday) {
                sections.get(1).add(item);
            } else if (dateRange.getEndTimestamp() >= recentDaysLimit) {
                sections.get(2).add(item);
            }
        }

        // The raw Comparator lets a TimeRange comparator sort lists typed as T. Each section is
        // sorted separately, so ordering never crosses section borders.
        Comparator comparator = getComparator();

        Collections.sort(sections.get(3), comparator);
        Collections.sort(sections.get(0), comparator);
        Collections.sort(sections.get(1), comparator);
        Collections.sort(sections.get(2), comparator);
    }

    /**
     * Subclasses override this to change the window in days. The same value also decides whether
     * the last label reads past week or past.
     */
    protected int getRecentDaysLimit() {
        return 10;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).titleView.setText(Html.fromHtml(headerText));
        } else if (holder instanceof DateLabelViewHolder) {
            // getSectionTitle works on data positions, so the header slot is removed first.
            int internalPosition = hasHeader ? position - 1 : position;
            ((DateLabelViewHolder) holder).dateLabel.setText(getSectionTitle(internalPosition));
        } else {
            T item = getItemAt(position);
            bindItem(holder, item);

            // Starts from defaultIsChild and becomes false for an AdapterItem marked not
            // clickable. The flag, the total row count and the paddings go to applyCardMargins.
            boolean touchDisabled = defaultIsChild;
            boolean isAdapterItem = item instanceof AdapterItem;
            if (isAdapterItem && !((AdapterItem) item).clickable) touchDisabled = false;

            ClientUtils.applyCardMargins(holder, touchDisabled, getItemCount(), bottomPadding, topPadding, extraPadding, extraPadding);
        }

        // Runs for every row type, headers and labels included, so scroll animation covers the
        // whole list.
        if (scrollHelper != null) {
            scrollHelper.animateOnScroll(recyclerView, holder, position);
        }
    }

    /**
     * binds data to holder that represents single item.
     */
    protected abstract void bindItem(RecyclerView.ViewHolder holder, T item);

    public void refresh() {
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        // Each non-empty section adds one label row plus its items. For example, a header with
        // today [a, b], no future and yesterday [c] gives 1 + 3 + 2 = 6 rows.
        int itemCount = hasHeader ? 1 : 0;
        if (Boolean.TRUE.equals(hasDateSections)) {
            if (ClientUtils.isNotEmpty(sections.get(0))) {
                itemCount += 1 + sections.get(0).size();
            }
            if (ClientUtils.isNotEmpty(sections.get(3))) {
                itemCount += 1 + sections.get(3).size();
            }
            if (ClientUtils.isNotEmpty(sections.get(1))) {
                itemCount += 1 + sections.get(1).size();
            }
            if (ClientUtils.isNotEmpty(sections.get(2))) {
                itemCount += 1 + sections.get(2).size();
            }
        } else {
            // Flat mode has no label rows, only the header slot plus the items of section 0.
            if (ClientUtils.isNotEmpty(sections)) {
                List<T> list = sections.get(0);
                if (ClientUtils.isNotEmpty(list)) {
                    itemCount += list.size();
                }
            }
        }

        return itemCount;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        this.recyclerView = recyclerView;
        // A one-shot listener: on the first downward scroll it removes itself and runs
        // animateChildrenOnce, so this happens once per attach.
        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        if (dy > 0) {//scrolled to next!
                            recyclerView.removeOnScrollListener(this);
                            scrollHelper.animateChildrenOnce(recyclerView);
                        }
                    }
                });
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Dropping the reference means later animateOnScroll and onLayoutCompleted calls receive
        // null until the adapter is attached again.
        this.recyclerView = null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is the header and 2 is a date label. Every other type, including custom
        // AdapterItem view types, gets the generic ItemViewHolder unless a subclass overrides this
        // method.
        switch (viewType) {
            case 0:
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_header, parent, false));
            case 2:
                return new DateLabelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_dm_events_date_label, parent, false));
            default:
                return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_item, parent, false));
        }
    }

    protected void notifyItemClick(View view, int position) {
        // getItemAt returns null for header and label rows, so taps on those rows never reach the
        // listener.
        if (null != itemClickListener) {
            T item = getItemAt(position);
            if (null != item) {
                itemClickListener.onItemClick(view, item);
            }
        }
    }

    protected void notifyLongClick(View view, int position) {
        if (null != longClickListener) {
            // Unlike clicks, a null item from a header or label row is passed on to the listener
            // as it is.
            longClickListener.onItemLongClick(view, getItemAt(position));
        }
    }

    @Override
    public void onScrollStopped() {
        scrollHelper.onLayoutCompleted(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same walk as getDataItem. For example, with a header, today [a, b] and future
        // [c], position 1 is offset 0 and returns 2 (a label). Position 3 becomes offset 1 in
        // today, so it returns b's type. Position 4 reaches offset 0 in the future step and
        // returns 2.
        if (hasHeader && position == 0) {
            return 0;
        }
        int groupStartsAt = hasHeader ? position - 1 : position;
        if (Boolean.TRUE.equals(hasDateSections)) {
            //[today, future, yesterday, past]
            int todaySize = sections.get(0).size();
            // Offset 0 is tested before the section size, so when today is empty, offset 0 still
            // returns 2. That slot is the label of the next non-empty section.
            if (groupStartsAt == 0) {
                return 2;
            }
            if (todaySize > 0) {
                --groupStartsAt;
                if (groupStartsAt < todaySize) {
                    return getItemViewType(sections.get(0).get(groupStartsAt));
                }
                groupStartsAt = groupStartsAt - todaySize;
            }

            int futureSize = sections.get(3).size();
            if (groupStartsAt == 0) {
                return 2;
            }
            if (futureSize > 0) {
                --groupStartsAt;
                if (groupStartsAt < futureSize) {
                    return getItemViewType(sections.get(3).get(groupStartsAt));
                }
                groupStartsAt = groupStartsAt - futureSize;
            }
            int yesterdaySize = sections.get(1).size();
            if (groupStartsAt == 0) {
                return 2;
            }
            if (yesterdaySize > 0) {
                --groupStartsAt;
                if (groupStartsAt < yesterdaySize) {
                    return getItemViewType(sections.get(1).get(groupStartsAt));
                }
                groupStartsAt = groupStartsAt - yesterdaySize;
            }

            int pastWeekSize = sections.get(2).size();
            if (groupStartsAt == 0) {
                return 2;
            }
            if (pastWeekSize > 0) {
                --groupStartsAt;
                if (groupStartsAt < pastWeekSize) {
                    return getItemViewType(sections.get(2).get(groupStartsAt));
                }
                groupStartsAt = groupStartsAt - pastWeekSize;
            }

            if (groupStartsAt == 0) {
                return 2;
            }
        }

        // Flat mode maps the offset straight into section 0. Date mode reaches this line only for
        // an offset past all sections.
        List<T> list = sections.get(0);
        return ClientUtils.isEmpty(list) ? 1 : getItemViewType(sections.get(0).get(groupStartsAt));
    }

    protected int getItemViewType(T item) {
        // Plain items and AdapterItems without their own view type use type 1, the generic item
        // row.
        return item instanceof AdapterItem ? ((AdapterItem) item).viewType : 1;
    }

    /**
     * Takes a data position without the header slot. For example, with today [a, b] and future
     * [c], position 0 gives today. Position 3 becomes 3 - 1 - 2 = 0 in the future step and gives
     * future.
     */
    public String getSectionTitle(int groupStartsAt) {
        if (ClientUtils.isNotEmpty(sections.get(0))) {
            if (groupStartsAt == 0) {
                return FieldWarriorApplication.getAppContext().getString(R.string.today);
            }
            --groupStartsAt;
            groupStartsAt = groupStartsAt - sections.get(0).size();
        }
        if (ClientUtils.isNotEmpty(sections.get(3))) {
            if (groupStartsAt == 0) {
                return FieldWarriorApplication.getAppContext().getString(R.string.future);
            }
            --groupStartsAt;
            groupStartsAt = groupStartsAt - sections.get(3).size();
        }
        // Yesterday is matched only at offset 0. Any other offset, or an empty yesterday section,
        // falls through to the past label, whose text depends on getRecentDaysLimit.
        if (groupStartsAt == 0) {
            if (ClientUtils.isNotEmpty(sections.get(1))) {
                return FieldWarriorApplication.getAppContext().getString(R.string.yesterday);
            }
        }
        if (getRecentDaysLimit() > 0) {
            return FieldWarriorApplication.getAppContext().getString(R.string.past_week);
        } else {
            return FieldWarriorApplication.getAppContext().getString(R.string.past);
        }
    }

    /**
     * Returns item of group model described by position in View list
     *
     * @param position - position
     * @return item
     */
    public T getItemAt(int position) {
        // Converts an adapter position to a data position by removing the header slot. Header and
        // label positions end up returning null.
        int itemPosition = hasHeader ? position - 1 : position;
        return getDataItem(itemPosition);
    }

    /**
     * Returns item of flat model described by position in View list
     *
     * @param position - position
     * @return item
     */
    public T getDataItem(int position) {
        if (position < 0) {
            return null;
        } else if (Boolean.TRUE.equals(hasDateSections)) {
            //[today, future, yesterday, past]
            int todaySize = sections.get(0).size();
            if (todaySize > 0) {
                // Each non-empty section uses one slot for its label first. With a header and
                // today = [a, b], adapter position 1 gives data position 0, which becomes -1 after
                // the decrement: that is the label, and it returns null.
                --position;
                if (position < todaySize) {
                    return position < 0 ? null : sections.get(0).get(position);
                }
                position = position - todaySize;
            }
            int futureSize = sections.get(3).size();
            if (futureSize > 0) {
                --position;
                if (position < futureSize) {
                    return position < 0 ? null : sections.get(3).get(position);
                }
                position = position - futureSize;
            }
            int yesterdaySize = sections.get(1).size();
            if (yesterdaySize > 0) {
                --position;
                if (position < yesterdaySize) {
                    return position < 0 ? null : sections.get(1).get(position);
                }
                position = position - yesterdaySize;
            }
            int pastWeekSize = sections.get(2).size();
            if (pastWeekSize > 0) {
                --position;
                if (position < pastWeekSize) {
                    return position < 0 ? null : sections.get(2).get(position);
                }
            }
        } else if (ClientUtils.isNotEmpty(sections) &&
                sections.get(0).size() > position) {
            return sections.get(0).get(position);
        }

        return null;
    }

    /**
     * Non-AdapterItem arguments are ignored here, whereas insertChildren itself throws for them.
     */
    public void expandItem(T item) {
        if (item instanceof AdapterItem) {
            insertChildren(item, (List<T>) ((AdapterItem) item).getChildItems(), true);
        }
    }

    /**
     * previous must be an AdapterItem. An empty child list leaves the row unexpanded. With notify
     * false, no change events are sent, which is how setItems restores expansion.
     */
    public void insertChildren(T previous, List<T> sublist, boolean notify) {
        if (!(previous instanceof AdapterItem)) {
            throw new IllegalArgumentException("it's not AbstractAdapterItem");
        }
        if (ClientUtils.isEmpty(sublist)) {
            return;
        }
        //mark this item as expanded
        ((AdapterItem) previous).expanded = true;

        // The adapter position is read before insertion, so the children go to positions position
        // + 1 onward. For example, a parent at row 3 with two children inserts rows 4 and 5.
        synchronized (this.sections) {
            int position = indexOfItem(previous);
            if (notify) {
                notifyItemChanged(position);
            }

            for (List<T> orig : sections.values()) {
                if (orig.contains(previous)) {
                    int i = orig.indexOf(previous);
                    // Sorts the given child list in place with the section comparator so the
                    // section keeps its order. The children are then placed right after the
                    // parent.
                    if (hasDateSections) { //data was sorted when assigned and must stay sorted!
                        Collections.sort(sublist, (Comparator) getComparator());
                    }
                    orig.addAll(i + 1, sublist);
                    if (notify) {
                        notifyItemRangeInserted(position + 1, sublist.size());
                    }
                }
            }
        }
    }

    /**
     * Children are recognized only by the isChild flag of the rows directly after the parent, not
     * by the parent's child list.
     */
    public void collapseItem(T previous) {
        if (!(previous instanceof AdapterItem)) {
            throw new IllegalArgumentException("it's not AbstractAdapterItem");
        }
        ((AdapterItem) previous).expanded = false;
        synchronized (this.sections) {
            int position = indexOfItem(previous);
            notifyItemChanged(position);

            // listPosition is the adapter row of the first child. Removing the header slot turns
            // it into the data position, which here equals the parent's adapter position when a
            // header is present.
            int listPosition = position + 1;
            int startRemoveFrom = hasHeader ? listPosition - 1 : listPosition;
            //remove all children after this one
            T item = getDataItem(startRemoveFrom);
            int cnt = 0;
            // Each removal shifts the next row into the same data position, so the same index is
            // read again. The loop stops at the first row that is not a child, or at null.
            while ((item instanceof AdapterItem) && ((AdapterItem) item).isChild) {
                for (List<T> orig : sections.values()) {
                    if (orig.contains(item)) {
                        orig.remove(item);
                        break;
                    }
                }
                cnt++;
                item = getDataItem(startRemoveFrom);
            }
            notifyItemRangeRemoved(listPosition, cnt);
        }
    }

    public List<T> getItems() {
        return items;
    }

    public void setItemClickListener(ClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    @Override
    public void onRecyclerAttached(RecyclerView recyclerView) {
        if (scrollHelper != null) {
            scrollHelper.animateChildrenOnce(recyclerView);
        }
    }

    /**
     * The position is computed before the item leaves its section, so the notification points at
     * the row it occupied.
     */
    protected void removeItem(T item) {
        int position = indexOfItem(item);
        removeItemAt(item, position);
        Log.i(logTag, "removeFromData: position: " + position);
    }

    /**
     * Both positions are adapter rows and inclusive. The items are taken from the section that
     * holds the first row, so the whole range must lie inside that section or subList throws
     * IndexOutOfBoundsException.
     */
    protected void removeRange(int fromPosition, int toPosition) {
        int longClickPosition = fromPosition;
        int count = toPosition - fromPosition + 1;
        T item = getItemAt(longClickPosition);
        for (List<T> orig : sections.values()) {
            int i = orig.indexOf(item);
            if (i >= 0) {
                List<T> newList = new ArrayList<>(orig.subList(i, i + count));
                orig.removeAll(newList);
                break;
            }
        }
        notifyItemRangeRemoved(fromPosition, count);
    }

    /**
     * The remove listener is called before the item leaves its section, and whether or not the
     * item is found.
     */
    protected void removeItemAt(T item, int position) {
        if (removeListener != null) {
            removeListener.onItemRemoved(item);
            Log.i(logTag, "removeFromData: fragmentListener is not null");
        } else {
            Log.i(logTag, "removeFromData: fragmentListener is null!!!");
        }
        for (final List<T> orig : sections.values()) {
            if (orig.contains(item)) {
                orig.remove(item);
                notifyItemRemoved(position);
                // When the section becomes empty, its label row goes too. For example, removing
                // the only yesterday item at row 5 also removes its label at row 4.
                if (Boolean.TRUE.equals(hasDateSections) && ClientUtils.isEmpty(orig)) {
                    notifyItemRemoved(position - 1);
                }
                break;
            }
        }
    }

    /**
     * Returns position of flat list represented by current List
     *
     * @param item
     * @return
     */
    protected int indexOfItem(T item) {
        // Returns an adapter position that counts the header and labels. For example, with a
        // header and today [a, b], item b gives 1 + 1 + 1 = 3. In date mode, an absent item yields
        // the row count past every section.
        int position = 0;
        if (hasHeader) {
            position++; //~skip header
        }
        if (Boolean.TRUE.equals(hasDateSections)) {
            //[today, future, yesterday, past]
            List<T> todayList = sections.get(0);
            if (ClientUtils.isNotEmpty(todayList)) {
                if (todayList.contains(item)) {
                    return position + todayList.indexOf(item) + 1;
                }
                position += todayList.size() + 1;
            }
            List<T> futureList = sections.get(3);
            if (ClientUtils.isNotEmpty(futureList)) {
                if (futureList.contains(item)) {
                    return position + futureList.indexOf(item) + 1;
                }
                position += futureList.size() + 1;
            }
            List<T> yesterdayList = sections.get(1);
            if (ClientUtils.isNotEmpty(yesterdayList)) {
                if (yesterdayList.contains(item)) {
                    return position + yesterdayList.indexOf(item) + 1;
                }
                position += yesterdayList.size() + 1;
            }
            List<T> pastWeekList = sections.get(2);
            if (ClientUtils.isNotEmpty(pastWeekList)) {
                if (pastWeekList.contains(item)) {
                    return position + pastWeekList.indexOf(item) + 1;
                }
                position += pastWeekList.size() + 1;
            }
        } else if (ClientUtils.isNotEmpty(sections)) {
            // In flat mode indexOf gives -1 for an absent item, so the result is 0 with a header
            // or -1 without one.
            return position + sections.get(0).indexOf(item);
        }

        return position;
    }

    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
        // Only the first row is rebound, since the padding change affects that row's margins.
        if (getItemCount() > 0) {
            notifyItemChanged(0);
        }
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
        // Only the last row is rebound, since the padding change affects that row's margins.
        if (getItemCount() > 0) {
            notifyItemChanged(getItemCount() - 1);
        }
    }

    /**
     * Sorts newest first by end timestamp. Subclasses may replace it, and insertChildren uses it
     * as well.
     */
    protected Comparator<TimeRange> getComparator() {
        return (first, second) -> compareByEndTime(first, second);
    }

    private static int compareByEndTime(TimeRange first, TimeRange second) {
        // Compares with relational operators instead of a subtraction, so no difference of long
        // values is narrowed to int. For example, ends at 200 and 100 give -1, which puts 200
        // first.
        return first.getEndTimestamp() > second.getEndTimestamp() ? -1 : first.getEndTimestamp() < second.getEndTimestamp() ? 1 : 0;
    }

    /**
     * Base type for rows that can expand. expanded and isChild drive insertChildren, collapseItem
     * and the restore step in setItems, while viewType selects the holder type.
     */
    protected abstract static class AdapterItem {
        protected int viewType = 1;
        public boolean expanded;
        protected boolean isChild;
        protected boolean clickable = true;

        /**
         * Identifies a row across setItems calls so that its expanded state can be restored.
         */
        abstract int getKey();

        /**
         * The default has no children, so expanding such a row inserts nothing and leaves it
         * unexpanded.
         */
        protected List<? extends AdapterItem> getChildItems() {
            return null;
        }

        AdapterItem() {
        }

        AdapterItem(int viewType) {
            this.viewType = viewType;
        }
    }

    /**
     * Binds the header text as HTML from headerText.
     */
    private class HeaderViewHolder<T> extends RecyclerView.ViewHolder {
        private View filterView;
        private TextView titleView;

        public HeaderViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.title);
            filterView = v.findViewById(R.id.simple_list_adapter_filter);
            // Without a filterListener, the filter view keeps whatever visibility the layout gives
            // it and gets no click handler.
            if (null != filterListener) {
                filterView.setVisibility(View.VISIBLE);
                filterView.setOnClickListener(view -> HeaderViewHolder.this.onFilterClicked(view));
            }
        }

        private void onFilterClicked(View view) {
            if (null != filterListener) {
                filterListener.onFilterClick(view);
            } else {
                ToastHelper.showToast(view.getContext(), "Filter not implemented");
            }
        }
    }

    /**
     * Helpers for subclass holders that resolve strings, colors and drawables through the context
     * of the row's own view.
     */
    protected abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        BaseViewHolder(View v) {
            super(v);
        }

        protected Context getItemContext() {
            return itemView.getContext();
        }

        protected Context getActivityContext() {
            return DriverMainActivity.findAppCompatContext(getItemContext());
        }

        protected String getStringRes(int resId) {
            return itemView.getContext().getResources().getString(resId);
        }

        protected String getFormattedString(int resId, Object... vals) {
            return itemView.getContext().getResources().getString(resId, vals);
        }

        protected int getColorRes(int resId) {
            return itemView.getContext().getResources().getColor(resId);
        }

        /**
         * Returns ThemeResources.getThemeColor for the given id, resolved against the row's
         * context.
         */
        protected int getPixelSize(int resId) {
            return ThemeResources.getThemeColor(itemView.getContext(), resId);
        }

        protected Drawable getDrawableRes(int resId) {
            return itemView.getContext().getResources().getDrawable(resId);
        }

    }

    public interface ClickListener<T> {
        void onItemClick(View v, T item);
    }

    public interface FilterListener {

        void onFilterClick(View view);
    }

    public interface LongClickListener<T> {
        void onItemLongClick(View v, T item);
    }

    public interface RemoveListener<T> {
        void onItemRemoved(T item);
    }

    /**
     * The default row holder that shows a title and an optional count.
     */
    protected class ItemViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView titleView;
        final TextView countView;

        public ItemViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.txt_title);
            countView = (TextView) v.findViewById(R.id.txt_count);
            if (showCount) {
                countView.setVisibility(View.VISIBLE);
            }
            // Listeners are read once when the holder is created, so a listener set later has no
            // effect on holders that already exist.
            if (null != itemClickListener) {
                v.setOnClickListener(this);
            }
            if (null != longClickListener) {
                v.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            notifyItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            notifyLongClick(view, getAdapterPosition());
            // Returns false, so the long press is reported as not consumed.
            return false;
        }
    }

    /**
     * Holds the label text view that onBindViewHolder fills with getSectionTitle.
     */
    protected class DateLabelViewHolder<T> extends RecyclerView.ViewHolder {
        final TextView dateLabel;

        public DateLabelViewHolder(View view) {
            super(view);
            dateLabel = (TextView) view.findViewById(R.id.malfunction_date_label);
        }
    }
}
