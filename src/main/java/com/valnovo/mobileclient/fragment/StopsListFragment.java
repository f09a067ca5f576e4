/*
 * Base for the assigned and unassigned stop lists, where isAssignedList picks the side. That
 * choice drives the job and route queries, the request name, the login stage, the server download
 * and which data-change and dialog broadcasts are acted on. Rows are built from free jobs and then
 * routes, filtered by a hide-completed flag that is stored in shared preferences and toggled from
 * a popup filter menu. Tapping an assigned stop opens the dispatch screen, and tapping a row that
 * has a route expands or collapses it through the adapter.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.util.EventBus;
import com.brisazo.util.SharedPrefs;
import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.adapter.DateSectionAdapter;
import com.valnovo.mobileclient.adapter.DispatchAdapter;
import com.valnovo.mobileclient.adapter.DispatchAdapter.ListItem;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.dispatch.Job;
import com.valnovo.mobileclient.domain.dispatch.Route;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.listener.StageProvider;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.navigation.NavigationPoint;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.view.StopRouteButtons;
import com.valnovo.mobileclient.view.WrapContentLinearLayoutManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class StopsListFragment extends AsyncListFragment
        implements DateSectionAdapter.FilterListener, DateSectionAdapter.ClickListener<ListItem>, StageProvider {

    /**
     * Set by subclasses from the view lookup and cleared in their onDestroyView;
     * setupPullToRefresh needs it non-null.
     */
    protected RecyclerView recyclerView;

    /**
     * Loaded from STOPS_HIDE_COMPLETED_PREF in setupPullToRefresh and flipped by the filter menu;
     * passed to both the job and the route query.
     */
    private boolean hideCompleted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so loaded items and hideCompleted
        // survive while only the views are rebuilt.
        setRetainInstance(true);
    }

    /**
     * Builds a new DispatchAdapter on each call, with this fragment as its filter listener, and
     * wires it to recyclerView.
     */
    protected void setupPullToRefresh() {
        final DispatchAdapter adapter =
                new DispatchAdapter(getContext(), isAssignedList(), this);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(this);
        final SharedPreferences preferences = SharedPrefs.getPreferences();
        hideCompleted = preferences.getBoolean("STOPS_HIDE_COMPLETED_PREF", true);
        // An empty inherited item list triggers a full load; otherwise onPullRefresh is used.
        if (ClientUtils.isEmpty(items))
            startLoad();
        else
            onPullRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        final Driver driver = DriverSession2.getCurrentDriver();
        // The add-stop handler is attached only for the assigned list, and only when a current
        // driver exists and that driver may create stops.
        if (isAssignedList() && driver!=null && driver.isCreationOfStopAllowed()) {
            attachClickListener(this::onAddStopClicked);
        }
    }

    private void onAddStopClicked(View view) {
        DialogManager.showDialog(getActivity(), DialogType.DIALOG_ADD_STOP_EVENT, new Object[0]);
    }

    @Override
    public void onPause() {
        super.onPause();
        resetActivityState();
    }

    @Override
    protected List getEmptyView() {
        // Builds the list rows: free jobs come first, then routes.
        List<Job> jobs = Job
                .getFreeJobs(DriverSession2.getCurrentDriverId(), isAssignedList(), hideCompleted);
        final List<Route> routes = Route
                .getAllRoutes(DriverSession2.getCurrentDriverId(), isAssignedList(), hideCompleted);

        final List<Object> result = new ArrayList<>();
        for (Job job : jobs) {
            // Row state for a job that is assigning now: the job row gets 1, its first stop 2 and
            // later stops 1; a job that is not assigning gives 0 to every row.
            int assigningSoon = job.isAssigningNow() ? 1 : 0;
            final List<StopEvent> stops = job.getActiveStops();
            // A job with no active stops adds no rows at all, not even its header.
            if (ClientUtils.isEmpty(stops)) {
                Log.w(LOG_TAG, "not shown job [" + job.getRefNo() + "] because it's empty");
                continue;
            }

            result.add(new ListItem(job, assigningSoon));
            // for an assigning job the first stop gets state 2, the following stops state 1
            if (assigningSoon == 1)
                assigningSoon = 2;
            for (StopEvent stop : stops) {
                result.add(new ListItem(job, stop, assigningSoon));
                // The drop from 2 to 1 comes after the add, so only the first stop gets 2; with
                // three stops the states are 2, 1, 1.
                if (assigningSoon == 2)
                    assigningSoon = 1;
            }
        }

        for (Route route : routes) {
            final List<ListItem> listItems = new ArrayList<>();

            // Collects the job header and stop rows of this route in a separate list before any of
            // it is added to the result.
            for (Job job : route.getJobs()) {
                final List<StopEvent> stops = job.getActiveStops();
                if (ClientUtils.isEmpty(stops)) {
                    Log.w(LOG_TAG, "not shown job [" + job.getRefNo() + "] because it's empty");
                    continue;
                }

                listItems.add(new ListItem(route, job));
                for (StopEvent stop : stops)
                    listItems.add(new ListItem(route, job, stop));
            }

            // A route whose jobs all lack active stops is logged and left out.
            if (ClientUtils.isEmpty(listItems)) {
                Log.w(LOG_TAG, "not shown route [" + route.getName() + "] because it's empty");
                continue;
            }

            // Both route entries share the same child list and differ only in the boolean flag.
            result.add(new ListItem(route, listItems, true));
            result.add(new ListItem(route, listItems, false));
        }

        return result;
    }

    @Override
    public String getName2() {
        // Request name chosen by list side.
        return isAssignedList()
                ? "GPS.ANDROID_GETSTOPS" : "GPS.ANDROID_GETALLUNASSIGNEDSTOPS";
    }

    @Override
    public LoginController.Stage getStage() {
        return isAssignedList()
                ? LoginController.Stage.DOWNLOAD_ASSIGNED_STOPS
                : LoginController.Stage.DOWNLOAD_UNASSIGNED_STOPS;
    }

    /**
     * A full reload, used by subclasses on vehicle change broadcasts.
     */
    protected void refresh() {
        startLoad();
    }

    protected abstract boolean isAssignedList();

    protected void onDataChanged(DataType dataType) {
        // Reloads only when the broadcast type matches this list's side; ASSIGNED_STOPS reaching
        // the unassigned list, or a null type, does nothing.
        if (dataType == DataType.ASSIGNED_STOPS && isAssignedList()) {
            startLoad();
        } else if (dataType == DataType.UNASSIGNED_STOPS && !isAssignedList()) {
            startLoad();
        }
    }

    @Override
    public void onItemClick(View v, ListItem item) {
            // Only an assigned stop opens the dispatch screen, keyed by stop id; any other row
            // whose route is set toggles expansion, and other rows are ignored.
            if (item.stop != null && item.stop.isAssigned()) {
            final Bundle bundle = new Bundle();
            bundle.putLong("STOP_EVENT", item.stop.getId());
            FragmentHostActivity.showFragment(getActivity(), FragmentType.DISPATCH, bundle);
        } else if (item.route != null) {
            if (item.expanded) {
                getItemAdapter().collapseItem(item);
            }
            else {
                getItemAdapter().expandItem(item);
            }
        }
    }

    @Override
    protected void reloadData() {
        // Requests a fresh download for the current driver, choosing assigned or unassigned stops
        // by list side.
        if (isAssignedList())
            FleetServerRequests.downloadStops(DriverSession2.getCurrentDriver());
        else
            FleetServerRequests.downloadUnassignedStops(DriverSession2.getCurrentDriver());
    }

    private void setFilterMenuItem(MenuItem item, Context context, int resIcon, int resTitle) {
        final Drawable showCompleted = context.getResources().getDrawable(resIcon);
        // In night mode the icon is tinted with the theme icon color using SRC_ATOP.
        if (FragmentHostActivity.nightMode)
            showCompleted.setColorFilter(ThemeResources.getThemeColor(context, R.attr.icon_color), PorterDuff.Mode.SRC_ATOP);
        item.setIcon(showCompleted);
        item.setTitle(resTitle);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onFilterClick(View view) {
        final Context context = view.getContext();
        final PopupMenu popup = new PopupMenu(context, view);
        final Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.stops_filter_menu, menu);

        // The menu entry offers the opposite of the current state: while completed stops are shown
        // it offers hiding them, and the other way round.
        if (!hideCompleted)
            setFilterMenuItem(menu.findItem(R.id.stop_hide_completed), context, R.drawable.ic_hide_completed_grey_24dp, R.string.stop_hide_completed);
        else
            setFilterMenuItem(menu.findItem(R.id.stop_hide_completed), context, R.drawable.ic_show_completed_grey_24dp, R.string.stop_show_completed);

        // force the popup to show the menu item icons
        try {
            // Reads the popup's private mPopup helper by reflection to force icons on; any failure
            // is caught, and the popup still shows without icons.
            final Field field = popup.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            final MenuPopupHelper popupHelper = (MenuPopupHelper) field.get(popup);
            popupHelper.setForceShowIcon(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        popup.show();
        popup.setOnMenuItemClickListener(item -> onFilterItemSelected(context, popup, item));
    }

    private boolean onFilterItemSelected(Context context, PopupMenu popup, MenuItem item) {
        // The item is relabelled for the new state before the flag flips; the flag is saved with
        // apply, then the popup closes and the list reloads. Returns true only for this item.
        if (item.getItemId() == R.id.stop_hide_completed) {
            if (hideCompleted)
                setFilterMenuItem(item, context, R.drawable.ic_hide_completed_grey_24dp, R.string.stop_hide_completed);
            else
                setFilterMenuItem(item, context, R.drawable.ic_show_completed_grey_24dp, R.string.stop_show_completed);
            hideCompleted = !hideCompleted;
            final SharedPreferences preferences = SharedPrefs.getPreferences();
            preferences.edit()
                    .putBoolean("STOPS_HIDE_COMPLETED_PREF", hideCompleted)
                    .apply();
            popup.dismiss();
            startLoad();
            return true;
        }

        return false;
    }

    protected void onDialogResult(DialogInfoType dialogInfoType, Bundle bundle, boolean action) {
        // Both list sides receive the same dialog broadcast, so each acts only on routes or stops
        // whose assigned state matches its own side.
        if (dialogInfoType == null)
            return;
        switch (dialogInfoType) {
            case ROUTE_WITH_UNCOMPLETED_STOPS:
                // On a positive answer, the route selected in the DispatchAdapter is finished;
                // nothing happens for another adapter type or when no route is selected.
                if (action) {
                    final DateSectionAdapter adapter = getItemAdapter();
                    if ((adapter instanceof DispatchAdapter)) {
                        final DispatchAdapter dispatchAdapter = (DispatchAdapter) adapter;
                        final Route route = dispatchAdapter.selectedRoute;
                        if (route != null && route.isAssigned() == isAssignedList())
                            StopRouteButtons.finishRoute(route);
                    }
                }
                break;
            case STOP_NAVIGATION_CONFIRMATION:
                if (action && bundle != null) {
                    final StopEvent stop = StopEvent
                            .getStop(DriverSession2.getCurrentDriverId(), bundle.getInt("STOP_ID"));
                    if (stop != null && stop.isAssigned() == isAssignedList()) {
                        // Stops with a path send their path points for route-following navigation;
                        // others send a single point built from the stop.
                        if (stop.isHasPath()) {
                            EventBus.send("com.brisazo.fieldwarrior.NAVIGATE_THROUGH_PATH", "NAVIGATE_TO_TARGET", stop.getPathPoints());
                        } else {
                            EventBus.send("com.brisazo.fieldwarrior.NAVIGATE_TO_POINT", "NAVIGATE_TO_TARGET", new NavigationPoint(stop));
                        }
                    }
                }
                break;
        }
    }
}
