/*
 * Binds the log viewer layout to LogcatFragment and moves text updates onto the main thread.
 * During onCreate the static notifier is temporarily replaced by this instance's injector, so that
 * registering itself as listener lands in that injector. onViewCreated then fires the injector,
 * which calls onViewChanged to look up the text view and wire each level button to its base-class
 * method. View lookups go through rootView, which exists only between onCreateView and
 * onDestroyView.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisazo.fieldwarrior.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LogcatViewerFragment extends LogcatFragment implements HasViews, OnViewChangedListener
{
    /**
     * Holds the listeners registered while it is the active notifier in onCreate, and notifies
     * them once the view exists.
     */
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    private View rootView;

 @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so the layout is already attached, then calls onViewChanged with this
        // fragment as the view source.
        injector.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, which is why every button
        // lookup below is null-checked.
        return rootView == null ? null : (T)rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews)
    {
        // Stored in the inherited field so that refreshText and displayText can reach it.
        textView = hasViews.internalFindViewById(R.id.ecuViewerText);
        View verboseButton =  hasViews.internalFindViewById(R.id.verbose_button);
        View infoButton =  hasViews.internalFindViewById(R.id.info_button);
        View debugButton =  hasViews.internalFindViewById(R.id.debug_button);
        View warningButton =  hasViews.internalFindViewById(R.id.warning_button);
        View errorButton =  hasViews.internalFindViewById(R.id.error_button);
        View stopButton =  hasViews.internalFindViewById(R.id.stop_button);
        // Each button is optional. A layout missing one id still gets its other buttons wired.
        if (verboseButton != null) {
            verboseButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(
                    android.view.View view)
                {
                    com.valnovo.mobileclient.fragment.LogcatViewerFragment.this
                        .showVerbose();
                }
            });
        }
        if (infoButton != null) {
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(
                    android.view.View view)
                {
                    com.valnovo.mobileclient.fragment.LogcatViewerFragment.this
                        .showInfo();
                }
            });
        }
        if (debugButton != null) {
            debugButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(
                    android.view.View view)
                {
                    com.valnovo.mobileclient.fragment.LogcatViewerFragment.this
                        .showDebug();
                }
            });
        }
        if (warningButton != null) {
            warningButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(
                    android.view.View view)
                {
                    com.valnovo.mobileclient.fragment.LogcatViewerFragment.this
                        .showWarning();
                }
            });
        }
        if (errorButton != null) {
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(
                    android.view.View view)
                {
                    com.valnovo.mobileclient.fragment.LogcatViewerFragment.this
                        .showError();
                }
            });
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(
                    android.view.View view)
                {
                    com.valnovo.mobileclient.fragment.LogcatViewerFragment.this
                        .stopLogging();
                }
            });
        }
 
        // enableScrolling dereferences textView without a check, so the layout must contain the
        // ecuViewerText view.
        enableScrolling();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A view from the parent class wins; the logcat viewer layout is inflated only when super
        // returns null.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_logcat_viewer, container, false);
        }
        return rootView;

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        rootView = null;
        // Once textView is null, a later refresh from the reader reaches the base displayText,
        // which stops the reader.
        textView = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The previous notifier is restored after super.onCreate, so the static notifier is not
        // left pointing at this fragment.
        OnViewChangedNotifier previousId = OnViewChangedNotifier.replaceNotifier(injector);
        registerCallbacks(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousId);
    }

    private void registerCallbacks(Bundle savedInstanceState)
    {
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
    }

    @Override
    protected void displayText(final String text)
    {
        // refreshText is called on the reader thread, so the update is posted to the main thread
        // with zero delay. The call to LogcatViewerFragment.super runs the base method, not this
        // override, which avoids reposting forever.
        UiThreadExecutor.runTask("", new Runnable()
        {
            @Override
            public void run()
            {
                LogcatViewerFragment.super.displayText(text);
            }
        }, 0);
    }
}
