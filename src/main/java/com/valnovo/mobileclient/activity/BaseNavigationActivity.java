/*
 * Base activity that keeps a toolbar handler in step with the activity lifecycle and fragment
 * navigation. clearExitArmed builds a new handler and applies the subtitle and navigation button
 * to it, onResume registers the handler's receivers and onPause unregisters them, and
 * applyPendingChange refreshes its connection and diagnostic indicators. A fragment swap first
 * decides toolbar visibility from the session's login and exit controllers, posts toolbar
 * selection to the UI thread, delegates the swap, then takes the title from the fragment that is
 * now current. createFragment maps each fragment type to a fragment, or launches another activity
 * and returns null. Helpers show and hide the floating action button and logcat button together
 * with their click listeners and hiding behavior.
 */
package com.valnovo.mobileclient.activity;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.brisazo.fieldwarrior.R;
import com.brisazo.flags.FeatureFlags;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.fragment.FragmentStackItem;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.AssignedStopsPullRefreshFragment;
import com.valnovo.mobileclient.fragment.BaseFormListFragment;
import com.valnovo.mobileclient.fragment.BaseFragment;
import com.valnovo.mobileclient.fragment.BaseTimeClockFragment;
import com.valnovo.mobileclient.fragment.ClearDataFragment;
import com.valnovo.mobileclient.fragment.DebugMarginsFragment;
import com.valnovo.mobileclient.fragment.DriverProfileFragment;
import com.valnovo.mobileclient.fragment.DutyStatusFragment;
import com.valnovo.mobileclient.fragment.DvirConfirmationListFragment;
import com.valnovo.mobileclient.fragment.DvirHistoryFragment;
import com.valnovo.mobileclient.fragment.DvirModeSelectFragment;
import com.valnovo.mobileclient.fragment.DvirTemplateListFragment;
import com.valnovo.mobileclient.fragment.EcuFeedLogViewerFragment;
import com.valnovo.mobileclient.fragment.EventLogFragment;
import com.valnovo.mobileclient.fragment.FormHistoryFragment;
import com.valnovo.mobileclient.fragment.LogcatViewerFragment;
import com.valnovo.mobileclient.fragment.LogoutableEventListFragment;
import com.valnovo.mobileclient.fragment.LogoutableRecyclerFragment;
import com.valnovo.mobileclient.fragment.MessengerListFragment;
import com.valnovo.mobileclient.fragment.PullRefreshRecyclerFragment;
import com.valnovo.mobileclient.fragment.RecyclerViewFragment;
import com.valnovo.mobileclient.fragment.RecyclerViewFragment2;
import com.valnovo.mobileclient.fragment.RuleSetListFragment;
import com.valnovo.mobileclient.fragment.SettingsFragment;
import com.valnovo.mobileclient.fragment.ShipmentListFragment;
import com.valnovo.mobileclient.fragment.StartFragment;
import com.valnovo.mobileclient.fragment.StopDetailFragment;
import com.valnovo.mobileclient.fragment.TabsFragment;
import com.valnovo.mobileclient.fragment.TabsHostFragment;
import com.valnovo.mobileclient.fragment.TcpConnectionFragment;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.logs.DiagnosticEngine;
import com.valnovo.mobileclient.navigation.NavigationManager;
import com.valnovo.mobileclient.service.BluetoothLeService;
import com.valnovo.mobileclient.service.CradlepointService;
import com.valnovo.mobileclient.service.EcuFeedService;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.NavigationInitializedHolder;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.FABHidingBehavior;
import com.valnovo.mobileclient.view.ToolbarHandler;
import com.valnovo.mobileclient.view.ViewAnimationHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public abstract class BaseNavigationActivity extends SessionActivity {
    /**
     * Tag for the Log calls in swapFragment and bindToolbarVisibility.
     */
    private static final String LOG_TAG2 = "com.valnovo.mobileclient.activity.h";

    /**
     * Static, so it is shared by every instance; clearExitArmed sets it to true when the
     * long_toolbar_visibility integer resource is 0.
     */
    public static boolean longToolbarVisible;
    /**
     * Null until onBackStackChanged builds it, and null again after onDestroy; every use in this
     * class checks for null first.
     */
    public ToolbarHandler toolbarView;
    /**
     * Looked up again on each onResume; the show, hide and margin helpers do nothing while the
     * matching button is null.
     */
    public FloatingActionButton floatingActionButton, logcatButton;

    protected void applyCollapsedMode(boolean bUseCollapsedMode) {
        // Stores the flag in FragmentHostActivity.keepAlive before the indicators are redrawn, so
        // the alert chosen below reflects the new mode.
        FragmentHostActivity.keepAlive = bUseCollapsedMode;

        applyPendingChange();
    }

    protected void clearAnimating() {
        // Only refreshes the toolbar indicators.
        applyPendingChange();
    }

    protected void animateFragmentChange() {
        // Only refreshes the toolbar indicators, the same as clearAnimating.
        applyPendingChange();
    }

    /**
     * Updates various elements on Action Bar: logos, indicator colors.
     */
    protected void applyPendingChange() {
        // Lifecycle hooks can call this before a handler exists; it then returns without changing
        // anything.
        if (toolbarView == null) {
            return;
        }

        // Connection indicators apply when there is no driver or the driver is ELD compliant.
        boolean showOptionalIndicators = true;
        // The same driver lookup as the diagnostics block further down.
        Driver driver1 = DriverSession2.getCurrentDriver();
        if (driver1 != null && !driver1.isELDCompliance()) {
            showOptionalIndicators = false;
        }

        // On Garmin devices or for a non-ELD-compliant driver, the connection flags are not
        // consulted and keepAlive alone picks alert 3 or 2; for example, with a non-compliant
        // driver and keepAlive false the alert is 2.
        boolean garmin = FieldWarriorApplication.isGarmin();
        if (garmin || !showOptionalIndicators) {
            if (keepAlive) {
                toolbarView.setAlert(3);
            } else {
                toolbarView.setAlert(2);
            }
        } else if (EcuFeedService.rpConnected || BluetoothLeService.connected || CradlepointService.connected2) {
            if (keepAlive) {
                toolbarView.setAlert(3);
            } else {
                toolbarView.setAlert(2);
            }
        } else if (EcuFeedService.cableConnected) {
            toolbarView.setAlert(4);
        } else {
            toolbarView.setAlert(5);
        }

        // Each setIndicator call picks one of two values: diagnostics first, malfunctions second.
        // For example, a log with diagnostics but no malfunctions sets 7 and then 8.
        Driver driver = DriverSession2.getCurrentDriver();
        if (driver != null && driver.isELDCompliance()) {
            DiagnosticEngine diagnostics = DriverSession2.getCertificationLog(driver);
            if (diagnostics != null) {
                toolbarView.setIndicator(diagnostics.hasDiagnostics() ? 7 : 9);
                toolbarView.setIndicator(diagnostics.hasMalfunctions() ? 6 : 8);
                // Returning here skips the default values set below.
                return;
            }
        }

        // Reached when there is no compliant driver or no certification log; these are the same
        // values as a log with neither diagnostics nor malfunctions.
        toolbarView.setIndicator(9);
        toolbarView.setIndicator(8);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The order matters: navigation is initialized and the buttons are looked up, then the
        // handler is rebuilt, its receivers are registered, and the indicators are drawn last.
        NavigationManager.getInstance().init();

        floatingActionButton = findViewById(R.id.floating_action_button);
        logcatButton = findViewById(R.id.see_logcat_button);

        // The handler is rebuilt only when there is a fragment stack; with an empty stack, the
        // toolbar steps below run only if a handler already exists.
        if (ClientUtils.isNotEmpty(fragmentStack)) {
            clearExitArmed();
            if (toolbarView != null) {
                toolbarView.selectFragment(fragmentType);
            }
        }

        if (toolbarView != null) {
            // Paired with unregisterReceivers in onPause.
            toolbarView.registerReceivers();
            toolbarView.updateButtonStates();

            // Applies visibility for the current fragment type to the handler that was just
            // rebuilt.
            bindToolbarVisibility(fragmentType);
        }

        showLogcatButton();

        applyPendingChange();
    }

    @Override
    protected void clearExitArmed() {
        // A resource value of 0 means the long toolbar is visible; any other value means it is
        // not.
        longToolbarVisible = getResources().getInteger(R.integer.long_toolbar_visibility) == 0;

        // The handler must be created first, because the subtitle and navigation-button steps
        // below act on whatever toolbarView holds.
        onBackStackChanged();

        // The subtitle is set here, after the handler has been recreated.
        showNavigationSubtitle();

        // This also runs after the new handler exists, so the navigation button is enabled on it.
        initNavigationToolbar();

        super.clearExitArmed();
    }

    private void showNavigationSubtitle() {
        // Does nothing unless the navigation button preference is on and a non-blank fragment name
        // is stored; that name becomes the navigation button's text.
        if (!AppPreferences.getInstance().isNavigationButtonVisible()) {
            return;
        }

        String navigationFragment = AppPreferences.getInstance().getNavigationFragmentToOpen();
        if (ClientUtils.isNotBlank(navigationFragment)) {
            setToolbarSubtitle(navigationFragment);
        }
    }

    /**
     * Create new {@link ToolbarHandler} instance.
     */
    public void onBackStackChanged() {
        // The handler is built from this activity cast to DriverMainActivity, so this runs only
        // for instances of that class.
        toolbarView = new ToolbarHandler((DriverMainActivity) this);
    }

    @Override
    protected void onPause() {
        if (toolbarView != null) {
            // Unregisters the receivers that onResume registered.
            toolbarView.unregisterReceivers();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (toolbarView != null) {
            // Nulling the field makes callbacks posted later, such as changeFragmentDeferred and
            // hasLoginDefaultStage, return without acting.
            toolbarView.onDestroy();
            toolbarView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and consumes the press; the parent's back handling runs
        // only when the drawer is closed.
        if (toolbarView != null && toolbarView.isDrawerOpen()) {
            toolbarView.closeDrawer();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void changeFragment(FragmentStackItem item) {
        // Clears the old title before the change; swapFragment sets the new one from the new
        // current fragment.
        setToolbarTitle((String) null);

        super.changeFragment(item);
    }

    @Override
    protected void swapFragment(FragmentStackItem item) {
        // A null item is logged and ignored, with no visibility change and no swap.
        if (item == null) {
            Log.w(LOG_TAG2, "swapFragment: no fragment to swap into");
            return;
        }

        // Visibility is decided from the incoming type before the swap takes place.
        bindToolbarVisibility(item.getFragmentType());

        try {
            // Selecting the toolbar item and closing the drawer are posted to the UI thread.
            runOnUiThread(() -> changeFragmentDeferred(item));
        } catch (IllegalStateException e) {
            // If posting fails, the stack trace is printed and the swap still proceeds.
            e.printStackTrace();
        }

        // DEFAULT items go through requestLocationAccess and never reach the parent swap.
        if (item.getFragmentType() == FragmentType.DEFAULT) {
            requestLocationAccess();

        } else {
            super.swapFragment(item);
        }

        // The title is read after the swap, from the fragment that is now current.
        updateTitleFromFragment();
    }

    private void changeFragmentDeferred(FragmentStackItem item) {
        // This runs later on the UI thread, so the handler may have been destroyed in the
        // meantime.
        if (toolbarView == null) {
            return;
        }

        toolbarView.selectFragment(item.getFragmentType());
        toolbarView.closeDrawer();
    }

    /**
     * Decide if toolbar will be visible for a fragment type, and set that state in the UI immediately.
     *
     * @param type fragment type
     */
    protected void bindToolbarVisibility(FragmentType type) {
        if (toolbarView == null) {
            return;
        }

        // Shows or hides the toolbar at once and logs which way was chosen.
        if (shouldHideToolbar(type)) {
            Log.d(LOG_TAG2, "bindToolbarVisibility: " + type + " (hidden)");

            toolbarView.hideToolbar();

        } else {
            Log.d(LOG_TAG2, "bindToolbarVisibility: " + type + " (shown)");

            toolbarView.showToolbar();
        }
    }

    /**
     * Based on the session and the active controllers, return true if we want to hide toolbar.
     *
     * @return true if we want to hide toolbar; false if it should stay visible.
     */
    private boolean shouldHideToolbar(FragmentType type) {
        // The rules are checked in order and the first match hides the toolbar. An active session
        // hides it for every type.
        if (DriverSession2.hasActiveSession()) {
            return true;
        }

        // Check exit controller.
        ExitController exitController = DriverSession2.getActiveExitController();
        // An EMPTY fragment hides the toolbar unless an exit controller is at the
        // CHANGE_TO_DEFAULT_FRAGMENT stage. For example, EMPTY with no exit controller is hidden,
        // while EMPTY during that stage falls through to the checks below.
        if (type == FragmentType.EMPTY && (exitController == null || !exitController.isCurrentStage(ExitController.Stage.CHANGE_TO_DEFAULT_FRAGMENT))) {
            return true;
        }

        // An exit that is still proceeding hides the toolbar unless it has reached the stage that
        // changes to the default fragment.
        if (exitController != null && exitController.isProceeding() && !exitController.isCurrentStage(ExitController.Stage.CHANGE_TO_DEFAULT_FRAGMENT)) {
            return true;
        }

        LoginController loginController = DriverSession2.getActiveLoginController();
        // DVIR list and form screens hide it while login is at the trailer or vehicle DVIR stage.
        if (((type == FragmentType.DVIR_LIST) || (type == FragmentType.DVIR_FORM))
                && loginController != null
                && (loginController.isCurrentStage(LoginController.Stage.DVIR_SHOW_TRAILER) || loginController.isCurrentStage(LoginController.Stage.DVIR_SHOW_VEHICLE))) {
            return true;
        }

        // Hides it while the co-driver UI update stage is pending but not yet current.
        if (loginController != null && loginController.isAnyStagePending(LoginController.Stage.UPDATE_UI_CODRIVER) && !loginController.isCurrentStage(LoginController.Stage.UPDATE_UI_CODRIVER)) {
            return true;
        }

        // No rule matched, so the toolbar stays visible.
        return false;
    }

    @Override
    protected void resetBackStack() {
        super.resetBackStack();

        // Once the parent has reset the stack, the toolbar is shown on the UI thread no matter
        // which fragment type is current.
        runOnUiThread(() -> hasLoginDefaultStage());
    }

    private void hasLoginDefaultStage() {
        if (toolbarView != null) {
            toolbarView.showToolbar();
        }
    }

    /**
     * Based on a current active fragment, update a title in top toolbar.
     */
    protected void updateTitleFromFragment() {
        // Only a BaseFragment supplies a title; any other fragment, or no current fragment, gives
        // null and clears the title.
        String title = currentFragment instanceof BaseFragment ?
                ((BaseFragment) currentFragment).getTitle(this) : null;

        setToolbarTitle(title);
    }

    @Override
    protected Fragment createFragment(FragmentStackItem fi) {
        // Types that open another activity return null rather than a fragment; types not listed
        // here are left to the parent.
        FragmentType fragmentType = fi.getFragmentType();

        Fragment fragment;

        switch (fragmentType) {
            case EMPTY:
                fragment = new StartFragment();
                break;
            case ECU_FEED_LOG:
                fragment = new EcuFeedLogViewerFragment();
                break;
            // Both profile types use the same fragment class.
            case CODRIVER_PROFILE:
            case DRIVER_PROFILE:
                fragment = new DriverProfileFragment();
                break;
            case HOS:
                fragment = DutyStatusFragment.createInstance();
                break;
            case MESSAGES:
                fragment = MessengerListFragment.refreshAdapter();
                break;
            case DISPATCH:
                fragment = new StopDetailFragment();
                break;
            case DISPATCH_LIST:
                // When there is no current driver, the assigned-stops fragment is used.
                Driver driver = DriverSession2.getCurrentDriver();
                if (driver != null && driver.isShowUnassignedStops()) {
                    fragment = new TabsHostFragment();
                } else {
                    fragment = new AssignedStopsPullRefreshFragment();
                }
                break;
            case MANAGE_LOGS_ELD:
                fragment = new LogoutableRecyclerFragment();
                break;
            case MANAGE_LOGS_AOBRD:
                fragment = new LogoutableEventListFragment();
                break;
            case SUMMARY_SCREEN:
                fragment = new TabsFragment();
                break;
            case INSPECTION_MODE:
                fragment = new RecyclerViewFragment();
                break;
            case INSPECTION_MODE_MORE_LOGS:
                // These cases hand the item to another activity and return null, so no fragment is
                // created here.
                jumpToActivity(fi, AppBarActivity_.class);
                return null;
            case RULE_SET:
                fragment = RuleSetListFragment.refreshAdapter();
                break;
            case SETTINGS:
                fragment = SettingsFragment.createInstance();
                break;
            case SETTINGS_DATA_MANAGEMENT:
                fragment = ClearDataFragment.createInstance();
                break;
            case FUEL_LOGS:
                fragment = new PullRefreshRecyclerFragment();
                break;
            case DVIR_MODE_SELECT:
                fragment = new DvirModeSelectFragment();
                break;
            case DVIR_LIST:
                fragment = DvirTemplateListFragment.refreshAdapter();
                break;
            case DVIR_LAST_LIST:
                fragment = DvirHistoryFragment.refreshAdapter();
                break;
            case DVIR_FORM:
                jumpToActivity(fi, FullScreenActivity_.class);
                return null;
            case DVIR_VERIFICATION:
                fragment = DvirConfirmationListFragment.refreshAdapter();
                break;
            case DVIR_LAST:
                jumpToActivity(fi, FullScreenActivity_.class);
                return null;
            case FORM_LIST:
                fragment = BaseFormListFragment.refreshAdapter();
                break;
            case FORM_VIEW:
                jumpToActivity(fi, FullScreenActivity_.class);
                return null;
            case FORM_HISTORY_LIST:
                fragment = FormHistoryFragment.newInstance();
                break;
            case FORM_HISTORY_VIEW:
                jumpToActivity(fi, FullScreenActivity_.class);
                return null;
            case SHIPMENT:
                fragment = new ShipmentListFragment();
                break;
            case CLOCK:
                fragment = BaseTimeClockFragment.refreshAdapter();
                break;
            case VEHICLE_LIST:
                // As a dialog, the item's bundle opens the vehicle dialog and the top stack entry
                // is removed; otherwise the item opens AppBarActivity_.
                if (fi.isDialog(this)) {
                    DialogManager.showDialog(this, DialogType.DIALOG_VEHICLE_SCREEN, fi.bundle);
                    removeTopEntry();
                } else {
                    jumpToActivity(fi, AppBarActivity_.class);
                }
                return null;
            case DEBUG_MARGINS:
                fragment = new DebugMarginsFragment();
                break;
            case TCP_CONNECTION:
                fragment = new TcpConnectionFragment();
                break;
            case MALFUNCTIONS:
                fragment = new RecyclerViewFragment2();
                break;
            case LOGCAT_VIEWER:
                fragment = new LogcatViewerFragment();
                break;
            case DM_OVERVIEW:
                fragment = EventLogFragment.newInstance();
                break;
            default:
                // Every type without its own case is delegated to the parent.
                fragment = super.createFragment(fi);
        }

        return fragment;
    }

    @Override
    public void onGlobalLayout() {
        // The toolbar layout is requested only on API 21 and above, and before the parent handles
        // the layout pass.
        if (toolbarView != null && Build.VERSION.SDK_INT >= 21) {
            toolbarView.requestToolbarLayout();
        }

        super.onGlobalLayout();
    }

    public void setToolbarTitle(String title) {
        if (toolbarView != null) {
            // The title is shown as the handler's right-hand text; it is ignored while there is no
            // handler.
            toolbarView.setRightText(title);
        }
    }

    /**
     * The logcat button is used to open the logcat viewer.
     * The button will only be displayed if the logcat viewer flag is enabled.
     */
    public void showLogcatButton() {
        // Both showLogcatButton and hideLogcatButton require the feature flag, so with the flag
        // off the button is never touched. A click opens LOGCAT_VIEWER through changeFragment.
        if (logcatButton != null && FeatureFlags.isLogcatViewerEnabled()) {
            ViewAnimationHelper.expandAndFadeIn(logcatButton);
            logcatButton.setOnClickListener(this::onLogcatButtonClick);
            ((CoordinatorLayout.LayoutParams) logcatButton.getLayoutParams()).setBehavior(new FABHidingBehavior());
            logcatButton.requestLayout();
        }
    }

    private void onLogcatButtonClick(View view) {
        changeFragment(FragmentType.LOGCAT_VIEWER);
    }

    /**
     * Hides the logcat button and removes its click listener.
     */
    public void hideLogcatButton() {
        if (logcatButton != null && FeatureFlags.isLogcatViewerEnabled()) {
            ViewAnimationHelper.shrinkAndFadeOut(logcatButton);
            // Undoes each of the three things showLogcatButton set up: the animation, the click
            // listener and the hiding behavior.
            logcatButton.setOnClickListener(null);
            ((CoordinatorLayout.LayoutParams) logcatButton.getLayoutParams()).setBehavior(null);
            logcatButton.requestLayout();
        }
    }

    /**
     * Set new FAB margin.
     *
     * @param margin new margin value to set to FAB
     */
    public void setFabBottomMargin(int margin) {
        if (floatingActionButton != null) {
            // The cast assumes the button sits in a CoordinatorLayout; the margin is in pixels, as
            // with all layout-param margins.
            final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) floatingActionButton.getLayoutParams();
            layoutParams.bottomMargin = margin;
            floatingActionButton.setLayoutParams(layoutParams);
            floatingActionButton.requestLayout();
        }
    }

    /**
     * Actions having access to the FAB will be able to set its click listener
     * in order to get the actions of the clicks.
     */
    public void setFabClickListener(View.OnClickListener listener) {
        if (floatingActionButton != null) {
            // Makes the button visible and attaches the hiding behavior; hideFab reverses all
            // three steps.
            ViewAnimationHelper.expandAndFadeIn(floatingActionButton);
            floatingActionButton.setOnClickListener(listener);
            ((CoordinatorLayout.LayoutParams) floatingActionButton.getLayoutParams()).setBehavior(new FABHidingBehavior());
            floatingActionButton.requestLayout();
        }
    }

    /**
     * Hide floating action button if there is one
     */
    public void hideFab() {
        if (floatingActionButton != null) {
            ViewAnimationHelper.shrinkAndFadeOut(floatingActionButton);
            floatingActionButton.setOnClickListener(null);
            ((CoordinatorLayout.LayoutParams) floatingActionButton.getLayoutParams()).setBehavior(null);
            floatingActionButton.requestLayout();
        }
    }

    /**
     * Actions having access to the FAB will be able to change its image.
     * If the param is 0, it will set the default FAB image.
     */
    public void setFabImageResource(int resource) {
        // A value of 0 selects the default add icon; any other value is used as the resource id.
        if (resource != 0) {
            floatingActionButton.setImageResource(resource);
        } else {
            floatingActionButton.setImageResource(R.drawable.ic_add_white_32dp);
        }
    }

    public void setFabImageDrawable(final Drawable drawable) {
        // A null drawable falls back to the same default add icon as resource 0.
        if (drawable != null) {
            floatingActionButton.setImageDrawable(drawable);
        } else {
            floatingActionButton.setImageResource(R.drawable.ic_add_white_32dp);
        }
    }

    /**
     * Returns true if the current fragment being displayed is a navigational screen.
     */
    public boolean isCurrentFragmentNavigational() {
        try {
            // Any exception, for example when there is no current fragment, yields false. The
            // check is made by the fragment's class name.
            return NavigationManager.getInstance().isFragmentNavigational(currentFragment.getClass().getName());
        } catch (Exception ex) {
            return false;
        }
    }

    protected void setToolbarSubtitle(String title) {
        if (toolbarView != null) {
            // The subtitle text is shown through the navigation button.
            toolbarView.showNavigationButton(title);
        }
    }

    protected void initNavigationToolbar() {
        if (toolbarView == null) {
            return;
        }

        // The button is enabled only after the holder reports that navigation is initialized;
        // otherwise it is left as the handler built it.
        if (NavigationInitializedHolder.INSTANCE.getValue()) {
            toolbarView.enableNavigationButton();
        }
    }

    public void showTitle(String title) {
        setToolbarTitle(title);
    }
}
