/*
 * Shared base for the app's fragments. It records the driver id at creation and uses it to find
 * the login, start-work and exit controllers, completing their stages on request. A created flag,
 * kept across recreation through saved state, tells onStart whether this is a repeat start that
 * must reattach the adapter or the first one. It finds standard views by fixed ids (recycler_view,
 * empty_view_container, progress_circular, pull_to_refresh_container), wires swipe-to-refresh to a
 * delayed reloadData, and drives the floating action button and toolbar of a
 * BaseNavigationActivity host. For an empty list it can check in the background for still-queued
 * downloads before showing the empty view.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brisazo.data.entity.QueuedRequest;
import com.brisazo.fieldwarrior.R;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.activity.BaseNavigationActivity;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.controllers.StartWorkController;
import com.valnovo.mobileclient.listener.StageProvider;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.EmptyView;
import com.valnovo.mobileclient.view.ViewAnimationHelper;
import com.valnovo.mobileclient.view.ListItemAnimator;

public abstract class BaseFragment extends Fragment {

    /**
     * Log tag for the view lookup and navigation warnings in this class.
     */
    private static final String TAG = "com.valnovo.mobileclient.fragment.ci";

    /**
     * Driver id captured in onCreate; the stage helpers look up controllers by this id, not by
     * whichever driver is current at call time.
     */
    private Long sessionId;


    /**
     * Callback registered before the first start; only one is held, so a second registration
     * before onStart replaces the first.
     */
    private StartCallback pendingStartCallback;

    // following field determine how bottom bar changes overall bottom inset of containing fragments
    protected int bottomInset = 0;

    /**
     * False until the first onStart; restored from saved state so a recreated fragment counts as
     * already started.
     */
    private boolean created = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Read once per creation; a later driver change does not update it.
        sessionId = DriverSession2.getCurrentDriverId();
        super.onCreate(savedInstanceState);
    }

    Long getSessionId() {
        return sessionId;
    }

    protected FragmentHostActivity getHostActivity() {
        return FragmentHostActivity.findActivity(getActivity());
    }

    public void notifyEnd(ViewAnimationHelper.EndCallback onEnd) {
        if (onEnd != null) {
            onEnd.onEnd();
        }
    }

    /**
     * Runs the callback at once when the fragment has already started, otherwise defers it to the
     * next onStart, which runs it once and drops it.
     */
    public void registerStartCallback(StartCallback callback){
        if(created){
            callback.onStart();
        } else {
            pendingStartCallback = callback;
        }
    }

    public String getTitle(Context context) {
        return null;
    }

    public boolean isRefreshEnabled() {
        return false;
    }

    boolean isCreated() {
        return created;
    }

    /**
     * On a fresh creation there is no saved state and the flag stays false.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            created = savedInstanceState.getBoolean("FRAGMENT_WAS_CREATED", false);
        }
    }

    /**
     * Runs the pending callback first, then either reattaches the adapter on a repeat start or
     * marks the first start; pull-to-refresh is wired on every start because the view may be new.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (pendingStartCallback != null) {
            pendingStartCallback.onStart();
            pendingStartCallback = null;
        }
        if (created) {
            refreshAdapter();
        } else {
            this.created = true;
        }
        setupPullToRefresh();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("FRAGMENT_WAS_CREATED", created);
    }

    protected void refreshRecyclerView() {
        final View view = getView();
        RecyclerView recyclerView;
        if (view != null) {
            recyclerView = view.findViewById(R.id.recycler_view);
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Expects the adapter to implement ScrollAnimationCallbacks; any exception, including a failed
     * cast, is swallowed so onStart goes on.
     */
    private void refreshAdapter() {
        RecyclerView recyclerView;
        @SuppressWarnings("rawtypes")
        ListItemAnimator.ScrollAnimationCallbacks adapter;
        try {
            final View view = getView();
            recyclerView = view != null ? view.findViewById(R.id.recycler_view) : null;
            adapter = recyclerView != null ? (ListItemAnimator.ScrollAnimationCallbacks) recyclerView.getAdapter() : null;
            if (adapter != null) {
                adapter.onRecyclerAttached(recyclerView);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Empty hook; the swipe gesture calls it after a delay, and subclasses override it to reload.
     */
    protected void reloadData() {
    }

    /**
     * Completes the stage only when the controller's current stage is the given one, and returns
     * whether it did; tryStartWorkStage and tryExitStage follow the same rule for their
     * controllers.
     */
    boolean tryLoginStage(LoginController.Stage stageToPerform) {
        LoginController loginController = DriverSession2.getLoginController(sessionId);
        if (loginController != null && loginController.isCurrentStage(stageToPerform)) {
            loginController.markStageCompletedInContext(getActivity(), stageToPerform);
            return true;
        }
        return false;
    }

    boolean tryStartWorkStage(StartWorkController.Stage stageToPerform) {
        StartWorkController startWorkController = DriverSession2.getStartWorkController(sessionId);
        if (startWorkController != null && startWorkController.isCurrentStage(stageToPerform)) {
            startWorkController.markStageCompletedInContext(getActivity(), stageToPerform);
            return true;
        }
        return false;
    }

    boolean tryExitStage(ExitController.Stage stageToPerform) {
        ExitController exitController = DriverSession2.getExitController(sessionId);
        if (exitController != null && exitController.isCurrentStage(stageToPerform)) {
            exitController.markStageCompletedInContext(getActivity(), stageToPerform);
            return true;
        }
        return false;
    }

    /**
     * Unlike tryExitStage, it only requires the exit flow to be proceeding, not that the given
     * stage is current, and completes it with the activity as context.
     */
    boolean forwardExitToActivity(ExitController.Stage stageToPerform) {
        ExitController exitController = DriverSession2.getExitController(sessionId);
        if (exitController != null && exitController.isProceeding()) {
            exitController.markStageCompletedInContext(getActivity(), stageToPerform);
            return true;
        }
        return false;
    }

    /**
     * Same check as forwardExitToActivity, but completes the stage without passing a context.
     */
    boolean forwardExitStage(ExitController.Stage stageToPerform) {
        ExitController exitController = DriverSession2.getExitController(sessionId);
        if (exitController != null && exitController.isProceeding()) {
            exitController.markStageCompleted(stageToPerform);
            return true;
        }
        return false;
    }

    /**
     * Login counterpart of forwardExitStage: it requires only that login is proceeding.
     */
    boolean forwardLoginStage(LoginController.Stage stageToPerform) {
        LoginController loginController = DriverSession2.getLoginController(sessionId);
        if (loginController != null && loginController.isProceeding()) {
            loginController.markStageCompleted(stageToPerform);
            return true;
        }
        return false;
    }

    /**
     * Calls onEnd at once when animations are off. With items, it hides the empty view, stops
     * scroll animations and calls onEnd after 700 ms. Without items, the empty view shows itself
     * and calls onEnd, or onEnd is called directly. Any exception also calls onEnd, so the caller
     * is never left waiting.
     */
    public void clearAndNotifyEnd(final ViewAnimationHelper.EndCallback onEnd) {
        if (!ViewAnimationHelper.animationsEnabled) {
            if (onEnd != null) {
                onEnd.onEnd();
            }
            return;
        }

        final RecyclerView recyclerView;
        final EmptyView emptyView;
        try {
            recyclerView = getView() != null ? getView().findViewById(R.id.recycler_view) : null;
            emptyView = getView() != null ? getView().findViewById(R.id.empty_view_container) : null;
            @SuppressWarnings("rawtypes")
            final ListItemAnimator.ScrollAnimationCallbacks adapter = recyclerView != null ? (ListItemAnimator.ScrollAnimationCallbacks) recyclerView.getAdapter() : null;
            if (adapter != null && adapter.getItemCount() > 0) {

                if (emptyView != null) {
                    emptyView.hideAnimated();
                }
                adapter.onScrollStopped();

                // The Handler binds to the calling thread's looper, so this must run on a looper
                // thread; the callback fires even if the fragment is gone by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        invokeEnd(onEnd);
                    }
                }, 700);
            } else {
                if (emptyView != null) {
                    emptyView.showWithCallback(onEnd);
                } else {
                    if (onEnd != null) {
                        onEnd.onEnd();
                    }
                }
            }

        } catch (Exception e) {
            if (onEnd != null) {
                onEnd.onEnd();
            }
        }
    }

    private static void invokeEnd(ViewAnimationHelper.EndCallback onEnd) {
        if (onEnd != null) {
            onEnd.onEnd();
        }
    }

    /**
     * Logs and does nothing when the fragment is detached, since getActivity is then null.
     */
    void navigateBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        } else {
            Log.w(TAG, "activity is null, we cannot do onBackPressed");
        }
    }

    /**
     * Inflates without a parent, so the root's layout params from XML are not applied; getActivity
     * being null surfaces as the caught NullPointerException, and the method returns null.
     */
    protected View inflateView(int layoutId) {
        View content = null;
        try {
            final LayoutInflater inflater = getActivity().getLayoutInflater();
            content = inflater.inflate(layoutId, null);
        } catch (NullPointerException e) {
            Log.e(TAG, "inflate: activity is detached");
            return null;
        }
        return content;
    }


    /**
     * Does nothing but log when the view is missing or has no SwipeRefreshLayout with the expected
     * id.
     */
    private void setupPullToRefresh() {
        final View view = getView();
        if (view == null) {
            Log.e(TAG, "pull to refresh layout init failed - view in fragment is empty");
            return;
        }

        final SwipeRefreshLayout refreshLayout = view.findViewById(R.id.pull_to_refresh_container);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    onPullRefresh();
                }
            });
            refreshLayout.setColorSchemeColors(
                    getResources().getColor(R.color.accent),
                    getResources().getColor(R.color.colorPrimary),
                    getResources().getColor(R.color.colorPrimaryLight)
            );

        } else {
            Log.v(TAG, "no pull to refresh layout");
        }
    }


    /**
     * Waits 1000 ms before calling reloadData; the indicator keeps spinning until stopRefreshing
     * is called.
     */
    private void onPullRefresh() {
        new Handler().postDelayed(() -> reloadData(), 1000);
    }

    /**
     * Only turns the swipe indicator off; it does nothing without a view or a refresh layout.
     */
    void stopRefreshing() {
        final View view = getView();
        if (view == null) {
            Log.e(TAG, "pull to refresh layout init failed - view in fragment is empty");
            return;
        }
        final SwipeRefreshLayout refreshLayout = view.findViewById(R.id.pull_to_refresh_container);
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Sets the host's FAB click listener, then after the next layout places the FAB above whatever
     * lies under this view. The margin is screen height minus view bottom minus status bar height,
     * plus bottomInset, clamped at 0. For example, screen 1920, bottom 1700 and status bar 63 give
     * 157; with bottomInset -200 it is max(0, -43) = 0.
     */
    void attachClickListener(final View.OnClickListener listener) {
        if (getActivity() instanceof BaseNavigationActivity) {
            BaseNavigationActivity navigationActivity = (BaseNavigationActivity) getActivity();
            navigationActivity.setFabClickListener(listener);

            final View view = getView();
            if (view != null) {
                view.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {

                                final View view = getView();
                                final FragmentActivity activity = getActivity();

                                if (view != null && activity instanceof BaseNavigationActivity) {
                                    // The listener is removed on its first pass with a view and a
                                    // navigation activity, so it runs once; until then it stays
                                    // registered and retries on each layout.
                                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                    final int statusBarHeight = ClientUtils.getStatusBarHeight(view);
                                    final int bottom = view.getBottom();
                                    final int screenHeight = ClientUtils.getScreenHeight(activity);

                                    final int difference = screenHeight - bottom - statusBarHeight;
                                    final int newInset = Math.max(0, difference + bottomInset);

                                    ((BaseNavigationActivity) activity).setFabBottomMargin(newInset);
                                }
                            }
                        }
                );
            }

        }
    }

    /**
     * Sets the FAB margin directly, without the layout measurement that attachClickListener
     * performs.
     */
    void setActivityBottomInset(int bottomInset) {
        if (getActivity() instanceof BaseNavigationActivity) {
            BaseNavigationActivity navigationActivity = (BaseNavigationActivity) getActivity();
            navigationActivity.setFabBottomMargin(bottomInset);
        }
    }

    void resetActivityState() {
        if (getActivity() instanceof BaseNavigationActivity) {
            BaseNavigationActivity navigationActivity = (BaseNavigationActivity) getActivity();
            navigationActivity.hideFab();
        }
    }

    void setActivityIcon(Drawable icon) {
        if (getActivity() instanceof BaseNavigationActivity) {
            BaseNavigationActivity navigationActivity = (BaseNavigationActivity) getActivity();
            navigationActivity.setFabImageDrawable(icon);
        }

    }

    protected void setActivityTitle(final int title) {
        if (getActivity() instanceof BaseNavigationActivity) {
            BaseNavigationActivity activity = (BaseNavigationActivity) getActivity();
            activity.setToolbarTitle(getString(title));
        }
    }

    /**
     * Returns true when a queued request under the provider's name exists or its login stage is
     * still pending; handleResult treats true as downloads still outstanding.
     */
    private boolean isDownloadComplete(StageProvider stageProvider) {
        final boolean pendingDownloadExists = QueuedRequest.Companion.hasPendingRequests(new String[]{stageProvider.getName2()});
        final boolean pendingStageExists = isLoginStagePending(stageProvider.getStage());
        return pendingDownloadExists || pendingStageExists;
    }

    /**
     * Uses the active login controller, not the one for this fragment's sessionId, and needs the
     * flow to be proceeding with the stage pending.
     */
    private boolean isLoginStagePending(LoginController.Stage stage) {
        final LoginController loginController = DriverSession2.getActiveLoginController();
        if (loginController != null && loginController.isProceeding() && loginController.isStagePending(stage)) {
            return true;
        }
        return false;
    }

    /**
     * Toggles the progress_circular view between VISIBLE and GONE, so a hidden spinner takes no
     * space.
     */
    void setProgressVisible(boolean visible) {
        final View view = getView() != null ? getView().findViewById(R.id.progress_circular) : null;
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Default: shows or hides the empty view directly; AsyncListFragment reroutes the empty case
     * through checkPendingDownloads.
     */
    protected void updateEmptyView(boolean isEmpty) {
        if (isEmpty) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
    }

    protected void hideEmptyView() {
        final EmptyView emptyView = getEmptyView();
        if (emptyView != null) {
            emptyView.hideAnimated();
        }
    }

    protected void showEmptyView() {
        final EmptyView emptyView = getEmptyView();
        if (emptyView != null) {
            emptyView.show();
        }
    }

    /**
     * Null when there is no view or no empty_view_container in the layout.
     */
    @Nullable
    private EmptyView getEmptyView() {
        return getView() != null ? getView().findViewById(R.id.empty_view_container) : null;
    }


    /**
     * Only fragments that are StageProviders in a non-local session query the request queue; all
     * others show the empty view at once.
     */
    @SuppressLint("StaticFieldLeak")
    void checkPendingDownloads() {
        final boolean pendingDownloadsAllowed = this instanceof StageProvider && DriverSession2.getSessionId() != null && !DriverSession2.getSessionId().startsWith("Local session");
        if (!pendingDownloadsAllowed) {
            showEmptyView();
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs the queue and stage lookup on a worker thread; the result comes back to
                // onPostExecute on the main thread.
                return isDownloadComplete((StageProvider) BaseFragment.this);
            }

            @Override
            protected void onPostExecute(Boolean enabled) {
                handleResult(enabled);
            }

            // True shows a toast and the spinner and does not show the empty view; false or null
            // shows the empty view.
            protected void handleResult(Boolean downloadIsComplete) {
                if (Boolean.TRUE.equals(downloadIsComplete)) {
                    final Context context = getActivity();
                    ToastHelper.showToastForContext(context, "Pending Download detected");
                    setProgressVisible(true);
                } else {
                    showEmptyView();
                }

            }
        }.execute();
    }

    /**
     * Callback run once when the fragment starts, or at once if it has already started.
     */
    public interface StartCallback {
        void onStart();
    }


}
