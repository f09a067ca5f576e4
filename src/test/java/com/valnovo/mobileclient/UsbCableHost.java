/*
 * Replaces Android's USB manager under Robolectric with one backed by a separate Java process that
 * plays the cable. plugIn launches that process, reads its UDP port from the first printed line,
 * and starts a thread that collects its "CABLE " lines. It then registers the accessory, delivers
 * the attach intent to UsbActivity, and broadcasts a USB charging battery state. openAccessory,
 * called when the app opens the accessory, connects a loopback UDP channel to the stored port, so
 * plugIn must run first. awaitCable polls the collected lines while letting the app run.
 */
package com.valnovo.mobileclient;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.ParcelFileDescriptor;

import com.valnovo.mobileclient.activity.StartActivity_;
import com.valnovo.mobileclient.activity.UsbActivity;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone's USB port under Robolectric, for the FTS-Link cable stand-in (stubs/cable/FtsCable.java,
 * a program run beside the app): plugIn starts the cable, attaches it as the USB accessory, lets
 * Android open UsbActivity for it as the accessory's intent filter asks, and reports the charge
 * the cable brings; openAccessory hands the app, as the accessory's file descriptor, a UDP socket
 * connected to the cable, one datagram a USB transfer. A test class using it names it in
 * {@code @Config(shadows = UsbCableHost.class)}.
 */
@Implements(UsbManager.class)
public class UsbCableHost extends ShadowUsbManager {

    /**
     * Static, so openAccessory, which Robolectric calls on the shadow instance, reaches what
     * plugIn set. A second plugIn replaces these values.
     */
    private static Process cable;
    private static int cablePort;
    /**
     * Synchronized because the reader thread adds while the test thread reads. Iterating still
     * needs the explicit lock that awaitCable takes.
     */
    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        try {
            // Each open makes a new connected datagram channel. Each write sends one datagram and
            // each read returns one datagram, which maps one USB transfer to one datagram.
            DatagramChannel end = DatagramChannel.open();
            end.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), cablePort));
            // getDeclaredField searches only the channel's runtime class, so the field named fd
            // must be declared on that class itself, not inherited.
            Field fd = end.getClass().getDeclaredField("fd");
            fd.setAccessible(true);
            return new AccessoryFile(end, (FileDescriptor) fd.get(end));
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("the cable cannot be reached", e);
        }
    }

    /** The accessory's file: the descriptor of the socket, which it keeps open while the app uses it. */
    private static class AccessoryFile extends ParcelFileDescriptor {
        private final DatagramChannel end;
        private final FileDescriptor fd;

        AccessoryFile(DatagramChannel end, FileDescriptor fd) {
            super(fd);
            this.end = end;
            this.fd = fd;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            // Returns the socket's descriptor, so streams the app builds on this file read and
            // write the UDP channel.
            return fd;
        }

        @Override
        public void close() {
            // the app closes its streams on the descriptor first, which closes the socket
        }
    }

    /**
     * Plugs in the cable, started with the given replacements of its data file's lines
     * (key=value): the accessory appears, Android grants the app its use and starts UsbActivity
     * with USB_ACCESSORY_ATTACHED in the app's task, and the battery starts charging from it.
     */
    static void plugIn(Application app, String... cableData) throws Exception {
        // Runs the cable's source file with the java launcher, on port 0 so it picks a free port,
        // with the default data file. Each cableData entry is a key=value argument that overrides
        // a line of that file. The paths are relative, so the tests must run from the project
        // root.
        List<String> command = new ArrayList<>(List.of("java", "stubs/cable/FtsCable.java", "0", "stubs/cable/cable-data.txt"));
        command.addAll(List.of(cableData));
        // Error output is merged into standard output, so messages from a failing cable reach the
        // same reader and get printed.
        cable = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(cable.getInputStream()));
        String line = out.readLine();
        cablePort = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
        events.clear();
        Thread reader = new Thread(() -> {
            try {
                // Every line is echoed to the test output. Only lines with the "CABLE " prefix are
                // kept, with the six-character prefix cut off, so "CABLE port open" becomes "port
                // open".
                for (String event; (event = out.readLine()) != null; ) {
                    System.out.println(event);
                    if (event.startsWith("CABLE ")) {
                        events.add(event.substring(6));
                    }
                }
            } catch (IOException ended) {
                // the cable was unplugged
            }
        });
        // A daemon thread does not keep the JVM alive once the tests end, and the shutdown hook
        // ends the cable process at that point.
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(cable::destroy));

        // The accessory feature is declared so that code checking the package manager for it sees
        // USB accessory support.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_ACCESSORY, true);
        // The serial 4630000101 matches the value UsbCableTest expects as the engine cache's ESN.
        UsbAccessory accessory = new UsbAccessory("FTS", "FTS-Link", "FTS-Link cable", "1.0", null, "4630000101");
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        ShadowUsbManager host = shadowOf(usb);
        // The accessory is attached and its permission granted up front, so the app's lookup finds
        // it without a permission request.
        host.setAttachedUsbAccessory(accessory);
        host.grantPermission(accessory);

        // The attach intent is addressed to UsbActivity directly, with the accessory in
        // EXTRA_ACCESSORY.
        Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                .setClass(app, UsbActivity.class).putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
        ActivityController<UsbActivity> usbScreen = Robolectric.buildActivity(UsbActivity.class, attached);
        // Marking the activity as not the task root makes it appear inside the app's running task.
        // This is the case the assert below checks: the activity must not open the start screen
        // again.
        shadowOf(usbScreen.get()).setIsTaskRoot(false);
        usbScreen.setup();
        // the app runs, so UsbActivity opened no second start screen
        Intent started = shadowOf(app).peekNextStartedActivity();
        // peekNextStartedActivity gives null when nothing was started. Only a started
        // StartActivity_ fails the assert.
        assertFalse(started != null && StartActivity_.class.getName().equals(started.getComponent().getClassName()));
        // The USB screen is paused, stopped and destroyed, so it does not stay resumed over the
        // menu the test goes on using.
        usbScreen.pause().stop().destroy();

        // Sent sticky, so receivers registered later still get this state: level 80 of 100,
        // plugged into USB.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
    }

    /** Runs the app until the cable printed an event starting with the text; returns it. */
    static String awaitCable(String event) throws InterruptedException {
        // Polls up to 600 times with 100 ms runs of the app, about a minute, matching each
        // collected event by prefix. The first match is returned, even one reported earlier in the
        // run.
        for (int i = 0; i < 600; i++) {
            synchronized (events) {
                for (String e : events) {
                    if (e.startsWith(event)) {
                        return e;
                    }
                }
            }
            AppStartTest.runFor(100);
        }
        throw new AssertionError("the cable did not report " + event + "; it reported " + events);
    }
}
