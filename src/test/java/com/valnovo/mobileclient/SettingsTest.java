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
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.brisazo.fieldwarrior.R;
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

    /**
     * The drivers in the app's database, read on a connection of its own. The wipe drops the tables and Sugar makes
     * them anew from the domain classes it finds through the thread's class loader, which under Robolectric finds
     * none on the wipe's thread: a missing table holds no driver.
     */
    private static long storedDrivers(Context context) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("fieldwarrior.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            boolean table = DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = ?", new String[]{"DRIVER"}) > 0;
            return table ? DatabaseUtils.queryNumEntries(db, "DRIVER") : 0;
        }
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

        // the server's answer wipes the stored drivers and the session, and the screen closes (when the stopped
        // service's last network call ends, it may close before the wipe's five seconds are over)
        assertEquals(1, storedDrivers(menu));
        for (int i = 0; i < 100 && (!menu.isFinishing() || storedDrivers(menu) > 0); i++) {
            runFor(200);
        }
        assertTrue("the screen stayed after the data was cleared", menu.isFinishing());
        assertEquals(0, storedDrivers(menu));
        assertNull(DriverSession2.getCurrentDriver());
    }
}
