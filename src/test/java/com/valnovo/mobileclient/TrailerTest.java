/*
 * Hitches and then unhitches a trailer through drawer rows, checking the requests sent to the
 * server and the driver session's car. The hitch picks the trailer in the dialog's dropdown,
 * confirms, and waits for the hitch request. The trailer log id the car then holds must appear in
 * the unhitch request, so the hitch has to complete before the unhitch starts.
 */
package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.arguments;
import static com.valnovo.mobileclient.AppStartTest.awaitRequest;
import static com.valnovo.mobileclient.AppStartTest.clickDrawerRow;
import static com.valnovo.mobileclient.AppStartTest.confirmInfoDialogs;
import static com.valnovo.mobileclient.AppStartTest.runFor;
import static com.valnovo.mobileclient.AppStartTest.saveScreen;
import static com.valnovo.mobileclient.AppStartTest.startAndLogIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.view.StandardDropDown;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** J24: Trailer 201 is hitched to Truck 101 from the drawer and unhitched again; the server gets both requests whole. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrailerTest {

    @Test
    public void trailerHitchedAndUnhitched() throws Exception {
        Activity menu = startAndLogIn();

        clickDrawerRow(menu, menu.getString(R.string.hitch_trailer));
        runFor(1000);
        // The hitch dialog is taken as the latest dialog Robolectric recorded, so no other dialog
        // may open between the drawer click and this line.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((StandardDropDown) dialog.findViewById(R.id.dialog_hitch_trailer_dropdown)).setSelection("Trailer 201");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // session, trailer, time, latitude, longitude, truck, trailer id
        String[] hitch = arguments(awaitRequest("GPS.ANDROID_HITCHTRAILER", "Trailer 201", "101", "201"));
        assertEquals(7, hitch.length);
        Car truck = DriverSession2.getCurrentDriver().getCar();
        // The log id is filled in after the request goes out. The loop checks up to 50 times with
        // 100 ms runs of the app, about five seconds.
        for (int i = 0; i < 50 && truck.getTrailerLogId().isEmpty(); i++) {
            runFor(100);
        }
        String log = truck.getTrailerLogId();
        assertEquals("Trailer 201", truck.getHitchedTrailer().getName());
        saveScreen(menu, "trailer-hitched");
        // Dialogs left by the hitch are dismissed before the next drawer row is clicked.
        confirmInfoDialogs();

        clickDrawerRow(menu, menu.getString(R.string.unhitch_trailer_preference));
        // session, trailer log, time, latitude, longitude, truck
        String[] unhitch = arguments(awaitRequest("GPS.ANDROID_UNHITCHTRAILER", log, "101"));
        assertEquals(6, unhitch.length);
        saveScreen(menu, "trailer-unhitched");
        assertNull(DriverSession2.getCurrentDriver().getCar().getHitchedTrailer());
    }
}
