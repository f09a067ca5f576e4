package com.velraria.config;

/**
 * The board the loader flashes: the embedded firmware 2.0.760 with its 61308-byte image, the
 * version and size the service checks the cable's report and the upload progress against.
 */
public class DeviceFirmwareProfile extends FirmwareConfig {

	public DeviceFirmwareProfile() {
		versionString = "Ver 2.0.760";
		codeSize = 61308;
	}
}
