/*
 * Turns day-keyed groups of log events into one flat list of typed rows and shows it in a
 * RecyclerView, with one holder class per row type. loadGroups stores the groups and rebuildItems
 * lays out a title, optional section labels, unassigned groups (driver header, event rows, assign
 * buttons) and duty groups (date header, event rows, optional accept/reject row, certify footer);
 * restoreItems reuses a saved row list instead. Tapping an event inserts or removes its detail
 * rows in place, so the rows list is the shared state every holder reads by adapter position. Menu
 * and button taps go to LogEventListener or SuggestionListener.
 */
package com.valnovo.mobileclient.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.reporting.ErrorReporter;
import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.util.DateUtils;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.activity.DriverMainActivity;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.collections.ItemFilter;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.HosSubtype;
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.InfoDialogs;
import com.valnovo.mobileclient.logs.LogTypeLabels;
import com.valnovo.mobileclient.model.Setting;
import com.valnovo.mobileclient.session.CarrierHolder;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DateFormatter;
import com.valnovo.mobileclient.utils.DurationFormat;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.view.BackgroundStyleable;
import com.valnovo.mobileclient.view.ListItemAnimator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * MenuPopupHelper and its setForceShowIcon are library-restricted API in appcompat; the popup
 * menus below reach them through reflection, so the lint check is silenced for the whole adapter.
 */
@SuppressLint("RestrictedApi")
public class ManageLogsAdapter2 extends RecyclerView.Adapter implements ListItemAnimator.ScrollAnimationCallbacks {

    /**
     * Log tag used by every Log call in this adapter.
     */
    private static final String TAG = "com.valnovo.mobileclient.a.u";

    /**
     * Flat list backing the adapter: getItemCount and getItemViewType read it, every holder looks
     * up its row by adapter position, and all notify calls use indices into it, so any insertion
     * or removal must be followed by a matching notify call.
     */
    private final ArrayList<LogRow> rows = new ArrayList<>();

    /**
     * Duty groups keyed by day index; rebuildItems splits them into recent and older sections, and
     * LogRow.getEvents looks groups up here for the certify footer.
     */
    private SparseArray<EventGroup> dutyGroups;
    /**
     * Groups of unassigned events, rendered before the duty groups with the driver-header and
     * assign-button row types.
     */
    private SparseArray<EventGroup> unassignedGroups;

    private RecyclerView recyclerView;

    /**
     * Runs the row entrance animations; bindHolder, the scroll listener and the expand/collapse
     * handlers all drive it with the attached recyclerView.
     */
    private ListItemAnimator scrollHelper = new ListItemAnimator();

    private LogEventListener logListener;
    /**
     * Fixed in the constructor from the screen orientation; true in landscape, where
     * suggested-change rows show original and suggested names side by side and an extra header row
     * is added.
     */
    private final boolean showSuggestedValues;
    private SuggestionListener suggestionListener;


    /**
     * Callbacks for unassigned events: the assign buttons call accept/reject and the overflow
     * menu's unassign item calls onUnassign.
     */
    public interface SuggestionListener {
        void onUnassign(ELEventFinal eventFinal);
        void onAcceptChange(ELEventFinal eventFinal);
        void onRejectChange(ELEventFinal eventFinal);
    }

    /**
     * Callbacks for duty-log actions raised by the overflow menus, the accept/reject rows, the
     * suggested-change buttons and the certify footer.
     */
    public interface LogEventListener {
        void onAcceptEvent(ELEventFinal eventFinal);
        void onRejectEvent(ELEventFinal eventFinal);
        void onCertifyTime(View view, long startTime, long endTime);
        void onAddAnnotation(ELEventFinal eventFinal);
        void onTransferToCoDriver(ELEventFinal eventFinal);
        void onAcceptSuggestion(ELEventFinal eventFinal);
        void onRejectSuggestion(ELEventFinal eventFinal);
        void onEditLogData(ELEventFinal eventFinal);
        void onDrivingWithoutIntermediates(ELEventFinal eventFinal);
    }

    /**
     * A null dutyGroups keeps both previously stored group sets and only rebuilds rows from them;
     * rebuildItems dereferences dutyGroups, so the first call must pass non-null groups. Returns
     * the live rows list, which callers can keep to pass back to restoreItems.
     */
    public ArrayList<LogRow> loadGroups(Context context, SparseArray<EventGroup> dutyGroups, SparseArray<EventGroup> unassignedGroups) {
        if(dutyGroups != null) {
            this.dutyGroups = dutyGroups;
            this.unassignedGroups = unassignedGroups;
        }
        // Rebuilding before the notify keeps the expanded state of events that were open in the
        // old rows, since rebuildItems reads it from the list it is about to replace.
        rebuildItems(context);
        notifyDataSetChanged();
        return rows;
    }

    /**
     * Restores a previously returned row list as-is, skipping rebuildItems, so expanded rows and
     * their inserted detail rows come back exactly as saved; a null dutyGroups keeps the stored
     * groups, as in loadGroups.
     */
    public ArrayList<LogRow> restoreItems(SparseArray<EventGroup> dutyGroups, SparseArray<EventGroup> unassignedGroups, ArrayList<LogRow> savedRows) {
        rows.clear();
        rows.addAll(savedRows);
        if(dutyGroups != null) {
            this.dutyGroups = dutyGroups;
            this.unassignedGroups = unassignedGroups;
        }
        notifyDataSetChanged();
        return rows;
    }

    /**
     * True when no unassigned group holds events, including when every slot is null;
     * unassignedGroups itself must be non-null.
     */
    private boolean isUnassignedEmpty() {
        for(int i = 0; i < unassignedGroups.size(); ++i) {
            EventGroup group = unassignedGroups.valueAt(i);
            if(group != null && group.hasEvents()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds rows from scratch: remembers which events were expanded, splits duty groups by age,
     * then appends the title, each section's optional label and the rows of every group in key
     * order.
     */
    private void rebuildItems(Context context) {
        // Expanded state is carried over by event rather than by row, because every LogRow is
        // recreated below; an event that is no longer present simply drops out.
        Set<ELEventFinal> expanded = new HashSet<>();
        if(ClientUtils.isNotEmpty(rows)) {
            for(LogRow row : rows) {
                if(row.expanded) {
                    expanded.add(row.event);
                }
            }
        }
        SparseArray<EventGroup> fresh = new SparseArray<>();
        SparseArray<EventGroup> historical = new SparseArray<>();
        // Falls back to 0 when there is no driver or rule set, which sends every duty group down
        // the older-than branch below.
        int daysShowed = getDaysShown();

        // With 7 days shown, group 3 lands in fresh under key 3, while group 9 lands in historical
        // under key 9 - 7 + 1 = 3 and only if filterSuggestedEvents leaves it events; historical
        // keys therefore start at 1.
        for(int i = 0; i < dutyGroups.size(); ++i) {
            EventGroup group = dutyGroups.get(i);
            if(i < daysShowed) {
                fresh.append(i, group);
            } else if(group.filterSuggestedEvents()) {
                historical.append(i - daysShowed + 1, group);
            }
        }

        // Cleared only after the expanded set is built, since that set is read from the old rows.
        rows.clear();

        // The title row is always at position 0, which is why expand, collapse and collapse-all
        // refresh item 0 to update its collapse button.
        rows.add(new LogRow(LogRow.TITLE));

        // Section labels appear only when there is something besides the recent duty logs; with
        // recent duty groups alone the list starts straight with their date headers.
        boolean headers = ClientUtils.isNotEmpty(unassignedGroups) || ClientUtils.isNotEmpty(historical);
        //print unassigned events
        if (!isUnassignedEmpty()) {
            if (headers) {
                rows.add(new LogRow(LogRow.DATE_LABEL, context.getString(R.string.unassigned_logs_title)));
            }
            // The groups are keyed by their day (0 today), and only days with events have one.
            for (int i = 0; i < unassignedGroups.size(); ++i) {
                addGroupRows(unassignedGroups.valueAt(i), expanded);
            }
        }

        if (ClientUtils.isNotEmpty(fresh)) {
            if (headers) {
                rows.add(new LogRow(LogRow.DATE_LABEL, context.getString(R.string.duty_logs)));
            }
            for (int i = 0; i < fresh.size(); ++i) {
                // fresh holds keys 0 to daysShowed - 1 in order, so it is read by key, while
                // historical is read through keyAt since its keys start at 1.
                addDutyRows(fresh.get(i), expanded);
            }
        }
        if (ClientUtils.isNotEmpty(historical)) {
            if (headers) {
                // The label is formatted with the same days-shown value used to split the
                // sections.
                rows.add(new LogRow(LogRow.DATE_LABEL, context.getString(R.string.older_than_x_days_logs, getDaysShown())));
            }
            for (int i = 0; i < historical.size(); ++i) {
                addDutyRows(historical.get(historical.keyAt(i)), expanded);
            }
        }
    }

    /**
     * Days of duty logs treated as recent, taken from the current driver's rule set; 0 when either
     * is missing.
     */
    private int getDaysShown() {
        Driver currentDriver = DriverSession2.getCurrentDriver();
        if(currentDriver != null && currentDriver.getRuleSet() != null) {
            return currentDriver.getRuleSet().getDaysShownForInspection_d();
        } else {
            return 0;
        }
    }

    /**
     * Appends one unassigned group: a driver header carrying the group bounds, then for each event
     * an event row, its 14 detail rows when it was expanded, and an assign-buttons row. Empty or
     * null groups add nothing.
     */
    private void addGroupRows(EventGroup group, Set<ELEventFinal> expanded) {
        if (group == null || !group.hasEvents()) {
            return;
        }
        rows.add(new LogRow(LogRow.DRIVER, group.events.get(0), group.startTime, group.endTime, group.filterSuggestions, group.certified));

        // The engine gives each event's successor; with no engine every event is treated as
        // running until now.
        final HosLogEngine<ELEventFinal, Driver> engine = DriverSession2.getEngineEvents(DriverSession2.getCurrentDriver());

        for (int e = 0; e < group.events.size(); e++) {
            final ELEventFinal event = group.events.get(e);
            // Row bounds are clipped to the group window: for a group from 06:00 to 18:00, an
            // event at 05:30 whose next log is at 07:15 gets a row from 06:00 to 07:15, and an
            // event with no next log ends at the earlier of 18:00 and now.
            final ELEventFinal nextEvent = engine == null ? null : engine.getNextLog(event.getTimestamp());
            final long startTime = Math.max(group.startTime, event.getTimestamp());
            final long endTime = Math.min(group.endTime, nextEvent != null ? nextEvent.getTimestamp() : System.currentTimeMillis());

            LogRow eventRow = new LogRow(LogRow.EVENT_ROW, event, startTime, endTime);
            eventRow.expanded = expanded.contains(event);
            rows.add(eventRow);

            if (eventRow.expanded) {
                // 14 matches the number of entries SuggestedRowViewHolder.buildFields produces;
                // each row's groupIndex selects one entry, and toggleRow inserts the same count
                // when the row is expanded by tapping.
                for(int i = 0; i < 14; ++i) {
                    rows.add(new LogRow(LogRow.SUGGESTED_ROW, event, i, group.shipments));
                }
            }
            // Every unassigned event gets its own assign buttons, placed after its detail rows
            // when expanded.
            rows.add(new LogRow(LogRow.ASSIGN_BUTTONS, event, group.startTime, group.endTime));
        }
    }

    /**
     * Appends one duty group: a date header, then for each event an event row, its detail rows
     * when expanded, and an accept/reject row for one suggested id; a certify footer closes the
     * group. Empty or null groups add nothing.
     */
    private void addDutyRows(EventGroup group, Set<ELEventFinal> expanded) {
        if (group == null || !group.hasEvents()) {
            return;
        }
        rows.add(new LogRow(LogRow.DATE_GROUP, group.events.get(0), group.startTime, group.endTime, group.filterSuggestions, group.certified));

        for (int e = 0; e < group.events.size(); e++) {
            final ELEventFinal event = group.events.get(e);
            final long startTime = Math.max(group.startTime, event.getTimestamp());
            // An end timestamp of zero or less is treated as an open event, so its row ends at the
            // earlier of the group end and now.
            long endTime = Math.min(group.endTime, event.getEndTimestamp());
            if (endTime <= 0) {
                endTime = Math.min(group.endTime, System.currentTimeMillis());
            }
            rows.add(new LogRow(LogRow.EVENT, event, startTime, endTime, group.shipments, group.filterSuggestions, group.certified, expanded.contains(event)));

            if (expanded.contains(event)) {
                // The event row was just appended at rows.size() - 1, so addEventRows inserts its
                // detail rows directly after it, which here is the end of the list.
                addEventRows(event, rows.size() - 1, group.shipments);
            }
            // Only events whose suggested id equals -44 get an accept/reject row; the overflow
            // menu also hides transfer and edit items for -44 and -45.
            if(event.getSuggestedId() == -44L) {
                rows.add(new LogRow(LogRow.ACCEPT_REJECT_BUTTONS, event));
            }
        }
        // The footer carries the group's full time window, which onCertifyClick passes to
        // onCertifyTime.
        rows.add(new LogRow(LogRow.CERTIFY, group.events.get(0), group.startTime, group.endTime, group.filterSuggestions, group.certified));
    }

    /**
     * Inserts an event's detail rows right after position pos and returns the index of the last
     * row inserted. With pos 10, no header and no buttons, rows 11 to 25 are added and 25 is
     * returned, so the caller inserted 25 - 10 = 15 rows.
     */
    private int addEventRows(ELEventFinal event, int pos, List<Shipment> shipments) {
        // The side-by-side header is only added in landscape for suggested changes that IntelliHub
        // did not create.
        if (showSuggestedValues && event.isSuggestedChanges() && !event.isCreatedByIntelliHub()) {
            rows.add(++pos, new LogRow(LogRow.SUGGESTED_HEADER, event));
        }
        // 15 equals the number of entries built by buildRows and buildSuggestedRows in
        // SuggestedEditViewHolder; each row's groupIndex picks one of them.
        for (int i = 0; i < 15; ++i) {
            rows.add(++pos, new LogRow(LogRow.SUGGESTED_INFO_ROW, event, i, shipments));
        }
        // Accept/reject buttons follow the details whenever there is something to accept: a
        // suggested change or an IntelliHub-created event.
        if (event.isSuggestedChanges() || event.isCreatedByIntelliHub()) {
            rows.add(++pos, new LogRow(LogRow.SUGGESTED_BUTTONS, event));
        }

        return pos;
    }

    /**
     * One block of events shown under a single header, with the shipments behind its shipping-doc
     * entries. startTime and endTime clip each event row's span, filterSuggestions becomes a row's
     * disabled flag, and certified drives the certify footer and strip colors.
     */
    public static class EventGroup {
        List<ELEventFinal> events = new ArrayList<>();
        List<Shipment> shipments = new ArrayList<>();
        public long startTime;
        public long endTime;
        public boolean filterSuggestions;
        public boolean certified;

        public void addEvent(ELEventFinal event) {
            events.add(event);
        }

        public void addShipment(Shipment shipment) {
            shipments.add(shipment);
        }

        /**
         * Orders events newest first: events at 09:00 and 14:00 end up as 14:00 then 09:00; equal
         * timestamps compare as 0.
         */
        public void sortEvents() {
            Collections.sort(events, (a, b) -> compareByTimestamp(a, b));
        }

        private static int compareByTimestamp(ELEventFinal a, ELEventFinal b) {
            if (a.getTimestamp() > b.getTimestamp()) {
                return -1;
            } else if (a.getTimestamp() < b.getTimestamp()) {
                return 1;
            }
            return 0;
        }

        /**
         * Groups without suggestion filtering are always kept. Otherwise the event list is
         * replaced by only its suggested-change events, and the group is kept only if at least one
         * remains.
         */
        boolean filterSuggestedEvents() {
            if(!filterSuggestions) {
                return true;
            }
            ItemFilter suggestionFilter = new ItemFilter() {
                @Override
                public boolean shouldRetain(Object source) {
                    ELEventFinal event = (ELEventFinal) source;
                    return keepSuggestion(event);
                }

                public boolean keepSuggestion(ELEventFinal event) {
                    return event.isSuggestedChanges();
                }
            };
            events = suggestionFilter.getFiltered(events);
            return hasEvents();
        }

        @Override
        public String toString() {
            // Shows a range when an end time is set and only the start otherwise, each followed by
            // the event count.
            if (endTime > 0) {
                return DateUtils.formatDateTime(startTime) + " - " + DateUtils.formatDateTime(endTime) + " (" + events.size() + ")";
            }
            return DateUtils.formatDateTime(startTime) + " (" + events.size() + ")";
        }

        public boolean hasEvents() {
            return ClientUtils.isNotEmpty(events);
        }
    }

    /**
     * Row model for the flat list. It is an inner class so getEvents can reach the adapter's
     * dutyGroups. Which fields matter depends on type: event rows use the time span and flags,
     * detail rows use groupIndex and shipments, and date labels use label.
     */
    public class LogRow {
        /**
         * These values are returned by getItemViewType and matched by the switch in
         * createLogViewHolder, so any new type needs a holder case there.
         */
        public static final int TITLE = 0;
        public static final int DATE_GROUP = 1;
        public static final int EVENT = 2;
        public static final int SUGGESTED_HEADER = 3;
        public static final int SUGGESTED_INFO_ROW = 4;
        public static final int SUGGESTED_BUTTONS = 5;
        public static final int CERTIFY = 6;
        public static final int EVENT_ROW = 7;
        public static final int DRIVER = 8;
        public static final int SUGGESTED_ROW = 9;
        public static final int ASSIGN_BUTTONS = 10;
        public static final int ACCEPT_REJECT_BUTTONS = 15;
        public static final int DATE_LABEL = 16;

        int type;
        /**
         * For detail rows, the index of the field entry to show; getEvents treats a value of 0 or
         * more as a dutyGroups key, while -1 makes it search for the group containing event.
         */
        private int groupIndex = -1;
        List<Shipment> shipments = new ArrayList<>();
        String label;
        public ELEventFinal event;
        long startTime;
        long endTime;

        /**
         * Set from the remembered expanded set when the row is built and flipped by row taps;
         * TitleViewHolder shows its collapse button while any row has it set.
         */
        boolean expanded = false;
        /**
         * Copied from the group's filterSuggestions; disabled rows get grey or green strips and a
         * footer that cannot be tapped.
         */
        boolean disabled = false;
        boolean certified = false;

        LogRow(int type) {
            this.type = type;
        }

        LogRow(int type, ELEventFinal eventFinal) {
            this.type = type;
            this.event = eventFinal;
        }

        LogRow(int type, ELEventFinal eventFinal, int groupIndex, List<Shipment> shipments) {
            this.type = type;
            this.event = eventFinal;
            this.groupIndex = groupIndex;
            this.shipments = shipments;
        }

        /**
         * Spelled starTime; stores the clipped start of the event or group this row covers.
         */
        LogRow(int type, ELEventFinal eventFinal, long starTime, long endTime) {
            this.type = type;
            this.event = eventFinal;
            this.startTime = starTime;
            this.endTime = endTime;
        }

        LogRow(int type, ELEventFinal eventFinal, long starTime, long endTime, List<Shipment> shipments, boolean isDisabled, boolean isCertified, boolean expanded) {
            this.type = type;
            this.event = eventFinal;
            this.startTime = starTime;
            this.endTime = endTime;
            this.shipments = shipments;
            this.disabled = isDisabled;
            this.certified = isCertified;
            this.expanded = expanded;
        }

        LogRow(int type, ELEventFinal eventFinal, long starTime, long endTime, boolean isDisabled, boolean isCertified) {
            this.type = type;
            this.event = eventFinal;
            this.startTime = starTime;
            this.endTime = endTime;
            this.disabled = isDisabled;
            this.certified = isCertified;
        }

        LogRow(int type, String label) {
            this.type = type;
            this.label = label;
        }

        /**
         * Used by the certify footer to find its group's events. Footers are built with groupIndex
         * -1, so they scan every duty group for one containing the row's event and get null when
         * none does.
         */
        private List<ELEventFinal> getEvents() {
            if(groupIndex >= 0) {
                return dutyGroups.get(groupIndex).events;
            } else {
                for (int i = 0; i < dutyGroups.size(); i++) {
                    List<ELEventFinal> events = dutyGroups.valueAt(i).events;
                    if(events.contains(event)) {
                        return events;
                    }
                }
                return null;
            }
        }
    }

    /**
     * Orientation is read only here; a rotation creates a new adapter before the side-by-side
     * layout changes.
     */
    public ManageLogsAdapter2(Context context, LogEventListener logEventListener, SuggestionListener suggestionListener) {
        this.logListener = logEventListener;
        this.suggestionListener = suggestionListener;
        showSuggestedValues = ClientUtils.isLandscape(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLogViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseLogViewHolder) holder, position);
    }

    /**
     * Inflates the layout for a row type. The unassigned theme wrapper is used only for driver
     * headers and assign buttons, and the night-mode flag is read when a holder is created, so
     * holders already made keep their theme.
     */
    public BaseLogViewHolder createLogViewHolder(ViewGroup parent, int viewType) {

        ContextThemeWrapper newContext;

        if(FragmentHostActivity.nightMode){
            newContext = new ContextThemeWrapper(parent.getContext(), R.style.AppTheme_NightMode_Unassigned);
        } else {
            newContext = new ContextThemeWrapper(parent.getContext(), R.style.AppTheme_Unassigned);
        }

        switch (viewType) {
            case LogRow.TITLE:
                return new TitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_manage_logs_title, parent, false));
            case LogRow.DATE_GROUP:
                return new GroupHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_manage_logs_group_header, parent, false));
            case LogRow.EVENT:
                return new EldItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_manage_logs_eld_item, parent, false));
            case LogRow.EVENT_ROW:
                return new LogItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_manage_logs_eld_item, parent, false));
            case LogRow.DRIVER:
                return new DriverHeaderViewHolder(LayoutInflater.from(parent.getContext()).cloneInContext(newContext).inflate(R.layout.fragment_manage_logs_group_header, parent, false));
            case LogRow.SUGGESTED_ROW:
                return new SuggestedRowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_manage_logs_additional_info_item, parent, false));
            case LogRow.SUGGESTED_INFO_ROW:
                return new SuggestedEditViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_manage_logs_additional_info_item, parent, false));
            case LogRow.SUGGESTED_HEADER:
                return new SuggestedHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_manage_logs_additional_info_item, parent, false));
            case LogRow.SUGGESTED_BUTTONS:
                return new SuggestedButtonsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.log_item_accept_buttons_container, parent, false));
            case LogRow.CERTIFY:
                return new CertifyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_manage_logs_group_footer, parent, false));
            case LogRow.ASSIGN_BUTTONS:
                return new AssignButtonsViewHolder(LayoutInflater.from(parent.getContext()).cloneInContext(newContext).inflate(R.layout.fragment_manage_logs_assign_log_buttons, parent, false));
            case LogRow.ACCEPT_REJECT_BUTTONS:
                return new AcceptRejectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.log_item_accept_buttons_container, parent, false));
            case LogRow.DATE_LABEL:
                return new DateLabelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_dm_events_date_label, parent, false));

            default:
                // Unknown types are reported and shown as an empty holder whose bind does nothing,
                // instead of failing inside the RecyclerView.
                ErrorReporter.report("FragmentManageLogsELDAdapter, Unknown viewType " + viewType);
                return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.emergency_item, parent, false));
        }
    }

    /**
     * Without a current driver the holder is not bound and keeps whatever it last showed, since
     * subtype names and several rows depend on that driver.
     */
    public void bindHolder(BaseLogViewHolder holder, int position) {
        if(DriverSession2.getCurrentDriver() == null) {
            Log.e(TAG, "onBindViewHolder: There is no driver in fragment");
            return;
        }
        holder.bind();
        if (scrollHelper != null) {
            scrollHelper.animateOnScroll(recyclerView, holder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The row's type constant doubles as the RecyclerView view type passed to
        // onCreateViewHolder.
        return rows.get(position).type;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so the holders' expand and collapse handlers and onScrollStopped can pass it to the
        // animator; cleared on detach.
        this.recyclerView = recyclerView;
        // start animations when user starts to scroll down
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    // The listener removes itself on the first downward scroll, so this one-shot
                    // animation runs at most once per attach.
                    recyclerView.removeOnScrollListener(this);
                    scrollHelper.animateChildrenOnce(recyclerView);
                }
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    /**
     * Called by the animator when scrolling settles, letting it finish its pass on the attached
     * list.
     */
    @Override
    public void onScrollStopped() {
        scrollHelper.onLayoutCompleted(recyclerView);
    }

    /**
     * Looks up an ELD subtype description by HOS id among the current driver's subtypes; returns
     * "" when there is no driver or no match, which callers treat as blank.
     */
    private String getEldSubtypeName(int subtypeId) {
        Driver currentDriver = DriverSession2.getCurrentDriver();
        if (currentDriver == null) {
            return "";
        }
        for (HosSubtype subtype : currentDriver.getHosSubtypesELD()) {
            if (subtype.getHosId() == subtypeId) {
                return subtype.getDescription();
            }
        }
        return "";
    }

    /**
     * Same lookup as getEldSubtypeName but over the driver's client subtypes.
     */
    private String getClientSubtypeName(int subtypeId) {
        Driver currentDriver = DriverSession2.getCurrentDriver();
        if (currentDriver == null) {
            return "";
        }
        for (HosSubtype subtype : currentDriver.getHosSubtypesClient()) {
            if (subtype.getHosId() == subtypeId) {
                return subtype.getDescription();
            }
        }
        return "";
    }

    @Override
    public void onRecyclerAttached(RecyclerView recyclerView) {
        if (scrollHelper != null) {
            scrollHelper.animateChildrenOnce(recyclerView);
        }
    }

    /**
     * Base for every row holder: bind is called from bindHolder and reads its row from rows at
     * getAdapterPosition, and the helpers resolve resources and theme attributes through the item
     * view's context.
     */
    abstract class BaseLogViewHolder extends RecyclerView.ViewHolder {

        BaseLogViewHolder(View itemView) {
            super(itemView);
        }

        protected Context getContext() {
            return itemView.getContext();
        }

        protected String getString(int stringId) {
            return itemView.getContext().getResources().getString(stringId);
        }

        protected int getColor(int colorId) {
            return itemView.getContext().getResources().getColor(colorId);
        }

        int getAttrColor(int attrId){
            return ThemeResources.getThemeColor(itemView.getContext(), attrId);
        }

        protected Drawable getDrawable(int drawableId) {
            return itemView.getContext().getResources().getDrawable(drawableId);
        }

        abstract void bind();
    }


    /**
     * Holder for unassigned event rows: shows duty status, subtype names, start time and duration,
     * and expands to the 14 summary rows built by SuggestedRowViewHolder.
     */
    private class LogItemViewHolder extends BaseLogViewHolder {
        final ImageView icon;
        final TextView logStatus;
        final TextView logSubstatus;
        final TextView logTime;
        final TextView logTimeDescription;
        final TextView logOrigin;
        final TextView address;
        final ImageView moreButton;

        private final BackgroundStyleable stripView;


        LogItemViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.icon);
            this.logStatus = (TextView) itemView.findViewById(R.id.log_status);
            this.logSubstatus = (TextView) itemView.findViewById(R.id.log_substatus);
            this.logTime = (TextView) itemView.findViewById(R.id.log_time_text_view);
            this.logTimeDescription = (TextView) itemView.findViewById(R.id.log_time_description_text_view);
            this.logOrigin = (TextView) itemView.findViewById(R.id.log_origin);
            this.address = (TextView) itemView.findViewById(R.id.address);
            this.moreButton = (ImageView) itemView.findViewById(R.id.more_vert_button);

            this.stripView = (BackgroundStyleable) this.itemView;
        }

        @Override
        void bind() {
            // The row object is captured by the click lambdas below, so later taps act on this row
            // even after positions shift.
            final LogRow item = rows.get(getAdapterPosition());

            stripView.setStriped(false);
            setDutyIcon(item.event);
            logStatus.setText(item.event.getDutyTypeHumanReadableName());
            // Subtype line is hidden only when both ids are 0; otherwise it joins the two names.
            if (item.event.getSubtypeIdELD() == 0 && item.event.getSubtypeId() == 0) {
                logSubstatus.setVisibility(View.GONE);
            } else {
                String clientSubtypeName = getClientSubtypeName(item.event.getSubtypeId());
                String eldSubtypeName = getEldSubtypeName(item.event.getSubtypeIdELD());
                logSubstatus.setVisibility(View.VISIBLE);
                // With an ELD name A and a client name B the text is A, a line break, then B; with
                // only A it is A followed by a space; with only B it is just B.
                String connector = "";
                if(ClientUtils.isNotBlank(eldSubtypeName) && ClientUtils.isNotBlank(clientSubtypeName)) {
                    connector = "\n";
                } else {
                    if(ClientUtils.isNotBlank(eldSubtypeName)) {
                        connector = " ";
                    }
                }
                logSubstatus.setText(eldSubtypeName + connector + clientSubtypeName);
            }
            // The clock time is hidden when the event began before the row's clipped start, as for
            // an event carried over from before the group window.
            if(item.event.getTimestamp() >= item.startTime) {
                logTime.setText(DateFormatter.formatMillis("h:mm a", item.event.getTimestamp()));
                logTime.setVisibility(View.VISIBLE);
            } else {
                logTime.setVisibility(View.GONE);
            }
            // Duration is the clipped span, not the event's own length.
            logTimeDescription.setText(DurationFormat.formatElapsedTime(getContext(), item.endTime - item.startTime));

            if (logOrigin != null) {
                logOrigin.setText(LogTypeLabels.getLogTypeLabel(item.event.getOrigin()));
            }

            if (address != null) {
                address.setText(item.event.getAddress());
            }
            itemView.setOnClickListener(v -> onRowClick(item, v));
            moreButton.setOnClickListener(v -> onMoreClick(item, v));

        }

        /**
         * Collapses or expands from the current flag before flipping it, then refreshes the title
         * row so its collapse button matches.
         */
        private void onRowClick(LogRow item, View v) {
            scrollHelper.animateChildrenOnce(recyclerView);
            if(item.expanded) {
                collapseItem(item);
            } else {
                toggleRow(item);
            }
            item.expanded = !item.expanded;
            notifyItemChanged(0);
        }

        private void onMoreClick(LogRow item, View v) {
            openMoreMenu(item.event);
        }

        /**
         * Finds the row by identity and inserts after it an optional landscape header for
         * IntelliHub events, the 14 summary rows, and suggested buttons when the event has
         * suggested changes, notifying each insertion so positions stay in step. Rows is locked
         * while it is edited.
         */
        private void toggleRow(LogRow item) {
            synchronized (rows) {
                int position = rows.indexOf(item);

                notifyItemChanged(position);

                if(showSuggestedValues && item.event.isCreatedByIntelliHub()) {
                    rows.add(++position, new LogRow(LogRow.SUGGESTED_HEADER, item.event));
                    notifyItemInserted(position);
                }

                for (int i = 0; i < 14; ++i) {
                    rows.add(++position, new LogRow(LogRow.SUGGESTED_ROW, item.event, i, item.shipments));
                    notifyItemInserted(position);
                }

                if(item.event.isSuggestedChanges()) {
                    rows.add(++position, new LogRow(LogRow.SUGGESTED_BUTTONS, item.event));
                    notifyItemInserted(position);
                }
            }
        }

        /**
         * Builds the overflow menu for the event. Reflection on the popup's private mPopup field
         * forces icons to show; if that lookup fails the stack trace is printed and the menu opens
         * without them.
         */
        private void openMoreMenu(ELEventFinal eventFinal) {
            if (DialogManager.isActivityUnavailable(DriverMainActivity.findActivity(getContext()))) {
                ToastHelper.showToastStub(getContext(), "Activity not available");
                Log.e(TAG, "openMoreMenu: Activity not available");
                return;
            }
            PopupMenu popupMenu = new PopupMenu(getContext(), moreButton);
            popupMenu.getMenuInflater().inflate(R.menu.edit_event_menu, popupMenu.getMenu());
            try {
                Field mPopup = popupMenu.getClass().getDeclaredField("mPopup");
                mPopup.setAccessible(true);
                MenuPopupHelper popup = (MenuPopupHelper) mPopup.get(popupMenu);
                popup.setForceShowIcon(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Transfer is removed when no held driver exists and retitled while a driver switch is
            // pending.
            if(DriverSession2.getHeldDriver() == null) {
                popupMenu.getMenu().removeItem(R.id.transfer_to_co_driver);
            } else if (DriverSession2.isDriverSwitchPending()) {
                popupMenu.getMenu().findItem(R.id.transfer_to_co_driver).setTitle(R.string.transfer_to_driver);
            }

            if (ClientUtils.isNotBlank(eventFinal.getAnnotation())) {
                popupMenu.getMenu().findItem(R.id.add_annotation).setTitle(getString(R.string.edit_annotation));
            }


            popupMenu.show();

            // The click listener is set after show and captures the event and popup so each
            // handler can dismiss it.
            popupMenu.setOnMenuItemClickListener((item) -> onMenuItemClick(eventFinal, popupMenu, item));
        }

        /**
         * Handled items return true to consume the click; any other item id returns false and is
         * left to the default handling.
         */
        private boolean onMenuItemClick(ELEventFinal eventFinal, PopupMenu popupMenu, MenuItem item) {
            switch(item.getItemId()) {
                case R.id.add_annotation:
                    if (logListener != null) {
                        logListener.onAddAnnotation(eventFinal);
                    }
                    popupMenu.dismiss();
                    return true;

                case R.id.transfer_to_co_driver:
                    if (logListener != null) {
                        logListener.onTransferToCoDriver(eventFinal);
                    }
                    notifyDataSetChanged();
                    popupMenu.dismiss();
                    return true;

                case R.id.edit_log_data:
                    if (logListener != null) {
                        logListener.onEditLogData(eventFinal);
                    }
                    popupMenu.dismiss();
                    return true;
            }
            return false;
        }

        /**
         * Other duty types leave the icon from the previous bind unchanged. The overflow button is
         * hidden for every unassigned row.
         */
        private void setDutyIcon(ELEventFinal event) {
            switch (event.getDutyType()) {
                case OFF_DUTY:
                    icon.setImageResource(R.drawable.ic_status_off_duty_blue_36dp);
                    break;
                case SLEEPER:
                    icon.setImageResource(R.drawable.ic_status_sleeper_blue_36dp);
                    break;
                case ON_DUTY:
                    icon.setImageResource(R.drawable.ic_status_on_duty_blue_36dp);
                    break;
                case DRIVING:
                    icon.setImageResource(R.drawable.ic_status_driving_blue_36dp);
                    break;
            }
            moreButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holder for duty event rows: shows status, subtypes, start time, duration, origin and
     * address, and expands to the 15 field rows of SuggestedEditViewHolder.
     */
    private class EldItemViewHolder extends BaseLogViewHolder {
        final ImageView icon;
        final TextView logStatus;
        final TextView logSubstatus;
        final TextView logTime;
        final TextView logTimeDescription;
        final TextView logOrigin;
        final TextView address;
        final ImageView moreButton;

        private final BackgroundStyleable stripView;


        EldItemViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.icon);
            this.logStatus = (TextView) itemView.findViewById(R.id.log_status);
            this.logSubstatus = (TextView) itemView.findViewById(R.id.log_substatus);
            this.logTime = (TextView) itemView.findViewById(R.id.log_time_text_view);
            this.logTimeDescription = (TextView) itemView.findViewById(R.id.log_time_description_text_view);
            this.logOrigin = (TextView) itemView.findViewById(R.id.log_origin);
            this.address = (TextView) itemView.findViewById(R.id.address);
            this.moreButton = (ImageView) itemView.findViewById(R.id.more_vert_button);

            this.stripView = (BackgroundStyleable) this.itemView;
        }

        @Override
        void bind() {
            final LogRow item = rows.get(getAdapterPosition());

            // Colors go first because setDutyIcon below may re-tint the overflow button
            // afterwards.
            applyRowColors(item, item.disabled, item.certified);
            setDutyIcon(item.event);
            logStatus.setText(item.event.getDutyTypeHumanReadableName());

            if (item.event.getSubtypeIdELD() == 0 && item.event.getSubtypeId() == 0) {
                logSubstatus.setVisibility(View.GONE);
            } else {
                String substatusName = getClientSubtypeName(item.event.getSubtypeId());
                String eldSubtypeName = getEldSubtypeName(item.event.getSubtypeIdELD());
                logSubstatus.setVisibility(View.VISIBLE);
                String connector = "";
                if(ClientUtils.isNotBlank(eldSubtypeName) && ClientUtils.isNotBlank(substatusName)) {
                    connector = "\n";
                } else {
                    if(ClientUtils.isNotBlank(eldSubtypeName)) {
                        connector = " ";
                    }
                }
                logSubstatus.setText(eldSubtypeName + connector + substatusName);
            }
            if(item.event.getTimestamp() >= item.startTime) {
                logTime.setText(DateFormatter.formatMillis("h:mm a", item.event.getTimestamp()));
                logTime.setVisibility(View.VISIBLE);
            } else {
                logTime.setVisibility(View.GONE);
            }
            logTimeDescription.setText(DurationFormat.formatElapsedTime(getContext(), item.endTime - item.startTime));

            // The button's content description is built from the status and time text already set,
            // giving each row's button a distinct name.
            moreButton.setContentDescription("openMoreOptionsButtonForDutyStatus" + logStatus.getText() + "At" + logTime.getText());

            if (logOrigin != null) {
                logOrigin.setText(item.event.getOriginName(getContext()));
            }

            if (address != null) {
                address.setText(item.event.getAddress());
            }
            itemView.setOnClickListener(v -> onRowClick(item, v));
            moreButton.setOnClickListener(v -> onMoreClick(item, v));
        }

        private void onRowClick(LogRow item, View v) {
            scrollHelper.animateChildrenOnce(recyclerView);
            if(item.expanded) {
                collapseItem(item);
            } else {
                toggleRow(item);
            }
            item.expanded = !item.expanded;
            notifyItemChanged(0);
        }

        private void onMoreClick(LogRow item, View v) {
            openMoreMenu(item.event);
        }

        /**
         * Inserts the detail rows with addEventRows and notifies the inserted range by count: with
         * the row at 10 and rows added up to 26, 16 rows are reported from 11.
         */
        private void toggleRow(LogRow item) {
            synchronized (rows) {
                int position = rows.indexOf(item);
                int lastPosition = addEventRows(item.event, position, item.shipments);
                notifyItemChanged(position);
                notifyItemRangeInserted(position + 1, lastPosition - position);
            }
        }

        /**
         * Builds the overflow menu for a duty event, setting each item's icon explicitly and
         * removing items that do not apply.
         */
        private void openMoreMenu(ELEventFinal eventFinal) {
            if (DialogManager.isActivityUnavailable(DriverMainActivity.findActivity(getContext()))) {
                ToastHelper.showToastStub(getContext(), "Activity not available");
                Log.e(TAG, "openMoreMenu: Activity not available");
                return;
            }
            PopupMenu popupMenu = new PopupMenu(getContext(), moreButton);
            popupMenu.getMenuInflater().inflate(R.menu.edit_event_menu, popupMenu.getMenu());

            Drawable addAnnotationIcon = getContext().getResources().getDrawable(R.drawable.ic_add_annotation_grey_24dp);
            Drawable transferCoDriverIcon = getContext().getResources().getDrawable(R.drawable.ic_co_driver_grey_24dp);
            Drawable editLogDataIcon = getContext().getResources().getDrawable(R.drawable.ic_edit_gray_24dp);
            Drawable unassignIcon = getContext().getResources().getDrawable(R.drawable.ic_unassign_driver_grey_24dp);
            Drawable drivingWithoutIntermediatesIcon = getContext().getResources().getDrawable(R.drawable.ic_content_cut_grey_24dp);

            Menu menu = popupMenu.getMenu();
            menu.findItem(R.id.add_annotation).setIcon(addAnnotationIcon);
            menu.findItem(R.id.transfer_to_co_driver).setIcon(transferCoDriverIcon);
            menu.findItem(R.id.edit_log_data).setIcon(editLogDataIcon);
            menu.findItem(R.id.unassign).setIcon(unassignIcon);
            menu.findItem(R.id.driving_without_intermediates).setIcon(drivingWithoutIntermediatesIcon);

            // The night-mode tint sits inside the try, so when the reflection lookup fails the
            // icons are neither forced on nor tinted.
            try {
                Field mPopup = popupMenu.getClass().getDeclaredField("mPopup");
                mPopup.setAccessible(true);
                MenuPopupHelper popup = (MenuPopupHelper) mPopup.get(popupMenu);
                popup.setForceShowIcon(true);

                if(FragmentHostActivity.nightMode) {
                    addAnnotationIcon.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color), PorterDuff.Mode.SRC_ATOP);
                    transferCoDriverIcon.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color), PorterDuff.Mode.SRC_ATOP);
                    editLogDataIcon.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color), PorterDuff.Mode.SRC_ATOP);
                    unassignIcon.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color), PorterDuff.Mode.SRC_ATOP);
                    drivingWithoutIntermediatesIcon.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color), PorterDuff.Mode.SRC_ATOP);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Transfer needs both a co-driver first name and a server-side id; either missing
            // removes the item.
            boolean withoutCodriver = ClientUtils.isBlank(eventFinal.getCodriverFirstName()) || eventFinal.getCodriverServerSideId() == null;

            if(eventFinal.getSuggestedId() == -44L || eventFinal.getSuggestedId() == -45L || withoutCodriver) {
                popupMenu.getMenu().removeItem(R.id.transfer_to_co_driver);
            } else if (DriverSession2.isDriverSwitchPending()) {
                popupMenu.getMenu().findItem(R.id.transfer_to_co_driver).setTitle(R.string.transfer_to_driver);
            }

            if (ClientUtils.isNotBlank(eventFinal.getAnnotation())) {
                popupMenu.getMenu().findItem(R.id.add_annotation).setTitle(getString(R.string.edit_annotation));
            }

            // The unassign item is kept only for events whose origin value is 4.
            if(eventFinal.getOrigin() != 4) {
                popupMenu.getMenu().removeItem(R.id.unassign);
            }

            // This item stays only for events flagged as automatic driving without intermediates.
            if(!eventFinal.isAutoDrivingWithoutIntermediates()) {
                popupMenu.getMenu().removeItem(R.id.driving_without_intermediates);
            }

            if(eventFinal.getSuggestedId() == -44L || eventFinal.getSuggestedId() == -45L) {
                popupMenu.getMenu().removeItem(R.id.edit_log_data);
            }

            popupMenu.show();

            popupMenu.setOnMenuItemClickListener((item) -> onMenuItemClick(eventFinal, popupMenu, item));
        }

        /**
         * Routes menu choices to the listeners. Transfer, driving-without-intermediates and
         * unassign then redraw every row, since their callbacks may change what the rows show;
         * rows itself is not rebuilt here.
         */
        private boolean onMenuItemClick(ELEventFinal eventFinal, PopupMenu popupMenu, MenuItem item) {
            switch(item.getItemId()) {
                case R.id.add_annotation:
                    if (logListener != null) {
                        logListener.onAddAnnotation(eventFinal);
                    }
                    popupMenu.dismiss();
                    return true;

                case R.id.transfer_to_co_driver:
                    if (logListener != null) {
                        logListener.onTransferToCoDriver(eventFinal);
                    }
                    notifyDataSetChanged();
                    popupMenu.dismiss();
                    return true;

                case R.id.edit_log_data:
                    if (logListener != null) {
                        logListener.onEditLogData(eventFinal);
                    }
                    popupMenu.dismiss();
                    return true;

                case R.id.driving_without_intermediates:
                    if (logListener != null) {
                        logListener.onDrivingWithoutIntermediates(eventFinal);
                    }
                    notifyDataSetChanged();
                    popupMenu.dismiss();
                    return true;

                case R.id.unassign:
                    if (suggestionListener != null) {
                        suggestionListener.onUnassign(eventFinal);
                    }
                    notifyDataSetChanged();
                    popupMenu.dismiss();
                    return true;
            }
            return false;
        }

        /**
         * Strip color: green for disabled and certified groups, grey for disabled ones that are
         * not, yellow otherwise. Suggested or IntelliHub events get a yellow background and dark
         * text; others use standard text on a background chosen by the expanded flag.
         */
        private void applyRowColors(LogRow logRow, boolean isDisabled, boolean isCertified) {

            stripView.setStriped(!logRow.expanded);

            if (isDisabled) {
                if (isCertified) {
                    stripView.setStripResource(R.color.fw_green);
                } else {
                    stripView.setStripResource(R.color.fw_grey_500);
                }
            } else {
                stripView.setStripResource(R.color.fw_yellow);
            }

            if (logRow.event.isSuggestedChanges() || logRow.event.isCreatedByIntelliHub()) {
                stripView.setBackgroundResource(R.color.fw_yellow);
                logStatus.setTextColor(getAttrColor(R.attr.dark_label));
                logSubstatus.setTextColor(getAttrColor(R.attr.dark_label));
                logTime.setTextColor(getAttrColor(R.attr.dark_label));
                logTimeDescription.setTextColor(getAttrColor(R.attr.dark_label));
                if (logOrigin != null) {
                    logOrigin.setTextColor(getAttrColor(R.attr.dark_label));
                }
                if (address != null) {
                    address.setTextColor(getAttrColor(R.attr.dark_label));
                }
                moreButton.setColorFilter(getAttrColor(R.attr.dark_label));
            } else {
                logStatus.setTextColor(getAttrColor(R.attr.standard_text_big_color));
                logSubstatus.setTextColor(getAttrColor(R.attr.standard_text_big_color));
                logTime.setTextColor(getAttrColor(R.attr.standard_text_big_color));
                logTimeDescription.setTextColor(getAttrColor(R.attr.standard_text_big_color));
                if (logOrigin != null) {
                    logOrigin.setTextColor(getAttrColor(R.attr.standard_text_big_color));
                }
                if (address != null) {
                    address.setTextColor(getAttrColor(R.attr.standard_text_big_color));
                }
                moreButton.setColorFilter(getAttrColor(R.attr.standard_text_big_color));
                if(logRow.expanded) {
                    stripView.setBackgroundAttribute(R.attr.fragment_manage_logs_header_background);
                } else {
                    stripView.setBackgroundAttribute(R.attr.fragment_manage_logs_view_background);
                }
            }
        }

        /**
         * Same icon choice as the unassigned holder, but the overflow button stays visible; it is
         * tinted with the icon color only for plain events, leaving the dark tint from
         * applyRowColors on suggested ones.
         */
        private void setDutyIcon(ELEventFinal eventFinal) {
            switch (eventFinal.getDutyType()) {
                case OFF_DUTY:
                    icon.setImageResource(R.drawable.ic_status_off_duty_blue_36dp);
                    break;
                case SLEEPER:
                    icon.setImageResource(R.drawable.ic_status_sleeper_blue_36dp);
                    break;
                case ON_DUTY:
                    icon.setImageResource(R.drawable.ic_status_on_duty_blue_36dp);
                    break;
                case DRIVING:
                    icon.setImageResource(R.drawable.ic_status_driving_blue_36dp);
                    break;
            }
            if(!eventFinal.isSuggestedChanges() && !eventFinal.isCreatedByIntelliHub()) {
                moreButton.setColorFilter(getAttrColor(R.attr.icon_color));
            }
        }
    }

    /**
     * Removes the detail rows between an expanded row and the next non-detail row. The two
     * sublists are copied before clearing because they are views backed by rows. With the row at
     * 10 and the next header at 26, rows 11 to 25 go and 15 removals are reported from 11.
     */
    private void collapseItem(LogRow item) {
        synchronized (rows) {
            int firstPosition = rows.indexOf(item);
            int lastPosition = findNextHeader(firstPosition);

            List<LogRow> toManagerLogs = rows.subList(0, firstPosition+1);
            List<LogRow> afterManagerLogs = rows.subList(lastPosition, rows.size());

            List<LogRow> before = new ArrayList<>(toManagerLogs);
            List<LogRow> after = new ArrayList<>(afterManagerLogs);
            rows.clear();
            rows.addAll(before);
            rows.addAll(after);

            notifyItemChanged(firstPosition);
            notifyItemRangeRemoved(firstPosition + 1, lastPosition - firstPosition - 1);
        }
    }

    /**
     * Returns the index of the first row after position that is not a detail row; detail rows are
     * the suggested header, info, buttons and summary types. Returns NO_POSITION when only detail
     * rows follow.
     */
    private int findNextHeader(int position) {
        for (++position; position < rows.size(); position++) {
            LogRow event = rows.get(position);
            if (event.type == LogRow.SUGGESTED_HEADER || event.type == LogRow.SUGGESTED_INFO_ROW ||
                    event.type == LogRow.SUGGESTED_BUTTONS || event.type == LogRow.SUGGESTED_ROW) {
                continue;
            }
            return position;
        }

        return RecyclerView.NO_POSITION;
    }


    /**
     * Shows one entry of an expanded unassigned event: the field name on the left and its value in
     * the right-hand column, with the value columns hidden.
     */
    private class SuggestedRowViewHolder extends BaseLogViewHolder {
        private final BackgroundStyleable stripView;
        final TextView originalName;
        final TextView originalValue;
        final TextView suggestedName;
        final TextView suggestedValue;

        private SuggestedRowViewHolder(View itemView) {
            super(itemView);

            originalName = (TextView) itemView.findViewById(R.id.original_name);
            originalValue = (TextView) itemView.findViewById(R.id.original_value);
            suggestedName = (TextView) itemView.findViewById(R.id.suggested_name);
            suggestedValue = (TextView) itemView.findViewById(R.id.suggested_value);

            this.stripView = (BackgroundStyleable) this.itemView;
        }

        @Override
        void bind() {
            final LogRow item = rows.get(getAdapterPosition());
            bindRow(item);
        }

        private void bindRow(LogRow item) {
            List<Setting> settings = buildFields(item.event);
            // groupIndex ranges from 0 to 13, matching the 14 entries of buildFields.
            Setting setting = settings.get(item.groupIndex);

            stripView.setStripResource(R.color.fw_red_unassigned);

            originalName.setText(setting.getKey());
            suggestedName.setText(setting.getValue());
            originalValue.setVisibility(View.GONE);
            suggestedValue.setVisibility(View.GONE);

        }

        /**
         * Field list for unassigned events. Its size and order must stay in step with the 14
         * summary rows added by addGroupRows and toggleRow; the shipping doc entry is always empty
         * here.
         */
        private List<Setting> buildFields(ELEventFinal original) {

            List<Setting> list = new ArrayList<>();

            list.add(new Setting(getString(R.string.status), original.getDutyTypeHumanReadableName(), true));
            list.add(new Setting(getString(R.string.substatus), getEldSubtypeName(original.getSubtypeIdELD()), false));
            list.add(new Setting(getString(R.string.start_time), DateFormatter.formatMillis("MMM dd, yyyy h:mm a", original.getTimestamp()), false));
            list.add(new Setting(getString(R.string.location), original.getAddress(), false));
            list.add(new Setting(getString(R.string.annotation), original.getAnnotationWithException(), false));
            list.add(new Setting(getString(R.string.event_vehicle), original.getCarName(), true));
            list.add(new Setting(getString(R.string.shipping_doc), "", false));
            list.add(new Setting(getString(R.string.odometer), original.getTotalVehicleMilesString(), false));
            list.add(new Setting(getString(R.string.engine_hours), original.getTotalEngineHoursString(), false));
            list.add(new Setting(getString(R.string.event_type), String.valueOf(original.getEventType()), false));
            list.add(new Setting(getString(R.string.event_code), String.valueOf(original.getEventCode()), false));
            list.add(new Setting(getString(R.string.event_sequence_id), original.getSeqIdAsHex(), false));
            list.add(new Setting(getString(R.string.origin), "" + original.getOrigin(), false));
            list.add(new Setting(getString(R.string.motor_carrier), CarrierHolder.resolveCarrierName(original.getCarrierName()), false));

            return list;
        }
    }

    /**
     * Header above suggested-change details. In landscape it labels the two name columns;
     * otherwise it hides the name columns and puts the labels in the value columns, matching where
     * bindSuggestedEdit shows values.
     */
    private class SuggestedHeaderViewHolder extends BaseLogViewHolder {
        private final BackgroundStyleable stripView;
        final TextView originalName;
        final TextView originalValue;
        final TextView suggestedName;
        final TextView suggestedValue;

        private SuggestedHeaderViewHolder(View itemView) {
            super(itemView);

            originalName = (TextView) itemView.findViewById(R.id.original_name);
            originalValue = (TextView) itemView.findViewById(R.id.original_value);
            suggestedName = (TextView) itemView.findViewById(R.id.suggested_name);
            suggestedValue = (TextView) itemView.findViewById(R.id.suggested_value);

            this.stripView = (BackgroundStyleable) this.itemView;
        }

        @Override
        void bind() {
            stripView.setBackgroundAttribute(R.attr.fragment_manage_logs_suggested_label_background);

            if (showSuggestedValues) {
                originalName.setTextColor(Color.WHITE);
                originalName.setText(R.string.original_log);
                suggestedName.setTextColor(Color.WHITE);
                suggestedName.setText(R.string.suggested_changes);
                suggestedName.setVisibility(View.VISIBLE);
            } else {
                originalName.setVisibility(View.INVISIBLE);
                suggestedName.setVisibility(View.GONE);
                originalValue.setTextColor(Color.WHITE);
                originalValue.setText(R.string.original_log);
                suggestedValue.setTextColor(Color.WHITE);
                suggestedValue.setText(R.string.suggested_changes);
                originalValue.setVisibility(View.VISIBLE);
                suggestedValue.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Shows one field of an expanded duty event, choosing among IntelliHub, suggested-change and
     * plain layouts; IntelliHub is checked first, so an event that is both uses the IntelliHub
     * layout.
     */
    private class SuggestedEditViewHolder extends BaseLogViewHolder {
        private final BackgroundStyleable stripView;
        final TextView originalName;
        final TextView originalValue;
        final TextView suggestedName;
        final TextView suggestedValue;

        private SuggestedEditViewHolder(View itemView) {
            super(itemView);

            originalName = (TextView) itemView.findViewById(R.id.original_name);
            originalValue = (TextView) itemView.findViewById(R.id.original_value);
            suggestedName = (TextView) itemView.findViewById(R.id.suggested_name);
            suggestedValue = (TextView) itemView.findViewById(R.id.suggested_value);

            this.stripView = (BackgroundStyleable) this.itemView;
        }

        @Override
        void bind() {
            final LogRow item = rows.get(getAdapterPosition());
            if (item.event.isCreatedByIntelliHub()) {
                bindIntelliHubEdit(item);
            } else if (item.event.isSuggestedChanges()) {
                bindSuggestedEdit(item);
            } else {
                bindPlainEdit(item);
            }
        }

        /**
         * Builds the original and suggested field lists, which share size and order, and shows
         * entry groupIndex of each. isEnabled on the suggested entry selects the pastel highlight;
         * buildSuggestedRows passes whether the two values differ for most fields.
         */
        private void bindSuggestedEdit(LogRow item) {
            List<Setting> original = buildRows(item.event, item.shipments);
            List<Setting> changed = buildSuggestedRows(item.event, item.shipments);

            Setting originalSetting = original.get(item.groupIndex);
            Setting changedSetting = changed.get(item.groupIndex);

            originalName.setText(originalSetting.getKey());
            suggestedValue.setText(changedSetting.getValue());
            int textStyle = ThemeResources.getThemeTextColor(getContext(), R.style.StandardText_Reversed);
            originalName.setTextColor(textStyle);
            originalValue.setTextColor(textStyle);
            suggestedName.setTextColor(textStyle);
            suggestedValue.setTextColor(textStyle);

            // Even and odd field rows alternate backgrounds: index 0 is blue, index 1 uses the
            // suggested background attribute.
            if (item.groupIndex % 2 == 0) {
                stripView.setBackgroundColor(getColor(R.color.fw_blue_700));
            } else {
                stripView.setBackgroundAttribute(R.attr.fragment_manage_logs_suggested_background);
            }

            suggestedValue.setVisibility(View.VISIBLE);
            originalValue.setVisibility(View.VISIBLE);
            if (showSuggestedValues) {
                originalValue.setText(originalSetting.getValue());
                suggestedName.setText(changedSetting.getKey());
                suggestedName.setVisibility(View.VISIBLE);
            } else {
                originalValue.setText(originalSetting.getValue());
                suggestedName.setVisibility(View.GONE);
            }

            if (changedSetting.isEnabled()) {
                suggestedValue.setTextColor(getColor(R.color.fw_yellow_pastel));
            } else {
                suggestedValue.setTextColor(ThemeResources.getThemeTextColor(getContext(), R.style.StandardText_Reversed));
            }
            // Recycled holders may come from plain rows that showed an edit icon and click
            // listener, so both are cleared.
            suggestedName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            suggestedName.setOnClickListener(null);
        }

        /**
         * IntelliHub events show their own values in the single name/value layout, with the
         * alternating blue background of suggested rows.
         */
        private void bindIntelliHubEdit(LogRow item) {
            List<Setting> original = buildRows(item.event, item.shipments);
            Setting originalSetting = original.get(item.groupIndex);

            int textStyle = ThemeResources.getThemeTextColor(getContext(), R.style.StandardText_Reversed);
            originalName.setTextColor(textStyle);
            originalValue.setTextColor(textStyle);
            suggestedName.setTextColor(textStyle);
            suggestedValue.setTextColor(textStyle);

            if (item.groupIndex % 2 == 0) {
                stripView.setBackgroundColor(getColor(R.color.fw_blue_700));
            } else {
                stripView.setBackgroundAttribute(R.attr.fragment_manage_logs_suggested_background);
            }

            originalName.setText(originalSetting.getKey());
            suggestedName.setText(originalSetting.getValue());
            originalValue.setVisibility(View.GONE);
            suggestedValue.setVisibility(View.GONE);
            suggestedName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            suggestedName.setOnClickListener(null);
        }

        /**
         * Plain events show a name and value. An entry order of 0 shows no edit icon; any other
         * order shows one, and only order 1 gets a click handler, which buildRows assigns to the
         * annotation entry alone.
         */
        private void bindPlainEdit(LogRow item) {
            List<Setting> original = buildRows(item.event, item.shipments);
            Setting originalSetting = original.get(item.groupIndex);

            originalName.setText(originalSetting.getKey());
            suggestedName.setText(originalSetting.getValue());

            int textStyle = ThemeResources.getThemeTextColor(getContext(), R.style.StandardText);

            originalName.setTextColor(textStyle);
            suggestedName.setTextColor(textStyle);

            if (originalSetting.getOrder() == 0) {
                suggestedName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                suggestedName.setOnClickListener(null);
            } else {
                Drawable drawable = getDrawable(R.drawable.ic_edit_gray_24dp);
                if(FragmentHostActivity.nightMode) {
                    drawable.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color), PorterDuff.Mode.SRC_ATOP);
                }
                suggestedName.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                if (originalSetting.getOrder() == 1) {
                    suggestedName.setOnClickListener(v -> onEditClick(item, v));
                }
                // Resolves the platform's selectable background so the value shows touch feedback
                // when tapped.
                TypedValue value = new TypedValue();
                getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
                suggestedName.setBackgroundResource(value.resourceId);
            }

            if (item.groupIndex % 2 == 0) {
                stripView.setBackgroundAttribute(R.attr.fragment_manage_logs_view_second_background);
            } else {
                stripView.setBackgroundAttribute(R.attr.fragment_manage_logs_view_background);
            }
            originalValue.setVisibility(View.GONE);
            suggestedValue.setVisibility(View.GONE);
        }

        /**
         * The edit handler is attached only to the annotation entry, so it opens the annotation
         * flow.
         */
        private void onEditClick(LogRow item, View v) {
            if (logListener != null) {
                logListener.onAddAnnotation(item.event);
            }
        }

        /**
         * Field list for duty events, 15 entries in the order addEventRows counts on. Shipping
         * docs are de-duplicated in first-seen order and the set's brackets stripped: names A, B,
         * A give [A, B] and then A, B.
         */
        private List<Setting> buildRows(ELEventFinal original, List<Shipment> shipments) {
            StringBuilder shippingDocs = new StringBuilder();
            if(ClientUtils.isEmpty(shipments)) {
                shippingDocs.append("");
            } else {
                Set<String> shipDocs = new LinkedHashSet<>();
                for(Shipment shipment : shipments) {
                    shipDocs.add(shipment.getNameToDisplay());
                }
                shippingDocs.append(shipDocs.toString().replaceAll("\\[|\\]", ""));
            }

            List<Setting> list = new ArrayList<>();

            list.add(new Setting(getString(R.string.status), original.getDutyTypeHumanReadableName(), true));
            list.add(new Setting(getString(R.string.substatus), getEldSubtypeName(original.getSubtypeIdELD()), false));
            list.add(new Setting(getString(R.string.start_time), DateFormatter.formatMillis("MMM dd, yyyy h:mm a", original.getTimestamp()), false));
            list.add(new Setting(getString(R.string.location), original.getAddress(), false));
            list.add(new Setting(getString(R.string.annotation), original.getAnnotationWithException(), false, 1));
            list.add(new Setting(getString(R.string.event_vehicle), original.getCarName(), true));
            list.add(new Setting(getString(R.string.trailer), original.getTrailerNumber(), true));
            list.add(new Setting(getString(R.string.shipping_doc), shippingDocs.toString(), false));
            list.add(new Setting(getString(R.string.odometer), original.getTotalVehicleMilesString(), false));
            list.add(new Setting(getString(R.string.engine_hours), original.getTotalEngineHoursString(), false));
            list.add(new Setting(getString(R.string.event_type), String.valueOf(original.getEventType()), false));
            list.add(new Setting(getString(R.string.event_code), String.valueOf(original.getEventCode()), false));
            list.add(new Setting(getString(R.string.event_sequence_id), original.getSeqIdAsHex(), false));
            list.add(new Setting(getString(R.string.origin), original.getOriginName(getContext()), false));
            list.add(new Setting(getString(R.string.motor_carrier), CarrierHolder.resolveCarrierName(original.getCarrierName()), false));

            return list;
        }

        /**
         * Same 15 entries as buildRows but from the suggested change, each with a flag for whether
         * it differs from the original. With no suggested change the original stands in, so no
         * entry differs and an error is logged.
         */
        private List<Setting> buildSuggestedRows(ELEventFinal original, List<Shipment> shipments) {
            ELEventFinal suggested = original.findSuggestedChange();
            if (suggested == null) {
                Log.e(TAG, "event " + original.getServerId() + " should have suggested change but there is nothing");
                suggested = original;
            }
            List<Setting> list = new ArrayList<>();

            StringBuilder shippingDocs = new StringBuilder();
            if(ClientUtils.isEmpty(shipments)) {
                shippingDocs.append("");
            } else {
                Set<String> shipDocs = new LinkedHashSet<>();
                for(Shipment shipment : shipments) {
                    shipDocs.add(shipment.getNameToDisplay());
                }
                shippingDocs.append(shipDocs.toString().replaceAll("\\[|\\]", ""));
            }

            list.add(new Setting(getString(R.string.status), suggested.getDutyTypeHumanReadableName(), original.getDutyType() != suggested.getDutyType()));
            list.add(new Setting(getString(R.string.substatus), getEldSubtypeName(suggested.getSubtypeIdELD()), original.getSubtypeIdELD() != suggested.getSubtypeIdELD()));
            list.add(new Setting(getString(R.string.start_time), DateFormatter.formatMillis("MMM dd, yyyy h:mm a", suggested.getTimestamp()), original.getTimestamp() != suggested.getTimestamp()));
            list.add(new Setting(getString(R.string.location), suggested.getAddress(), !ClientUtils.isEqualSafe(original.getAddress(), suggested.getAddress())));
            list.add(new Setting(getString(R.string.annotation), suggested.getAnnotation(), !ClientUtils.isEqualSafe(original.getAnnotation(), suggested.getAnnotation())));
            list.add(new Setting(getString(R.string.event_vehicle), suggested.getCarName(), !ClientUtils.isEqualSafe(original.getCarName(), suggested.getCarName())));
            list.add(new Setting(getString(R.string.trailer), suggested.getTrailerNumber(), false));
            list.add(new Setting(getString(R.string.shipping_doc), shippingDocs.toString(), false));
            list.add(new Setting(getString(R.string.odometer), suggested.getTotalVehicleMilesString(), original.getTotalVehicleMiles() != suggested.getTotalVehicleMiles()));
            list.add(new Setting(getString(R.string.engine_hours), suggested.getTotalEngineHoursString(), original.getTotalEngineHours() != suggested.getTotalEngineHours()));
            list.add(new Setting(getString(R.string.event_type), String.valueOf(suggested.getEventType()), false));
            list.add(new Setting(getString(R.string.event_code), String.valueOf(suggested.getEventCode()), false));
            list.add(new Setting(getString(R.string.event_sequence_id), suggested.getSeqIdAsHex(), false));
            list.add(new Setting(getString(R.string.origin), suggested.getOriginName(getContext()), original.getOrigin() != suggested.getOrigin()));
            list.add(new Setting(getString(R.string.motor_carrier), CarrierHolder.resolveCarrierName(suggested.getCarrierName()), !ClientUtils.isEqualSafe(CarrierHolder.resolveCarrierName(original.getCarrierName()), CarrierHolder.resolveCarrierName(suggested.getCarrierName()))));

            return list;
        }
    }


    /**
     * Buttons under a suggested change or IntelliHub event, captioned with who added or edited it;
     * the caption is cleared when no suggested change exists.
     */
    private class SuggestedButtonsViewHolder extends BaseLogViewHolder {
        final TextView editorName;
        final Button acceptButton;
        final Button rejectButton;

        private SuggestedButtonsViewHolder(View itemView) {
            super(itemView);

            editorName = (TextView) itemView.findViewById(R.id.editor_name);
            acceptButton = (Button) itemView.findViewById(R.id.accept_button);
            rejectButton = (Button) itemView.findViewById(R.id.reject_button);
        }

        @Override
        void bind() {
            final LogRow item = rows.get(getAdapterPosition());
            acceptButton.setOnClickListener(v -> onAcceptEdit(item.event, v));
            rejectButton.setOnClickListener(v -> onRejectEdit(item.event, v));

            String changedText = null;
            if (item.event.isCreatedByIntelliHub()) {
                changedText = getString(R.string.added_by) + " " + item.event.getEditorName();
            } else {
                ELEventFinal suggested = item.event.findSuggestedChange();
                if (suggested != null) {
                    changedText = getString(R.string.edits_by) + " " + suggested.getEditorName();
                }
            }
            editorName.setText(changedText);
        }

        /**
         * Detail rows are updated before the listener runs so the list reflects the choice at
         * once.
         */
        private void onAcceptEdit(ELEventFinal eventFinal, View v) {
            removeEventRows(eventFinal);
            if (logListener != null) {
                logListener.onAcceptSuggestion(eventFinal);
            }
        }

        /**
         * Rejecting an IntelliHub event removes its event row and all its detail rows; other
         * rejections go through removeEventRows.
         */
        private void onRejectEdit(ELEventFinal eventFinal, View v) {
            if (eventFinal.isCreatedByIntelliHub()) {
                removeSuggestedRows(eventFinal);
            } else {
                removeEventRows(eventFinal);
            }
            if (logListener != null) {
                logListener.onRejectSuggestion(eventFinal);
            }
        }

        /**
         * Walks backwards so removing a row never shifts an index still to be visited; rows are
         * matched to the event by identity.
         */
        @SuppressLint("SwitchIntDef")
        private void removeEventRows(ELEventFinal eventFinal) {
            for (int i = rows.size()-1; i >= 0; --i) {
                LogRow logRow = rows.get(i);
                if (eventFinal != logRow.event) {
                    continue;
                }
                switch (logRow.type) {
                    case LogRow.SUGGESTED_HEADER:
                    case LogRow.SUGGESTED_BUTTONS:
                        rows.remove(i);
                        notifyItemRemoved(i);
                    case LogRow.EVENT:
                    case LogRow.SUGGESTED_INFO_ROW:
                        notifyItemChanged(i);
                        break;
                }
            }
        }

        /**
         * Removes every event and detail row belonging to the event, again walking backwards so
         * removals do not skip entries.
         */
        @SuppressLint("SwitchIntDef")
        private void removeSuggestedRows(ELEventFinal eventFinal) {
            for (int i = rows.size()-1; i >= 0; --i) {
                LogRow logRow = rows.get(i);
                if (eventFinal != logRow.event) {
                    continue;
                }
                switch (logRow.type) {
                    case LogRow.EVENT:
                    case LogRow.SUGGESTED_HEADER:
                    case LogRow.SUGGESTED_INFO_ROW:
                    case LogRow.SUGGESTED_BUTTONS:
                        rows.remove(i);
                        notifyItemRemoved(i);
                        break;
                }
            }
        }
    }

    /**
     * Title row at position 0 with a collapse-all button shown while any row is expanded.
     */
    private class TitleViewHolder extends BaseLogViewHolder {
        final TextView listText;
        final View collapseButton;

        private TitleViewHolder(View itemView) {
            super(itemView);
            this.listText = (TextView) itemView.findViewById(R.id.simple_list_adapter_text_view);
            this.listText.setText(R.string.manage_logs);
            collapseButton = itemView.findViewById(R.id.simple_list_adapter_collapse);
            collapseButton.setOnClickListener(this::onCollapseClick);

        }

        /**
         * Collects expanded event rows of both kinds, clears each flag and removes its detail
         * rows, then refreshes the title so the button hides.
         */
        private void onCollapseClick(View v) {
            for(LogRow item : (List<LogRow>) new ItemFilter() {
                @Override
                public boolean shouldRetain(Object source) {
                    LogRow item = (LogRow) source;
                    return isCollapsible(item);
                }

                public boolean isCollapsible(LogRow item) {
                    return (item.type == LogRow.EVENT || item.type == LogRow.EVENT_ROW) && item.expanded;
                }
            }.getFiltered(rows)) {
                item.expanded = false;
                collapseItem(item);
            }
            notifyItemChanged(0);
        }

        @Override
        void bind() {
            updateCollapseVisibility();
        }


        /**
         * Visible as soon as any row is expanded, whatever its type; hidden otherwise.
         */
        void updateCollapseVisibility() {
            for(LogRow row : rows) {
                if(row.expanded) {
                    collapseButton.setVisibility(View.VISIBLE);
                    return;
                }
            }
            collapseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Header of an unassigned group, inflated with the unassigned theme: the date, start time and
     * the first event's driver name.
     */
    private class DriverHeaderViewHolder extends BaseLogViewHolder {
        private final BackgroundStyleable stripView;
        private final TextView labelText;
        private final TextView dateText;
        private final TextView driverName;

        private DriverHeaderViewHolder(View itemView) {
            super(itemView);
            this.labelText = (TextView) itemView.findViewById(R.id.label_text);
            this.dateText = (TextView) itemView.findViewById(R.id.date_text);
            this.driverName = (TextView) itemView.findViewById(R.id.driver_name);

            this.stripView = (BackgroundStyleable) this.itemView;
        }

        @SuppressLint("SetTextI18n")
        @Override
        void bind() {
            final LogRow item = rows.get(getAdapterPosition());
            stripView.setStriped(false);
            labelText.setText(DateFormatter.formatMillis("MMM dd, yyyy", item.startTime));
            dateText.setText(getString(R.string.starting_at) + " " + DateFormatter.formatMillis("h:mm a", item.startTime));
            driverName.setText(item.event.getDriverName());
        }
    }

    /**
     * Header of a duty group showing date, start time and the first event's driver name, with the
     * same strip colors as its event rows.
     */
    private class GroupHeaderViewHolder extends BaseLogViewHolder {
        private final BackgroundStyleable stripView;
        private final TextView labelText;
        private final TextView dateText;
        private final TextView driverName;

        private GroupHeaderViewHolder(View itemView) {
            super(itemView);
            this.labelText = (TextView) itemView.findViewById(R.id.label_text);
            this.dateText = (TextView) itemView.findViewById(R.id.date_text);
            this.driverName = (TextView) itemView.findViewById(R.id.driver_name);

            this.stripView = (BackgroundStyleable) this.itemView;
        }

        @SuppressLint("SetTextI18n")
        @Override
        void bind() {
            final LogRow item = rows.get(getAdapterPosition());
            applyStripColor(item.certified, item.disabled);
            labelText.setText(DateFormatter.formatMillis("MMM dd, yyyy", item.startTime));
            dateText.setText(getString(R.string.starting_at) + " " + DateFormatter.formatMillis("h:mm a", item.startTime));
            driverName.setText(item.event.getDriverName());
        }

        private void applyStripColor(boolean certified, boolean disabled) {
            if (disabled) {
                if (certified) {
                    stripView.setStripResource(R.color.fw_green);
                } else {
                    stripView.setStripResource(R.color.fw_grey_500);
                }
            } else {
                stripView.setStripResource(R.color.fw_yellow);
            }
        }
    }

    /**
     * Section label row; its text was resolved from string resources in rebuildItems.
     */
    private class DateLabelViewHolder extends BaseLogViewHolder {
        private final TextView malfunctionDateLabel;

        private DateLabelViewHolder(View itemView) {
            super(itemView);
            this.malfunctionDateLabel = (TextView) itemView.findViewById(R.id.malfunction_date_label);
        }

        @Override
        void bind() {
            final LogRow item = rows.get(getAdapterPosition());
            malfunctionDateLabel.setText(item.label);
        }
    }

    /**
     * Assign buttons under each unassigned event; taps go to the suggestion listener and leave
     * rows unchanged.
     */
    private class AssignButtonsViewHolder extends BaseLogViewHolder {
        final TextView acceptText;
        final TextView rejectText;

        private AssignButtonsViewHolder(View itemView) {
            super(itemView);

            acceptText = (TextView) itemView.findViewById(R.id.accept_text_view);
            rejectText = (TextView) itemView.findViewById(R.id.reject_text_view);
        }

        @Override
        void bind() {
            int assignButtonsColor = ThemeResources.getThemeColor(getContext(), R.attr.assign_buttons_color);
            acceptText.setTextColor(assignButtonsColor);
            rejectText.setTextColor(assignButtonsColor);

            final LogRow item = rows.get(getAdapterPosition());
            acceptText.setOnClickListener(v -> onAcceptClick(item, v));
            rejectText.setOnClickListener(v -> onRejectClick(item, v));
        }

        private void onAcceptClick(LogRow item, View v) {
            if(suggestionListener != null) {
                suggestionListener.onAcceptChange(item.event);
            }
        }

        private void onRejectClick(LogRow item, View v) {
            if(suggestionListener != null) {
                suggestionListener.onRejectChange(item.event);
            }
        }
    }

    /**
     * Accept/reject row for events handed over by a co-driver, captioned with the co-driver's
     * first name.
     */
    private class AcceptRejectViewHolder extends  BaseLogViewHolder {

        private final TextView editorName;
        private final Button acceptButton;
        private final Button rejectButton;
        private final BackgroundStyleable stripView;

        private AcceptRejectViewHolder(View itemView) {
            super(itemView);

            editorName = (TextView) itemView.findViewById(R.id.editor_name);
            acceptButton = (Button) itemView.findViewById(R.id.accept_button);
            rejectButton = (Button) itemView.findViewById(R.id.reject_button);

            stripView = (BackgroundStyleable) this.itemView;
        }

        @Override
        void bind() {
            final ELEventFinal item = rows.get(getAdapterPosition()).event;

            stripView.setBackgroundAttribute(R.attr.fragment_hos_duty_surface_icon_strip_background);

            acceptButton.setText(getString(R.string.accept));
            rejectButton.setText(getString(R.string.reject));

            acceptButton.setOnClickListener(v -> onAcceptClick(item, v));
            rejectButton.setOnClickListener(v -> onRejectClick(item, v));

            String transferredBy =  getString(R.string.transferred_by) + " " + item.getCodriverFirstName();

            editorName.setVisibility(View.VISIBLE);
            editorName.setText(transferredBy);
        }

        /**
         * The reject handler is removed before the callback so further taps on this button are
         * ignored until it is bound again.
         */
        private void onRejectClick(ELEventFinal elef, View v) {
            if (logListener != null) {
                rejectButton.setOnClickListener(null);
                logListener.onRejectEvent(elef);
            }
        }

        /**
         * Acceptance is refused with a dialog only when the previous duty change is a DRIVING log
         * of origin 1 that starts earlier than this event and no next log starts before it. For
         * example, driving of origin 1 at 08:00, this event at 09:00 and no next log shows the
         * dialog.
         */
        private void onAcceptClick(ELEventFinal elef, View v) {
            if (logListener != null) {
                ELEventFinal previousLog = elef.getPreviousDutyChangeLog();
                ELEventFinal nextLog = elef.getNextDutyChangeLog();
                if(previousLog == null
                        || previousLog.getDutyType() != DutyType.DRIVING
                        || previousLog.getOrigin() != 1
                        || previousLog.getTimestamp() >= elef.getTimestamp()
                        || (nextLog != null && nextLog.getTimestamp() < elef.getTimestamp())
                ) {
                    acceptButton.setOnClickListener(null);
                    logListener.onAcceptEvent(elef);
                } else {
                    InfoDialogs.display(getContext(), DialogInfoType.AUTO_DRIVING_SHORTENING_FORBIDDEN);
                }
            }
        }
    }

    /**
     * Footer of a duty group: the certify action and a status line built from the certified and
     * disabled flags and whether the group holds suggested changes.
     */
    private class CertifyViewHolder extends BaseLogViewHolder {
        final TextView certifyText;
        final TextView statusText;
        private final BackgroundStyleable stripView;

        private CertifyViewHolder(View itemView) {
            super(itemView);
            certifyText = (TextView) itemView.findViewById(R.id.certify_text_view);
            statusText = (TextView) itemView.findViewById(R.id.status_text_view);
            stripView = (BackgroundStyleable) this.itemView;
        }

        @Override
        void bind() {
            final LogRow item = rows.get(getAdapterPosition());
            // Events are found through the duty groups, and a null or empty result simply leaves
            // hasSuggestedEvents false.
            List<ELEventFinal> events = item.getEvents();
            boolean hasSuggestedEvents = false;
            if(ClientUtils.isNotEmpty(events)) {
                for(ELEventFinal event : events) {
                    if(event.isSuggestedChanges()) {
                        hasSuggestedEvents = true;
                    }
                }
            }

            // Disabled groups cannot be certified, so their certify text loses both its listener
            // and clickability.
            if (!item.disabled) {
                certifyText.setClickable(true);
                certifyText.setOnClickListener(v -> onCertifyClick(item, v));
            } else {
                certifyText.setClickable(false);
                certifyText.setOnClickListener(null);
            }

            certifyText.setContentDescription(getString(R.string.certify) + DateFormatter.formatMillis("MMM dd, yyyy", item.startTime));

            applyCertificationStatus(item.certified, item.disabled, hasSuggestedEvents);

            // Margins depend on the total row count, with a 96dp value passed along.
            ClientUtils.applyCardMargins(this, false, getItemCount(), ClientUtils.dpToPx(96));
        }

        private void onCertifyClick(LogRow item, View v) {
            if (logListener != null) {
                logListener.onCertifyTime(v, item.startTime, item.endTime);
                Log.i(TAG, "Certification of time: " + DateUtils.formatDateTime(item.startTime));
            } else {
                Log.w(TAG, "Edit log interactionListener nullified");
            }
        }

        /**
         * Disabled and not certified shows exempt in grey; disabled and certified shows a green
         * certified label, plus the contains-edits text when suggestions exist; certified alone
         * shows needs recertification and neither shows not certified, both in yellow.
         */
        private void applyCertificationStatus(boolean certified, boolean disabled, boolean hasSuggestedEvents) {
            String stateText;

            if (disabled && !certified) {
                certifyText.setTextColor(getAttrColor(R.attr.certified_text_color));
                stripView.setStripResource(R.color.fw_grey_500);
                statusText.setText(getString(R.string.exempt));
            } else if (certified && disabled) {
                certifyText.setTextColor(getAttrColor(R.attr.certified_text_color));
                if(hasSuggestedEvents) {
                    stateText = "<b>" + ClientUtils.colorize(getString(R.string.certified), getColor(R.color.fw_green)) + "</b> " + getString(R.string.contains_edits);
                } else {
                    stateText = "<b>" + ClientUtils.colorize(getString(R.string.certified), getColor(R.color.fw_green)) + "</b> ";
                }
                stripView.setStripResource(R.color.fw_green);
                statusText.setText(Html.fromHtml(stateText));
            } else if (certified) {
                certifyText.setTextColor(getAttrColor(R.attr.standard_text_label_color));
                stripView.setStripResource(R.color.fw_yellow);
                statusText.setText(getString(R.string.needs_recertification));
            } else {
                certifyText.setTextColor(getAttrColor(R.attr.standard_text_label_color));
                stripView.setStripResource(R.color.fw_yellow);
                statusText.setText(getString(R.string.not_certified));
            }
        }
    }

    /**
     * Fallback holder for unknown row types; binding it does nothing.
     */
    private class EmptyViewHolder extends BaseLogViewHolder {
        private EmptyViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bind() {
        }
    }
}
