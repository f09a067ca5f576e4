/*
 * Declares the callbacks for stream lifecycle, data, status, configuration and error events, plus
 * a getter that supplies an Android Context.
 */
package com.rp.usb;

import android.content.Context;

public interface DeviceListener {
	public Context getContext();

	public void onReady();

	public void onStreamOpened(SerialStream stream);

	public void onStreamClosed(SerialStream stream);

	public void onStreamError(SerialStream stream);

	public void onDeviceError(String errorMessage);

	public void onStreamData(SerialStream stream);

	public void onStatus(String portName);

	public void onConfigChanged(boolean isOpen);

	public void onStreamReady(SerialStream rpSerialStream);

}
