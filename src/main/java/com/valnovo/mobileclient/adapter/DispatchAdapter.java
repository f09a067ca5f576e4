package com.valnovo.mobileclient.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.dispatch.Job;
import com.valnovo.mobileclient.domain.dispatch.Route;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.util.List;

/**
 * Dispatch list of the assigned or the unassigned stops: free jobs, each followed by its stops,
 * then routes. A route is shown as a header row, whose jobs and stops open under it, and a closing
 * row with the route's status.
 */
public class DispatchAdapter extends DateSectionAdapter<DispatchAdapter.ListItem> {

    /**
     * The route whose completion was asked for while it still had stops left; StopsListFragment
     * finishes it once the driver confirms.
     */
    public Route selectedRoute;

    private final Context context;

    public DispatchAdapter(Context context, boolean assigned, FilterListener filterListener) {
        super(false, context.getString(assigned ? R.string.assigned : R.string.unassigned), false, filterListener);
        this.context = context;
    }

    @Override
    protected void bindItem(RecyclerView.ViewHolder holder, ListItem item) {
        ((ItemViewHolder<?>) holder).titleView.setText(item.getTitle(context));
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
        private final List<ListItem> children;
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
            if (stop != null) {
                return stop.getStopId();
            }
            if (job != null) {
                return job.getJobId();
            }
            return route != null ? route.getRouteId() : 0;
        }

        @Override
        protected List<? extends AdapterItem> getChildItems() {
            return routeHeader ? children : null;
        }

        String getTitle(Context context) {
            if (stop != null) {
                String name = ClientUtils.isNotBlank(stop.getName()) ? stop.getName() : stop.getLocationPresentation();
                return route != null || job != null ? "    " + name : name;
            }
            if (job != null) {
                return job.getRefNo();
            }
            if (routeHeader) {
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
