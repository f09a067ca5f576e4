/*
 * Holds one command packet: a command byte, a length and an optional payload. It is built either
 * from separate fields or from raw bytes laid out as command, length, then payload.
 */
package com.velraria.config;

public class Packet {
	
	byte command;
	int length;
	byte[] payload;

	public Packet(byte command, int length, byte[] payload) {
		this.command = command;
		this.length = length;
		this.payload = payload;
	}

	public Packet(byte[] header) {
		this.command = header[0];
		// The length is read from a single signed byte, so values above 127 come back negative.
		this.length = header[1];
		
		if (header.length == 2) {
			this.payload = null;
		} else {
			this.payload = new byte[header.length - 2];
			
			for (int i = 0; i < header.length - 2; i++) {
				this.payload[i] = header[i+2];
			}
		}
	}

	public byte getCommand() {
		return this.command;
	}

	public byte getLength() {
		// Narrows to a byte, so a length of 200 reads as -56.
		return (byte)this.length;
	}

	public byte[] getPayload() {
		return payload;
	}

}
