/*
 * Loads a list of items on a worker thread and binds it to the DateSectionAdapter found in the
 * fragment's recycler view. startLoad starts a LoadTask on the shared thread pool, and the task's
 * background step calls the subclass's getEmptyView to fetch the full list. Back on the main
 * thread, onLoadFinished replaces items, rebinds the adapter through onPullRefresh and recomputes
 * the empty state. The loadTask field marks a load in flight: it is set when a task starts and
 * cleared when the task finishes, when cancelLoad runs or when the fragment pauses.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.adapter.DateSectionAdapter;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AsyncListFragment<T> extends BaseFragment implements DateSectionAdapter.RemoveListener<T> {

    /**
     * Tag used for the request, ignore, background and finish log lines of the load cycle.
     */
    @NonNull
    public static final String LOG_TAG = "com.valnovo.mobileclient.fragment.cj";

    /**
     * Non-null only while a task is running, so startLoad starts at most one task at a time from
     * this fragment.
     */
    private LoadTask loadTask;
    /**
     * Current data set; replaced whole by each finished load and shrunk when the adapter reports a
     * removal.
     */
    @NonNull
    protected List<T> items;

    public AsyncListFragment() {
        items = new ArrayList<T>();
    }


    /**
     * Uses the adapter's count when one is bound, otherwise the items list, and passes the result
     * to updateEmptyView.
     */
    protected void refreshEmptyState() {
        updateEmptyView(isItemsEmpty());
    }

    /**
     * When empty, it goes through checkPendingDownloads instead of showing the empty view
     * directly, so a matching queued download can show the progress indicator instead.
     */
    @Override
    protected void updateEmptyView(boolean isEmpty) {
        if (isEmpty) {
            checkPendingDownloads();
        } else {
            hideEmptyView();
        }
    }

    /**
     * Falls back to items when no DateSectionAdapter is reachable, for example before the view
     * exists or after it is destroyed.
     */
    private boolean isItemsEmpty() {
        final DateSectionAdapter<T> adapter = getItemAdapter();
        if (adapter != null) {
            return adapter.isEmpty();
        } else {
            return ClientUtils.isEmpty(items);
        }

    }

    /**
     * Returns null when there is no view, no view with id recycler_view, or its adapter is not a
     * DateSectionAdapter.
     */
    protected DateSectionAdapter<T> getItemAdapter() {
        final View view = getView();
        final RecyclerView recyclerView = view != null ? (RecyclerView) view.findViewById(R.id.recycler_view) : null;
        if (recyclerView != null &&
                recyclerView.getAdapter() instanceof DateSectionAdapter) {
            //noinspection unchecked
            return (DateSectionAdapter<T>) recyclerView.getAdapter();
        }
        return null;
    }

    /**
     * Pushes items into the adapter, refreshes it and registers this fragment as remove listener,
     * so removals in the adapter also drop entries from items. The empty state is updated even
     * without an adapter. This method does not override BaseFragment's private method of the same
     * name, so the swipe gesture reaches that one and not this one.
     */
    protected void onPullRefresh() {
        final DateSectionAdapter<T> adapter = getItemAdapter();
        if (adapter != null) {
            adapter.setItems(items);
            adapter.refresh();
            adapter.setRemoveListener(this);
        }
        refreshEmptyState();
    }

    /**
     * Must return the full list to show; it is called on a worker thread from doInBackground, so
     * it must not touch views.
     */
    @NonNull
    protected abstract List<T> getEmptyView();

    /**
     * Cancels any running task and then calls startLoad; since loadTask was just cleared, the
     * guard passes and a new load always starts.
     */
    protected final void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        startLoad();
    }

    /**
     * A request made while a task runs is only logged, so a burst of requests yields one load, and
     * the running task's result is what gets shown.
     */
    protected final void startLoad() {
        if (loadTask == null) {
            Log.i(LOG_TAG, "Async requested [" + Thread.currentThread().getName() + "]");
            loadTask = new LoadTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Log.i(LOG_TAG, "Async ignored [" + Thread.currentThread().getName() + "]");
        }
    }

    /**
     * Removes the first element equal to the item, as List.remove(Object) does; it does nothing
     * when the item is absent.
     */
    @Override
    public void onItemRemoved(@NonNull T item) {
        items.remove(item);
    }

    /**
     * Non-static inner task that holds a reference to the fragment for its whole run; the lint
     * warning about that is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadTask extends AsyncTask<Object, Void, List<T>> {

        /**
         * Shows the spinner only when there is nothing to show yet; reloads over existing items
         * keep them visible instead.
         */
        @Override
        protected void onPreExecute() {
            if (ClientUtils.isEmpty(items)) {
                setProgressVisible(true);
            }
        }

        @NonNull
        @Override
        protected List<T> doInBackground(Object... params) {
            Log.i(LOG_TAG, "Async background");
            // Renames the pooled worker thread; the name stays on that thread after this task
            // ends.
            Thread.currentThread().setName(this.getClass().getSimpleName());
            return getEmptyView();
        }

        @Override
        protected void onPostExecute(@NonNull List<T> list) {
            // Runs on the main thread and only when the task was not cancelled; a cancelled
            // AsyncTask calls onCancelled instead.
            onLoadFinished(list);
        }

        protected void onLoadFinished(@NonNull List<T> list) {
            // Cleared first so a load requested while the adapter is rebinding is started, not
            // ignored.
            loadTask = null;
            setProgressVisible(false);
            // Any exception from binding or stopping the refresh indicator is printed and
            // swallowed; the spinner is already hidden at this point.
            try {
                items = list;
                onPullRefresh();
                stopRefreshing();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(LOG_TAG, "Async finished");
        }
    }

    /**
     * Cancels the running load so its result never reaches a paused fragment, and hides the
     * spinner because onLoadFinished will not run; a new load must be requested again later.
     */
    @Override
    public void onPause() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
            setProgressVisible(false);
        }
        super.onPause();
    }
}
