/*
 * Serializes serial port settings to a fixed 21-byte layout: single-byte fields in declaration
 * order, with the baud rate as four little-endian bytes at offsets 4 to 7.
 */
package com.rp.usb;

public class PortConfig {
	byte[] buffer = null;

	public byte mode = 0;
	public byte parity = 0;
	public byte stopBits = 0;
	public byte dataBits = 3;
	public int baudRate = 9600; // 4 BYTES
	public byte flowControl = 0;
	public byte txTimeout = 0;
	public byte rxTimeout = 0;
	public byte xonChar = 0;
	public byte xoffChar = 0;
	public byte packetSize = 62;
	public byte reserved0 = 0;
	public byte reserved1 = 0;
	public byte reserved2 = 0;
	public byte reserved3 = 0;
	public byte reserved4 = 0;
	public byte reserved5 = 0;
	public byte openFlag = 1;

	public PortConfig() {
		buffer = new byte[21];
	}

	/**
	 * Writes into the one buffer allocated by the constructor, so every call returns the same
	 * array and overwrites what an earlier call returned.
	 */
	public byte[] toBytes() {
		buffer[0] = mode;
		buffer[1] = parity;
		buffer[2] = stopBits;
		buffer[3] = dataBits;
		// For example, 9600 is 0x2580, which gives the bytes 0x80, 0x25, 0x00 and 0x00.
		buffer[4] = (byte) ((baudRate >> 0) & 0xFF);
		buffer[5] = (byte) ((baudRate >> 8) & 0xFF);
		buffer[6] = (byte) ((baudRate >> 16) & 0xFF);
		buffer[7] = (byte) ((baudRate >> 24) & 0xFF);

		buffer[8] = flowControl;
		buffer[9] = txTimeout;
		buffer[10] = rxTimeout;
		buffer[11] = xonChar;
		buffer[12] = xoffChar;
		buffer[13] = packetSize;
		buffer[14] = reserved0;
		buffer[15] = reserved1;
		buffer[16] = reserved2;
		buffer[17] = reserved3;
		buffer[18] = reserved4;
		buffer[19] = reserved5;
		buffer[20] = openFlag;

		return buffer;
	}

};
