/*
 * Packs the three values of the code header that FirmwareLoader writes after the image: the start
 * field, the code size and the CRC. Each is stored as 4 little-endian bytes, 12 bytes in total,
 * and bits above 32 are dropped.
 */
package com.velraria.config;

public class FirmwareHeader {
	
	private long appStart;
	private long codeSize;
	private long crc;
	
	public FirmwareHeader(long appStart, long codeSize, long crc)
	{
		this.appStart = appStart;
		this.codeSize = codeSize;
		this.crc = crc;
	}

	public byte[] toBytes() {
		byte[] bytes = new byte[headerSize()];
		
		bytes[0] = (byte)((appStart >> 0) & 0xff);
		bytes[1] = (byte)((appStart >> 8) & 0xff);
		bytes[2] = (byte)((appStart >> 16) & 0xff);
		bytes[3] = (byte)((appStart >> 24) & 0xff);

		// Example: a code size of 0x58EC gives bytes EC 58 00 00.
		bytes[4] = (byte)((codeSize >> 0) & 0xff);
		bytes[5] = (byte)((codeSize >> 8) & 0xff);
		bytes[6] = (byte)((codeSize >> 16) & 0xff);
		bytes[7] = (byte)((codeSize >> 24) & 0xff);
		
		bytes[8] = (byte)((crc >> 0) & 0xff);
		bytes[9] = (byte)((crc >> 8) & 0xff);
		bytes[10] = (byte)((crc >> 16) & 0xff);
		bytes[11] = (byte)((crc >> 24) & 0xff);
		
		return bytes;
	}

	public static int headerSize() {
		return 12;
	}
}
