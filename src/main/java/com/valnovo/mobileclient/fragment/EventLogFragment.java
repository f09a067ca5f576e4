/*
 * Lists the logged events of the current legacy driver. newInstance hands out the retained
 * EventFeedFragment subclass, which binds recyclerView and calls setupRecyclerView. That method
 * attaches a DmEventAdapter and either starts the first load or redisplays items kept from before.
 * getEmptyView is the background load step, and reloadData and onEventReceived start loads only
 * when a legacy driver exists. As a StageProvider it supplies the login stage and request name
 * that checkPendingDownloads uses.
 */
package com.valnovo.mobileclient.fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnovo.mobileclient.adapter.DmEventAdapter;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.listener.StageProvider;
import com.valnovo.mobileclient.logs.AbstractEventDM;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.util.List;

public class EventLogFragment extends AsyncListFragment<ELEventFinal> implements StageProvider {

    /**
     * Bound by the subclass when its view is created and cleared when the view is destroyed;
     * setupRecyclerView assumes it is set.
     */
    protected RecyclerView recyclerView;

    /**
     * Returns the subclass because it carries the view binding and broadcast receivers; retaining
     * it keeps items across configuration changes.
     */
    public static Fragment newInstance() {
        Fragment eventLogFragment = new EventFeedFragment();

        eventLogFragment.setRetainInstance(true);
        return eventLogFragment;
    }

    protected void setupRecyclerView() {
        // Without an activity nothing is bound and no load starts.
        if (getActivity() == null) {
            return;
        }

        final DmEventAdapter adapter = new DmEventAdapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Loads only when nothing is cached; a retained instance with items just rebinds them to
        // the new adapter.
        if (ClientUtils.isEmpty(items)) {
            startLoad();
        } else {
            onPullRefresh();
        }
    }

    /**
     * Runs on LoadTask's worker thread: fetches all logged events for the legacy driver, passes
     * them with the driver to compareLoggedEventsWithCleared, and returns the same list.
     */
    @NonNull
    @Override
    protected List<ELEventFinal> getEmptyView() {
        Driver driver = DriverSession2.getLegacyDriver();
        List<ELEventFinal> allLoggedEvents = AbstractEventDM.getAllLoggedEvents(driver);
        AbstractEventDM.compareLoggedEventsWithCleared(driver, allLoggedEvents);
        return allLoggedEvents;
    }

    /**
     * Stage that isLoginStagePending checks for this list.
     */
    @Override
    public LoginController.Stage getStage() {
        return LoginController.Stage.SPECIAL_LOGS;
    }

    /**
     * Request name looked up in the pending-request queue by isDownloadComplete.
     */
    @Override
    public String getName2() {
        return "GPS.ANDROID_DOWNLOADELDEVENTLOGS";
    }

    /**
     * Called 1 second after a swipe; without a legacy driver no load starts.
     */
    @Override
    protected void reloadData() {
        if (DriverSession2.getLegacyDriver() != null) {
            startLoad();
        }
    }

    /**
     * Called for each matching broadcast; repeats while a load runs are ignored by startLoad.
     */
    protected void onEventReceived() {
        if (DriverSession2.getLegacyDriver() != null) {
            startLoad();
        }
    }
}
