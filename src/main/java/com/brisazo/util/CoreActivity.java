/*
 * Tracks whether the activity is between onResume and onPause, and lets a subclass put off a
 * startup step until the next resume. A subclass calls onLaunchDeferred when it cannot go on; the
 * next onResume then clears the flag and calls resumeStartup once. isActive reports the same
 * resumed flag to users of ManagedActivity.
 */
package com.brisazo.util;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Root of every activity of the app. It gates the start of the next activity on the resumed state:
 * a launch asked for while the activity is not in the foreground (during onCreate, or while a
 * permission prompt covers it) is deferred and resumed on the next onResume. While it is not
 * resumed it is not active, so ToastHelper routes its toasts to the activity in front.
 */
public abstract class CoreActivity extends AppCompatActivity implements ManagedActivity {

    /**
     * True while the activity is resumed; only then may it start the next activity and finish.
     */
    protected boolean launchAllowed = false;
    /**
     * Set only by onLaunchDeferred. Several calls before one resume still lead to a single
     * resumeStartup.
     */
    private boolean launchDeferred = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Set before resumeStartup runs, so a launch started from there is already allowed.
        launchAllowed = true;
        if (launchDeferred) {
            // Cleared before the call, so a resumeStartup that defers again is picked up on the
            // following resume instead of being lost.
            launchDeferred = false;
            resumeStartup();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so code that runs during the pause already sees the
        // activity as inactive.
        launchAllowed = false;
        super.onPause();
    }

    @Override
    public boolean isActive() {
        return launchAllowed;
    }

    /**
     * Called once the content view is set. By default it starts the location check, which ends in
     * the subclass's first screen once the GPS is ready.
     */
    protected void showDefaultScreen() {
        checkLocationServices();
    }

    /**
     * Checks that the GPS is on; subclasses that track the location override it.
     */
    protected void checkLocationServices() {
    }

    /**
     * A launch was asked for while not allowed: resumeStartup is called on the next onResume.
     */
    protected void onLaunchDeferred() {
        launchDeferred = true;
    }

    /**
     * Continues a startup flow whose launch was deferred.
     */
    protected void resumeStartup() {
    }
}
