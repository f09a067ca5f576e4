/*
 * Changes the current vehicle through the drawer. The drawer row starts the vehicle list as an
 * AppBarActivity_, which the test builds itself from the captured intent. The test then finds
 * Truck 102's row, selects it and confirms with OK. The server request naming the new vehicle is
 * awaited before the session is checked, and the checks after that use the menu activity from
 * login.
 */
package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.awaitRequest;
import static com.valnovo.mobileclient.AppStartTest.awaitView;
import static com.valnovo.mobileclient.AppStartTest.clickDrawerRow;
import static com.valnovo.mobileclient.AppStartTest.runFor;
import static com.valnovo.mobileclient.AppStartTest.saveScreen;
import static com.valnovo.mobileclient.AppStartTest.startAndLogIn;
import static com.valnovo.mobileclient.AppStartTest.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.activity.AppBarActivity_;
import com.valnovo.mobileclient.session.DriverSession2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J23: jsmith, whose access forces the car list, changes from Truck 101 to Truck 102 through the drawer's "Change vehicle". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VehicleChangeTest {

    @Test
    public void truck102ChosenFromTheList() throws Exception {
        Activity menu = startAndLogIn();

        // the list opens on its own screen (the narrow screen's form of it)
        clickDrawerRow(menu, menu.getString(R.string.change_vehicle_preference));
        // Robolectric records started activities without launching them. The intent is taken here,
        // and the list activity is created from it with setup.
        Intent open = waitForStartedActivity(menu.getApplication(), AppBarActivity_.class);
        assertNotNull("the vehicle list did not open", open);
        Activity list = Robolectric.buildActivity(AppBarActivity_.class, open).setup().get();
        // awaitView returns the view showing the text, which can be a label inside the row rather
        // than the row itself.
        View row = awaitView(list, "Truck 102");
        saveScreen(list, "vehicle-list");
        // Climbs from that view to the RecyclerView's direct child, the item view that takes the
        // click.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Half a second of running lets the selection take effect before OK is pressed.
        runFor(500);
        list.findViewById(R.id.button_ok).performClick();

        awaitRequest("GPS.fw_setvehicle", "102", "C");
        runFor(2000);
        saveScreen(menu, "vehicle-changed");
        assertEquals("Truck 102", DriverSession2.getCurrentDriver().getCarName());
    }
}
