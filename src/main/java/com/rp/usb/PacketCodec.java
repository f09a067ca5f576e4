/*
 * Packs a two-bit port into the low bits of a command byte below 64 and splits it out again; bytes
 * of 64 and up are left whole.
 */
package com.rp.usb;

public class PacketCodec {



	public static byte getCommand(byte packetCandC) {
		byte result = packetCandC;
		if (packetCandC < 64) {
			byte command = (byte) (packetCandC & (~0x03));
			result = command;
		}

		return result;
	}

	public static byte combine(byte command, byte port) {
		byte result = 0;
		if (command < 64) {
			if (port <= 3) {
				// For example, 0x0C with port 2 gives 0x0E, and from 0x0E getCommand gives back
				// 0x0C and getPort gives 2. A command of 64 or more, or a port above 3, yields 0.
				result = (byte) ((byte) command | (byte) port);
			}
		}

		return result;
	}

	public static int getPort(byte packetCandC) {
		int result = 0;
		if (packetCandC < 64) {
			result = packetCandC & 0x03;
		}

		return result;
	}

}
