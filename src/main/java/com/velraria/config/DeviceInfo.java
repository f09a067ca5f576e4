/*
 * Sets only boardName; every other field keeps what FirmwareConfig's construction gives it.
 */
package com.velraria.config;

/**
 * A further board kind the loader lists; it shares the layout of FirmwareConfig.
 */
public class DeviceInfo extends FirmwareConfig {

	public DeviceInfo() {
		boardName = "DeviceInfo";
	}
}
