/*
 * Runs one USB accessory link through three worker threads and a credit window. The constructor
 * starts DeviceOpener, which launches InputThread, ReadThread and WriteThread. InputThread puts
 * raw chunks into readQueue, ReadThread decodes each chunk by its command byte, and WriteThread
 * drains writeQueue through sendPacket. DeviceOpener then sends a port-discover packet and blocks
 * until close() signals, then shuts the threads down. windowCount starts at 0, so nothing queued
 * is sent until a ping response sets it; each data packet sent spends one unit, and device data
 * and status packets return units.
 */
package com.rp.usb;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.util.SparseArray;

import com.rp.usb.manager.DeviceManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RPDevice {

	/**
	 * Streams keyed by port number; only the ping response puts one, under key 0.
	 */
	private SparseArray<SerialStream> streams = new SparseArray<SerialStream>();
	private String portName = null;
	private UsbManager usbManager = null;
	UsbAccessoryConnection connection = null;
	RPDevice self;

	/**
	 * InputThread fills this with a copy of each read chunk and ReadThread drains it; offer drops
	 * a chunk once 160000 are waiting.
	 */
	public ArrayBlockingQueue<byte[]> readQueue;
	/**
	 * Holds decoded replies to commands 64 to 73; offer drops a reply once 1024 are waiting.
	 */
	public ArrayBlockingQueue<com.velraria.config.Packet> responseQueue;

	private InputThread inputReader;
	private ReadThread readThread;
	private WriteThread writeThread;

	/**
	 * Size of ReadThread's decode buffer; each chunk it holds is at most 64 bytes.
	 */
	private int readBufferSize = 16384;

	private ArrayBlockingQueue<Packet> writeQueue;

	/**
	 * close() signals this to release DeviceOpener from its await and start shutdown.
	 */
	protected WaitSignal closeNotifier;
	/**
	 * Starts DeviceOpener on its own thread and returns at once. The workers and stream 0 appear
	 * later, so getStream(0) is null until a ping response arrives.
	 */
	public RPDevice(String portName, UsbManager manager, UsbAccessoryConnection connection) {
		Log.v("RP_", "RPDevice constructor()");
		self = this;
		this.portName = portName;
		usbManager = manager;
		// Starting at 0 keeps WriteThread in its 50 ms wait loop until a ping response reports a
		// window.
		windowCount = 0;
		this.connection = connection;

		this.closeNotifier = new WaitSignal();
		writeQueue = new ArrayBlockingQueue<Packet>(160000, true);
		readQueue = new ArrayBlockingQueue<byte[]>(160000, true);
		responseQueue = new ArrayBlockingQueue<com.velraria.config.Packet>(1024, true);

			opener = new DeviceOpener(this);
			new Thread(opener).start();


	}

	/**
	 * Signals before closing the connection so that DeviceOpener begins stopping the threads; a
	 * failure while closing the connection is only logged.
	 */
	public void close() {
		Log.v("RP_", "Entered closeDevice(), calling doNotify()");
		this.closeNotifier.signal();

		try {
			connection.close();
		} catch (Exception ee) {
			Log.v("RP_", "RPDevice::closeDevice() exception: " + ee.getMessage());
		}
	}

	public int getStreamCount() {
		return streams.size();
	}

	/**
	 * The bounds check uses the number of entries but the lookup is by key; the two agree because
	 * only key 0 is stored. Returns null for any index at or past the count, including before any
	 * stream exists.
	 */
	public SerialStream getStream(int index) {
		if (index > getStreamCount() - 1)
			return null;
		return streams.get(index);
	}

	public String getName() {
		return portName;
	}


	/**
	 * Returns false when the write queue is full; the toBuffer result is discarded, and sendPacket
	 * builds the buffer again.
	 */
	public boolean queuePacket(Packet message) {
		message.toBuffer();
		// ReadThread signals DeviceManager.signal again after received data is stored.
		DeviceManager.signal.reset();
		boolean rc = writeQueue.offer(message);
		return rc;

	}

	/**
	 * Writes the packet on the calling thread. For a data packet (command 0 once the port bits are
	 * cleared) it then spends one window unit and counts the payload bytes against stream 0.
	 */
	public void sendPacket(Packet message) {

		ByteBuffer buffer = message.toBuffer();
		byte[] bufArray;

		((Buffer) buffer).clear();
		bufArray = buffer.array();
		// clear() set the position to 0 and the limit to capacity, so remaining() is the full
		// packet length: 2 header bytes plus the payload, or 64 for a 62-byte payload.
		int nLength = buffer.remaining();
		Log.v("RP_", "Sending " + buffer.remaining() + " bytes in packet");

		writeBytes(bufArray, nLength);

		int cmd = PacketCodec.getCommand(message.command);
		if (cmd == 0) {

			// windowCount is an Integer, so --windowCount replaces the object; the window is
			// therefore guarded by this device's own monitor rather than by the boxed value.
			synchronized (this) {
				if (windowCount > 0) {
					--windowCount;
				}
				Log.v("RP_", "TWindow = " + windowCount);
			}

			SerialStream stream = DeviceManager.getDevice().getStream(0);
			// Excludes the 2 header bytes, so a 64-byte data packet adds 62; stream 0 must exist
			// at this point.
			stream.addReceived(nLength - 2);
		}
	}





	/**
	 * Writes the whole array and only logs nLength. Any failure, including an output that is not a
	 * FileOutputStream, is logged and swallowed, so callers get no sign of it.
	 */
	public void writeBytes(byte[] bytesToSend, int nLength) {
		try {

			Log.v("RP_", "sendMessage " + nLength + " bytes");
			FileOutputStream f = (FileOutputStream) connection.getOutput();

			f.write(bytesToSend);
		} catch (Exception e) {
			Log.v("RP_", "Error: " + e.getMessage());
		}

	}

	private DeviceOpener opener;

	/**
	 * Runs the device lifecycle on its own thread: it starts the workers, sends the discover
	 * packet, waits for close, stops the workers and unregisters the device.
	 */
	private static class DeviceOpener implements Runnable {

		RPDevice device;
		public DeviceOpener(RPDevice device) {
			this.device = device;
		}

		@Override
		public void run() {
			Log.v("RP_", "Before OpenDevice()");

			device.readThread = new ReadThread(device);
			Thread rThread = new Thread(device.readThread);
			rThread.start();

			device.inputReader = new InputThread(device);
			Thread inThread = new Thread(device.inputReader);
			inThread.setPriority(Thread.MAX_PRIORITY);
			inThread.start();

			device.writeThread = new WriteThread(device);
			Thread wThread = new Thread(device.writeThread);
			wThread.start();

			try {
				// Waits 1 s after starting the workers before sending the discover packet; an
				// interruption is ignored.
				Thread.sleep(1000);
			} catch (Exception e) {
			}

			Log.v("RP_", "Discovering ports()");

			// Two-byte port-discover packet: command 0x0C with port 0, followed by a size of 0.
			ByteBuffer buffer = ByteBuffer.allocate(2);
			((Buffer) buffer).clear();
			buffer.put((byte) 0x0c); // PORT discover
			buffer.put((byte) 0x00);
			FileOutputStream f = (FileOutputStream) device.connection.getOutput();

			try {
				Log.v("RP_", "Writing discover port 0, f=" + f);
				f.write(buffer.array());
			} catch (Exception ee) {
				Log.v("RP_", "Port ping error: " + ee.getMessage());
				ee.printStackTrace();
				// On a failed write it waits 1 s, reopens the output and tries once more; a second
				// failure is logged and startup goes on.
				try {
					Thread.sleep(1000);

					FileOutputStream f2 = device.connection.reopenOutput();
					f2.write(buffer.array());
				} catch (Exception ee2) {
					Log.v("RP_", "Port ping error2: " + ee.getMessage());
				}

			}

			Log.v("RP_", "Threads started, waiting for close notification...");

			// Blocks until close() signals; WaitSignal keeps a signal sent earlier, so a close()
			// before this point still releases it.
			device.closeNotifier.await();

			// InputThread's requestQuit also closes the input stream it last fetched.
			device.inputReader.requestQuit();
			device.readThread.requestQuit();
			device.writeThread.requestQuit();

			Log.v("RP_", "Read and write threads wait for threads to quit ");

			try {
				// Waits for all three workers; an interrupt skips any remaining joins, but removal
				// still happens.
				inThread.join();
				rThread.join();
				wThread.join();

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Log.v("RP_", "Read and write threads closed for device ");


			DeviceManager.removeDevice(device.getName());
		}
	}

	/**
	 * Sends queued packets only while the window is positive; otherwise it sleeps 50 ms and checks
	 * again.
	 */
	@SuppressLint("UseValueOf")
	private static class WriteThread implements Runnable {

		/**
		 * Reassigning quit swaps the boxed object, so requestQuit and isQuit lock this thread
		 * object instead.
		 */
		public Boolean quit = new Boolean(false);

		public void requestQuit() {
			synchronized (this) {
				quit = true;
			}
		}

		public Boolean isQuit() {
			synchronized (this) {
				return quit;
			}
		}

		RPDevice device;

		public WriteThread(RPDevice device) {
			this.device = device;
		}

		@Override
		public void run() {
			try {

				Log.v("RP_", "Write thread started.");
				boolean fBuffering = false;

				// Each pass reads the window under the device lock and then either waits 50 ms or
				// polls the queue for up to 1 s, so a quit request is seen once the current wait
				// ends.
				while (!isQuit()) {
					try {
						synchronized (device) {
							if (device.windowCount <= 0)
								fBuffering = true;
						}

						if (fBuffering) {
							Thread.yield();
							Thread.sleep(50);
							fBuffering = false;
						} else {
							Packet pkt = device.writeQueue.poll(1000, TimeUnit.MILLISECONDS);
							if (pkt != null) {
								Log.v("RP_", "[POLL - GOT MESSAGE TO SEND, size=" + device.writeQueue.size() + "]");
								// sendPacket decrements the window for data packets, so a window
								// of N lets at most N data packets through before this loop waits
								// again.
								device.sendPacket(pkt);

							}

						}
					} catch (InterruptedException e) {
						Log.v("RP_", "Leaving Write thread(), exception");
						e.printStackTrace();
					}
					
					Thread.yield();
				}
				Log.v("RP_", "Leaving Write thread(), quit=" + isQuit());
				Log.v("RP_", "Trying to quit read thread...");
				// When it leaves, the write thread also asks the input reader to stop.
				device.inputReader.requestQuit();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Decodes each chunk taken from readQueue as one packet whose first byte holds the command and
	 * the port.
	 */
	private static class ReadThread implements Runnable {
		@SuppressLint("UseValueOf")
		private Boolean quit = new Boolean(false);

		public void requestQuit() {
			synchronized (this) {
				quit = true;
			}
		}

		public Boolean isQuit() {
			synchronized (this) {
				return quit;
			}
		}

		RPDevice device;
		public ReadThread(RPDevice device) {
			this.device = device;
		}

		@Override
		public void run() {
			Log.v("RP_", "ReadQueue thread started.");


			// One reused buffer: each chunk is copied in at position 0, and the backing array
			// keeps bytes from earlier, longer chunks beyond it.
			ByteBuffer buf = ByteBuffer.allocate(device.readBufferSize);
			while (!isQuit()) {
				try {
					byte[] incoming = device.readQueue.poll(1000, TimeUnit.MILLISECONDS);

					if (incoming == null) {
						Thread.yield();
						continue;
					} else {
						Log.v("RP_", "[POLL - messsage picked off readQueue, " + incoming.length + " bytes.]");
						((Buffer) buf).clear();
						buf.put(incoming, 0, incoming.length);
					}

				} catch (InterruptedException e) {
					Log.v("RP_", "Leaving Write thread(), exception");
					e.printStackTrace();
				}

				try {
					Log.v("RP_", "Processing read packet, len= " + buf.position());
					if (buf.position() != 0) {
						// After the put, the position equals the chunk length; clear then rewinds
						// to 0 so the header can be read with relative gets.
						int rlen = buf.position();

						((Buffer) buf).clear();
						if (buf.remaining() > 0) {
							byte incomingCount = 0;
							byte udata = buf.get();
							byte cmd = (byte) PacketCodec.getCommand(udata);
							Log.v("RP_", String.format("Cmd = %02x", cmd));

							switch (cmd) {
								// Byte 1 is the number of window units the device returns. The
								// window grows by it, capped at maxWindow, and notifyWindowOpen
								// fires only on the step that reaches maxWindow from below. For
								// example, with maxWindow 8, window 5 and byte 1 of 4, the sum 9
								// is capped to 8 and the old value was 5, so it fires.
								case 16: // device data
									Log.v("RP_", "!!RPDevice,received RPConstants.kCmmdDeviceData");
									byte port = (byte) PacketCodec.getPort(udata);
									incomingCount = buf.get();
									synchronized (device) {
										int oldWindow = device.windowCount;
										device.windowCount += incomingCount;

										if (device.windowCount > device.maxWindow)
											device.windowCount = device.maxWindow;
										Log.v("RP_",
												"DWindow = " + device.windowCount + ", bumped up by "
														+ incomingCount);
										if (oldWindow != device.maxWindow
												&& device.windowCount == device.maxWindow) {
											if (device.windowCount == device.maxWindow) {
												RPDevice dev = DeviceManager.getDevice();
												DeviceManager.notifyWindowOpen(dev.getStream(0));
											}
										}
									}
									Log.v("RP_", "Port " + port + " data received, " + rlen + " bytes.");
									// Data starts after the 2-byte header, so a 10-byte chunk
									// yields 8 bytes; the size byte does not bound the copy.
									byte[] array = Arrays.copyOfRange(buf.array(), 2, rlen);

									RPDevice dev = DeviceManager.getDevice();
									if (dev == null || !dev.connection.isConnected()) {
										Log.v("RP_", "RPDevice dev = null");
									} else {
										if (dev.getStream(0) == null)
											Log.v("RP_", "dev.getStream(0) = null");
										else {
											if (array == null)
												Log.v("RP_", "array = null");
											else {
												Log.v("RP_", "dev.getStream(0) should be valid");
												Log.v("RP_", "array.lenght = " + array.length);
											}
										}
									}

									try {
										// Credits count received data bytes; a missing device or
										// stream makes this throw, and the failure is caught and
										// logged here.
										dev.getStream(0).addCredits(array.length);
									} catch (Exception e) {
										Log.v("RP_", "dev.getStream() exception:  " + e.getMessage());
									}

									if (device.streams.get(port) != null) {
										Log.v("RP_", "XRECEIVED " + array.length + " bytes");
										// Stores the data in the stream's buffer, then wakes
										// waiters on DeviceManager.signal and notifies listeners
										// about stream 0.
										device.streams.get(port).write(array, array.length);
										DeviceManager.signal.signal();
										dev = DeviceManager.getDevice();
										DeviceManager.notifyDataReceived(dev.getStream(0));
									} else {
										Log.v("RP_",
												"RECEIVE DATA ERROR: There appears to not be a RPSerialStream instance for port "
														+ port);
									}

									break;
								// Byte 1 sets both the current and the maximum window. A positive
								// value creates and registers a new stream 0, replacing any
								// earlier one, and announces it. A value of 0 or below leaves
								// maxWindow and the streams unchanged.
								case 24: // ping response
									// the device reports its window count
									Log.v("RP_", "kRspPing");
									device.windowCount = (int) buf.get();

									if (device.windowCount > 0) {
										device.maxWindow = device.windowCount;
										Log.v("RP_", "MAX WindowCount = " + device.maxWindow + ",  current is: "
												+ device.windowCount);
										Log.v("RP_", "Creating Stream for one port 0");
										SerialStream ss = new SerialStream(device, 0);
										device.streams.put(0, ss);

										DeviceManager.notifyStreamOpened(device.getStream(0));
									}

									break;
								// Byte 1 gives the payload length, and len + 2 bytes are copied
								// from the start of the buffer's backing array whatever the
								// chunk's own length.
								case 64:
								case 65:
								case 66:
								case 67:
								case 68:
								case 69:
								case 72:
								case 73: {
									((Buffer) buf).clear();
									byte len = buf.get(1);
									byte[] fullarray = buf.array();
									fullarray = Arrays.copyOfRange(fullarray, 0, len + 2);
									Log.v("RP_", "RSP len = " + len);
									// Logs bytes from 0x21 to 0x7D as characters and all other
									// bytes in brackets as hex.
									for (int bi = 0; bi < fullarray.length; bi++) {
										if (fullarray[bi] > 0x20 && fullarray[bi] < 0x7E)
											Log.v("RP_",
													bi + " = " + String.format("%c", fullarray[bi]) + ","
															+ String.format("%02X", fullarray[bi]));
										else
											Log.v("RP_", bi + " = [" + String.format("%02X", fullarray[bi]) + "]");
									}
									com.velraria.config.Packet pkt = new com.velraria.config.Packet(fullarray);
									// offer drops the response if 1024 are already waiting.
									device.responseQueue.offer(pkt);
								}
								break;

								// Each of these replies adds one to stream 0's sent count and
								// reports the stream ready; stream 0 must exist, or the outer
								// handler catches the failure.
								case 52:
								case 56:
									RPDevice dev2 = DeviceManager.getDevice();
									dev2.getStream(0).addSent(1);
									DeviceManager.notifyStreamReady(dev2.getStream(0));
									break;

								// Returns window units the same way as device data, but after the
								// maxWindow cap also caps the window at 32. For example, with
								// maxWindow 16, window 10 and byte 1 of 8, the sum 18 becomes 16,
								// which reaches maxWindow from below, so notifyWindowOpen fires.
								case 20: { // port status
									try {
										byte port2 = (byte) PacketCodec.getPort(udata);
										Log.v("RP_", "Port " + port2 + " status received");
										incomingCount = buf.get();
										synchronized (device) {
											int oldWindow = device.windowCount;
											device.windowCount += incomingCount;
											if (device.windowCount > device.maxWindow)
												device.windowCount = device.maxWindow;

											if (device.windowCount > 32)
												device.windowCount = 32;

											Log.v("RP_", "Window Returned From Device = "
													+ incomingCount);
											Log.v("RP_", "SWindow = " + device.windowCount);

											if (oldWindow != device.maxWindow
													&& device.windowCount == device.maxWindow) {
												RPDevice statusDev = DeviceManager.getDevice();
												Log.v("RP_", "kCmmdDevicePortStatus received ");
												DeviceManager.notifyWindowOpen(statusDev.getStream(0));
											}
										}

										// Bytes 1 to 13 become the status fields, so the returned
										// window count is also parsed as the state field.
										byte[] nArray = Arrays.copyOfRange(buf.array(), 1, 14);

										if (device.streams.get(port2) != null) {
											device.streams.get(port2).updateStatus(nArray);
											dev = DeviceManager.getDevice();
											DeviceManager.notifyStatusChanged(dev.getStream(0));

											Log.v("RP_", device.streams.get(port2).getStatus().toString());

										} else {
											Log.v("RP_",
													"ERROR: There appears to not be a RPSerialStream instance for port "
															+ port2);
										}
									} catch (Exception ex) {
										Log.getStackTraceString(ex);
									}
								}
								break;
								default:
									Log.v("RP_",
											"64 bytes received with unrecognized CMD: "
													+ String.format("%02X", udata));
									// didn't recognize the packet, so throw it away
									break;
							}

						}

					}
				} catch (Exception e) {
					Log.v("RP_", "Read Loop Error. Sleeping for 2 seconds and then continuing loop.");
					e.printStackTrace();
					// A failed decode loops again after 2 s while quit is not requested; otherwise
					// the thread exits.
					if (device.connection != null && !isQuit()) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					} else
						break;
				}

				Thread.yield();
			}
			Log.v("RP_", "Leaving ReadQueue thread()");

		}
	}

	/**
	 * Blocking reader that copies each read of up to 64 bytes into readQueue and reopens the input
	 * after read errors.
	 */
	private static class InputThread implements Runnable {

		FileInputStream input = null;
		@SuppressLint("UseValueOf")
		private Boolean quit = new Boolean(false);

		/**
		 * Closes the stream that run last fetched; if run has not fetched one yet, the resulting
		 * exception is only logged.
		 */
		public void requestQuit() {
			synchronized (this) {
				quit = true;
				try {
					input.close();
				} catch (Exception ex) {
					Log.v("RP_", "Exception closing input stream: " + ex.getMessage());
				}
			}
		}

		public Boolean isQuit() {
			synchronized (this) {
				return quit;
			}
		}

		RPDevice device;
		public InputThread(RPDevice device) {
			this.device = device;
		}

		@Override
		public void run() {
			int preexceptioncount = 0;

			while (!isQuit()) {
				try {

					// Fetches the connection's input on every pass, so a stream reopened below is
					// used by the next read.
					input = (FileInputStream) device.connection.getInput();
					if (input == null) {
						Log.v("RP_", "getInputStream() failed, null");
					} else {
						Log.v("RP_", "getInputStream() success: " + input);
					}

					try {
						byte[] incomingPayload = new byte[64];

						Log.v("RP_", "Before read");
						// Reads at most 64 bytes per call, and the copy trims the array to n so
						// ReadThread sees the chunk's real length. An n of 0 or -1 queues nothing
						// and the loop runs again.
						int n = input.read(incomingPayload, 0, 64);
						Log.v("RP_", "After read:" + n);
						if (n > 0) {
							byte[] b = Arrays.copyOf(incomingPayload, n);
							device.readQueue.offer(b);
						}
						// Any read that returns skips the reopen step; only an IOException falls
						// through to it.
						continue;

					} catch (IOException e) {
						Log.v("RP_", "!Read exception= " + e.getMessage());
						e.printStackTrace();
					}
				} catch (Exception e) {
					Log.v("RP_", "Read Loop Error. Sleeping for 2 seconds and then continuing loop.");
					e.printStackTrace();
					// Other failures, such as a null input, wait 2 s and retry, unless quit was
					// requested or there is no connection, in which case the thread ends.
					if (device.connection != null && !isQuit()) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException ee) {
							ee.printStackTrace();
						}
						continue;
					}
					break;
				}

				// after a read error, reopen the input up to three times
				Log.v("RP_", "!Read exception, create new stream try again.");
				// The non-short-circuit & advances the counter even when quitting. After three
				// reopen attempts, later read errors loop back at once, with no reopen and no
				// wait.
				if (!quit & preexceptioncount++ < 3) {
					try {
						Thread.sleep(1000);
						device.connection.reopenInput();
					} catch (Exception e) {
					}
				}
			}// while

			Log.v("RP_", "Read run() Loop Exiting.");
		}
	}

	/**
	 * Remaining send credits: sendPacket spends them, ReadThread returns them from device data and
	 * status packets, and a ping response sets them.
	 */
	private Integer windowCount;
	/**
	 * Upper bound for windowCount, taken from the last positive ping response; it is 0 until then.
	 */
	private Integer maxWindow = 0;
	private int window = 0;
}
