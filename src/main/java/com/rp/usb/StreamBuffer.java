/*
 * Circular byte queue shared by an OutputStream view that appends and an InputStream view that
 * consumes; both lock on the StreamBuffer instance. start marks the oldest unread byte and count
 * how many follow it. A write places its byte at (start + count) % size and, when the buffer is
 * full, first advances start, overwriting the oldest byte. Reads never block: with nothing stored
 * they return -1 at once.
 */
package com.rp.usb;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fixed-size ring buffer between the USB read thread, which writes received bytes through
 * getOutput, and the reader of the stream, which takes them through getInput. When more bytes
 * arrive than fit, the oldest unread bytes are dropped.
 */
public class StreamBuffer {

	private final byte[] data;
	/**
	 * Index of the oldest unread byte, kept within 0..size-1 by the modulo.
	 */
	private int start = 0;
	/**
	 * Ranges from 0 to size.
	 */
	private int count = 0;

	private final InputStream input = new InputStream() {
		@Override
		public int read() {
			synchronized (StreamBuffer.this) {
				// Returns end-of-stream when empty instead of waiting, so a reader gets -1 between
				// bursts of data.
				if (count == 0)
					return -1;
				// Masking keeps the value in 0..255, as InputStream.read requires, so a stored
				// 0xFF is not read as -1.
				int b = data[start] & 0xFF;
				start = (start + 1) % data.length;
				count--;
				return b;
			}
		}

		@Override
		public int read(byte[] b, int off, int len) {
			synchronized (StreamBuffer.this) {
				if (len == 0)
					return 0;
				if (count == 0)
					return -1;
				// Example with size 8, start 6, count 4 and len 10: n is 4, bytes are taken from
				// indexes 6, 7, 0 and 1, and start ends at 2.
				int n = Math.min(len, count);
				for (int i = 0; i < n; i++) {
					b[off + i] = data[start];
					start = (start + 1) % data.length;
				}
				count -= n;
				return n;
			}
		}

		@Override
		public int available() {
			// Goes through the synchronized getCount, so it reads the count under the same lock as
			// the readers and writers.
			return getCount();
		}
	};

	private final OutputStream output = new OutputStream() {
		@Override
		public void write(int b) {
			synchronized (StreamBuffer.this) {
				// Full buffer, e.g. size 4, start 1, count 4: start becomes 2 and count 3, and the
				// new byte then lands at (2 + 3) % 4 = 1, the slot of the dropped byte.
				if (count == data.length) {
					start = (start + 1) % data.length;
					count--;
				}
				data[(start + count) % data.length] = (byte) b;
				count++;
			}
		}

		@Override
		public void write(byte[] b, int off, int len) {
			synchronized (StreamBuffer.this) {
				// Holding the lock across the loop keeps a multi-byte write contiguous against
				// readers. The inner write takes the same lock again, which Java allows.
				for (int i = 0; i < len; i++)
					write(b[off + i]);
			}
		}
	};

	public StreamBuffer(int size) {
		data = new byte[size];
	}

	public InputStream getInput() {
		return input;
	}

	public OutputStream getOutput() {
		return output;
	}

	/**
	 * Number of bytes written and not yet read.
	 */
	public synchronized int getCount() {
		return count;
	}
}
