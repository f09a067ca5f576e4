/*
 * Inflates the time-cell layout into this view on the first onFinishInflate, binds its label,
 * time, upcoming-label and progress-bar fields, and then calls initView from
 * HosDriverInfoTimeCellView. Each constructor registers the instance on its own
 * OnViewChangedNotifier so that onFinishInflate can trigger that binding.
 */
package com.valnovo.mobileclient.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("SwitchIntDef")
public final class HosDriverInfoTimeCellView_ extends HosDriverInfoTimeCellView implements HasViews, OnViewChangedListener {
    private boolean initialized = false;
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    public HosDriverInfoTimeCellView_(Context context) {
        super(context);
        hasDutyLimit();
    }

    public HosDriverInfoTimeCellView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        hasDutyLimit();
    }

    public HosDriverInfoTimeCellView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        hasDutyLimit();
    }

    @Override
    public void onFinishInflate() {
        if (!initialized) {
            initialized = true;
            inflate(getContext(), R.layout.fragment_hos_driver_info_time_cell, this);
            viewInjector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

    /**
     * Swaps the instance's notifier in as current just for the registration, then restores
     * whichever notifier was current before.
     */
    private void hasDutyLimit() {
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
        limitLabel = (TextView) hasViews.internalFindViewById(R.id.hos_time_cell_label_text);
        timeText = (TextView) hasViews.internalFindViewById(R.id.hos_time_cell_time_text);
        upcomingLabel = (TextView) hasViews.internalFindViewById(R.id.hos_time_cell_upcoming_text);
        progressBar = (SimpleProgressBar) hasViews.internalFindViewById(R.id.hos_time_cell_progress);
        // initView runs only after all four fields are bound, and only once, because the inflation
        // guard keeps onViewChanged from running again.
        initView();
    }
}
