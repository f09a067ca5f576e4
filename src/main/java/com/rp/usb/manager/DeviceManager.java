/*
 * Gives device threads a static entry point that reads FtsLinkConnection.instance at each call and
 * forwards to it, so events reach whichever connection exists at that moment. The forwarding goes
 * to differently named callbacks: stream ready to onReportReceived, status to onAccessoryError,
 * and window open to onDeviceReady. Two WaitSignal objects coordinate threads: the public signal,
 * and the private opened signal. notifyStreamOpened signals opened, and ResetController resets it
 * and waits on it.
 */
package com.rp.usb.manager;

import android.util.Log;

import com.rp.usb.FtsLinkConnection;
import com.rp.usb.RPDevice;
import com.rp.usb.SerialStream;
import com.rp.usb.WaitSignal;

/**
 * Static link between the device threads and the current FtsLinkConnection: gives the threads
 * the open device and forwards their stream events to the connection, which posts them to its
 * listener. With no connection or no device, getDevice returns null and events are dropped.
 */
public class DeviceManager {

	/** Reset when a packet is queued, signalled when data arrives from the device. */
	public static final WaitSignal signal = new WaitSignal();

	/**
	 * Signalled by notifyStreamOpened, reset only by ResetController.reset, and waited on only by
	 * waitForReboot.
	 */
	private static final WaitSignal opened = new WaitSignal();

	private DeviceManager() {
	}

	public static RPDevice getDevice() {
		// The instance is read once into a local, so a concurrent change between the null check
		// and the call cannot cause a null dereference.
		FtsLinkConnection connection = FtsLinkConnection.instance;
		return connection == null ? null : connection.getDevice();
	}

	/** Opens the accessory again after the device rebooted: the old device is closed first. */
	public static void reconnect() {
		FtsLinkConnection connection = FtsLinkConnection.instance;
		if (connection != null) {
			// The old device is closed before the new connect. With no connection, nothing
			// happens.
			connection.closeDevice2();
			connection.connectToAccessory2();
		}
	}

	/**
	 * Called when a closed device's threads have ended. A device opened since then is kept.
	 */
	public static void removeDevice(String name) {
		Log.v("RP_", "DeviceManager: device " + name + " removed");
		FtsLinkConnection connection = FtsLinkConnection.instance;
		// A null device is the test for a disconnect. For example, if the threads of device A end
		// after device B opened, getDevice returns B and onDisconnect is skipped.
		if (connection != null && connection.getDevice() == null)
			connection.onDisconnect(name);
	}

	/** The device answered the port discover and stream 0 exists. */
	public static void notifyStreamOpened(SerialStream stream) {
		// Signalled before the connection check, so a waitForReboot wakes even when no connection
		// exists.
		opened.signal();
		FtsLinkConnection connection = FtsLinkConnection.instance;
		if (connection != null)
			connection.onAccessoryConnected(stream);
	}

	public static void notifyDataReceived(SerialStream stream) {
		FtsLinkConnection connection = FtsLinkConnection.instance;
		if (connection != null)
			connection.onDataReceived(stream);
	}

	/** The device acknowledged sent data. */
	public static void notifyStreamReady(SerialStream stream) {
		FtsLinkConnection connection = FtsLinkConnection.instance;
		if (connection != null)
			connection.onReportReceived(stream);
	}

	/** A port status was received. */
	public static void notifyStatusChanged(SerialStream stream) {
		FtsLinkConnection connection = FtsLinkConnection.instance;
		if (connection != null)
			connection.onAccessoryError(stream);
	}

	/** The send window of the device is full again. */
	public static void notifyWindowOpen(SerialStream stream) {
		FtsLinkConnection connection = FtsLinkConnection.instance;
		if (connection != null)
			connection.onDeviceReady(stream);
	}

	/**
	 * Waits for the device to come back after a reboot, which a command packet requests while the
	 * device is still open; reconnect then opens it again.
	 */
	public static class ResetController {

		public static void reset() {
			// Should run before the reboot is requested, so that the wait depends on a
			// notifyStreamOpened that comes after this call.
			opened.reset();
		}

		/** Returns whether the device opened its stream again within the time. */
		public static boolean waitForReboot(int timeoutMillis) {
			// Waits on opened for the given milliseconds and returns the WaitSignal result. It
			// does not reconnect; callers use reconnect for that.
			return opened.awaitTimeout(timeoutMillis);
		}
	}
}
