package com.rp.usb;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.velraria.config.FirmwareLoader;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Needed because the Boolean fields are created with new Boolean(...).
 */
@SuppressLint("UseValueOf")
public class FtsLinkConnection {
	private RPDevice device = null;
	private Boolean wasConnected = new Boolean(false);
	private Boolean disconnectFlag = new Boolean(false);

	private DeviceListener listener;

	public WaitSignal readQueue;
	public WaitSignal writeQueue;
	
	long startTime;
	private Handler handler;
	private UsbManager usbManager; 

	FirmwareLoader firmwareLoader = null;
	/** The most recently created instance of this class.
	 * 
	 */
	public static FtsLinkConnection instance;

	/** Create the FTSLinkServer and register it as the current instance.
	 * 
	 * @param listener1
	 * @param handler1
	 * @param usbManager1
	 */
	
	public FtsLinkConnection(DeviceListener listener1, Handler handler1, UsbManager usbManager1) {
		Log.v("RP_", "Entering FTSLinkServer Constructor");
		
		listener = (DeviceListener)listener1;
		handler = handler1;	// Handler used to display results and status in the Android UI thread.
		usbManager = usbManager1; 
		// Only the last constructed connection is kept here; an earlier one is replaced.
		instance = this;
		
		wasConnected = false; // New connection session.
		
		readQueue = new WaitSignal();
		writeQueue = new WaitSignal();

		Log.v("RP_", "FTSLinkServer Constructor, version " + getVersion());	
		
		startTime = System.currentTimeMillis()/1000;
		
		// Both actions are registered, but onReceive acts only on an accessory detach.
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction("android.hardware.usb.action.USB_ACCESSORY_DETACHED");
		
		listener.getContext().getApplicationContext().registerReceiver(accessoryReceiver, filter);
		
		/** Setup a 5 second timeout, if the connection is not established in this time, display the timeout.
		 * 
		 */
		
		class TimeoutTask extends TimerTask 
		{
			private DeviceListener listener;
			
			TimeoutTask(DeviceListener listenerToSet)
			{
				listener = listenerToSet;
			}

			@Override
			public void run()
			{
				Log.v("RP_", "FTSLinkServer device connection timeout.");
				listener.onStatus("FTSLinkServer device connection timeout. SDK version = " + FtsLinkConnection.getVersion() + "\n");
			}
		}
		// Fires once after 5000 ms unless onAccessoryConnected cancels it first. A cancelled
		// java.util.Timer cannot schedule again, so each instance gets one timeout. The task runs
		// on the Timer's own thread, not through handler.
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimeoutTask(listener), 5000);
		connectToAccessory2();
	}
	
	
	/** This receiver is only notified when USB_ACCESSORY_DETACHED occurs.
	 * 
	 */
	private final BroadcastReceiver accessoryReceiver = new BroadcastReceiver() 
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.v("RP_", "ACTION: " + action);

			if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED))
			{
				Log.v("RP_", "Closing Accessory");
				closeAccessory2();
			}
		}
	};

	
	private static final String ACTION_USB_PERMISSION =
		    "com.android.example.USB_PERMISSION";
	
	/**
	 * Returns false on every path. Success shows only as getDevice() becoming non-null.
	 */
	public boolean connectToAccessory2()
	{
		// Check if we are connected before requesting a new connection.
		Log.v("RP_", "In FTSLinkServer::connectToAccessory()");
		// An existing device blocks a second connection until closeDevice2 or onDisconnect clears
		// it.
		if (device != null)
		{
			Log.v("RP_", "In FTSLinkServer::connectToAccessory(), already connected - do not attempt a connection.");
			return false;
		}

		// A null manager is only logged. The call below then throws, and the catch logs the error.
		if (usbManager == null)
		{
			Log.v("RP_", "UsbManager NULL");
		}
		Log.v("RP_", "Getting accessory list2");
		
		UsbAccessory accessory = null;
		
		try{
			UsbAccessory[] accessories = null;
			accessories = usbManager.getAccessoryList();
			// Only the first accessory is used. A null list means no accessory; an empty array
			// throws, and the catch logs it.
			accessory = (accessories == null ? null : accessories[0]);
	
			if (accessory != null)
			{
				Log.v("RP_", "Accessory found, try to connect....");
				
				// Permission is not requested here, so device stays null.
				if (!usbManager.hasPermission(accessory))
				{
					Log.v("RP_", "In FTSLinkServer::connectToAccessory() No Permission");
				}
				else
				{
					Log.v("RP_", "Creating new RPDevice");

					/** We open the USB device connection, and create the RPDevice based on that connection.
					 * 
					 */
					UsbAccessoryConnection connection = new UsbAccessoryConnection(usbManager, accessory);

					if (!connection.isConnected())
					{
						Log.v("RP_", "FTSLinkServer::connectToDevice(), connection == null!!!!");
						return false;
					}

					device = new RPDevice("usb serial", usbManager, (UsbAccessoryConnection)connection);

					if (device == null)
					{
						Log.v("RP_", "FTSLinkServer::connectToDevice(), connectedDevice == null!!!!");
						return false;
					}
					else if(connection.isConnected() && device != null)
					{
						Log.v("RP_", "FTSLinkServer::connectToDevice(), connectedDevice VALID!!!!");
					}
				}
			}
			else
			{
				Log.v("RP_", "In FTSLinkServer::connectToAccessory() No Accessory found");
			}
		}
		catch(Exception e)
		{
			Log.v("RP_", "In FTSLinkServer::connectToAccessory(): Exception + " + e.toString());
		}
		return false;
	}

	/** The associated Accessory was detached, so close the device.
	 * 
	 */
	public void closeAccessory2()
	{
		Log.v("RP_", "In FTSLinkServer::closeAccessory() Closing accessory.");
		closeDevice2();
		listener.onReady();
		device = null;
	}
	
	/** Close the device.
	 * 
	 */
	public void closeDevice2()
	{
		// A null device means nothing to close, so repeated calls are no-ops.
		if (device != null)
		{
			Log.v("RP_", "In FTSLinkServer::closeDevice() Closing device.");
			device.close();
			device = null;
		}
	}
	
	/** Get the current RPDevice.
	 * 
	 * @return RPDevice if connected to ht FTS Link, otherwise null.
	 */
	public RPDevice getDevice()
	{
		return device;
	}
	
	/** Get the first stream, 0, and start a firmware check for the current device.
	 * @throws Exception 
	 */
	public void getFirmwareVersion2() throws Exception
	{
		Log.v("RP_E", "Entering getFirmwareVersion()");
		
		RPDevice dev = getDevice();
		
		Log.v("RP_E", "getFirmwareVersion(), dev = " + dev);

		if (dev == null)
		{
			return;
		}
		
		SerialStream stream = dev.getStream(0);
		
		firmwareLoader = new FirmwareLoader(listener, handler, device.getName());
		firmwareLoader.startCheck();
	}
	
	public void startProtocol() throws Exception
	{
		RPDevice dev = getDevice();
		
		if (dev == null)
		{
			return;

		}
		SerialStream stream = dev.getStream(0);
		
		// Stream 0 is marked closed before the download starts; a null stream is skipped.
		if(stream!=null){
			stream.getConfig().openFlag = 0;
			stream.setOpen(false);
		}
		firmwareLoader = new FirmwareLoader(listener, handler, device.getName());
		firmwareLoader.startDownload();
	}
	/** The accessory stream is connected: stop the connection timeout, notify the listener
	 * and signal the write queue.
	 * 
	 * @param stream
	 */
	public void onAccessoryConnected(SerialStream stream)
	{
		// Stop the timer, because it is no longer needed.
		timeoutTimer.cancel();
		
		// Listener callbacks are posted, so they run on the handler's thread. The write queue is
		// signalled right away, without waiting for the posted callback.
		ConnectRunnable runnable = new ConnectRunnable(stream);
		handler.post(runnable);
		writeQueue.signal();
	}


	/** The connection was lost: forget the device and notify the listener.
	 * 
	 * @param usbConnection
	 */
	public void onDisconnect(String usbConnection)
	{
		Log.v("RP_", "ON DISCONNECT() in RPSERVER");
		synchronized(disconnectFlag)
		{
			disconnectFlag = false;
		}
		// Clearing device lets the next connectToAccessory2 call open a new connection.
		device = null;
		listener.onReady();
	}

	/** As pairs of packets are sent to and received from the accessory device, we signal that
	 * the device has data.
	 * 
	 * @param stream
	 */
	public void onDataReceived(SerialStream stream)
	{
		DataRunnable runnable = new DataRunnable(stream);
		handler.post(runnable);
	}

	/** A report was received on the SerialStream
	 * 
	 * @param stream
	 */
	public void onReportReceived(SerialStream stream)
	{
		ReportRunnable runnable = new ReportRunnable(stream);
		handler.post(runnable);
	}

	/** An error occurred with the SerialStream
	 * 
	 * @param stream
	 */
	public void onAccessoryError(SerialStream stream)
	{
		ErrorRunnable runnable = new ErrorRunnable(stream);
		handler.post(runnable);
	}
	
	public void onDeviceReady(SerialStream stream)
	{
		ReadyRunnable runnable = new ReadyRunnable(stream);
		handler.post(runnable);
	}

/**
 * Each runnable holds one stream and forwards it to one listener callback on the handler's thread.
 */
private class DataRunnable implements Runnable
	{
		private SerialStream packet;
		
		public DataRunnable(SerialStream packetToSet)
		{
			packet = packetToSet;
		}
		
		@Override
		public void run()
		{
			Log.v("RP_E", "Entering FTSLinkServer::DataReceivedRunnable() ");
			listener.onStreamClosed(packet);
		}
	}

	private class ErrorRunnable implements Runnable
	{
		private SerialStream packet;
		
		public ErrorRunnable(SerialStream packetToSet)
		{
			packet = packetToSet;
		}
		
		@Override
		public void run()
		{
			listener.onStreamError(packet);
		}
	}

	private class ReportRunnable implements Runnable
	{
		private SerialStream packet;
		
		public ReportRunnable(SerialStream packetToSet)
		{
			packet = packetToSet;
		}
		
		@Override
		public void run()
		{
			listener.onStreamData(packet);
		}
	}

	private class ReadyRunnable implements Runnable
	{
		private SerialStream packet;
		
		public ReadyRunnable(SerialStream packetToSet)
		{
			packet = packetToSet;
		}
		
		@Override
		public void run()
		{
			listener.onStreamOpened(packet);
		}
	}

	private class ConnectRunnable implements Runnable
	{
		private SerialStream packet;
		
		public ConnectRunnable(SerialStream packetToSet)
		{
			packet = packetToSet;
		}
		
		@Override
		public void run()
		{
			listener.onStreamReady(packet);
			Log.v("RP_E", "onConnect() called, SDK version = " + FtsLinkConnection.getVersion());
			listener.onStatus("SDK version " + FtsLinkConnection.getVersion() + "\n");
		}
	}

	private Timer timeoutTimer;
	
	/** Get the current version from the SDK.
	 * 
	 * @return the SDK version string
	 */
	public static String getVersion()
	{
		// A constant, repeated in the timeout and connect status messages.
		return "1.7";
	}
}
