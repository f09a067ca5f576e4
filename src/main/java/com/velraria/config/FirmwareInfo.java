package com.velraria.config;

/**
 * Per-board firmware description used by the loader to match a USB id and flash an image.
 */
public interface FirmwareInfo
{
	/**
	 * Returns the vid:pid of this firmware's board.
	 * @return The usb id.
	 */
	public String getUsbId();
	
	/**
	 * Returns the version string of this firmware.
	 * @return The version string.
	 */
	public String getVersionString();
	
	/**
	 * Returns the start address of this firmware.
	 * @return The start address.
	 */
	public long getCodeStart();

	/**
	 * Returns the size in bytes of this firmware.
	 * @return The size in bytes of this firmware.
	 */
	public int getCodeSize();
	
	/**
	 * Returns the bootloader size, also used as the flash erase step.
	 * @return The bootloader size in bytes.
	 */
	public long getBootSize();
	
	/**
	 * Returns the address at which the AppCodeHeader is written.
	 * @return The AppCodeHeader address.
	 */
	public long getFlashEnd();

	/**
	 * Returns the value written as the first field of the AppCodeHeader.
	 * 
	 * @return The first AppCodeHeader value.
	 */
	public long getAppEnd();
	
	/**
	 * Returns an array with the firmware's image.
	 * @return An array with the firmware's image.
	 */
	public byte[] getImageBytes();
	
	/**
	 * Returns the name of this board.
	 * @return The name of this board.
	 */
	public String getBoardName();
}
