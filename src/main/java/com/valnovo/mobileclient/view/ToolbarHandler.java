/*
 * Drives the main activity's top bar and its navigation drawer. The constructor looks up the
 * toolbar views and wires the dispatch, HOS and messages buttons to open their fragments through
 * FragmentHostActivity. It then starts the first drawer build. Drawer builds and the two badge
 * counts read data on AsyncTask pool threads and apply the results on the UI thread. Event-bus
 * receivers added by registerReceivers and removed by onDestroy trigger drawer rebuilds, counter
 * refreshes, info-text changes and button-state updates. updateButtonStates decides which buttons
 * are shown or enabled from the current driver's permissions, driving state and clock status, and
 * it also drives the drawer lock mode.
 */
package com.valnovo.mobileclient.view;

import com.brisazo.flags.FeatureFlags;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.activity.DriverMainActivity;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.MessengerMessage;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.MessengerListFragment;
import com.valnovo.mobileclient.logs.AbstractEventCertification;
import com.valnovo.mobileclient.logs.DiagnosticEngine;
import com.valnovo.mobileclient.model.TimeClockStatus;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.NavigationInitializedHolder;
import com.valnovo.mobileclient.utils.ClientUtils;

@SuppressLint("UseSparseArrays")
public class ToolbarHandler {

    private static final String TAG = ToolbarHandler.class.getCanonicalName();

    /**
     * Set to null by onDestroy. The drawer task and setMessageCount check it so that they skip
     * work once the activity is gone.
     */
    private DriverMainActivity activity;

    /**
     * Assigned during the constructor. AsyncTask runs onPreExecute on the calling thread inside
     * executeOnExecutor, so the controller exists as soon as the first build is started.
     * closeDrawer, isDrawerOpen and clearSelection also check whether its inner drawer exists yet.
     */
    private DrawerController drawer;

    private Toolbar toolbar;
    
    private View fragmentContainer;

    private ToolbarIcon hamburgerButton;
    private ToolbarIcon dispatchButton;
    private ToolbarIcon hosButton;
    private ToolbarIcon messageButton;
    private ToolbarIcon navigationButton;

    private ToolbarInfo infoContainer;
    /**
     * Non-null while a drawer build is in flight. createNavigationDrawer returns early in that
     * case, so rebuild requests that arrive during a build are dropped, not queued.
     */
    private AsyncTask<Void,Void,Void> createDrawerTask;
    /**
     * Mirrors the last lock mode applied, so updateDrawerLockMode calls setDrawerLockMode only
     * when the mode actually changes.
     */
    private boolean drawerLocked;
    /**
     * Time in milliseconds when the drawer controller was created. updateDrawerLockMode ignores
     * every request made within 1000 ms of it.
     */
    private long drawerCreationTime;
    /**
     * rightText comes from toolbar-info broadcasts and rightTextOverride from setRightText.
     * Whenever the override is not blank, it is the text shown.
     */
    private String rightText, rightTextOverride;

    public ToolbarHandler(DriverMainActivity activity) {
        this.activity = activity;

        toolbar = activity.findViewById(R.id.toolbar);
        
        fragmentContainer = activity.findViewById(R.id.activityFragmentContainer);

        hamburgerButton = activity.findViewById(R.id.toolbar_hamburger_button);
        dispatchButton = activity.findViewById(R.id.toolbar_dispatch_button);
        hosButton = activity.findViewById(R.id.toolbar_hos_button);
        messageButton = activity.findViewById(R.id.toolbar_message_button);
        navigationButton = activity.findViewById(R.id.toolbar_navigation_button);

        infoContainer = activity.findViewById(R.id.toolbar_info_contener);
        Log.d(TAG, "FW-2543 constructor of ToolbarHandler");
        // The drawer build comes after all view lookups, because its onPostExecute touches the
        // hamburger button and the other toolbar buttons.
        createNavigationDrawer();
        hamburgerButton.setOnClickListener(this::onHamburgerClick);
        dispatchButton.setOnClickListener(v -> openDispatchList(activity, v));
        hosButton.setOnClickListener(v -> openHos(activity, v));
        messageButton.setOnClickListener(v -> openMessages(activity, v));
        // A null holder value counts the same as false. The button stays disabled until
        // enableNavigationButton or updateButtonStates sees the holder report true.
        if (!Boolean.TRUE.equals(NavigationInitializedHolder.INSTANCE.getValue())) {
            navigationButton.setEnabled(false);
        }
    }

    /**
     * Despite the method name, this returns the diagnostic engine's active DM count. It returns 0
     * when there is no driver, when the driver is not ELD-compliant, or when there is no
     * certification log. The drawer task stores the result as dmCount.
     */
    private int getNonCertifiedDays() {
        Driver d = DriverSession2.getCurrentDriver();
        if (d != null && d.isELDCompliance()) {
            DiagnosticEngine cl = DriverSession2.getCertificationLog(d);
            if (cl == null) {
                return 0;
            }
            else {
                return cl.getActiveDMCount();
            }
        } else {
            return 0;
        }
    }

    private void onHamburgerClick(View v) {
        drawer.drawer.openDrawer();
    }

    private static void openDispatchList(DriverMainActivity activity, View v) {
        FragmentHostActivity.showFragment(activity, FragmentType.DISPATCH_LIST, null);
    }

    private static void openHos(DriverMainActivity activity, View v) {
        FragmentHostActivity.showFragment(activity, FragmentType.HOS, null);
    }

    private static void openMessages(DriverMainActivity activity, View v) {
        FragmentHostActivity.showFragment(activity, FragmentType.MESSAGES, null);
    }


    /**
     * The first call creates the drawer controller, locks the drawer closed and stamps the
     * creation time. Later calls only refresh the account header before gathering fresh counts off
     * the UI thread. The drawer is rebuilt from those counts in onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private void createNavigationDrawer() {
        if (createDrawerTask != null) return;

        createDrawerTask = new AsyncTask<Void, Void, Void>() {
            private long dmCount;
            private long nonCertifiedDays;
            private boolean hasVehicle;

            @Override
            protected void onPreExecute() {
                // After onDestroy, the drawer is neither created nor refreshed.
                if (activity == null) {
                    return;
                }

                if (drawer == null) {
                    drawer = new DrawerController(activity);
                    drawer.createNavigationDrawer();
                    drawer.drawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    drawerCreationTime = System.currentTimeMillis();
                    drawerLocked = true;
                }
                else {
                    drawer.refreshAccountHeader();
                }
            }

            @Override
            protected Void doInBackground(Void... nothing) {
                Thread.currentThread().setName("CreateNavigationDrawer");
                if (activity == null) {
                    return null;
                }

                dmCount = getNonCertifiedDays();
                nonCertifiedDays = AbstractEventCertification.countNonCertifiedDays(DriverSession2.getCurrentDriver());
                // True when the current driver has at least one car.
                hasVehicle = ClientUtils.isNotEmpty(Car.getAllFromIH(DriverSession2.getCurrentDriverId()));
                return null;
            }

            @Override
            protected void onPostExecute(Void Void) {
                drawer.buildDrawer(dmCount, nonCertifiedDays, hasVehicle);
                drawer.updateSelection();
                // The dot shows when either count is non-zero. For example, dmCount 0 and
                // nonCertifiedDays 2 gives a sum of 2, so the dot is set.
                setHamburgerDot(dmCount + nonCertifiedDays > 0);
                updateButtonStates();
                // Cleared last, so the next rebuild request starts a fresh task. Requests that
                // came in while this build ran are not replayed.
                createDrawerTask = null;
            }
        };
        createDrawerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }


    /**
     * A null type is ignored. All icons are reset first, so at most one button is marked. Types
     * other than the three below mark no button but still select the drawer entry.
     */
    public void selectFragment(FragmentType type) {
        if(type == null) return;

        toolbar.resetIcons();

        drawer.setSelectedFragment(type);

        switch (type){
            case MESSAGES:
                messageButton.setClicked(true);
                break;
            case DISPATCH_LIST:
                dispatchButton.setClicked(true);
                break;
            case HOS:
                hosButton.setClicked(true);
                break;
        }
    }

    /**
     * Rebuilds the drawer for the current driver.
     */
    public void refresh() {
        // Does nothing while a drawer build is already running.
        createNavigationDrawer();
    }

    /**
     * Starts two independent background counts, which may finish in either order.
     */
    public void refreshCounters() {
        refreshMessageCount();
        refreshDispatchCount();
    }

    /**
     * No toolbar button and no drawer entry stays marked.
     */
    public void clearSelection() {
        toolbar.resetIcons();
        // The drawer may not exist yet.
        if (drawer != null && drawer.drawer != null) {
            drawer.drawer.deselect();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void refreshMessageCount() {
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... nothing) {
                Thread.currentThread().setName("CountMessagesForToolbar");
                return (MessengerMessage.getUnReadMessagesNumber(DriverSession2.getCurrentDriver()));
            }

            @Override
            protected void onPostExecute(Long messageCount) {
                // counter is capped at 1000
                setMessageCount((int)Math.min(messageCount, 1000));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void setMessageCount(int messageCount) {
        // Shared by the background count and the broadcast receiver. While the messenger list is
        // the current fragment, the badge is forced to 0; for example, a count of 5 still shows 0.
        if(activity != null && activity.currentFragment instanceof MessengerListFragment){
            messageButton.setCounter(0L);
        } else {
            messageButton.setCounter(messageCount);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void refreshDispatchCount() {
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... nothing) {
                Thread.currentThread().setName("CountDispatchForToolbar");
                return StopEvent.getCountOfUnseen(DriverSession2.getCurrentDriverId());
            }
            @Override
            protected void onPostExecute(Long dispatchCount) {
                // counter is capped at 1000
                if(dispatchCount == null){
                    dispatchButton.setCounter(1000L);
                } else {
                    dispatchButton.setCounter((int)Math.min(dispatchCount, 1000));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void setHamburgerDot(boolean dot) {
        hamburgerButton.setDot(dot);
    }

    public void closeDrawer() {
        if(drawer != null && drawer.drawer != null) {
            drawer.drawer.closeDrawer();
        }
    }

    public boolean isDrawerOpen() {
        // False until the drawer exists.
        return (drawer != null && drawer.drawer != null && drawer.drawer.isDrawerOpen());
    }

    private void updateRightText(String newText){
        // The broadcast text is always stored, even when it is hidden. For example, with override
        // "X" set, an incoming "Y" is stored but "X" stays on screen.
        rightText = newText;
        if(ClientUtils.isBlank(rightTextOverride)){
            infoContainer.setRightText(rightText);
        } else {
            infoContainer.setRightText(rightTextOverride);
        }
    }

    public void setRightText(String newText){
        // Passing a blank or null value removes the override and reveals the last broadcast text.
        rightTextOverride = newText;
        if(ClientUtils.isBlank(rightTextOverride)){
            infoContainer.setRightText(rightText);
        } else {
            infoContainer.setRightText(rightTextOverride);
        }
    }

    public void requestToolbarLayout(){
        toolbar.requestLayout();
    }

    public void setAlert(int id) {
        infoContainer.setAlert(id);
    }

    public void setIndicator(int id) {
        infoContainer.setIndicator(id);
    }

    /**
     * Once this returns, the handler receives no more bus events, and pending tasks see a null
     * activity.
     */
    public void onDestroy(){
        activity = null;
        unregisterReceivers();
    }

    /**
     * One receiver serves seven bus keys. Any of them requests a rebuild, which is dropped if a
     * build is already running.
     */
    private BroadcastReceiver drawerChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            createNavigationDrawer();
        }
    };

    private BroadcastReceiver messageCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The count comes straight from the intent extra, defaulting to 0, and is not capped
            // here.
            setMessageCount(intent.getIntExtra("TOOLBAR_MESSAGE_COUNT", 0));
        }
    };
    
    private BroadcastReceiver dispatchCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDispatchCount();
        }
    };

    private BroadcastReceiver toolbarInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Type 0 sets the left text and type 1 goes through the right-text override logic. A
            // missing extra (-1) or any other type is ignored.
            switch(intent.getIntExtra("TOOLBAR_TYPE", -1)) {
                case 0:
                    infoContainer.setLeftText(intent.getStringExtra("TOOLBAR_INFO_TEXT"));
                    break;
                case 1:
                    updateRightText(intent.getStringExtra("TOOLBAR_INFO_TEXT"));
                    break;
            }
            
        }
    };

    private BroadcastReceiver hosDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateButtonStates();
        }
    };

    private BroadcastReceiver clockStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateButtonStates();
            // A clock status change affects both the enabled buttons and the drawer contents.
            createNavigationDrawer();
        }
    };

    private BroadcastReceiver deselectDrawerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            drawer.updateSelection();
        }
    };

    /**
     * Must be paired with unregisterReceivers, which onDestroy calls.
     */
    public void registerReceivers(){
        EventBus.register(drawerChangeReceiver, "VEHICLE_CHANGE");
        EventBus.register(drawerChangeReceiver, "RULESET_CHANGE");
        EventBus.register(drawerChangeReceiver, "PRESENTED_DRIVER_CHANGED");
        EventBus.register(drawerChangeReceiver, "DRIVERS_SWITCHED");
        EventBus.register(drawerChangeReceiver, "CODRIVER_CHANGE");
        EventBus.register(drawerChangeReceiver, "DM_EVENT_CHECKED");
        EventBus.register(drawerChangeReceiver, "NON_CERTIFIED_COUNT_CHANGED");

        EventBus.register(messageCountReceiver, "TOOLBAR_MESSAGE_COUNT_UPDATE");
        EventBus.register(dispatchCountReceiver, "TOOLBAR_DISPATCH_COUNT_UPDATE");
        EventBus.register(toolbarInfoReceiver, "TOOLBAR_INFO_UPDATE");
        EventBus.register(hosDataReceiver, "REFRESH_HOS_DATA_PRESENTATION_REQUIRED");
        EventBus.register(clockStatusReceiver, "TIME_CLOCK_STATUS_CHANGED");
        EventBus.register(deselectDrawerReceiver, "DESELECT_DRAWER");
    }

    public void unregisterReceivers() {
        // Each receiver is unregistered once, however many keys it was registered for.
        EventBus.unregister(drawerChangeReceiver);
        EventBus.unregister(messageCountReceiver);
        EventBus.unregister(dispatchCountReceiver);
        EventBus.unregister(toolbarInfoReceiver);
        EventBus.unregister(hosDataReceiver);
        EventBus.unregister(clockStatusReceiver);
        EventBus.unregister(deselectDrawerReceiver);
    }

    /**
     * Each call replaces the click listener with one bound to the given class name. Visibility and
     * enabled state are separate, so the button can be visible while still disabled.
     */
    public void showNavigationButton(String className) {
        navigationButton.setVisibility(View.VISIBLE);
        navigationButton.setOnClickListener(v -> onNavigationClick(className, v));

        requestToolbarLayout();
    }

    private void onNavigationClick(String className, View v) {
        FragmentHostActivity.showFragmentByClassName(activity, className);
    }

    public void enableNavigationButton(){
        navigationButton.setEnabled(true);

        requestToolbarLayout();
    }

    /**
     * Returns without changes when there is no current driver.
     */
    public void updateButtonStates() {
        Driver currentDriver = DriverSession2.getCurrentDriver();
        if(currentDriver == null) return;

        // A feature flag can turn off the driving check, so onDriving is false whenever that flag
        // is set.
        final boolean onDriving = DriverSession2.isDriving(DriverSession2.getCurrentDriver())
                && !FeatureFlags.isDrivingCheckDisabled();

        
        // clocking is true only when the clock feature and the clock lock-out are both on and the
        // driver is clocked out.
        boolean clocking = currentDriver.isClockFeatureEnabled() && currentDriver.isClockLockOutEnabled() && 
                TimeClockStatus.isClockedOut();
        // Example: while driving and clocked in, the hamburger, dispatch and messages buttons are
        // disabled but HOS stays enabled. Hidden buttons keep whatever enabled state they had.
        hamburgerButton.setEnabled(!onDriving);

        if(currentDriver.isDispatchAllowed()){
            dispatchButton.setVisibility(View.VISIBLE);
            dispatchButton.setEnabled(!clocking && !onDriving);
        } else {
            dispatchButton.setVisibility(View.GONE);
        }

        if(currentDriver.isElogAllowed() && currentDriver.isUsageOfHos()){
            hosButton.setVisibility(View.VISIBLE);
            hosButton.setEnabled(!clocking);
        } else {
            hosButton.setVisibility(View.GONE);
        }

        if(currentDriver.isMessagingAllowed()){
            messageButton.setVisibility(View.VISIBLE);
            messageButton.setEnabled(!clocking && !onDriving);
        } else {
            messageButton.setVisibility(View.GONE);
        }

        // The navigation button and the drawer lock mode are updated only for drivers allowed to
        // navigate.
        if(DriverSession2.getCurrentDriver() != null && DriverSession2.getCurrentDriver().isNavigationAllowed()){
            boolean navbetteryInitalized = Boolean.TRUE.equals(NavigationInitializedHolder.INSTANCE.getValue());

            boolean exitPress = DriverSession2.getActiveExitController() != null && DriverSession2.getActiveExitController().isProceeding();
            boolean loginPress = DriverSession2.getActiveLoginController() != null && DriverSession2.getActiveLoginController().isProceeding();
            navigationButton.setEnabled(navbetteryInitalized);

            // The drawer unlocks only when the driver is not driving and no exit or login
            // controller is proceeding.
            updateDrawerLockMode(!onDriving && !exitPress && !loginPress);
        }

    }

    private void updateDrawerLockMode(boolean unlocked){
        // Requests made in this window are logged and dropped, not retried. For example, a request
        // 400 ms after creation leaves the drawer locked closed, as it was set at creation.
        if(drawerCreationTime + 1000 > System.currentTimeMillis()) { // lock mode is left alone during the first second after creation
            Log.i(TAG, "navigationDrawer blocked after creation ("+
                    (System.currentTimeMillis()-drawerCreationTime)+"ms)");
        } else {
            // Skipped while the inner drawer does not exist.
            if (drawer.drawer != null) {
                if (unlocked) {
                    if (drawerLocked) {
                        drawer.drawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        drawerLocked = false;
                    }
                } else {
                    if (!drawerLocked) {
                        drawer.drawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        drawerLocked = true;
                    }
                }
            }
        }
    }

    public void hideToolbar(){
        // Acts only on a visibility change. It removes the container's top margin so the fragment
        // fills the freed space, then asks for the drawer to be locked, subject to the one-second
        // rule.
        if(toolbar.getVisibility() != View.GONE){
            toolbar.setVisibility(View.GONE);
            
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fragmentContainer.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            fragmentContainer.setLayoutParams(layoutParams);
            
            updateDrawerLockMode(false);
        }
    }

    public void showToolbar(){
        // Restores the top margin to the reserved toolbar height. It then reapplies button states,
        // which may unlock the drawer.
        if(toolbar.getVisibility() != View.VISIBLE){
            toolbar.setVisibility(View.VISIBLE);
            
            int topMargin = (int) fragmentContainer.getContext().getResources().getDimension(R.dimen.toolbar_reserved_height);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fragmentContainer.getLayoutParams();
            layoutParams.setMargins(0, topMargin, 0, 0);
            fragmentContainer.setLayoutParams(layoutParams);
            
            updateButtonStates();
        }
    }
}
