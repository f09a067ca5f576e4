/*
 * Unpacks a 13-byte port status report into one signed byte field per value and prints the values
 * comma-separated.
 */
package com.rp.usb;

public class PortStatus {
	byte[] buffer = null;

	public PortStatus() {
		buffer = new byte[13];
	}

	public byte state = 0;
	public byte ctsLine = 0;
	public byte dsrLine = 0;
	public byte ringLine = 0;
	public byte rxBufferCount = 0;
	public byte txBufferCount = 0;
	public byte errorFlags = 0;
	public byte breakFlag = 0;
	public byte rxBytes = 0;
	public byte txBytes = 0;
	public byte droppedBytes = 0;
	public byte overrunCount = 0;
	public byte framingErrors = 0;

	/**
	 * Copies data[0] to data[12] in field order and ignores any extra bytes. A shorter array
	 * throws ArrayIndexOutOfBoundsException after the earlier fields are already set. The device
	 * reader passes bytes 1 to 13 of a status packet here.
	 */
	public void parse(byte[] data) {
		state = data[0];
		ctsLine = data[1];
		dsrLine = data[2];
		ringLine = data[3];
		rxBufferCount = data[4];
		txBufferCount = data[5];
		errorFlags = data[6];
		breakFlag = data[7];
		rxBytes = data[8];
		txBytes = data[9];
		droppedBytes = data[10];
		overrunCount = data[11];
		framingErrors = data[12];
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Port Status: ");
		sb.append(state);
		sb.append(",");
		sb.append(ctsLine);
		sb.append(",");
		sb.append(dsrLine);
		sb.append(",");
		sb.append(ringLine);
		sb.append(",");
		sb.append(rxBufferCount);
		sb.append(",");
		sb.append(txBufferCount);
		sb.append(",");
		sb.append(errorFlags);
		sb.append(",");
		sb.append(breakFlag);
		sb.append(",");
		sb.append(rxBytes);
		sb.append(",");
		sb.append(txBytes);
		sb.append(",");
		sb.append(droppedBytes);
		sb.append(",");
		sb.append(overrunCount);
		sb.append(",");
		sb.append(framingErrors);
		return sb.toString();
	}

}
