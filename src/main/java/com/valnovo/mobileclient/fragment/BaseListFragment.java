/*
 * Adds to the async list base class one helper that shows a tutorial text in a long Snackbar.
 */
package com.valnovo.mobileclient.fragment;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Async list screen of one kind of record (shipments, messages, clock periods, fuel logs, rule
 * sets) that can also show a one-line tutorial hint.
 */
public abstract class BaseListFragment<T> extends AsyncListFragment<T> {

    /**
     * Shows the hint at the bottom of the screen; nothing happens while the view is gone.
     */
    protected void showTutorial(int textResId) {
        final View view = getView();
        // getView is null before the view is created or after it is destroyed, so the hint is then
        // dropped.
        if (view != null) {
            Snackbar.make(view, textResId, Snackbar.LENGTH_LONG).show();
        }
    }
}
