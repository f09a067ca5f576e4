/*
 * Holds one packet, either outgoing or copied from a response, and serializes it as a command
 * byte, a size byte and then the payload. A packet copied from a response keeps its command byte
 * unchanged. Every other packet merges its command and port through PacketCodec.combine.
 */
package com.rp.usb;

import java.nio.ByteBuffer;

public class Packet {
	public byte command = 0;
	public byte port = 0;
	public byte size = 0;
	public byte[] payload = null;
	private boolean fromResponse = false;

	public Packet(com.velraria.config.Packet p) {
		fromResponse = true;
		this.command = p.getCommand();
		this.port = 0;
		this.size = (byte) p.getLength();

		if (p.getLength() > 0 && p.getPayload() != null) {
			byte[] localp = p.getPayload();

			int n = localp.length;
			if (n > 0) {
				this.payload = new byte[n];
				for (int i = 0; i < n; i++) {
					this.payload[i] = localp[i];
				}

			}
		}

	}

	/**
	 * Builds an outgoing packet with 62 zero payload bytes; the argument is ignored.
	 */
	public Packet(boolean dummy) {
		this.payload = new byte[62];
	}

	/**
	 * The returned buffer is left positioned at its end, so callers rewind it before reading.
	 */
	public ByteBuffer toBuffer() {
		ByteBuffer b;
		if (payload != null) {
			b = ByteBuffer.allocate(2 + payload.length);

		} else {
			b = ByteBuffer.allocate(2);
		}

		// For example, command 0x08 with port 1 becomes 0x09.
		if (fromResponse)
			b.put(command);
		else
			b.put((byte) PacketCodec.combine(command, port));
		b.put(size);
		if (payload != null)
			b.put(payload);
		return b;

	}
}
