/*
 * Feeds a RecyclerView with an inspection screen: a title row, then one collapsible header for
 * each unassigned day and each driver day, and each expanded day opens into report rows, a
 * duty-status chart and a grid of recent events. setData or restoreData store the two day maps and
 * their sizes. rebuildRows flattens them into the rows list, whose rowType picks the holder in
 * onCreateViewHolder, and each holder finds its day again through its adapter position. Report
 * rows are built lazily and cached inside each DayLogs, and a background task later fills the
 * diagnostics cells through the shared StateFlags instance. Header clicks and the title's collapse
 * control change DayLogs.expanded, rebuild the rows and notify the whole list.
 */
package com.valnovo.mobileclient.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.data.entity.GeneratedReport2;
import com.brisazo.fieldwarrior.R;
import com.brisazo.geo.GeoPoint;
import com.brisazo.geo.NearestPlaceFinder;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogCalculator;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.reporting.ErrorReporter;
import com.brisazo.util.DateUtils;
import com.brisazo.util.TimeFormatter.UtcOffsets;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.logs.AbstractEventDM;
import com.valnovo.mobileclient.logs.EventLogQuery;
import com.valnovo.mobileclient.model.ReportRow;
import com.valnovo.mobileclient.service.GpsLocationService;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.singletons.EngineDataSnapshot;
import com.valnovo.mobileclient.singletons.StateFlags;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DateFormatter;
import com.valnovo.mobileclient.utils.DurationFormat;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.view.DutySurfaceView;
import com.valnovo.mobileclient.view.ListItemAnimator;
import com.valnovo.mobileclient.view.ListItemAnimator.ScrollAnimationCallbacks;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Also receives ListItemAnimator's scroll callbacks. Holders index rows by adapter position, so
 * rows must always match what the RecyclerView was last told about; every change here rebuilds the
 * list and calls notifyDataSetChanged.
 */
public class InspectionModeAdapter extends RecyclerView.Adapter<InspectionModeAdapter.InspectionViewHolder> implements ScrollAnimationCallbacks {
    private static final String TAG = "com.valnovo.mobileclient.a.r";
    /**
     * One shared formatter for engine hours with one decimal place; for example, 1234.56 is shown
     * as 1234.6.
     */
    private static final DecimalFormat HOURS_FORMAT = new DecimalFormat("0.0");

    /**
     * Both maps are keyed by day index, and AdapterRow.dayIndex holds that key. The loops below
     * walk keys 0 through the map's size inclusive and skip missing entries, so a key above the
     * size is never reached.
     */
    private SparseArray<DayLogs> dailyLogs = new SparseArray<>();
    private SparseArray<DayLogs> unassignedLogs = new SparseArray<>();
    /**
     * Copied from the map sizes in setData and restoreData. A null map leaves the previous count
     * in place.
     */
    private int dailyCount = 0;
    private int unassignedCount = 0;
    /**
     * Flattened display list. Its size is the item count and each entry's rowType is the view
     * type, so it must be rebuilt whenever expansion or data changes.
     */
    private final ArrayList<AdapterRow> rows = new ArrayList<>();
    private ListItemAnimator expandHelper = new ListItemAnimator();
    /**
     * Held only while attached, and set back to null on detach. Header toggles pass it to the
     * animator.
     */
    private RecyclerView recyclerView;
    /**
     * Starts true, so until setData or restoreData run, rebuildRows would stop after the
     * unassigned section.
     */
    private boolean onlyUnassigned = true;
    private OnShowAllListener showAllListener;

    public InspectionModeAdapter(final OnShowAllListener showAllListener) {
        this.showAllListener = showAllListener;
    }

    /**
     * Replaces both maps, rebuilds the rows from scratch and returns the live rows list. A caller
     * can keep that list and later hand it to restoreData to skip the rebuild.
     */
    public ArrayList<AdapterRow> setData(final Context context,
                                         final SparseArray<DayLogs> dailyLogMap,
                                         final List<ELEventFinal> driverEvents,
                                         final SparseArray<DayLogs> unassignedLogs) {
        // This is true when the driver has no events. rebuildRows then returns right after
        // the unassigned section.
        onlyUnassigned = ClientUtils.isEmpty(driverEvents);
        this.dailyLogs = dailyLogMap;
        this.unassignedLogs = unassignedLogs;
        if (dailyLogMap != null) {
            dailyCount = dailyLogMap.size();
        }
        if (unassignedLogs != null) {
            unassignedCount = unassignedLogs.size();
        }
        // rebuildRows runs right after this on the same thread, so the layout pass that follows
        // the notification reads the new rows.
        notifyDataSetChanged();
        rebuildRows(context);
        return rows;
    }

    /**
     * Like setData but takes the row list as given instead of calling rebuildRows. The DayLogs
     * report rows are not built here; DriverInfoHolder builds them on demand when it binds.
     */
    public ArrayList<AdapterRow> restoreData(final SparseArray<DayLogs> dailyLogMap,
                                             final List<ELEventFinal> driverEvents,
                                             final SparseArray<DayLogs> unassignedLogs,
                                             final ArrayList<AdapterRow> rowsClone) {
        // Cleared first so the restored list fully replaces the current one rather than being
        // appended to it.
        this.rows.clear();
        this.rows.addAll(rowsClone);

        onlyUnassigned = ClientUtils.isEmpty(driverEvents);
        this.dailyLogs = dailyLogMap;
        this.unassignedLogs = unassignedLogs;

        if (dailyLogMap != null) {
            dailyCount = dailyLogMap.size();
        }
        if (unassignedLogs != null) {
            unassignedCount = unassignedLogs.size();
        }
        notifyDataSetChanged();
        return rows;
    }

    @Override
    public InspectionViewHolder onCreateViewHolder(final ViewGroup parent,
                                                   final int viewType) {

        // Each case matches a rowType that rebuildRows gives an AdapterRow; adding a row type
        // needs both a case here and a place in rebuildRows.
        switch (viewType) {
            // duty status chart of a day
            case 4: {
                return new StatusGraphHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_inspection_mode_status_graph, parent, false));
            }
            // events grid of a day
            case 5: {

                return new EventsHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_inspection_mode_events_grid_layout, parent, false));
            }
            // header of a day
            case 1: {

                return new DayHeaderHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_inspection_mode_group_header, parent, false));
            }
            // header of an unassigned day
            case 6: {
                // Same layout as a day header, inflated through a themed context so it takes the
                // AppTheme_Unassigned style attributes.
                Context dayContext = new ContextThemeWrapper(parent.getContext(), R.style.AppTheme_Unassigned);
                return new UnassignedDayHolder(LayoutInflater.from(parent.getContext())
                        .cloneInContext(dayContext)
                        .inflate(R.layout.fragment_inspection_mode_group_header, parent, false));
            }
            // report row of a day
            case 2:

            {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_inspection_mode_driver_information_item, parent, false);
                return new DriverInfoHolder(v);
            }
            // title of the screen
            case 0: {
                return new TitleHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_inspection_mode_title_of_fragment, parent, false));
            }
            // events grid of an unassigned day
            case 10: {
                return new MoreEventsHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_inspection_mode_events_grid_layout, parent, false));
            }
            // Any row type without a case is reported and shown as a blank emergency item, so the
            // list keeps working.
            default: {
                ErrorReporter.report("FragmentInspectionModeAdapter, Unknown viewType " + viewType);
                return new EmptyHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.emergency_item, parent, false));
            }
        }
    }

    /**
     * A failing bind is printed and swallowed so that one bad row cannot crash the list; the
     * scroll animation still runs for that holder.
     */
    @Override
    public void onBindViewHolder(final InspectionViewHolder holder, final int position) {
        try {
            holder.bind();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (expandHelper != null) {
            expandHelper.animateOnScroll(recyclerView, holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Keeps the RecyclerView for the animator and adds a one-shot listener that fires on the first
     * downward scroll.
     */
    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                // Only downward scrolls (dy > 0) count. The listener removes itself before
                // animating, so the children animate once for each attach.
                if (dy > 0) {
                    recyclerView.removeOnScrollListener(this);
                    expandHelper.animateChildrenOnce(recyclerView);
                }
            }
        });
    }

    /**
     * Dropping the reference here means toggles after detach pass null to the animator.
     */
    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    /**
     * Called back by ListItemAnimator once scrolling ends, so it can finish its layout work on the
     * current RecyclerView.
     */
    @Override
    public void onScrollStopped() {
        expandHelper.onLayoutCompleted(recyclerView);
    }

    /**
     * The stored rowType becomes the viewType passed to onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return rows.get(position).rowType;
    }

    /**
     * Builds the rows in order: the title, then unassigned days, then driver days unless
     * onlyUnassigned is set. A collapsed day adds only its header. For example, an expanded driver
     * day with 7 report rows and at least one event adds 1 header + 7 report rows + 1 chart + 1
     * events grid = 10 rows.
     */
    private void rebuildRows(final Context context) {
        rows.clear();
        // The title row always comes first, so position 0 is never a day row.
        rows.add(new AdapterRow(0));
        if (ClientUtils.isNotEmpty(unassignedLogs)) {
            // Walks keys 0..unassignedCount inclusive. A day with no entry, or with no events,
            // adds nothing, not even a header.
            for (int i = 0; i < unassignedCount + 1; i++) {
                DayLogs log = unassignedLogs.get(i);
                if (log != null && ClientUtils.isNotEmpty(log.events)) {
                    // Clearing the cache makes buildReportRows compute fresh values, including a
                    // new diagnostics snapshot, for this rebuild.
                    log.clearReportRows();
                    ELEventFinal firstEvent = log.events.get(0);
                    // The header copies log.expanded, because AdapterRow objects are recreated on
                    // every rebuild while DayLogs keeps the state.
                    rows.add(new AdapterRow(6, null, i, log.expanded));

                    if (log.expanded) {
                        List<ReportRow> reportRows = log.buildReportRows(context, true);
                        int rowCount = reportRows.size();
                        for (int j = 0; j < rowCount; j++) {
                            // j picks the report row. Parity and last-row flags become
                            // rowPosition: with 5 rows, j=0,2 give 1, j=1,3 give 2, and j=4 (last
                            // and even) gives 0.
                            final boolean even = j % 2 == 0;
                            final boolean lastEven = j == (rowCount - 1) && even;
                            rows.add(new AdapterRow(2, firstEvent, i, j, lastEven, even, true));
                        }
                        // The events grid of an unassigned day is always added when it is
                        // expanded. The events were checked as non-empty above.
                        rows.add(new AdapterRow(10, firstEvent, i));

                    }
                }
            }
        }
        // When the driver has no events, driver days are not shown at all, even if the daily map
        // has entries.
        if (onlyUnassigned) {
            return;
        }
        // Unlike the unassigned loop, this one does not check whether dailyLogs is empty before
        // reading from it.
        for (int i = 0; i < dailyCount + 1; i++) {
            DayLogs log = dailyLogs.get(i);
            if (log != null) {
                log.clearReportRows();
                rows.add(new AdapterRow(1, null, i, log.expanded));
                if (log.expanded) {
                    ELEventFinal firstEvent = log.firstEvent();
                    // The report row count is taken from the fresh build here, and
                    // DriverInfoHolder reads the same cached list by eventIndex.
                    List<ReportRow> reportRows = log.buildReportRows(context, false);
                    int rowCount = reportRows.size();
                    for (int j = 0; j < rowCount; j++) {
                        final boolean even = j % 2 == 0;
                        final boolean lastEven = j == (rowCount - 1) && even;
                        rows.add(new AdapterRow(2, firstEvent, i, j, lastEven, even, false));
                    }
                    rows.add(new AdapterRow(4, null, i));
                    // The chart row is added even for a day without events, but the events grid
                    // needs a first event.
                    if (firstEvent != null) {
                        rows.add(new AdapterRow(5, firstEvent, i));
                    }
                }
            }
        }
    }

    // breaks a column title into lines of about 12 characters
    private static String wrapText(String title) {
        // A word is moved to a new line when adding it with a space would go over 12 characters.
        // Example: "Total Engine Hours" becomes "Total" (5), then "Engine" gives 5+1+6=12, which
        // still fits, then "Hours" would reach 18, so the result is "Total Engine\nHours". A
        // single word longer than 12 characters stays whole.
        String[] words = title.split(" ");
        String res = "";
        int linLen = 0;
        for (String word : words) {
            // While res is still blank, the next word starts the first line without a leading
            // space.
            if (ClientUtils.isBlank(res)) {
                res += word;
                linLen = word.length();
            } else {
                if (word.length() + linLen + 1 > 12) {
                    res += "\n" + word;
                    linLen = word.length();
                } else {
                    res += " " + word;
                    linLen += word.length() + 1;
                }
            }

        }
        return res;
    }

    /**
     * With a null event it returns the 26 wrapped column titles. Otherwise it returns the 26 cell
     * texts for that event, in the same order, so header cells and data cells line up by column
     * index.
     */
    static List<String> getEventColumns(ELEventFinal e, Context ctx) {
        if (e == null) {
            List<Integer> originalTitles = Arrays.asList(
                    R.string.event,
                    R.string.event_date,
                    R.string.time,
                    R.string.event_sequence_id,
                    R.string.event_type,
                    R.string.event_code,
                    R.string.location,
                    R.string.latitude,
                    R.string.longitude,
                    R.string.accumulated_vehicle_miles,
                    R.string.total_vehicle_miles,
                    R.string.elapsed_engine_hours,
                    R.string.total_engine_hours,
                    R.string.origin,
                    R.string.origin_code,
                    R.string.shipments,
                    R.string.annotation,
                    R.string.diagnostic_status,
                    R.string.report_eld_malfunction_indicators_label,
                    R.string.event_vehicle,
                    R.string.trailer,
                    R.string.distance_since_last_valid_coordinates,
                    R.string.event_record_status_code,
                    R.string.carrier_name,
                    R.string.checksum,
                    R.string.utc_offset
            );
            List<String> res = new ArrayList<>();
            for (int stringId : originalTitles) {
                res.add(wrapText(ctx.getString(stringId)));
            }
            return res;
        }
        // The carrier name comes from the event first and then from the session driver. If neither
        // is set it stays an empty string.
        Driver curr = DriverSession2.getCurrentDriver();
        String carrierName = "";
        if (ClientUtils.isNotBlank(e.getCarrierName())) {
            carrierName = e.getCarrierName();
        } else {
            if (curr != null) {
                carrierName = curr.getCarrierName();
            }
        }
        // "(C)" is added to the name when the event has no positive server id, and the sequence id
        // becomes "-(C)" while it is still waiting. bindEventCell removes that marker and shows a
        // clock icon instead.
        return Arrays.asList(
                e.getEventCodeName(ctx) + (e.getServerId() <= 0 ? "(C)" : ""),
                DateFormatter.formatMillis("MMM dd, yyyy", e.getTimestamp()),
                DateFormatter.formatMillis("h:mm a", e.getTimestamp()),
                e.isSequenceIdWaiting() ? "-(C)" : e.getSeqIdAsHex(),
                String.valueOf(e.getEventType()),
                String.valueOf(e.getEventCode()),
                e.getAddress(),
                e.getLatForPresentation(),
                e.getLonForPresentation(),
                e.getAccumulatedVehicleMilesString(),
                e.getTotalVehicleMilesString(),
                e.getElapsedEngineHoursString(),
                e.getTotalEngineHoursString(),
                e.getOriginName(ctx),
                String.valueOf(e.getOrigin()),
                e.getShipmentString("\n"),
                e.getAnnotationWithException(),
                e.getDiagIndicatorStatusString(ctx),
                e.getMalfIndicatorStatusString(ctx),
                e.getCarName(),
                e.getTrailerNumber(),
                e.getDistanceSinceLastValidCoordinatesString(),
                e.getRecordStatusString(),
                carrierName,
                e.getCheckSum(),
                DateUtils.formatUtcOffset(e.getTimeZone())
        );
    }

    /**
     * ScrollAnimationCallbacks hook: when the RecyclerView becomes available the visible children
     * animate once, unless the animator is null.
     */
    @Override
    public void onRecyclerAttached(RecyclerView recycler) {
        if (expandHelper != null) {
            expandHelper.animateChildrenOnce(recycler);
        }
    }

    /**
     * Returns the first non-blank driver full name found among the events. If there is none it
     * uses the session driver's name, which may itself be blank, and only without a session driver
     * does it use the "unidentified" string.
     */
    private String findDriverName(List<ELEventFinal> events) {
        for (ELEventFinal e : events) {
            if (e != null && e.getDriver() != null
                    && ClientUtils.isNotBlank(e.getDriver().getFullName())) {
                return e.getDriver().getFullName();
            }
        }
        if (DriverSession2.getCurrentDriver() != null) {
            return DriverSession2.getCurrentDriver().getFullName();
        }
        return FieldWarriorApplication.getAppContext().getString(R.string.unidentified);
    }

    /**
     * Holds one day's events and shipments, its start time and day number, whether it is expanded,
     * and the cached report rows that DriverInfoHolder and rebuildRows share.
     */
    public static class DayLogs {
        public List<ELEventFinal> events = new ArrayList<>();
        public long dayStart;
        public long dayNumber;
        /**
         * The expanded state lives here rather than in AdapterRow, so it survives rebuildRows and
         * is read by the title row's collapse control.
         */
        boolean expanded = false;
        /**
         * Taken on the first odometer or engine hours lookup and then reused for the life of this
         * DayLogs, so both values come from the same snapshot.
         */
        private EngineDataSnapshot cachedStats = null;
        /**
         * Cache of report rows. It is filled on the first build and returned as is while
         * non-empty; clearReportRows empties it to force a rebuild.
         */
        private final List<ReportRow> reportRows = new ArrayList<>();
        List<Shipment> shipments = new ArrayList<>();

        public void addEvent(final ELEventFinal e) {
            events.add(e);
        }

        /**
         * Sorts by ELEventFinal's natural ordering. firstEvent and the events grid depend on that
         * order.
         */
        public void sortEvents() {
            Collections.sort(events);
        }

        public void addShipment(final Shipment shipment) {
            shipments.add(shipment);
        }

        /**
         * The LinkedHashSet drops repeated display names and keeps first-seen order before they
         * are joined, for example "A, B".
         */
        private String shipmentNames() {
            final Set<String> docNumbers = new LinkedHashSet<>();
            for (Shipment s : shipments) {
                docNumbers.add(s.getNameToDisplay());
            }
            return joinValues(docNumbers);
        }

        private void clearReportRows() {
            reportRows.clear();
        }

        /**
         * Returns the cached rows when present. Otherwise it gathers the day's drivers,
         * co-drivers, vehicles and carriers from the events and appends these rows in order:
         * driver, co-driver(s), inspection, mileage (only with an active engine), time and
         * carrier, ELD, diagnostics, and an optional deferring row. It then starts the background
         * diagnostics load for the diagnostics row.
         */
        private List<ReportRow> buildReportRows(final Context ctx, final boolean isUnassignedEvents) {
            // Locks on the cache list so that two binds cannot both see it empty and each append a
            // full set of rows.
            synchronized (reportRows) {
                if (ClientUtils.isNotEmpty(reportRows)) {
                    return reportRows;
                }
                HosLogEngine<ELEventFinal, Driver> calc = DriverSession2.getActiveEngineEvents();
                String yesString = ctx.getString(R.string.yes);
                String noString = ctx.getString(R.string.no);
                String unidentified = ctx.getString(R.string.unidentified);


                Map<String, String[]> coDrivers = new HashMap<>();
                final Set<String> trailerNumbers = new LinkedHashSet<>();
                final Set<String> carNames = new LinkedHashSet<>();
                final Set<String> vins = new LinkedHashSet<>();
                final Set<String> carrierIds = new LinkedHashSet<>();
                final Set<String> carrierNames = new LinkedHashSet<>();
                // Built from the session driver id and this day's number, not from the day's own
                // events.
                final String fileComment = GeneratedReport2.Companion.buildFileComment(
                        DriverSession2.getCurrentDriverId(),
                        dayNumber);

                boolean isAgriculturalExempt = false;

                // collect the driver and co-drivers of the day
                Driver currentDriver = null;
                for (ELEventFinal e : events) {
                    String codriverLicence = e.getCodriverLicenceNumber();
                    // The day's driver is the first non-null driver among the events; later events
                    // do not replace it.
                    if (currentDriver == null) {
                        currentDriver = e.getDriver();
                    }
                    if (ClientUtils.isNotBlank(codriverLicence) &&
                            // co-drivers are not listed for unassigned events
                            !isUnassignedEvents && (currentDriver == null || !currentDriver.getLogin().equals(e.getCodriverLogin()))) {

                        // Keyed by licence number, so a co-driver found on several events gives
                        // one entry, holding the values of the last such event.
                        coDrivers.put(codriverLicence, new String[]{
                                e.getCodriverFullNameReversed(),
                                e.getCodriverLicenceNumber(),
                                e.getCodriverLicenceState(),
                                e.getCodriverLogin(),
                        });
                    }

                    // collect truck and trailer information
                    if (ClientUtils.isNotBlank(e.getTrailerNumber())) {
                        trailerNumbers.add(e.getTrailerNumber());
                    }

                    if (ClientUtils.isNotBlank(e.getCarName())) {
                        carNames.add(e.getCarName());
                    }
                    if (ClientUtils.isNotBlank(e.getVin())) {
                        vins.add(e.getVin());
                    }

                    if (e.isDutyEvent()) {
                        // The exempt flag is an OR over duty events: a single exempt duty event
                        // marks the whole day as exempt.
                        isAgriculturalExempt |= e.isAgriculturalExempt();
                    }

                    if (ClientUtils.isNotBlank(e.getCarrierName())) {
                        carrierNames.add(e.getCarrierName());
                    }

                    if (ClientUtils.isNotBlank(e.getCarrierId())) {
                        carrierIds.add(e.getCarrierId());
                    }
                }

                // The driver's own trailer, car and VIN are added after those of the events. The
                // sets keep insertion order, so event values are listed first.
                if (currentDriver != null) {
                    if (ClientUtils.isNotBlank(currentDriver.getTrailerNameForLogs())) {
                        trailerNumbers.add(currentDriver.getTrailerNameForLogs());
                    }

                    if (ClientUtils.isNotBlank(currentDriver.getCarName())) {
                        carNames.add(currentDriver.getCarName());
                    }
                    if (currentDriver.haveCar() && ClientUtils.isNotBlank(currentDriver.getCar().getVin())) {
                        vins.add(currentDriver.getCar().getVin());
                    }
                }
                // Without a GPS fix the location cell shows "N/A". Otherwise it shows the nearest
                // place's name and code, with an empty code shown as "NA".
                String currentLocation = "N/A";
                if (GpsLocationService.getCurrentLocation() != null) {
                    GeoPoint currentPlace = NearestPlaceFinder.findNearest(
                            GpsLocationService.getCurrentLocation().getLatitude(),
                            GpsLocationService.getCurrentLocation().getLongitude());
                    if (currentPlace.getCode().equals("")) {
                        currentPlace.setCode("NA");
                    }
                    currentLocation = currentPlace.getName() + ", " + currentPlace.getCode();
                }

                final String docNumbers = shipmentNames();
                // The driver's own carrier is added only for driver days. Unassigned days list
                // only the carriers found on their events.
                if (!isUnassignedEvents && currentDriver != null && currentDriver.getCarrier() != null) {
                    carrierNames.add(currentDriver.getCarrier().getName());
                    carrierIds.add(currentDriver.getCarrier().getId());
                }

                // A day with no driver on any event gets no driver row at all. For unassigned days
                // every value is the "unidentified" text.
                if (currentDriver != null) {
                    String[] cellTitles = {ctx.getString(R.string.driver),
                            ctx.getString(R.string.report_driver_name_label),
                            isUnassignedEvents ? unidentified : currentDriver.getFullNameReversed(),
                            ctx.getString(R.string.report_driver_id_label),
                            isUnassignedEvents ? unidentified : currentDriver.getLogin(),
                            ctx.getString(R.string.report_driver_license_label),
                            isUnassignedEvents ? unidentified : currentDriver.getLicenseNumber(),
                            ctx.getString(R.string.report_license_state),
                            isUnassignedEvents ? unidentified : currentDriver.getState()};
                    reportRows.add(new ReportRow(cellTitles));
                }

                if (ClientUtils.isNotEmpty(coDrivers)) {
                    int i = 0;
                    // HashMap iteration order decides the "#1", "#2" numbering; the numbers appear
                    // only when there is more than one co-driver.
                    for (Map.Entry<String, String[]> e : coDrivers.entrySet()) {
                        i++;
                        String[] cellTitles = {coDrivers.size() > 1 ? ctx.getString(R.string.co_driver) + " #" + i : ctx.getString(R.string.co_driver),
                                ctx.getString(R.string.report_co_driver_name_label),
                                e.getValue()[0],
                                ctx.getString(R.string.report_co_driver_id_label),
                                e.getValue()[3],
                                ctx.getString(R.string.report_co_driver_license_label),
                                e.getValue()[1],
                                ctx.getString(R.string.report_license_state),
                                e.getValue()[2]};
                        reportRows.add(new ReportRow(cellTitles));
                    }
                } else if (isUnassignedEvents) {
                    String[] cellTitles = {ctx.getString(R.string.co_driver),
                            ctx.getString(R.string.report_co_driver_name_label),
                            unidentified,
                            ctx.getString(R.string.report_co_driver_license_label),
                            unidentified, ctx.getString(R.string.report_license_state),
                            unidentified};
                    reportRows.add(new ReportRow(cellTitles));
                }

                // Carrier ids are joined into one cell, and joinValues shows "-" when none were
                // found.
                String[] cellTitles = {ctx.getString(R.string.inspection),
                        ctx.getString(R.string.report_usdot_label),
                        joinValues(carrierIds),
                        ctx.getString(R.string.report_file_comment_label),
                        fileComment,
                        ctx.getString(R.string.print_display_date),
                        DateFormatter.formatMillis("MMM dd, yyyy", System.currentTimeMillis())};
                reportRows.add(new ReportRow(cellTitles));

                // The mileage row needs the active engine's calculation result; without an engine
                // it is left out and the later rows move up.
                if (calc != null) {
                    HosLogCalculator cache = calc.getCalcResult();
                    String distTodayStr;
                    String distTodayVal;
                    // Under the Canadian rule set the distance is labelled and summarised in
                    // kilometres; otherwise it is in miles.
                    if (DriverSession2.isCanadianRuleSet()) {
                        distTodayStr = ctx.getString(R.string.report_kilometers_today_label);
                        distTodayVal = cache.formatOdometerSummary(dayStart, true);

                    } else {
                        distTodayStr = ctx.getString(R.string.report_miles_today_label);
                        distTodayVal = cache.formatOdometerSummary(dayStart, false);
                    }
                    cellTitles = new String[]{ctx.getString(R.string.mileage),
                            ctx.getString(R.string.start_end_odometer), cache.formatOdometerRange(dayStart),
                            distTodayStr, distTodayVal,
                            ctx.getString(R.string.report_start_end_engine_hours_label), cache.formatEngineHours(dayStart)};
                    reportRows.add(new ReportRow(cellTitles));
                }

                // Start date, UTC offset and start time are all formatted from dayStart. The
                // shipping document cell is hidden behind "unidentified" for unassigned days.
                cellTitles = new String[]{ctx.getString(R.string.time_and_carrier),
                        ctx.getString(R.string.date_of_record), DateFormatter.formatMillis("MMM dd, yyyy", dayStart),
                        ctx.getString(R.string.utc_offset), UtcOffsets.formatOffset(dayStart),
                        ctx.getString(R.string.twenty_four_hours_starting_time), DateFormatter.formatMillis("h:mm a", dayStart),
                        ctx.getString(R.string.report_carrier_label), joinValues(carrierNames),
                        ctx.getString(R.string.current_location), currentLocation,
                        ctx.getString(R.string.shipping_doc), isUnassignedEvents ? unidentified : docNumbers};
                reportRows.add(new ReportRow(cellTitles));


                // Current odometer and engine hours come from the cached snapshot, not from the
                // day's events.
                cellTitles = new String[]{
                        ctx.getString(R.string.eld),
                        ctx.getString(R.string.report_eld_id_label), "FTSFW1",
                        ctx.getString(R.string.current_odometer),
                        odometerText(),
                        ctx.getString(R.string.report_eld_manufacturer_label), ctx.getString(R.string.forward_thinking_systems),
                        ctx.getString(R.string.current_engine_hours), engineHoursText(),
                        ctx.getString(R.string.report_trailer_id_label), joinValues(trailerNumbers),
                        ctx.getString(R.string.report_truck_tractor_vin_label), joinValues(vins),
                        ctx.getString(R.string.truck_tracktor_id), joinValues(carNames)};
                reportRows.add(new ReportRow(cellTitles));
                StateFlags diag = StateFlags.getInstance();

                // These values come from the StateFlags singleton only while its connected flag is
                // true; otherwise the cells are empty and the date shows "N/A". The object is kept
                // as diagRow so the background task can fill it in later.
                ReportRow diagRow = new ReportRow(new String[]{
                        ctx.getString(R.string.diagnostics),
                        ctx.getString(R.string.report_unidentified_records_label), diag.getConnected() ? (diag.getEnabled() ? yesString : noString) : "",
                        ctx.getString(R.string.diagnostic_status), diag.getConnected() ? (diag.getPaused() ? yesString : noString) : "",
                        ctx.getString(R.string.report_exempt_status_label), isAgriculturalExempt ? yesString : noString,
                        ctx.getString(R.string.report_eld_malfunction_indicators_label), diag.getConnected() ? (diag.getActive() ? yesString : noString) : "",
                        ctx.getString(R.string.date_of_diagnostic_status), diag.getConnected() ? diag.getLabel() : "N/A"
                });

                reportRows.add(diagRow);

                // At most one deferring row is added: a cycle violation gives day 1 and is checked
                // first, and a break violation gives day 2 only when there is no cycle violation.
                if (calc != null) {
                    if (calc.hasCycleViolation(dayNumber)) {
                        cellTitles = new String[]{ctx.getString(R.string.deferring),
                                ctx.getString(R.string.deferred_off_duty),
                                ctx.getString(R.string.day_x, 1)};
                        reportRows.add(new ReportRow(cellTitles));
                    } else if (calc.hasBreakViolation(dayNumber)) {
                        cellTitles = new String[]{ctx.getString(R.string.deferring),
                                ctx.getString(R.string.deferred_off_duty),
                                ctx.getString(R.string.day_x, 2)};
                        reportRows.add(new ReportRow(cellTitles));
                    }
                }
                // The flag is cleared before the background load starts, and onPostExecute sets it
                // back to true. A rebuild in between shows empty diagnostics cells, while a later
                // rebuild shows the values that the task stored.
                diag.setConnected(false);
                bindDiagnostics(diagRow, yesString, noString, dayStart, dayNumber);
                return reportRows;
            }
        }

        /**
         * Set.toString gives "[a, b]", and the regex removes the brackets, leaving "a, b". An
         * empty set gives "" and therefore "-". A bracket inside a value is removed too.
         */
        private String joinValues(Set<String> listOfCoDrivers) {
            String res = listOfCoDrivers.toString().replaceAll("\\[|]", "");
            return ClientUtils.isBlank(res) ? "-" : res;
        }

        private String odometerText() {
            if (cachedStats == null) {
                cachedStats = EngineDataCache.getInstance().getSnapshot();
            }
            if (cachedStats.getVehicleMiles() != null) {
                // intValue drops the fraction, so 12345.8 miles is shown as 12345. A null reading
                // gives "-".
                return "" + cachedStats.getVehicleMiles().intValue();
            }
            return "-";
        }

        private String engineHoursText() {
            if (cachedStats == null) {
                cachedStats = EngineDataCache.getInstance().getSnapshot();
            }
            Double eh = cachedStats.getEngineHours();
            if (eh != null) {
                return HOURS_FORMAT.format(eh);
            }
            return "-";
        }

        // loads the diagnostic values in the background and fills them into the given row
        @SuppressLint("StaticFieldLeak")
        void bindDiagnostics(final ReportRow row, final String yesText, final String noText,
                                     final long dayStart, final long dayEnd) {

            // The two longs passed to execute arrive as args[0] and args[1]; here they are this
            // day's dayStart and dayNumber.
            new AsyncTask<Long, Void, Void>() {
                // Results are kept in fields so that onPostExecute, on the main thread, can read
                // what doInBackground computed.
                boolean carEvents;
                boolean threeDayShowed;
                boolean oneDayShowed;
                long lastDiagnosticDate;

                @Override
                protected Void doInBackground(final Long... args) {
                    Thread.currentThread().setName("BindDiagnosticsInInspectionMode");
                    Driver driver = DriverSession2.getCurrentDriver();
                    // Without a session driver the task stores nothing in StateFlags.
                    // onPostExecute still runs with the defaults false and 0, so the row shows
                    // "no" values and "N/A", and connected becomes true.
                    if (driver == null) {
                        return null;
                    }
                    carEvents = EventLogQuery.hasCarEventsBetween(driver.getCarName(), args[0], args[1]);
                    threeDayShowed = AbstractEventDM.isDMEventShowedUpToday(driver, 3, args[0], args[1]);
                    oneDayShowed = AbstractEventDM.isDMEventShowedUpToday(driver, 1, args[0], args[1]);
                    lastDiagnosticDate = AbstractEventDM.getLastDiagnosticDateSince(driver, args[0]);

                    String diagnosticDiffString = (lastDiagnosticDate > 0 ? DateFormatter.formatMillis("MMM dd, yyyy h:mm a", lastDiagnosticDate) : "N/A");
                    // Storing the results in StateFlags lets the next buildReportRows fill the
                    // diagnostics row straight away while connected is true.
                    StateFlags diag = StateFlags.getInstance();
                    diag.setEnabled(carEvents);
                    diag.setPaused(threeDayShowed);
                    diag.setActive(oneDayShowed);
                    diag.setLabel(diagnosticDiffString);
                    return null;
                }

                @Override
                protected void onPostExecute(final Void event) {
                    // The date is formatted again here because only the raw timestamp field is
                    // shared between the two threads.
                    String diagnosticDiffString = (lastDiagnosticDate > 0 ? DateFormatter.formatMillis("MMM dd, yyyy h:mm a", lastDiagnosticDate) : "N/A");

                    // Updates the cached row object in place. The cells change on screen when that
                    // row is next bound, because nothing here notifies the adapter.
                    row.setFirstValue(carEvents ? yesText : noText);
                    row.setSecondValue(threeDayShowed ? yesText : noText);
                    row.setFourthValue(oneDayShowed ? yesText : noText);
                    row.setFifthValue(diagnosticDiffString);
                    StateFlags.getInstance().setConnected(true);
                }
            }.execute(dayStart, dayEnd);
        }

        /**
         * Returns null for a day without events, and rebuildRows then leaves out the events grid.
         */
        ELEventFinal firstEvent() {
            if (ClientUtils.isNotEmpty(events)) {
                return events.get(0);
            }
            return null;
        }
    }

    /**
     * One entry of the flattened list. It is an inner class, so it cannot be created without an
     * adapter instance, and it carries only indexes back into the day maps, not the data itself.
     */
    public class AdapterRow {
        ELEventFinal event;
        int rowType;
        int dayIndex;
        /**
         * Margin code for report rows: 0 = last row at an even index, 1 = other even index, 2 =
         * odd index. DriverInfoHolder turns these into landscape margins.
         */
        int rowPosition = 0;
        int eventIndex;
        boolean expanded;
        boolean unassigned;

        AdapterRow(final int rowType) {
            this.rowType = rowType;
        }

        AdapterRow(final int rowType, final ELEventFinal event, final int dayIndex) {
            this.event = event;
            this.rowType = rowType;
            this.dayIndex = dayIndex;
        }

        AdapterRow(final int rowType, final ELEventFinal event, final int dayIndex, final boolean expanded) {
            this.event = event;
            this.rowType = rowType;
            this.dayIndex = dayIndex;
            this.expanded = expanded;
        }

        /**
         * eventIndex is the report row's index in the day's cached report list. The unassigned
         * flag chooses which map DriverInfoHolder reads.
         */
        AdapterRow(final int rowType, final ELEventFinal event, final int dayIndex, final int index,
                   final boolean lastEven, final boolean even, final boolean unassigned) {
            this.event = event;
            this.eventIndex = index;
            this.rowType = rowType;
            this.dayIndex = dayIndex;
            this.unassigned = unassigned;
            if (lastEven) {
                rowPosition = 0;
            } else if (even) {
                rowPosition = 1;
            } else {
                rowPosition = 2;
            }
        }

        public int getRowPosition() {
            return rowPosition;
        }
    }

    /**
     * Called when the title row's additional text is clicked; the adapter does nothing else on
     * that click.
     */
    public interface OnShowAllListener {
        void onShowAll();
    }

    /**
     * Base for every holder. Helpers resolve resources through the item view's context, and the
     * lookups go back to the adapter's current rows and maps by adapter position.
     */
    abstract class InspectionViewHolder extends RecyclerView.ViewHolder {

        InspectionViewHolder(final View view) {
            super(view);
        }

        protected Context getContext() {
            return itemView.getContext();
        }

        abstract void bind();

        protected String getStringRes(final int resourceId) {
            return itemView.getContext().getResources().getString(resourceId);
        }

        protected int getColorRes(final int resourceId) {
            return itemView.getContext().getResources().getColor(resourceId);
        }

        int getThemeColor(final int resourceId) {
            return ThemeResources.getThemeColor(itemView.getContext(), resourceId);

        }

        protected float getDimension(final int resourceId) {
            return itemView.getContext().getResources().getDimension(resourceId);
        }

        /**
         * getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while the holder has no current
         * position, for example during a data set change. Callers then get null.
         */
        AdapterRow getRowItem() {
            int adapterPosition = getAdapterPosition();
            if (adapterPosition == -1) {
                return null;
            }
            return rows.get(adapterPosition);
        }

        /**
         * Always reads the daily map, whatever the row type; unassigned rows must use
         * getUnassignedDayLogs.
         */
        DayLogs getDayLogs() {
            final AdapterRow rowItem = getRowItem();
            return rowItem != null ? dailyLogs.get(rowItem.dayIndex) : null;
        }

        DayLogs getUnassignedDayLogs() {
            final AdapterRow rowItem = getRowItem();
            return rowItem != null ? unassignedLogs.get(rowItem.dayIndex) : null;
        }
    }

    private class UnassignedDayHolder extends InspectionViewHolder {
        private final TextView labelView;
        private final TextView dateView;
        private final TextView driverNameView;
        private final ImageView arrowView;

        private UnassignedDayHolder(final View view) {
            super(view);
            labelView = (TextView) view.findViewById(R.id.label_text);
            dateView = (TextView) view.findViewById(R.id.date_text);
            driverNameView = (TextView) view.findViewById(R.id.driver_name);
            arrowView = (ImageView) view.findViewById(R.id.arrow_image);
        }

        @SuppressLint("SetTextI18n")
        @Override
        void bind() {
            // A missing day is logged and the views keep whatever they showed for their previous
            // binding.
            final DayLogs log = getUnassignedDayLogs();
            if (log == null) {
                Log.w(getClass().getName(), "Unassigned day of logs null");
                return;
            }

            updateDriverRow();
            arrowView.setVisibility(View.VISIBLE);
            labelView.setText(DateFormatter.formatMillis("MMM dd, yyyy", log.dayStart));
            dateView.setText(getStringRes(R.string.starting_at) + " " + DateFormatter.formatMillis("h:mm a", log.dayStart));
            // A new listener is set on each bind, so the click always acts on the day bound last.
            itemView.setOnClickListener(v -> toggleExpanded(log, v));
        }

        /**
         * Starts the child animation, flips the row's expanded flag and copies it to the DayLogs,
         * then rebuilds all rows and refreshes the whole list.
         */
        private void toggleExpanded(final DayLogs log, final View v) {
            expandHelper.animateChildrenOnce(recyclerView);
            final AdapterRow rowItem = getRowItem();
            // If the holder has lost its position, the assignment short-circuits and the day is
            // collapsed instead of toggled.
            log.expanded = rowItem != null && (rowItem.expanded = !rowItem.expanded);
            rebuildRows(getContext());
            notifyDataSetChanged();
        }

        /**
         * Expanded headers hide the name and show the collapse icon. Collapsed headers show
         * "unidentified" only in landscape and show the expand icon.
         */
        private void updateDriverRow() {
            final AdapterRow adapterRow = getRowItem();
            if (adapterRow != null && (adapterRow.expanded)) {
                driverNameView.setVisibility(View.GONE);
                arrowView.setImageDrawable(ThemeResources.getThemeDrawable(getContext(), R.attr.expand_less_icon));
            } else {
                final String unidentified = getStringRes(R.string.unidentified);
                if (ClientUtils.isLandscape(getContext()) && ClientUtils.isNotBlank(unidentified)) {
                    driverNameView.setVisibility(View.VISIBLE);
                    driverNameView.setText(unidentified);
                } else {
                    driverNameView.setVisibility(View.GONE);
                }
                arrowView.setImageDrawable(ThemeResources.getThemeDrawable(getContext(), R.attr.expand_more_icon));

            }
        }
    }

    /**
     * Header for a driver day. It toggles and binds the same way as the unassigned header, but
     * reads the daily map and shows the driver name from findDriverName.
     */
    private class DayHeaderHolder extends InspectionViewHolder {
        private final TextView labelView;
        private final TextView dateView;
        private final TextView driverNameView;
        private final ImageView arrowView;

        private DayHeaderHolder(final View view) {
            super(view);
            labelView = (TextView) view.findViewById(R.id.label_text);
            dateView = (TextView) view.findViewById(R.id.date_text);
            driverNameView = (TextView) view.findViewById(R.id.driver_name);
            arrowView = (ImageView) view.findViewById(R.id.arrow_image);
        }

        @SuppressLint("SetTextI18n")
        @Override
        void bind() {
            final DayLogs log = getDayLogs();
            if (log == null) {
                Log.w(TAG, "Day of logs is null");
                return;
            }

            updateDriverRow(log);
            arrowView.setVisibility(View.VISIBLE);
            labelView.setText(DateFormatter.formatMillis("MMM dd, yyyy", log.dayStart));
            dateView.setText(getStringRes(R.string.starting_at) + " " + DateFormatter.formatMillis("h:mm a", log.dayStart));
            itemView.setOnClickListener(v -> toggleExpanded(log, v));
        }

        private void toggleExpanded(final DayLogs log, final View v) {
            expandHelper.animateChildrenOnce(recyclerView);
            final AdapterRow rowItem = getRowItem();
            // Writing through rowItem keeps the current AdapterRow in step until rebuildRows
            // replaces it with a copy of log.expanded.
            log.expanded = rowItem != null && (rowItem.expanded = !rowItem.expanded);
            rebuildRows(getContext());
            notifyDataSetChanged();
        }

        private void updateDriverRow(final DayLogs log) {
            final AdapterRow rowItem = getRowItem();
            if (rowItem != null && (rowItem.expanded)) {
                driverNameView.setVisibility(View.GONE);
                arrowView.setImageDrawable(ThemeResources.getThemeDrawable(getContext(), R.attr.expand_less_icon));
            } else {
                // In landscape the name is shown only when it is not blank, for example when the
                // session driver's name is blank and no event names a driver.
                String driverName = findDriverName(log.events);
                if (ClientUtils.isLandscape(getContext()) && ClientUtils.isNotBlank(driverName)) {
                    driverNameView.setVisibility(View.VISIBLE);
                    driverNameView.setText(driverName);
                } else {
                    driverNameView.setVisibility(View.GONE);
                }
                arrowView.setImageDrawable(ThemeResources.getThemeDrawable(getContext(), R.attr.expand_more_icon));

            }
        }
    }

    /**
     * Shows one cached report row: a title and up to seven label/value pairs. In landscape its
     * margins follow rowPosition.
     */
    private class DriverInfoHolder extends InspectionViewHolder {
        private final TextView titleView;
        private final TextView firstLabel;
        private final TextView firstValue;
        private final TextView secondLabel;
        private final TextView secondValue;
        private final TextView thirdLabel;
        private final TextView thirdValue;
        private final TextView fourthLabel;
        private final TextView fourthValue;
        private final TextView fifthLabel;
        private final TextView fifthValue;
        private final TextView sixthLabel;
        private final TextView sixthValue;
        private final TextView seventhLabel;
        private final TextView seventhValue;

        private DriverInfoHolder(final View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title_label);
            firstLabel = (TextView) view.findViewById(R.id.first_label);
            firstValue = (TextView) view.findViewById(R.id.first_value);
            secondLabel = (TextView) view.findViewById(R.id.second_label);
            secondValue = (TextView) view.findViewById(R.id.second_value);
            thirdLabel = (TextView) view.findViewById(R.id.third_label);
            thirdValue = (TextView) view.findViewById(R.id.third_value);
            fourthLabel = (TextView) view.findViewById(R.id.fourth_label);
            fourthValue = (TextView) view.findViewById(R.id.fourth_value);
            fifthLabel = (TextView) view.findViewById(R.id.fifth_label);
            fifthValue = (TextView) view.findViewById(R.id.fifth_value);
            sixthLabel = (TextView) view.findViewById(R.id.sixth_label);
            sixthValue = (TextView) view.findViewById(R.id.sixth_value);
            seventhLabel = (TextView) view.findViewById(R.id.seventh_label);
            seventhValue = (TextView) view.findViewById(R.id.seventh_value);
        }

        @Override
        void bind() {
            final AdapterRow rowItem = getRowItem();
            // rows of an unassigned day belong to the unassigned logs
            final DayLogs log = rowItem != null && rowItem.unassigned ? getUnassignedDayLogs() : getDayLogs();
            if (log != null && rowItem != null) {

                // Returns the cached list when it exists. Building on demand covers rows restored
                // by restoreData, whose caches were never filled.
                List<ReportRow> rows = log.buildReportRows(getContext(), rowItem.unassigned);
                // eventIndex was set during rebuildRows from the size of the list built at that
                // time.
                ReportRow row = rows.get(rowItem.eventIndex);
                titleView.setText(row.getTitle());
                firstLabel.setText(row.getFirstLabel());
                firstValue.setText(row.getFirstValue());
                secondLabel.setText(row.getSecondLabel());
                secondValue.setText(row.getSecondValue());
                thirdLabel.setText(row.getThirdLabel());
                thirdValue.setText(row.getThirdValue());
                fourthLabel.setText(row.getFourthLabel());
                fourthValue.setText(row.getFourthValue());

                // Pairs five to seven are hidden when their label is null, so a shorter row such
                // as the deferring row leaves no empty cells.
                if (row.getFifthLabel() != null) {
                    fifthLabel.setText(row.getFifthLabel());
                    fifthValue.setText(row.getFifthValue());
                    fifthLabel.setVisibility(View.VISIBLE);
                    fifthValue.setVisibility(View.VISIBLE);
                } else {
                    fifthLabel.setVisibility(View.GONE);
                    fifthValue.setVisibility(View.GONE);
                }

                if (row.getSixthLabel() != null) {
                    sixthLabel.setText(row.getSixthLabel());
                    sixthValue.setText(row.getSixthValue());
                    sixthLabel.setVisibility(View.VISIBLE);
                    sixthValue.setVisibility(View.VISIBLE);
                } else {
                    sixthLabel.setVisibility(View.GONE);
                    sixthValue.setVisibility(View.GONE);
                }

                if (row.getSeventhLabel() != null) {
                    seventhLabel.setText(row.getSeventhLabel());
                    seventhValue.setText(row.getSeventhValue());
                    seventhLabel.setVisibility(View.VISIBLE);
                    seventhValue.setVisibility(View.VISIBLE);
                } else {
                    seventhLabel.setVisibility(View.GONE);
                    seventhValue.setVisibility(View.GONE);
                }

                // Margins are applied to the item view's RecyclerView layout params and then
                // re-laid out, because holders are reused for rows with different positions.
                int padding = (int) getDimension(R.dimen.activity_horizontal_margin);
                RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) itemView.getLayoutParams();

                if (ClientUtils.isLandscape(getContext())) {
                    int rightMargin;
                    int leftMargin;
                    // Note the operator order: the cast and negation come first and then the
                    // division, so a card padding of 24 px gives -12.
                    int cardPadding = -(int) getDimension(R.dimen.card_horizontal_padding) / 2;
                    final int rowPosition = rowItem.rowPosition;
                    // rowPosition 0 gets the full padding on both sides, 1 on the left only and 2
                    // on the right only. The other side gets the negative half card padding, so
                    // with padding 16 and card padding 24, position 1 gives margins (16, -12).
                    final boolean leftGone = rowPosition == 0 || rowPosition == 1;
                    final boolean rightGone = rowPosition == 0 || rowPosition == 2;
                    if (leftGone) {
                        leftMargin = padding;
                    } else {
                        leftMargin = cardPadding;
                    }

                    if (rightGone) {
                        rightMargin = padding;
                    } else {
                        rightMargin = cardPadding;
                    }
                    p.setMargins(leftMargin, 0, rightMargin, 0);
                } else {
                    // Portrait always uses the full padding on both sides.
                    p.setMargins(padding, 0, padding, 0);
                }

                itemView.setLayoutParams(p);
                itemView.requestLayout();
            } else {
                Log.w(getClass().getName(), "Cannot bind null values");
            }
        }
    }

    /**
     * Events grid of an unassigned day: only the event source changes. Header cells, the 10-row
     * limit and the cell styling are inherited.
     */
    private class MoreEventsHolder extends EventsHolder {

        private MoreEventsHolder(final View v) {
            super(v);
        }

        @Override
        protected List<ELEventFinal> getEvents() {
            DayLogs dayLogs = getUnassignedDayLogs();
            return dayLogs != null ? dayLogs.events : Collections.emptyList();
        }

    }

    /**
     * Shows up to ten events as a grid: one row of header cells, then one row for each event, with
     * columns taken from getEventColumns.
     */
    private class EventsHolder extends InspectionViewHolder {
        /**
         * Counts the header cells added to this holder's grid. It is zero only before the first
         * bind, and later binds keep that many children and remove the rest.
         */
        private int headerColumnCount = 0;
        private final TextView eventDateView;
        private final GridLayout eventsGrid;
        private final Button moreButton;

        private EventsHolder(final View v) {
            super(v);
            eventDateView = (TextView) v.findViewById(R.id.event_date);
            eventsGrid = (GridLayout) v.findViewById(R.id.events_container);
            moreButton = (Button) v.findViewById(R.id.more_events_button);
        }

        protected List<ELEventFinal> getEvents() {
            DayLogs dayLogs = getDayLogs();
            return dayLogs != null ? dayLogs.events : Collections.emptyList();
        }

        @SuppressLint("InflateParams")
        @Override
        void bind() {
            List<ELEventFinal> events = getEvents();
            // The date label and the more button read the daily map at this row's index, in this
            // class and in MoreEventsHolder alike. When that entry is missing the date text is
            // left as it was.
            DayLogs dayLogs = getDayLogs();

            if (dayLogs != null) {
                eventDateView.setText(DateFormatter.formatMillis("MMM dd, yyyy", dayLogs.dayStart));
            }
            // The button appears only for more than ten events, because the grid below never shows
            // more than ten.
            if (events.size() > 10) {
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setOnClickListener(v -> openMoreLogs(dayLogs, v));
            } else {
                moreButton.setVisibility(View.GONE);
            }

            final LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                Log.e(TAG, "EventsHolder bind: inflater is null");
                return;
            }
            // the header cells are added once and kept, only the event cells are replaced
            if (headerColumnCount == 0) {
                final int titleBackgroundOdd = getThemeColor(R.attr.dark_label);
                final int titleBackgroundEven = getThemeColor(R.attr.light_label);
                final int titleTextColor = getThemeColor(R.attr.reversed_text_color);
                List<String> columnTitles = getEventColumns(null, getContext());
                eventsGrid.setColumnCount(columnTitles.size());
                for (String colTitle : columnTitles) {
                    TextView colTextView = (TextView) inflater.inflate(R.layout.fragment_inspection_mode_event_item_top, null);
                    // Header colours alternate by column index: even columns use the dark label
                    // colour and odd columns the light one.
                    if (headerColumnCount % 2 == 0) {
                        colTextView.setBackgroundColor(titleBackgroundOdd);
                    } else {
                        colTextView.setBackgroundColor(titleBackgroundEven);
                    }
                    colTextView.setText(colTitle);
                    colTextView.setTextColor(titleTextColor);
                    // Headers take grid row 0 with weight 1, and events start from row 1 below
                    // them.
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                            GridLayout.spec(0, 1f),
                            GridLayout.spec(headerColumnCount, 1f));
                    colTextView.setLayoutParams(params);
                    eventsGrid.addView(colTextView);
                    headerColumnCount++;
                }
            } else {
                // Removes all the event cells from the previous bind and leaves the header cells
                // that come first.
                eventsGrid.removeViews(headerColumnCount, eventsGrid.getChildCount() - headerColumnCount);
            }
            int rowCount = Math.min(events.size(), 10);
            for (int i = 0; i < rowCount; i++) {
                // Reads from the end of the list backwards, so grid row 1 holds the last event;
                // with 15 events, indexes 14 down to 5 are shown.
                ELEventFinal e = events.get(events.size() - i - 1);

                int colCount = 0;
                List<String> columnTitles = getEventColumns(e, getContext());
                for (String dataTitle : columnTitles) {
                    TextView colTextView = (TextView) inflater.inflate(R.layout.fragment_inspection_mode_event_item_alone, null);
                    // Events whose record status is not 1 are drawn in grey through colorize.
                    bindEventCell(colTextView, dataTitle, e.getRecordStatus() != 1);
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                            GridLayout.spec(i + 1, 1f),
                            GridLayout.spec(colCount, 1f));
                    colTextView.setLayoutParams(params);
                    eventsGrid.addView(colTextView);
                    colCount++;
                    // Even event rows get the screen background colour, which stripes the rows.
                    // Odd rows keep the layout's own background.
                    if (i % 2 == 0) {
                        colTextView.setBackgroundColor(getThemeColor(R.attr.fragment_inspection_mode_background));
                    }
                }
            }
        }

        /**
         * Opens the more-logs screen with the day index, falling back to 0 when the holder has no
         * position. The date is added only when the day exists.
         */
        private void openMoreLogs(DayLogs dayLogs, View v) {
            AdapterRow row = getRowItem();
            Bundle b = new Bundle();
            b.putSerializable("INSPECTION_MODE_DAY", row != null ? row.dayIndex : 0);
            b.putSerializable("INSPECTION_MODE_ASSIGNED", true);

            if (dayLogs != null) {
               b.putSerializable("INSPECTION_MODE_DATE", DateFormatter.formatMillis("MMM dd, yyyy", dayLogs.dayStart));
            }
            FragmentHostActivity.showFragment(getContext(), FragmentType.INSPECTION_MODE_MORE_LOGS, b);
        }

        void bindEventCell(final TextView view, final String text, boolean italic) {
            // Only a trailing "(C)" triggers the icon, but every "(C)" in the text is then
            // removed. For example, "-(C)" shows as "-" with the clock icon.
            boolean checksumWaiting = text != null && text.endsWith("(C)");
            final String cleanText;
            if (checksumWaiting) {
                cleanText = text.replace("(C)", "");
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_access_time_color_12dp, 0);
                view.setCompoundDrawablePadding(ClientUtils.dpToPx(4));
            } else {
                // The icon and its padding are reset on every bind because cell views are inflated
                // fresh but the cell may still carry the layout's own drawables.
                view.setCompoundDrawablePadding(0);
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                cleanText = text;
            }
            // In the grey branch a null text is passed to colorize unchanged; only the plain
            // branch shows a null as "-".
            if (italic) {
                view.setText(Html.fromHtml(ClientUtils.colorize(cleanText, getColorRes(R.color.fw_grey_500))));
            } else {
                view.setText(cleanText == null ? "-" : cleanText);
            }
        }
    }

    /**
     * Stands in for unknown view types; its bind does nothing.
     */
    private class EmptyHolder extends InspectionViewHolder {
        EmptyHolder(final View view) {
            super(view);
        }

        @Override
        void bind() {

        }
    }

    /**
     * First row of the list. It shows the screen title, a "show all" action that goes to the
     * listener, and a collapse control that appears while any day is expanded.
     */
    private class TitleHolder extends InspectionViewHolder {

        private final TextView titleView;
        private final TextView additionalView;
        private final View collapseView;

        private TitleHolder(final View view) {
            super(view);
            titleView = view.findViewById(R.id.simple_list_adapter_text_view);
            additionalView = view.findViewById(R.id.additional_text_view);
            // Click handlers are set once, in the constructor, and act on the adapter's current
            // maps whenever they fire.
            additionalView.setOnClickListener(this::onAdditionalClick);
            collapseView = view.findViewById(R.id.simple_list_adapter_collapse);
            collapseView.setOnClickListener(this::onCollapseClick);
        }

        private void onAdditionalClick(final View v) {
            if (showAllListener != null) showAllListener.onShowAll();
        }

        /**
         * Collapses every day in both maps, walking keys 0 through each count inclusive, then
         * rebuilds the rows. After this only the title and the day headers remain.
         */
        private void onCollapseClick(final View v) {
            for (int i = 0; i < unassignedCount + 1; i++) {
                DayLogs log = unassignedLogs.get(i);
                if (log != null) {
                    log.expanded = false;
                }
            }
            for (int i = 0; i < dailyCount + 1; i++) {
                DayLogs log = dailyLogs.get(i);
                if (log != null) {
                    log.expanded = false;
                }
            }

            rebuildRows(getContext());
            notifyDataSetChanged();
        }

        @Override
        void bind() {
            titleView.setText(R.string.inspection_mode);
            updateCollapseVisibility();
        }

        /**
         * Stops at the first expanded day in either map. When none is found, the control is
         * hidden.
         */
        void updateCollapseVisibility() {
            for (int i = 0; i < unassignedCount + 1; i++) {
                DayLogs log = unassignedLogs.get(i);
                if (log != null && log.expanded) {
                    collapseView.setVisibility(View.VISIBLE);
                    return;
                }
            }
            for (int i = 0; i < dailyCount + 1; i++) {
                DayLogs log = dailyLogs.get(i);
                if (log != null && log.expanded) {
                    collapseView.setVisibility(View.VISIBLE);
                    return;
                }
            }

            collapseView.setVisibility(View.GONE);
        }
    }

    /**
     * Duty-status chart of one day. It sets the chart's day window and the four duty summaries
     * with their times.
     */
    private class StatusGraphHolder extends InspectionViewHolder {
        int accentColor;
        int stripBackground;
        private final DutySurfaceView dutySurface;
        TextView offDutyText;
        TextView sleeperText;
        TextView drivingText;
        TextView onDutyText;

        private StatusGraphHolder(final View v) {
            super(v);
            dutySurface = (DutySurfaceView) v.findViewById(R.id.chartDutySurfaceView);
            offDutyText = (TextView) v.findViewById(R.id.fragment_hos_summary_offduty);
            sleeperText = (TextView) v.findViewById(R.id.fragment_hos_summary_sleeper);
            drivingText = (TextView) v.findViewById(R.id.fragment_hos_summary_driving);
            onDutyText = (TextView) v.findViewById(R.id.fragment_hos_summary_onduty);

            // Colours are resolved once from the holder's context and reused on every bind.
            accentColor = getColorRes(R.color.accent);
            stripBackground = ThemeResources.getThemeColor(getContext(), R.attr.fragment_hos_duty_surface_icon_strip_background);
        }


        @Override
        void bind() {
            // Without an active engine, or later without totals or an effective duty type, the
            // bind returns early and the views keep their previous content.
            HosLogEngine<ELEventFinal, Driver> calc = DriverSession2.getActiveEngineEvents();
            if (calc == null) {
                return;
            }

            // The day index is negated for the engine and the chart; index 3 becomes day -3.
            int dayNumber = -rows.get(getAdapterPosition()).dayIndex;
            long[] totalTimes = calc.calculateMileage(dayNumber, System.currentTimeMillis());
            DutyType effectiveDutyType = DriverSession2.getEffectiveDutyType();
            if (totalTimes == null || effectiveDutyType == null) {
                return;
            }

            // Setting the future limit, the past limit and the shift to the same day number tells
            // the chart which single day to show.
            dutySurface.setMaxVisibleDaysInFuture(dayNumber);
            dutySurface.setMaxVisibleDaysInPast(dayNumber);
            dutySurface.setShiftInDays(dayNumber);
            // The current effective duty type is highlighted in the accent colour; the other
            // strips use the theme's strip background.
            updateStrip(DutyType.OFF_DUTY, effectiveDutyType);
            updateStrip(DutyType.SLEEPER, effectiveDutyType);
            updateStrip(DutyType.DRIVING, effectiveDutyType);
            updateStrip(DutyType.ON_DUTY, effectiveDutyType);

            // totalTimes is read in the order off duty, sleeper, driving, on duty. A value that
            // the formatter cannot show becomes "-".
            setSummaryText(DutyType.OFF_DUTY, DurationFormat.formatDurationOrFallback(totalTimes[0], "-"));
            setSummaryText(DutyType.SLEEPER, DurationFormat.formatDurationOrFallback(totalTimes[1], "-"));
            setSummaryText(DutyType.DRIVING, DurationFormat.formatDurationOrFallback(totalTimes[2], "-"));
            setSummaryText(DutyType.ON_DUTY, DurationFormat.formatDurationOrFallback(totalTimes[3], "-"));
        }

        /**
         * Shows the duty type's human name and, on the next line, the given text. Duty types
         * without a summary view are ignored.
         */
        private void setSummaryText(final DutyType offDuty, final String s) {
            TextView textView = null;
            switch (offDuty) {
                case OFF_DUTY:
                    textView = offDutyText;
                    break;
                case SLEEPER:
                    textView = sleeperText;
                    break;
                case DRIVING:
                    textView = drivingText;
                    break;
                case ON_DUTY:
                    textView = onDutyText;
                    break;
                default:
                    break;
            }
            if (textView != null) {
                textView.setText(
                        Html.fromHtml(offDuty.getHumanName() + "<br/>" + s));
            }
        }

        private void updateStrip(final DutyType dutyType, final DutyType selectedDuty) {
            TextView textView = null;
            switch (dutyType) {
                case OFF_DUTY:
                    textView = offDutyText;
                    break;
                case SLEEPER:
                    textView = sleeperText;
                    break;
                case DRIVING:
                    textView = drivingText;
                    break;
                case ON_DUTY:
                    textView = onDutyText;
                    break;
                default:
                    break;
            }
            // A duty type for which isPresent() is false hides its strip completely instead of
            // colouring it.
            int color = selectedDuty == dutyType ? accentColor : stripBackground;
            if (textView != null) {
                if (dutyType.isPresent()) {
                    textView.setBackgroundColor(color);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }
}
