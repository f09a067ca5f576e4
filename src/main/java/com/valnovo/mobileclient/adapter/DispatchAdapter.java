/*
 * RecyclerView adapter, built on DateSectionAdapter, that renders dispatch ListItems and reacts to
 * the route actions of StopRouteButtons. bindItem decides each row's controls from which of route,
 * job and stop are set. A free, unassigned job header gets an accept button that sends a job
 * request to the server. A route's closing row gets the route buttons, bound with the current
 * exclusive route and job ids and with whether a route form template exists. The route callbacks
 * either reload the list, announce both stop lists as downloaded, or remember the route whose
 * completion was asked for.
 */
package com.valnovo.mobileclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.dispatch.Job;
import com.valnovo.mobileclient.domain.dispatch.Route;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.domain.form.FormTemplate;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.view.StopRouteButtons;

import java.util.List;

/**
 * Dispatch list of the assigned or the unassigned stops: free jobs, each followed by its stops,
 * then routes. A route is shown as a header row, whose jobs and stops open under it, and a closing
 * row with the route's status and its actions (StopRouteButtons). A free job not yet assigned is
 * asked for from the server with its header row's accept button.
 */
public class DispatchAdapter extends DateSectionAdapter<DispatchAdapter.ListItem>
        implements StopRouteButtons.RouteStopListener {

    /**
     * The route whose completion was asked for while it still had stops left; StopsListFragment
     * finishes it once the driver confirms.
     */
    public Route selectedRoute;

    /**
     * Used to resolve the string resources shown in row titles.
     */
    private final Context context;

    public DispatchAdapter(Context context, boolean assigned, FilterListener filterListener) {
        // The assigned flag only chooses the section label. The other arguments pass to
        // DateSectionAdapter unchanged.
        super(false, context.getString(assigned ? R.string.assigned : R.string.unassigned), false, filterListener);
        this.context = context;
    }

    @Override
    protected void bindItem(RecyclerView.ViewHolder holder, ListItem item) {
        // Relies on onCreateViewHolder having built a RowViewHolder for rows of view type 1.
        RowViewHolder row = (RowViewHolder) holder;
        row.titleView.setText(item.getTitle(context));
        // Only a free job's header row qualifies. For example, a ListItem(job, 0) for an
        // unassigned job shows the button, but the rows of that job's stops do not, because their
        // stop is set.
        boolean freeJob = item.route == null && item.job != null && item.stop == null && !item.job.isAssigned();
        row.acceptJobButton.setVisibility(freeJob ? View.VISIBLE : View.GONE);
        // The listener is set on every bind, even when the button is hidden, so a recycled view
        // always requests the job of the row now bound.
        row.acceptJobButton.setOnClickListener(view -> requestJob(item.job));
        // Only the route row whose routeHeader is false counts as a closing row; header rows and
        // the route's job and stop rows hide the container.
        boolean routeClosing = item.route != null && item.job == null && !item.routeHeader;
        row.buttonContainer.setVisibility(routeClosing ? View.VISIBLE : View.GONE);
        if (routeClosing) {
            // The last boolean is true when the current driver has at least one form template of
            // type ROUTE. The adapter itself receives the buttons' callbacks.
            row.buttons.bindRoute(item.route, Route.getNonCompletedExclusiveRouteId(), Job.getNonCompletedExclusiveJobId(),
                    !ClientUtils.isEmpty(FormTemplate.getByType(DriverSession2.getCurrentDriverId(), FormType.ROUTE)), this);
        }
    }

    /**
     * Asks the server for the free job, as StopRouteButtons asks for an unassigned route; the answer
     * (ServerResponseHandler.onJobAccepted) assigns the job to the driver or tells that another
     * driver took it.
     */
    private void requestJob(Job job) {
        // Logs the request on the job, shows the DISPATCH_ASSIGNING progress, and then sends the
        // named server function with the job.
        job.logLine("request");
        EventBroadcaster.sendProgress(ProgressType.DISPATCH_ASSIGNING);
        FleetServerRequests.callJobFunction("GPS.ANDROID_REQUESTJOB", job);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 is the dispatch row; any other view type is built by the base class.
        if (viewType == 1) {
            return new RowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dispatch_list_item, parent, false));
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onStopUpdated() {
        // A stop change reloads the whole list through the base class's refresh.
        refresh();
    }

    @Override
    public void onRouteDeclined() {
        // Both lists are announced through EventBroadcaster, not only the one this adapter shows.
        EventBroadcaster.sendDownloadSuccess(DataType.ASSIGNED_STOPS);
        EventBroadcaster.sendDownloadSuccess(DataType.UNASSIGNED_STOPS);
    }

    @Override
    public void onRouteHasUncompletedStops(Route route) {
        // Only stored here; nothing in this adapter clears it.
        selectedRoute = route;
    }

    /**
     * Holder for view type 1. The row's views are looked up once here and reused on every bind.
     */
    class RowViewHolder extends ItemViewHolder<ListItem> {
        final View acceptJobButton;
        final View buttonContainer;
        final StopRouteButtons buttons;

        RowViewHolder(View v) {
            super(v);
            acceptJobButton = v.findViewById(R.id.dispatch_button_accept_job);
            buttonContainer = v.findViewById(R.id.button_contener);
            buttons = new StopRouteButtons(v);
        }
    }

    /**
     * One row of the list. Rows of a route's jobs and stops are its children: they are shown only
     * while the route's header row is expanded.
     */
    public static class ListItem extends AdapterItem {
        public final Route route;
        public final Job job;
        public final StopEvent stop;
        /**
         * 1 for a job being assigned now and for its stops after the first, 2 for its first stop,
         * 0 otherwise.
         */
        public final int assigningSoon;
        /**
         * Set only by the route-row constructor, and exposed by getChildItems only when
         * routeHeader is true.
         */
        private final List<ListItem> children;
        /**
         * Tells apart the two route rows that carry no job: the header (true) and the closing row
         * (false).
         */
        private final boolean routeHeader;

        /**
         * Header row of a free job.
         */
        public ListItem(Job job, int assigningSoon) {
            this(null, job, null, assigningSoon, null, false);
        }

        /**
         * Stop of a free job.
         */
        public ListItem(Job job, StopEvent stop, int assigningSoon) {
            this(null, job, stop, assigningSoon, null, false);
        }

        /**
         * Job of a route, shown under the route's header.
         */
        public ListItem(Route route, Job job) {
            this(route, job, null, 0, null, false);
            // isChild is set after this(...) because a Java constructor cannot run code before
            // delegating to another constructor.
            isChild = true;
        }

        /**
         * Stop of a route's job, shown under the route's header.
         */
        public ListItem(Route route, Job job, StopEvent stop) {
            this(route, job, stop, 0, null, false);
            isChild = true;
        }

        /**
         * The route's header row (true), which opens and closes the children, or its closing row
         * (false).
         */
        public ListItem(Route route, List<ListItem> children, boolean routeHeader) {
            // A closing row also stores the children list, but getChildItems ignores it because
            // routeHeader is false.
            this(route, null, null, 0, children, routeHeader);
        }

        private ListItem(Route route, Job job, StopEvent stop, int assigningSoon, List<ListItem> children, boolean routeHeader) {
            this.route = route;
            this.job = job;
            this.stop = stop;
            this.assigningSoon = assigningSoon;
            this.children = children;
            this.routeHeader = routeHeader;
        }

        /**
         * Route rows are keyed by the route, so an expanded route stays expanded across reloads.
         */
        @Override
        int getKey() {
            // The most specific id wins: stop, then job, then route. A stop row under a route
            // therefore uses the stop id, and a route's header and closing rows both use the route
            // id.
            if (stop != null) {
                return stop.getStopId();
            }
            if (job != null) {
                return job.getUniqueId();
            }
            // A row with none of the three set has key 0.
            return route != null ? route.getRouteId() : 0;
        }

        @Override
        protected List<? extends AdapterItem> getChildItems() {
            // Null for every other row, meaning it has nothing to expand.
            return routeHeader ? children : null;
        }

        String getTitle(Context context) {
            if (stop != null) {
                // A name that ClientUtils.isNotBlank rejects falls back to the stop's location
                // text.
                String name = ClientUtils.isNotBlank(stop.getName()) ? stop.getName() : stop.getLocationPresentation();
                // Four spaces indent a stop under its job or route; e.g. stop "Dock 4" of a free
                // job shows as "    Dock 4".
                return route != null || job != null ? "    " + name : name;
            }
            if (job != null) {
                // Job rows, whether free headers or under a route, show the job's reference
                // number.
                return job.getRefNo();
            }
            if (routeHeader) {
                // Only header rows show the route name; the closing row reaches the status switch
                // below.
                return route.getName();
            }
            // Route status: 2 accepted, 3 completed; any other status shows the plain route label.
            switch (route.getStatus()) {
                case 2:
                    return context.getString(R.string.route_accepted);
                case 3:
                    return context.getString(R.string.route_completed);
                default:
                    return context.getString(R.string.route);
            }
        }
    }
}
