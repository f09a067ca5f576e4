/*
 * Inflates the empty-view layout into this view on the first onFinishInflate, then binds the icon,
 * title, description and button fields of EmptyView from it. Binding goes through an
 * OnViewChangedNotifier owned by the instance. Each constructor registers this view as a listener
 * on it, and onFinishInflate fires it after inflation, which calls onViewChanged.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EmptyView_ extends EmptyView implements HasViews, OnViewChangedListener {
    /**
     * Guards against inflating the layout a second time if onFinishInflate runs again.
     */
    private boolean initialized = false;
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    public EmptyView_(Context context) {
        super(context);
        updateIcon();
    }

    public EmptyView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateIcon();
    }

    public EmptyView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateIcon();
    }

    @Override
    public void onFinishInflate() {
        if (!initialized) {
            initialized = true;
            inflate(getContext(), R.layout.fragment_recycler_emptyview, this);
            viewInjector.notifyViewChanged((HasViews) this);
        }
        // The superclass hook runs only after the fields are bound.
        super.onFinishInflate();
    }

    private void updateIcon() {
        // Registration goes to whichever notifier is current, so the instance's own notifier is
        // swapped in for this one call and the previous one is restored.
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(viewInjector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These fields stay null until this runs; a view built in code rather than inflated from
        // XML gets no onFinishInflate call from the framework.
        iconView = (ImageView) hasViews.internalFindViewById(R.id.emptyview_icon);
        titleView = (TextView) hasViews.internalFindViewById(R.id.emptyview_text_title);
        descriptionView = (TextView) hasViews.internalFindViewById(R.id.emptyview_text_description);
        actionButton = (Button) hasViews.internalFindViewById(R.id.emptyview_button);
    }
}
