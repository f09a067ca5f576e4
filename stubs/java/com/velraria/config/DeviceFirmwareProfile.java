package com.velraria.config;

/**
 * Stand-in for the board the loader flashes, whose firmware image (2.0.760, 61308 bytes, the
 * version and size the service checks the cable's report and the upload progress against) is the
 * cable maker's and is not in the tree: the image here is a plain placeholder of that size, its
 * version text "Ver 2.0.760" first, then a counting pattern, as the hex text getImageBytes decodes.
 */
public class DeviceFirmwareProfile extends FirmwareConfig {

	public DeviceFirmwareProfile() {
		versionString = "Ver 2.0.760";
		codeSize = 61308;
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < codeSize; i++) {
			int b = i < versionString.length() ? versionString.charAt(i) : i & 0xFF;
			hex.append(String.format("%02X", b));
		}
		hexPartA = hex.toString();
	}
}
