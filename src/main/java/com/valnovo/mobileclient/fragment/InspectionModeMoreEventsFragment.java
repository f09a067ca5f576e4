/*
 * Adds view binding and argument reading to the single-day inspection screen. Creation installs
 * this fragment's notifier, registers it and reads the arguments, and only then runs the parent's
 * creation. After the view is created, the notifier binds the list, its parent, the back button
 * and both text rows, then runs setup. Destroying the view clears those references.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisazo.fieldwarrior.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InspectionModeMoreEventsFragment extends InspectionModeBaseFragment implements HasViews, OnViewChangedListener {

    /**
     * The root view that view lookups search. It is null before creation and after destruction.
     */
    private View contentView;

    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration and argument reading happen while this notifier is installed, and the
        // earlier notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        registerBinder(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View contentView = this.contentView;
        return contentView == null ? null : contentView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used when it makes one. Otherwise the screen's own layout is
        // inflated.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_inspection_mode_more_events, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Releases every bound view so the retained fragment does not hold the destroyed
        // hierarchy.
        super.onDestroyView();
        contentView = null;
        recyclerView = null;
        recyclerParent = null;
        backButton = null;
        topRow = null;
        bottomRow = null;
    }

    private void registerBinder(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        // Arguments are read before the parent's creation, so the mode, day and date are set
        // before any setup uses them.
        readArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier.notifyViewChanged((HasViews) this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = hasViews.internalFindViewById(R.id.recycler_view);
        recyclerParent = hasViews.internalFindViewById(R.id.recycler_parent_view);
        backButton = hasViews.internalFindViewById(R.id.appbar_button_back);
        topRow = hasViews.internalFindViewById(R.id.appbar_top_row);
        bottomRow = hasViews.internalFindViewById(R.id.appbar_bottom_row);
        // Setup runs only after the list is bound, because the grid rebuild uses it.
        setupPullToRefresh();
    }

    private void readArguments() {
        Bundle args = getArguments();
        // A missing bundle or key leaves the field at its default. With no arguments the screen
        // shows duty-day bucket 0 with no date.
        if (args != null) {
            if (args.containsKey("INSPECTION_MODE_ASSIGNED")) {
                assigned = args.getBoolean("INSPECTION_MODE_ASSIGNED");
            }
            if (args.containsKey("INSPECTION_MODE_DAY")) {
                day = args.getInt("INSPECTION_MODE_DAY");
            }
            if (args.containsKey("INSPECTION_MODE_DATE")) {
                date = args.getString("INSPECTION_MODE_DATE");
            }
        }
    }
}
