/*
 * Represents one port: it holds the port's settings, its last status and a StreamBuffer created
 * with 1024, which ReadThread fills through write and clients drain through read. Credits grow by
 * received data bytes, receiveCount grows by the payload bytes of sent data packets, and sentCount
 * grows by one for each ready reply. setOpen and sendConfig both send command 0x8 with the 21-byte
 * config as payload: setOpen goes through the write queue, while sendConfig sends at once on the
 * caller's thread.
 */
package com.rp.usb;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialStream {

	private int port = -1;

	private RPDevice device;

	private PortConfig config = null;
	private PortStatus status = null;
	private StreamBuffer buffer = null;
	private Integer sendCredits = 0;
	private Integer receiveCount = 0;
	private Integer sentCount = 0;

	public SerialStream(RPDevice device, int port) {
		this.device = device;
		this.port = port;

		config = new PortConfig();
		status = new PortStatus();
		buffer = new StreamBuffer(1024);

	}

	public PortConfig getConfig() {
		return config;
	}

	public PortStatus getStatus() {
		return status;
	}

	public void updateStatus(byte[] buffer) {
		status.parse(buffer);
	}

	public void addCredits(int received) {
		synchronized (sendCredits) {
			sendCredits += received;
		}
	}

	public int getReceiveCount() {
		synchronized (receiveCount) {
			return receiveCount;
		}
	}

	public void addReceived(int received) {
		synchronized (receiveCount) {
			receiveCount += received;
		}
	}

	public void addSent(int sent) {
		synchronized (sentCount) {
			sentCount += sent;
		}
	}

	/**
	 * Stores the port number as mode and sets the open flag before serializing; the queued packet
	 * then waits for a positive window.
	 */
	public void setOpen(boolean open) {
		int op2 = 0;
		if (open)
			op2 = 1;
		else
			op2 = 0;

		config.mode = (byte) this.port;
		config.openFlag = (byte) op2;
		Packet packet = new Packet(false);

		packet.command = 0x8;
		packet.port = (byte) this.port;
		packet.payload = config.toBytes();

		device.queuePacket(packet);

	}

	/**
	 * Sends the config as it stands and skips the window wait; payload[20] is the open flag.
	 */
	public void sendConfig() {
		Packet packet = new Packet(false);

		packet.command = 0x8;
		packet.port = (byte) this.port;
		packet.payload = config.toBytes();
		Log.v("SENDCONFIG", "SendConfig - open = " + packet.payload[20]);

		device.sendPacket(packet);

	}

	public void write(byte[] array, int len) throws IOException {
		OutputStream out = buffer.getOutput();
		if (out != null)
			out.write(array, 0, len);

	}

	/**
	 * Returns null when nothing is buffered or the read fails; otherwise it sizes the array from
	 * the current count and reads into it once.
	 */
	public byte[] read() {
		byte[] result = null;
		int len = buffer.getCount();
		if (len == 0)
			return result;

		InputStream input = buffer.getInput();
		if (input != null)
			try {
				result = new byte[len];
				input.read(result);
			} catch (IOException e) {
				result = null;
			}

		return result;
	}

}
