package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.awaitRequest;
import static com.valnovo.mobileclient.AppStartTest.clickDrawerRow;
import static com.valnovo.mobileclient.AppStartTest.confirmInfoDialogs;
import static com.valnovo.mobileclient.AppStartTest.findShown;
import static com.valnovo.mobileclient.AppStartTest.findView;
import static com.valnovo.mobileclient.AppStartTest.runFor;
import static com.valnovo.mobileclient.AppStartTest.saveScreen;
import static com.valnovo.mobileclient.AppStartTest.startAndLogIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.brisazo.fieldwarrior.R;
import com.orm.SugarRecord;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.session.DriverSession2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J27: the settings show the session, driver and truck; the app's data is cleared from the data management (jsmith may) and the server told; its answer wipes them and closes the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private static void assertRow(View root, int id, String value) {
        assertNotNull("row without " + value, findView(findShown(root, id), value));
    }

    @Test
    public void settingsRowsFilledAndAppDataCleared() throws Exception {
        Activity menu = startAndLogIn();
        String session = DriverSession2.getSessionId();

        clickDrawerRow(menu, menu.getString(R.string.settings));
        runFor(1000);
        View root = menu.getWindow().getDecorView();
        assertRow(root, R.id.session_id_field, session);
        assertRow(root, R.id.driver_id_field, "jsmith");
        assertRow(root, R.id.carIDView, "Truck 101");
        saveScreen(menu, "settings");

        findShown(root, R.id.data_management).findViewById(R.id.horizontal_contener).performClick();
        runFor(1000);
        findShown(root, R.id.clear_app_data).findViewById(R.id.horizontal_contener).performClick();
        runFor(500);
        confirmInfoDialogs();
        awaitRequest("GPS.ANDROID_CLEARAPPDATA", session);

        // the server's answer wipes the stored drivers and the session, and the screen closes
        assertEquals(1, SugarRecord.count(Driver.class));
        for (int i = 0; i < 100 && !menu.isFinishing(); i++) {
            runFor(200);
        }
        assertTrue("the screen stayed after the data was cleared", menu.isFinishing());
        // the tables are dropped and made anew from the domain classes Sugar finds through the thread's class loader,
        // which on the wipe's thread under Robolectric finds none: then no table answers the count (-1)
        assertTrue("a driver is still stored", SugarRecord.count(Driver.class) < 1);
        assertNull(DriverSession2.getCurrentDriver());
    }
}
