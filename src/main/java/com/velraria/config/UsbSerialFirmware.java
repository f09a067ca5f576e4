/*
 * Sets boardId and boardName to the same text; the remaining fields keep what FirmwareConfig's
 * construction gives them.
 */
package com.velraria.config;

/**
 * A further board kind the loader lists: the one matched by the name the connection gives its
 * device ("usb serial"), with the layout of FirmwareConfig.
 */
public class UsbSerialFirmware extends FirmwareConfig {

	public UsbSerialFirmware() {
		boardId = "usb serial";
		boardName = "usb serial";
	}
}
