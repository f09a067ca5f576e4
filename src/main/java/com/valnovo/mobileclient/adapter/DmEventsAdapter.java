/*
 * Shows diagnostic and malfunction events in a RecyclerView, grouped by day, with a title row, day
 * separators or date labels, one summary card per event and an optional detail grid under each
 * open event. setData stores the events and shipments, buildDateGroups splits the events into
 * same-day runs, and rebuildItems flattens those runs into the items list that getItemCount,
 * getItemViewType and every holder's bind read by adapter position. Tapping a summary toggles that
 * event's open-details flag, and the title's collapse icon clears every such flag. Both then
 * rebuild items and call notifyDataSetChanged, since these flags on the shared event objects
 * decide which rows exist.
 */
package com.valnovo.mobileclient.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.reporting.ErrorReporter;
import com.brisazo.util.format.DateLabelFormatter;
import com.brisazo.util.format.DayFormatter;
import com.brisazo.util.TimestampFormatter;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.logs.AbstractEventDM;
import com.valnovo.mobileclient.logs.DiagnosticEngine;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DateFormatter;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.view.ListItemAnimator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the animator's callbacks so the animator can tell the adapter when scrolling stops or
 * the list is attached.
 */
public class DmEventsAdapter extends RecyclerView.Adapter<DmEventsAdapter.BaseViewHolder> implements ListItemAnimator.ScrollAnimationCallbacks {
    /**
     * Used only in the log line written when the detail holder cannot get an inflater.
     */
    private static final String TAG = "com.valnovo.mobileclient.a.f";
    /**
     * Maps a day key to that day's events; buildDateGroups rebuilds it, and rebuildItems reads it
     * through dateKeys so groups keep their input order.
     */
    private HashMap<String, List<ELEventFinal>> eventsByDate;
    /**
     * Day keys in the order their runs appear; rebuildItems indexes it up to eventsByDate.size(),
     * so both must hold the same keys.
     */
    private List<String> dateKeys;
    /**
     * Flat row model behind adapter positions; it must be rebuilt and followed by
     * notifyDataSetChanged whenever an event's open flag changes.
     */
    private List<ListItem> items = new ArrayList<>();
    /**
     * Event objects as passed to setData; holders change their open-details and checked flags in
     * place.
     */
    private List<ELEventFinal> events = new ArrayList<>();
    /**
     * Searched by time range to fill the shipping-document cell of the detail grid.
     */
    private List<Shipment> shipments = new ArrayList<>();
    private ListItemAnimator animationHelper = new ListItemAnimator();
    /**
     * Set when the first event's day key equals today's key; rebuildItems then uses separators
     * instead of a date label on the first groups.
     */
    private boolean firstIsToday;
    /**
     * Told when an unchecked event is opened; may be null.
     */
    private EventCheckListener listener;
    /**
     * 96 dp converted to pixels once, then passed to the card-margin helper for every non-title
     * row.
     */
    private final int iconSize;
    /**
     * Kept between attach and detach so holders and animator callbacks can pass it on; null while
     * detached.
     */
    private RecyclerView recyclerView;

    public interface EventCheckListener {
        void onEventChecked(ELEventFinal event);
    }

    // View types: 0 title, 1 time separator, 2 date label, 3 event summary, 4 event details
    private class ListItem {
        int type;
        ELEventFinal event;
        /**
         * For a time separator, the group position (0 reads today, anything else reads past); for
         * a summary row, the event's position within its day; left 0 by the shorter constructors.
         */
        int index;

        ListItem(int type) {
            this.type = type;
        }

        ListItem(int type, ELEventFinal event) {
            this.event = event;
            this.type = type;
        }

        ListItem(int type, ELEventFinal event, int index) {
            this.event = event;
            this.type = type;
            this.index = index;
        }
    }

    /**
     * The listener may be null; the icon size is converted from dp here, once.
     */
    public DmEventsAdapter(EventCheckListener listener) {
        this.listener = listener;
        iconSize = ClientUtils.dpToPx(96);
    }

    /**
     * The lists are kept by reference. Grouping must run before rebuildItems, because rebuildItems
     * walks eventsByDate and dateKeys. An empty event list leaves the old groups in place but
     * clears items, so nothing is shown.
     */
    public void setData(List<ELEventFinal> eventFinals, List<Shipment> shipments) {
        events = eventFinals;
        this.shipments = shipments;
        buildDateGroups(events);
        rebuildItems();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    /**
     * View types come from ListItem.type through getItemViewType. A value outside 0 to 4 is
     * reported and gets a holder that draws nothing, instead of throwing.
     */
    public BaseViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new TitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_dm_events_title_of_fragment, parent, false));
            case 1:
                return new TimeSeparatorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_dm_events_time_separator, parent, false));
            case 2:
                return new DateLabelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_dm_events_date_label, parent, false));
            case 3:
                return new SummaryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_dm_events_item, parent, false));
            case 4:
                return new DetailViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_dm_events_item_description, parent, false));
            default:
                ErrorReporter.report("FragmentDMEventsAdapter, Unknown viewType " + viewType);
                return new EmergencyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.emergency_item, parent, false));
        }
    }

    /**
     * bind runs first and reads its own row from items. Margins then go on every row except the
     * title, and the animator runs last.
     */
    public void bindHolder(BaseViewHolder holder, int position) {
        holder.bind();
        ListItem item = items.get(holder.getAdapterPosition());
        // Reads as (type 3 and closed) or type 4: closed summaries and detail rows get margins. An
        // open summary, which is followed by its detail row, does not.
        boolean hasMargins = item.type == 3 && !item.event.isOpenDetails() || item.type == 4;
        if (holder.getItemViewType() != 0) {
            ClientUtils.applyCardMargins(holder, hasMargins, getItemCount(), iconSize);
        }
        // Passes the stored RecyclerView, which is null once the adapter is detached.
        if (animationHelper != null) {
            animationHelper.animateOnScroll(recyclerView, holder, position);
        }
    }

    /**
     * An inner, non-static class, so subclasses read the adapter's items, events and shipments
     * directly; each subclass fills its views in bind, which bindHolder calls.
     */
    abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        BaseViewHolder(View itemView) {
            super(itemView);
        }

        protected Context getContext() {
            return itemView.getContext();
        }

        protected String getString(int stringId) {
            return itemView.getContext().getResources().getString(stringId);
        }

        protected String getString(int stringId, Object... formatArgs) {
            return itemView.getContext().getResources().getString(stringId, formatArgs);
        }

        @SuppressWarnings("deprecation")
        protected int getColor(int colorId) {
            return itemView.getContext().getResources().getColor(colorId);
        }

        /**
         * Resolves a theme attribute, so the color follows the current theme, unlike getColor,
         * which reads a fixed color resource.
         */
        int getAttrColor(int attrID) {
            return ThemeResources.getThemeColor(itemView.getContext(), attrID);
        }

        @SuppressWarnings("deprecation")
        protected Drawable getDrawable(int colorId) {
            return itemView.getContext().getResources().getDrawable(colorId);
        }

        abstract void bind();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // A one-shot listener: on the first downward scroll it removes itself and runs the child
        // animation once. Upward scrolls and horizontal-only scrolls leave it registered.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    recyclerView.removeOnScrollListener(this);
                    animationHelper.animateChildrenOnce(recyclerView);
                }
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    /**
     * Groups consecutive events that share a DayFormatter key, so events of one day must be
     * adjacent in the input to form one group. The first event seeds the first run and compareKey;
     * each later event either joins the current run or closes it and starts a new one. Example:
     * days A, A, B give dateKeys [A, B], with A mapped to two events and B to one.
     */
    private void buildDateGroups(List<ELEventFinal> eventFinals) {
        if (ClientUtils.isEmpty(eventFinals))
            return;
        eventsByDate = new HashMap<>();
        dateKeys = new ArrayList<>();
        List<ELEventFinal> currentDateEvents = new ArrayList<>();
        String currentDateKey = null;
        // Today's key comes from the device clock and is compared only with the first event's key.
        String todayKey = DayFormatter.format(System.currentTimeMillis());
        String compareKey = DayFormatter.format(eventFinals.get(0).getTimestamp());
        currentDateEvents.add(eventFinals.get(0));

        if (todayKey.equals(compareKey))
            firstIsToday = true;

        for (ELEventFinal eventFinal : eventFinals.subList(1, eventFinals.size())) {
            currentDateKey = DayFormatter.format(eventFinal.getTimestamp());

            // A change of day stores the finished run under its key before a new run starts with
            // this event.
            if (!currentDateKey.equals(compareKey)) {
                eventsByDate.put(compareKey, currentDateEvents);
                dateKeys.add(compareKey);
                currentDateEvents = new ArrayList<>();
                compareKey = currentDateKey;
            }
            currentDateEvents.add(eventFinal);
        }
        // The loop never closes the last run, so it is stored here.
        eventsByDate.put(currentDateKey, currentDateEvents);
        dateKeys.add(currentDateKey);
    }

    /**
     * Animator callback when scrolling ends; forwards the current RecyclerView, which is null if
     * detached.
     */
    @Override
    public void onScrollStopped() {
        animationHelper.onLayoutCompleted(recyclerView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    /**
     * Flattens the day groups into rows: a title, then for each non-empty group its heading and
     * its summaries, with a detail row after each open event. When the first group is today and
     * there are several groups, group 0 gets separator 0 and no label, group 1 gets separator 1
     * plus a date label, and later groups get only a label. Today alone gets no heading, and
     * without today every group gets a label. Example: today (2 events, first open), yesterday
     * (1): title, sep 0, summary, detail, summary, sep 1, label, summary.
     */
    private void rebuildItems() {
        items.clear();

        if (ClientUtils.isEmpty(events))
            return;

        items.add(new ListItem(0));

        // Uses the map's size as the bound while indexing dateKeys, so this relies on both holding
        // the same keys.
        for (int i = 0; i < eventsByDate.size(); i++) {
            List<ELEventFinal> eventsPerDay = eventsByDate.get(dateKeys.get(i));

            if (ClientUtils.isNotEmpty(eventsPerDay)) {
                if (firstIsToday) {
                    if (eventsByDate.size() > 1) {
                        if (i < 2) {
                            items.add(new ListItem(1, null, i));
                        }
                        if (i != 0)
                            items.add(new ListItem(2, eventsPerDay.get(0)));
                    }
                } else {
                    items.add(new ListItem(2, eventsPerDay.get(0)));
                }

                int index = 0;
                for (ELEventFinal eventFinal : eventsPerDay) {
                    items.add(new ListItem(3, eventFinal, index++));
                    if (eventFinal.isOpenDetails()) {
                        items.add(new ListItem(4, eventFinal));
                    }
                }
            }
        }
    }

    /**
     * Animator callback on attach; animates the visible children once.
     */
    @Override
    public void onRecyclerAttached(RecyclerView recyclerView) {
        if (animationHelper != null) {
            animationHelper.animateChildrenOnce(recyclerView);
        }

    }

    /**
     * Fallback holder for unknown view types; its bind does nothing.
     */
    private class EmergencyViewHolder extends BaseViewHolder {
        EmergencyViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bind() {
        }
    }

    /**
     * Header row; its collapse icon shows only while at least one event has its details open.
     */
    private class TitleViewHolder extends BaseViewHolder {
        private final TextView titleView;
        private final ImageView collapseIcon;

        private TitleViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.simple_list_adapter_text_view);
            collapseIcon = itemView.findViewById(R.id.simple_list_adapter_collapse_dm_events);
            collapseIcon.setOnClickListener(this::onCollapseClicked);
        }

        /**
         * Closes every event's details, then rebuilds and redraws so all detail rows go away; the
         * icon is also hidden right away.
         */
        private void onCollapseClicked(View view) {
            for (ELEventFinal eventFinal : events)
                eventFinal.setOpenDetails(false);

            rebuildItems();
            notifyDataSetChanged();
            collapseIcon.setVisibility(View.GONE);
        }

        @Override
        void bind() {
            titleView.setText(R.string.dm_screen_title);
            // Returns at the first open event, so the night-mode tint is applied only when the
            // icon is shown.
            for (ELEventFinal elEventFinal : events) {
                if (elEventFinal.isOpenDetails()) {
                    collapseIcon.setVisibility(View.VISIBLE);
                    if (FragmentHostActivity.nightMode) {
                        collapseIcon.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color), PorterDuff.Mode.SRC_ATOP);
                    }
                    return;
                }
            }
            collapseIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Used only when the first group is today: index 0 marks that group as today, and index 1
     * marks the next group as past.
     */
    private class TimeSeparatorViewHolder extends BaseViewHolder {
        private final TextView timeView;

        private TimeSeparatorViewHolder(@NonNull View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.time_separator_view);
        }

        @Override
        void bind() {
            ListItem item = items.get(getAdapterPosition());
            if (item.index == 0)
                timeView.setText(R.string.today);
            else
                timeView.setText(R.string.past);
        }
    }

    /**
     * Shows the formatted date of the group's first event, which is the event the label row
     * carries.
     */
    private class DateLabelViewHolder extends BaseViewHolder {
        private final TextView labelView;

        private DateLabelViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.malfunction_date_label);
        }

        @Override
        void bind() {
            ListItem item = items.get(getAdapterPosition());
            labelView.setText(DateLabelFormatter.format(item.event.getTimestamp()));
        }
    }

    /**
     * Builds a grid that lists an event's fields and, when a cleared event id is set, the cleared
     * event's fields beside them. The grid is emptied and rebuilt on every bind, because a
     * recycled holder may still hold another event's cells.
     */
    @SuppressLint("InflateParams")
    private class DetailViewHolder extends BaseViewHolder {
        private final GridLayout gridLayout;
        private List<String> columnLabels;

        private DetailViewHolder(View itemView) {
            super(itemView);
            gridLayout = itemView.findViewById(R.id.malfunction_details_view_holder);
            // Row labels in a fixed order that must match the value order of buildCellTexts, since
            // both are read by the same index.
            columnLabels = new ArrayList<>(Arrays.asList(new String[]{
                    getString(R.string.event_date),
                    getString(R.string.event_time),
                    getString(R.string.event_type),
                    getString(R.string.event_code),
                    getString(R.string.odometer),
                    getString(R.string.engine_hours),
                    getString(R.string.event_sequence_id),
                    getString(R.string.driver),
                    getString(R.string.event_vehicle),
                    getString(R.string.motor_carrier),
                    getString(R.string.shipping_doc)}));
        }


        /**
         * Header rows are stacked first, and col counts them, so it serves as the row offset of
         * the labelled data rows. From top to bottom: an optional fill-from-server row, the first
         * row with code and advice, an optional Occurred/Resolved header, then one row per label.
         */
        @SuppressLint("SetTextI18n")
        @Override
        void bind() {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                Log.e(TAG, "DMEventDetailViewHolder bind: inflater is null");
                return;
            }

            // Drops the cells left by a previous bind of this recycled holder.
            gridLayout.removeAllViews();

            ListItem listItem = items.get(getAdapterPosition());
            int dmCode = listItem.event.getDMCode();

            RelativeLayout fillLayout;
            RelativeLayout filledRow;
            GridLayout.LayoutParams params = null;
            TextView tv;
            int rowHeight = getContext().getResources().getDimensionPixelSize(R.dimen.standard_list_item_height);
            int bigPadding = (int) getContext().getResources().getDimension(R.dimen.card_horizontal_padding);
            // Starts equal to bigPadding and drops to 0 with a third column, so the middle values
            // have no right padding while the third column takes bigPadding on its right.
            int smallPadding = bigPadding;
            int colorStripe = getAttrColor(R.attr.dm_event_item_semitransparent_background);
            int colorWhite = getAttrColor(R.attr.background_color);

            ELEventFinal mainEvent = listItem.event;

            boolean isFillFromServerAvailable = mainEvent.isFillingFromServerAvailable();
            List<String> mainEventItems = buildCellTexts(mainEvent);
            // Placeholder values, one per label, used for the third column when no cleared event's
            // values are loaded.
            List<String> clearEventItems = Collections.nCopies(mainEventItems.size(), "N/A");
            // Two columns (label and main value), or three when a cleared event id exists.
            int columns = 2;
            // Number of rows above the data rows; the first row is always present.
            int rows = 1;
            int col = 0;
            // Parity of the rows drawn with the plain background
            int stripeParity = 0;

            // A cleared event adds a value column and the Occurred/Resolved header row. It also
            // flips the stripe parity, so the white header row is followed by a striped first data
            // row.
            if (mainEvent.getClearedDMEventLocalId() != null) {
                columns = 3;
                rows++;
                smallPadding = 0;
                stripeParity = 1;

                // Without a current driver clearEventItems keeps its "N/A" entries, one per data
                // row.
                if (DriverSession2.getCurrentDriver() != null) {
                    ELEventFinal clearEvent = AbstractEventDM.getThisEventByLocalId(mainEvent.getClearedDMEventLocalId());
                    if (clearEvent != null) {
                        clearEventItems = buildCellTexts(clearEvent);
                    } else {
                        clearEventItems = Collections.nCopies(mainEventItems.size(), "N/A");
                    }
                }
            }

            if (isFillFromServerAvailable) {
                rows++;
            }
            // Example: with a cleared event and fill available, rows is 3, so 11 labels plus 3
            // gives 14 grid rows: fill row 0, first row 1, header row 2 and data rows 3 to 13.
            gridLayout.setRowCount(columnLabels.size() + rows);


            if (isFillFromServerAvailable) {
                // Inflated without a parent, so its layout params are set here; col is still 0, so
                // the row sits at grid row 0 and spans every column.
                fillLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_dm_events_fill_from_server, null);
                params = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(col, columns, 1f));
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = 0;
                fillLayout.setLayoutParams(params);
                gridLayout.addView(fillLayout);
                // Looked up through itemView only after the row is added to the grid, which is
                // what makes the button reachable.
                View fillFromServerButton = itemView.findViewById(R.id.dm_item_fill_from_server_button);
                fillFromServerButton.setOnClickListener(v -> onFillFromServerClicked(fillFromServerButton, mainEvent, v));
                col++;
            }

            filledRow = (RelativeLayout) inflater.inflate(R.layout.fragment_dm_events_first_row, null);
            // Placed at grid row col, which is 0 or 1 depending on the fill row, and spans every
            // column.
            params = new GridLayout.LayoutParams(GridLayout.spec(col), GridLayout.spec(0, columns, 1f));
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = 0;
            filledRow.setLayoutParams(params);
            gridLayout.addView(filledRow);
            col++;

            boolean isTargetMissingFound = false;
            String additionalInfoAboutMissing = "";

            // For code 3, the related event is looked up by transfer id, and its type and time are
            // appended to the advice text; when none is found, an unavailable note is appended
            // instead.
            if (dmCode == 3) {
                ELEventFinal targetMissingEvent = AbstractEventDM.getTargetForTransferId(DriverSession2.getCurrentDriver(), listItem.event.getTargetMissingTransferId());
                if (targetMissingEvent != null) {
                    boolean isDutyType = ClientUtils.isZero(targetMissingEvent.getEventType());
                    // A zero type gives unknown, types 1 to 7 map to string resources, and any
                    // other value falls back to a fixed label.
                    String eventType = isDutyType ? "unknown" :
                            targetMissingEvent.getEventType() == 1 ?
                                    getString(R.string.duty_change_event_type) :
                                    targetMissingEvent.getEventType() == 2 ?
                                            getString(R.string.intermediate_event_type) :
                                            targetMissingEvent.getEventType() == 3 ?
                                                    getString(R.string.duty_change_with_indication) :
                                                    targetMissingEvent.getEventType() == 4 ?
                                                            getString(R.string.certification_event_type) :
                                                            targetMissingEvent.getEventType() == 5 ?
                                                                    getString(R.string.login_or_logout_event_type) :
                                                                    targetMissingEvent.getEventType() == 6 ?
                                                                            getString(R.string.engine_action_event_type) :
                                                                            targetMissingEvent.getEventType() == 7 ?
                                                                                    getString(R.string.diagnostic_or_malfunction_event_type) : "Duty event";

                    // Shows the time alone for today's events and the full date and time
                    // otherwise; a zero timestamp gives unknown.
                    String time = ClientUtils.isZero(targetMissingEvent.getTimestamp()) ? "unknown" :
                            targetMissingEvent.isToday() ?
                                    DateFormatter.formatMillis("h:mm a", targetMissingEvent.getTimestamp()) :
                                    DateFormatter.formatMillis("MMM dd, yyyy h:mm a", targetMissingEvent.getTimestamp());


                    isTargetMissingFound = true;
                    additionalInfoAboutMissing = getString(R.string.additional_info_about_missing,
                            eventType,
                            time);
                } else {
                    additionalInfoAboutMissing = getString(R.string.additional_info_about_unavailable_missing);
                }
            }

            // Found through itemView, so these views must already be inside the grid.
            tv = itemView.findViewById(R.id.dm_item_description_code);
            tv.setText(AbstractEventDM.getDMEventTypeNameWithCode(getContext(), dmCode));

            tv = itemView.findViewById(R.id.dm_item_description_event_message);
            tv.setText(AbstractEventDM.getDMAdvice(getContext(), dmCode) + additionalInfoAboutMissing);

            // Handled only for code 3. The button shows when the event code is also 3 and the
            // target was found, labelled edit when a cleared event exists and add otherwise. For
            // other codes its visibility and listener are left as they were.
            Button tw = itemView.findViewById(R.id.dm_item_edit_missing_event);
            if (dmCode == 3) {
                if (listItem.event.getDMEventCode() == 3 && isTargetMissingFound) {
                    tw.setText(mainEvent.getClearedDMEventLocalId() != null ?
                            R.string.edit_missing_data :
                            R.string.add_missing_data);
                    tw.setVisibility(View.VISIBLE);
                    tw.setOnClickListener(v -> onMissingEditClicked(listItem, v));
                } else {
                    tw.setVisibility(View.GONE);
                    tw.setOnClickListener(null);
                }
            }

            // The three-column header goes on row col: Occurred spans the label and main columns,
            // and Resolved, in green, sits over the third column.
            if (columns == 3) {
                tv = new TextView(getContext());
                tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                tv.setTextAppearance(getContext(), R.style.StandardText);
                tv.setBackgroundColor(colorWhite);
                tv.setText(getString(R.string.occurred));
                params = new GridLayout.LayoutParams(GridLayout.spec(col), GridLayout.spec(0, 2, 1f));
                params.height = rowHeight;
                params.width = 0;
                tv.setLayoutParams(params);
                gridLayout.addView(tv);

                tv = new TextView(getContext());
                tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                tv.setTextAppearance(getContext(), R.style.StandardText);
                tv.setTextColor(getColor(R.color.fw_green_pastel));
                tv.setPadding(0, 0, bigPadding, 0);
                tv.setBackgroundColor(colorWhite);
                tv.setText(getString(R.string.resolved));
                params = new GridLayout.LayoutParams(GridLayout.spec(col), GridLayout.spec(2, 1f));
                params.height = rowHeight;
                params.width = 0;
                tv.setLayoutParams(params);
                gridLayout.addView(tv);
                // Moves the data rows below this header.
                col++;
            }


            // Data row i lands on grid row i + col; its background alternates by comparing the
            // parity of i with stripeParity.
            for (int i = 0; i < columnLabels.size(); i++) {
                // Example without a cleared event: parity 0, so rows 0, 2 and 4 are plain and rows
                // 1, 3 and 5 are striped.
                int color = i % 2 == stripeParity ? colorWhite : colorStripe;
                gridLayout.addView(createCell(columnLabels.get(i), 0, Gravity.START, bigPadding, 0, rowHeight, i, col, color));
                gridLayout.addView(createCell(mainEventItems.get(i), 1, Gravity.END, bigPadding, smallPadding, rowHeight, i, col, color));
                if (columns == 3)
                    gridLayout.addView(createCell(clearEventItems.get(i), 2, Gravity.END, 0, bigPadding, rowHeight, i, col, color));
            }
        }

        /**
         * Removes its own listener and hides the container before the request, so the button
         * cannot fire again for this bind.
         */
        private void onFillFromServerClicked(View fillFromServerButton, ELEventFinal mainEvent, View view) {
            fillFromServerButton.setOnClickListener(null);
            itemView.findViewById(R.id.dm_item_fill_from_server_contener).setVisibility(View.GONE);
            mainEvent.fillWithDataFromServer(itemView.getContext());
        }

        /**
         * Opens the missing-data dialog, passing the event and its target transfer id under the
         * given keys.
         */
        private void onMissingEditClicked(ListItem listItem, View v) {
            DialogManager.showDialog(getContext(), DialogType.DIALOG_FILL_MISSINGS_DIAGNOSTIC, "MISSING_DIAGNOSTIC_EVENT", listItem.event, "TARGET_TRANSFER_ID", listItem.event.getTargetMissingTransferId());
        }

        /**
         * Returns the event's values in the same order as columnLabels.
         */
        private List<String> buildCellTexts(ELEventFinal event) {
            return new ArrayList<>(Arrays.asList(new String[]{
                    DayFormatter.format(event.getTimestamp()),
                    TimestampFormatter.format(event.getTimestamp()),
                    String.valueOf(event.getEventType()),
                    String.valueOf(event.getEventCode()),
                    event.getTotalVehicleMilesString(),
                    event.getTotalEngineHoursString(),
                    event.getSeqIdAsHex(),
                    driverName(event),
                    event.getCarName(),
                    event.getCarrierNameForScreens(),
                    shipmentNames(event.getTimestamp())
            }));
        }

        /**
         * Puts the cell at grid row row + offset and column col. Width 0 with a column weight of 1
         * shares the grid width evenly among the columns. Third-column cells are drawn in green.
         */
        @NonNull
        private TextView createCell(String label, int col, int gravity, int paddingLeft, int paddingRight, int rowHeight, int row, int offset, int color) {
            TextView tv = new TextView(getContext());
            tv.setGravity(gravity | Gravity.CENTER_VERTICAL);
            tv.setText(label);
            tv.setTextAppearance(getContext(), R.style.StandardText);
            tv.setBackgroundColor(color);
            tv.setPadding(paddingLeft, 0, paddingRight, 0);
            if (col == 2) {
                tv.setTextColor(getColor(R.color.fw_green_pastel));
            }
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(row + offset, GridLayout.FILL, 0f), GridLayout.spec(col, 1f));
            params.height = rowHeight;
            params.width = 0;
            tv.setLayoutParams(params);
            return tv;
        }


        /**
         * Falls back to the unidentified label when the event has no driver.
         */
        private String driverName(ELEventFinal event) {
            return (event.getDriver() != null) ?
                    event.getDriver().getFullName() :
                    getString(R.string.unidentified);
        }


        /**
         * Joins the display names of shipments whose start and end, both inclusive, enclose the
         * timestamp. The LinkedHashSet drops repeated names and keeps first-seen order, and its
         * bracketed toString is stripped to a plain comma list: names A, B, A give A, B. No match
         * gives a dash.
         */
        private String shipmentNames(long timestamp) {
            Set<String> csvSet = new LinkedHashSet<>();
            for (Shipment shipment : shipments)
                if (timestamp >= shipment.getStartTimestamp() && timestamp <= shipment.getEndTimestamp())
                    csvSet.add(shipment.getNameToDisplay());

            return ClientUtils.isEmpty(csvSet) ? "-" :
                    csvSet.toString().replaceAll("\\[|\\]", "");
        }
    }

    /**
     * One card per event; its colors show the event's state, and tapping it toggles the event's
     * detail row.
     */
    private class SummaryViewHolder extends BaseViewHolder {
        private final ImageView statusIcon;
        private final TextView codeView;
        private final TextView titleText;
        private final TextView messageText;
        private final TextView timeText;
        private final ImageView detailsIcon;

        SummaryViewHolder(View itemView) {
            super(itemView);
            statusIcon = itemView.findViewById(R.id.dm_item_status_icon);
            codeView = itemView.findViewById(R.id.dm_item_status_icon_code);
            titleText = itemView.findViewById(R.id.dm_item_code_title);
            messageText = itemView.findViewById(R.id.dm_item_code_message);
            timeText = itemView.findViewById(R.id.dm_item_appear_time);
            detailsIcon = itemView.findViewById(R.id.dm_item_details_icon);
        }

        @SuppressLint("SetTextI18n")
        @Override
        void bind() {
            int color;
            ListItem listItem = items.get(getAdapterPosition());
            int dmCode = listItem.event.getDMCode();

            codeView.setText(AbstractEventDM.getDMCodeSymbol(dmCode));
            titleText.setText(AbstractEventDM.getDMName(getContext(), dmCode));
            messageText.setText(AbstractEventDM.getDMAdvice(getContext(), dmCode));
            timeText.setText(TimestampFormatter.format(listItem.event.getTimestamp()));

            color = getColor(R.color.black);
            int bgColor = getAttrColor(R.attr.dm_event_item_background);
            int textWhiteColor = getAttrColor(R.attr.main_text_color);
            // Status color: green when a cleared event id exists, red for a malfunction code, and
            // blue otherwise.
            int rightSideColor = listItem.event.getClearedDMEventLocalId() != null
                    ? getColor(R.color.fw_green_pastel)
                    : AbstractEventDM.isDMCodeMalfunction(listItem.event.getDMCode()) ?
                    getColor(R.color.fw_red)
                    : getColor(R.color.fw_blue_200);


            // A checked event uses themed text and background, puts the status color on the icon,
            // and shows an expand or collapse arrow by open state. An unchecked event swaps
            // colors: the status color becomes the card background and the icon turns black.
            if (listItem.event.isEventChecked()) {
                titleText.setTextColor(textWhiteColor);
                messageText.setTextColor(textWhiteColor);
                timeText.setTextColor(textWhiteColor);
                detailsIcon.setColorFilter(textWhiteColor, PorterDuff.Mode.SRC_ATOP);
                if (listItem.event.isOpenDetails()) {
                    detailsIcon.setImageDrawable(getDrawable(R.drawable.ic_expand_less_black_24dp));
                } else {
                    detailsIcon.setImageDrawable(getDrawable(R.drawable.ic_expand_more_black_24dp));
                }
            } else {
                titleText.setTextColor(color);
                messageText.setTextColor(color);
                timeText.setTextColor(color);
                detailsIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                bgColor = rightSideColor;
                rightSideColor = color;
            }

            itemView.setBackgroundColor(bgColor);
            // The code text takes the card's background color.
            codeView.setTextColor(bgColor);
            statusIcon.setColorFilter(rightSideColor, PorterDuff.Mode.SRC_ATOP);
            // The listener is set again on each bind, so it captures this row's item.
            itemView.setOnClickListener(view -> onItemClicked(listItem, view));
        }

        /**
         * Toggles the details. When an unchecked event is opened, it is marked checked, the
         * listener is told and the active certification log's count is decremented; the checked
         * flag stays set, so this runs at most once per event object. Items are then rebuilt,
         * because opening adds a detail row and closing removes one.
         */
        private void onItemClicked(ListItem listItem, View view) {
            animationHelper.animateChildrenOnce(recyclerView);
            boolean isChecked = !listItem.event.isOpenDetails();
            listItem.event.setOpenDetails(isChecked);

            if (!listItem.event.isEventChecked() && isChecked) {
                listItem.event.setEventChecked(true);
                if (listener != null)
                    listener.onEventChecked(listItem.event);
                DiagnosticEngine dm = DriverSession2.getActiveCertificationLog();
                if (dm != null)
                    dm.decrementActiveDMCount();
            }

            rebuildItems();
            notifyDataSetChanged();
        }
    }
}
