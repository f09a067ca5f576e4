/*
 * Hosts a form screen whose inputs come from the fragment's launch arguments. It extends
 * FormFragment and follows the view-injection notifier pattern: in onCreate it copies the
 * arguments into the inherited fields while its own notifier is installed. onCreateView falls back
 * to a shared recycler layout. onViewCreated then fires onViewChanged, which looks up the
 * recycler, progress and container views and calls refreshAdapter. onDestroyView drops every view
 * reference because the parent keeps the instance across recreation.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.form.FormTemplate;
import com.valnovo.mobileclient.model.form.FormType;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FormArgsFragment extends FormFragment implements HasViews, OnViewChangedListener {

    private View rootView;

    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installing this fragment's notifier first makes the listener registration in
        // bindInjections go to binder; the previous notifier is put back once super.onCreate has
        // run.
        final OnViewChangedNotifier oldBinder = OnViewChangedNotifier.replaceNotifier(binder);
        bindInjections(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(oldBinder);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups made then yield
        // null views.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // The ids looked up in onViewChanged come from this layout when the superclass
            // supplies no view.
            rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The instance is retained across recreation, so these references are cleared to keep the
        // destroyed view hierarchy from being held.
        rootView = null;
        recyclerView = null;
        progressView = null;
        container = null;
    }

    private void bindInjections(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run after super so rootView is already set; it triggers onViewChanged and, through
        // it, the form load or rebind.
        binder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews view) {
        recyclerView = view.internalFindViewById(R.id.recycler_view);
        progressView = view.internalFindViewById(R.id.progress_circular);
        container = view.internalFindViewById(R.id.recycler_parent_view);

        // refreshAdapter dereferences recyclerView directly, so the layout in use must contain
        // R.id.recycler_view.
        refreshAdapter();
    }

    private void readArguments() {
        // Each key is read only when present, so an absent key leaves the field at its default (0,
        // null or false); loadForm treats a zero draftId, stopId or routeId as missing.
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("STOP_ID")) {
                stopId = arguments.getInt("STOP_ID");
            }
            if (arguments.containsKey("ROUTE_ID")) {
                routeId = arguments.getInt("ROUTE_ID");
            }
            if (arguments.containsKey("FORM")) {
                form = (FormTemplate) arguments.getSerializable("FORM");
            }
            if (arguments.containsKey("FORM_DRAFT_ID")) {
                draftId = arguments.getLong("FORM_DRAFT_ID");
            }
            if (arguments.containsKey("REQUEST_FORM_TYPE_POSITION")) {
                // The form type travels under this key as a serialized FormType object, not as an
                // int position.
                formType = (FormType) arguments.getSerializable("REQUEST_FORM_TYPE_POSITION");
            }
            if (arguments.containsKey("ONE_ON_LIST")) {
                oneOnList = arguments.getBoolean("ONE_ON_LIST");
            }
        }
    }
}
