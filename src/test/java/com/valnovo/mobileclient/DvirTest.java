/*
 * Runs a pre-trip DVIR for a driver who is Off Duty. The app first requires going On Duty and,
 * with no GPS fix, asks for a city and state; the form then opens in a full-screen activity.
 * Defects are entered row by row through issue(), which scrolls the RecyclerView so that the
 * wanted row is bound, because rows that are off screen have no views. A photo is supplied by
 * answering the picker intent, which the camera button starts, with a JPEG written to the cache
 * directory. Save is pressed twice: the first press must be refused while the horn is unset, and
 * the second sends the header, the detail and the photo.
 */
package com.valnovo.mobileclient;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.activity.FullScreenActivity_;
import com.valnovo.mobileclient.view.TriStateSwitch;
import com.valnovo.mobileclient.view.YesNoSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * J16, a pre-trip DVIR: from the drawer's New DVIR the driver asks for a pre-trip inspection, goes
 * On Duty as the app asks (naming his place, as there is no GPS fix), marks the brakes defective
 * with a comment and a photo, is refused a save while the horn is left unset, marks it and saves;
 * the stand-in receives the report, the defect and the photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DvirTest {

    @Test
    public void driverReportsADefect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A camera feature is declared before login, so the app sees a device with a camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Activity menu = AppStartTest.startAndLogIn();
        AppStartTest.clickDrawerRow(menu, "New DVIR");
        AppStartTest.runFor(2000);

        // Off Duty: the app asks to go On Duty first, with no sub-status, at the place he names
        AppStartTest.clickText(menu, "Pre-trip");
        AppStartTest.confirmInfoDialogs();
        AppStartTest.runFor(1000);
        // button1 is the platform dialog's positive button; here it accepts going On Duty.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Dialog place = null;
        // Polls in 100 ms steps, up to 300 times, for a showing dialog that has the city field;
        // earlier dialogs without it are passed over.
        for (int i = 0; i < 300 && ((place = ShadowDialog.getLatestDialog()) == null || !place.isShowing()
                || place.findViewById(R.id.city_edit_text) == null); i++) {
            AppStartTest.runFor(100);
        }
        AppStartTest.runFor(1000);
        AppStartTest.type(place.findViewById(R.id.city_edit_text), "Newark");
        AppStartTest.choose(place.getWindow().getDecorView(), R.id.state_drop_down, "New Jersey");
        place.findViewById(android.R.id.button1).performClick();
        AppStartTest.runFor(3000);
        // Dialogs raised after the place is given are confirmed so that the form can open.
        AppStartTest.confirmInfoDialogs();

        // the truck's form opens full screen; its issues are switches, the unset horn a three-way one
        ActivityController<FullScreenActivity_> screen = AppStartTest.openFullScreen(app);
        Activity dvir = screen.get();
        RecyclerView form = (RecyclerView) AppStartTest.findShown(dvir.getWindow().getDecorView(), R.id.recycler_view);
        View brakes = issue(form, "Brakes");
        // Brakes use a yes/no switch, while the horn uses a three-way one; its unset middle state
        // is what blocks the first save below.
        assertTrue(brakes.findViewById(R.id.compound) instanceof YesNoSwitch);
        assertTrue(issue(form, "Horn").findViewById(R.id.compound) instanceof TriStateSwitch);

        // the brakes marked defective, with a comment and a photo taken for them
        brakes.findViewById(R.id.horizontal_contener).performClick();
        AppStartTest.runFor(1000);
        AppStartTest.type(brakes.findViewById(R.id.comment_box), "Pedal soft");
        brakes.findViewById(R.id.inspection_report_camera).performClick();
        AppStartTest.runFor(500);
        // The camera button starts an activity for a result; its intent is kept so the answer goes
        // back to that same request.
        Intent picker = shadowOf(dvir).getNextStartedActivityForResult().intent;
        File photo = new File(dvir.getCacheDir(), "brakes.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 64 by 48 bitmap compressed as JPEG at quality 90 makes a real image file for the
            // app to read.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries the file's Uri under the extra key the app reads.
        shadowOf(dvir).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("ActivityPhotoPickerImageResult", Uri.fromFile(photo)));
        AppStartTest.runFor(1000);
        AppStartTest.saveScreen(dvir, "dvir-form");

        // refused while the horn is unset
        save(form);
        // The horn row must show the empty-field text, and no header request may have been sent,
        // so nothing partial reached the server.
        assertNotNull("the unset horn was not flagged", AppStartTest.findView(issue(form, "Horn"), "Field is empty"));
        assertTrue("the report went out unfinished", AppStartTest.received("GPS.ANDROID_DVIR_INSERTHEADER").isEmpty());

        // the horn marked, the report saved: its header (form 501, Truck 101, pre-trip), the defect and the photo
        issue(form, "Horn").findViewById(R.id.horizontal_contener).performClick();
        AppStartTest.runFor(1000);
        save(form);
        // The header carries form 501, truck 101 and PRE; the detail carries the defect flag 1 and
        // the comment; the blob upload is the photo.
        AppStartTest.awaitRequest("GPS.ANDROID_DVIR_INSERTHEADER", "501", "101", "PRE");
        AppStartTest.awaitRequest("GPS.ANDROID_DVIR_INSERTDETAIL", "1", "Pedal soft");
        AppStartTest.awaitRequest("gps.android_insertblobstorage");
    }

    private static void save(RecyclerView form) throws InterruptedException {
        // The Save button sits inside the form row whose text is Save.
        AppStartTest.findView(AppStartTest.findRow(form, "Save"), "Save").performClick();
        AppStartTest.runFor(2000);
    }

    /** The issue's row (not its category's caption), the form scrolled to it. */
    private static View issue(RecyclerView form, String name) throws InterruptedException {
        // Walks every adapter position, scrolling to each one so it is bound, then checks the
        // children attached at that moment. Only children with a title view are compared, and
        // contentEquals needs the whole text to match, so Brakes does not match a longer title.
        for (int position = 0; position < form.getAdapter().getItemCount(); position++) {
            form.scrollToPosition(position);
            AppStartTest.runFor(100);
            for (int i = 0; i < form.getChildCount(); i++) {
                View title = form.getChildAt(i).findViewById(R.id.title);
                if (title != null && name.contentEquals(((TextView) title).getText())) {
                    return form.getChildAt(i);
                }
            }
        }
        // If no position yields a matching row, the test fails and names the missing issue.
        throw new AssertionError("the form has no issue " + name);
    }
}
