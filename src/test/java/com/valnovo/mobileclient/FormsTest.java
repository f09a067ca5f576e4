/*
 * Drives the custom form path end to end under Robolectric, using the AppStartTest helpers for
 * login, clicks, waits and request checks. From the drawer's Forms entry a FullScreenActivity_
 * opens. A save with the required field empty must keep that screen open, show the empty-field
 * message and send no form request. After a value is typed, the save must send a detail request
 * carrying it and finish the screen. The form must then appear in the forms history list. The
 * order matters: the request count is taken right after login, and the history is opened on the
 * menu activity only after the form screen is closed.
 */
package com.valnovo.mobileclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.activity.FullScreenActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * J18, custom forms: from the drawer's Forms the driver opens the start of day checklist, is refused
 * a save with its required seal number empty, fills it in and saves; the stand-in receives the form
 * and its detail, and the form is listed in the forms history.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormsTest {

    @Test
    public void driverFillsInAForm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity menu = AppStartTest.startAndLogIn();
        // Login may already have sent form requests, so the count is recorded here and later
        // compared for no growth instead of against zero.
        int loginForms = AppStartTest.received("GPS.ANDROID_INSERTFORM").size();
        // The checklist is the only general form, so the app opens it straight from Forms, without a list.
        AppStartTest.clickDrawerRow(menu, "Forms");
        ActivityController<FullScreenActivity_> screen = AppStartTest.openFullScreen(app);
        View form = screen.get().getWindow().getDecorView();
        assertNotNull(AppStartTest.findView(form, "Load secured"));
        AppStartTest.findView(form, "Save").performClick();
        // A second of simulated time lets the save handler run before the screen is checked to
        // still be open.
        AppStartTest.runFor(1000);
        assertFalse("the form was saved with its required field empty", screen.get().isFinishing());
        assertNotNull(AppStartTest.findView(form, "Field is empty"));
        // Equal counts mean the refused save sent no form request at all.
        assertTrue(AppStartTest.received("GPS.ANDROID_INSERTFORM").size() == loginForms);

        AppStartTest.type(form, "SEAL-42");
        AppStartTest.findView(form, "Save").performClick();
        AppStartTest.awaitRequest("GPS.ANDROID_INSERTFORMDETAIL", "SEAL-42");
        // Polls in 100 ms steps, at most 100 times (about ten simulated seconds), and stops as
        // soon as the activity is finishing; the assertion below fails if it never does.
        for (int i = 0; i < 100 && !screen.get().isFinishing(); i++) {
            AppStartTest.runFor(100);
        }
        assertTrue("the saved form stayed open", screen.get().isFinishing());
        // The full screen is closed before the drawer is used again, and the history is then read
        // from the menu activity's window.
        AppStartTest.closeFullScreen(screen);

        AppStartTest.clickDrawerRow(menu, "Forms history");
        AppStartTest.runFor(2000);
        AppStartTest.saveScreen(menu, "forms-history");
        // findShown looks up the list by id among shown views, and findRow matches one of its rows
        // by the form's title.
        RecyclerView history = (RecyclerView) AppStartTest.findShown(menu.getWindow().getDecorView(), R.id.recycler_view);
        assertNotNull("the saved form is not in the history", AppStartTest.findRow(history, "Start of day checklist"));
    }
}
