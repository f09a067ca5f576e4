/*
 * Drives the messaging screen end to end through the AppStartTest helpers. It waits for the
 * periodic status exchange that brings a dispatcher's message, then opens the message list and
 * sends one typed message and one picked from the chips. Each send is checked in two places: first
 * as a GPS.android_insertmessage request reaching the server with the text, then as a row in the
 * same recycler view. The order of click, awaitRequest and runFor therefore matters.
 */
package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.awaitRequest;
import static com.valnovo.mobileclient.AppStartTest.awaitView;
import static com.valnovo.mobileclient.AppStartTest.clickText;
import static com.valnovo.mobileclient.AppStartTest.confirmInfoDialogs;
import static com.valnovo.mobileclient.AppStartTest.findView;
import static com.valnovo.mobileclient.AppStartTest.runFor;
import static com.valnovo.mobileclient.AppStartTest.saveScreen;
import static com.valnovo.mobileclient.AppStartTest.startAndLogIn;
import static com.valnovo.mobileclient.AppStartTest.type;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import com.brisazo.fieldwarrior.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J21 messaging from the start: the dispatcher's message the stand-in holds is listed, a typed
 * message and a canned one are sent and shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest {

    @Test
    public void receivedListedTypedAndCannedSent() throws Exception {
        Activity menu = startAndLogIn();
        // the server's notice of new messages (!N, on the periodic status every 60 s) brings the
        // dispatcher's message, which the app confirms
        AppStartTest.awaitPeriodicRequest("GPS.android_message_received", "9001");
        // A further second of run time lets the message confirmed above be stored before the list
        // is opened.
        runFor(1000);

        menu.findViewById(R.id.toolbar_message_button).performClick();
        runFor(2000);
        // Opening the screen can raise info dialogs, so they are dismissed before any view on the
        // message screen is used.
        confirmInfoDialogs();
        // The list is looked up once and reused for every later findView, so each sent message
        // must appear in this same view.
        View messages = menu.findViewById(R.id.recycler_view);
        awaitView(menu, "Please call dispatch when loaded");
        assertNotNull(findView(messages, "Dana Dispatcher"));

        type(menu.findViewById(R.id.message_send_box), "Loaded at dock 4");
        menu.findViewById(R.id.send_image_view).performClick();
        // The request is awaited before the row is checked, so a message that only shows locally
        // without reaching the server fails here.
        awaitRequest("GPS.android_insertmessage", "Loaded at dock 4");
        runFor(1000);
        assertNotNull(findView(messages, "Loaded at dock 4"));

        // a canned message picked from the chips fills the input and is sent as typed
        clickText(menu, "On my way");
        // The chip only fills the input, so the same send button is still needed to send it.
        menu.findViewById(R.id.send_image_view).performClick();
        awaitRequest("GPS.android_insertmessage", "On my way");
        runFor(1000);
        assertNotNull(findView(messages, "On my way"));
        saveScreen(menu, "messages");
    }
}
