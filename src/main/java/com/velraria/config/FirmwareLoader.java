/*
 * Checks and updates a board's firmware over the current USB device on a background thread,
 * reporting progress to a DeviceListener through an Android Handler. Commands go out through
 * sendCommand, and replies come back from the device's response queue via waitForReply.
 * waitForReply parses version replies into the shared fields version, shouldUpdate and
 * inBootloader before the caller tests them. An update runs in this order: read the version,
 * reboot into the bootloader if needed, erase, and write the image in frames. It then either
 * stops, for an image below the header address, or writes the code header, asks the board to check
 * the CRC and reboots out of the bootloader.
 */
package com.velraria.config;

import android.os.Handler;
import android.util.Log;

import com.rp.usb.DeviceListener;
import com.rp.usb.RPDevice;
import com.rp.usb.manager.DeviceManager;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class FirmwareLoader {
	
	private DeviceListener listener;
	private Handler handler;
	private DownloadTask downloadTask;
	private CheckTask checkTask;
	
	private String version = null;
	private boolean shouldUpdate = false;
	private boolean inBootloader = false;
	/**
	 * True only while checkBootloader runs; it makes waitForReply send the parsed version to the
	 * listener instead of the log.
	 */
	private boolean checking = false;
	private FirmwareInfo board = null;
	
	private boolean forceUpdate = false;
	
	public FirmwareLoader(DeviceListener listener, Handler handler, String usbId) throws Exception
	{
		this.listener = listener;
		this.handler = handler;
		
		FirmwareInfo[] boards = { new FirmwareConfig(), new DeviceInfo(), new UsbSerialFirmware(), new DeviceFirmwareProfile()};
		
		for (int i = 0; i < boards.length; i++)
		{
			if (boards[i].getUsbId().equalsIgnoreCase(usbId))
			{
				this.board = boards[i];
			}
		}
		
		this.board = boards[3];
		
		if (this.board == null)
		{
			log("Firmware for " + usbId + " does not exist.");
			throw new Exception("Firmware for " + usbId + " does not exist.");
		}
	}
	
	public void startDownload()
	{
		log("Downloading firmware for board " + board.getBoardName());
		// Each call starts a new thread, and downloadTask keeps only the latest task.
		new Thread(downloadTask = new DownloadTask(this)).start();
	}
	
	public void startCheck()
	{
		new Thread(checkTask = new CheckTask(this)).start();
	}
	
	// one nibble-wise CRC-32 step (polynomial 0x04C11DB7) over a 32-bit word
	public static long crc32Step(long crc, long data32) {
		int CRC_LUT[] = {
			0x00000000,
			0x04C11DB7,
			0x09823B6E,
			0x0D4326D9,
			0x130476DC,
			0x17C56B6B,
			0x1A864DB2,
			0x1E475005,
			0x2608EDB8,
			0x22C9F00F,
			0x2F8AD6D6,
			0x2B4BCB61,
			0x350C9B64,
			0x31CD86D3,
			0x3C8EA00A,
			0x384FBDBD
		};
		
		// Masking first keeps only 32 bits, so a sign-extended input such as -1L acts as
		// 0xFFFFFFFF.
		crc = ((crc & 0xFFFFFFFFL) ^ data32) & 0xFFFFFFFFL;

		// Each of the eight rounds takes the top nibble as the table index and shifts left by 4
		// bits, so the rounds consume all 32 bits. The index (crc >> 28) is always 0 to 15 after
		// masking; for example, a top nibble of 0xA picks entry 10.
		crc = ((crc << 4) ^ CRC_LUT[(int) (crc >> 28)]) & 0xFFFFFFFFL;
		crc = ((crc << 4) ^ CRC_LUT[(int) (crc >> 28)]) & 0xFFFFFFFFL;
		crc = ((crc << 4) ^ CRC_LUT[(int) (crc >> 28)]) & 0xFFFFFFFFL;
		crc = ((crc << 4) ^ CRC_LUT[(int) (crc >> 28)]) & 0xFFFFFFFFL;
		crc = ((crc << 4) ^ CRC_LUT[(int) (crc >> 28)]) & 0xFFFFFFFFL;
		crc = ((crc << 4) ^ CRC_LUT[(int) (crc >> 28)]) & 0xFFFFFFFFL;
		crc = ((crc << 4) ^ CRC_LUT[(int) (crc >> 28)]) & 0xFFFFFFFFL;
		crc = ((crc << 4) ^ CRC_LUT[(int) (crc >> 28)]) & 0xFFFFFFFFL;
	
		return (crc & 0xFFFFFFFFL);
	}
	
	public long computeCrc(byte[] buffer)
	{
		// The int literal is -1 and widens to -1L; crc32Step masks it back to 0xFFFFFFFF.
		long crc = 0xFFFFFFFF;
		int i = 0;
		long data32;
		byte[] bytes = board.getImageBytes();

		// Reads four bytes per step, so the code size must be a multiple of 4 and no larger than
		// the image, or bytes[i+3] runs past the end.
		while (i < board.getCodeSize()) {
			data32 = 0;
			
			// Assembles the word little-endian. The last mask is a negative int literal, so a high
			// byte of 0x80 or more can leave sign bits above bit 31, which crc32Step drops.
			data32 |= ((((long) bytes[i] << 0) & 0xFF)
					+ (((long) bytes[i+1] << 8) & 0xFF00)
					+ (((long) bytes[i+2] << 16) & 0xFF0000)
					+ (((long) bytes[i+3] << 24) & 0xFF000000));
			
			crc = crc32Step(crc, data32);

			i += 4;
		}
		
		return crc;
	}
	
	public boolean loadFirmware2()
	{
		try
		{
			Log.v("RP_", "Enter loadFirmware()");
			boolean success = false;
			log("Start firmware downloading.");

			log("H0");
			long flashStart = board.getFlashEnd();
			long codeStart = board.getCodeStart();
			long codeSize = board.getCodeSize();
			
			// 64 minus the 8-byte frame header is 56, already a multiple of 4; the write loop
			// takes off 4 more, so each chunk holds at most 52 bytes.
			long maxFrameSize = 64;
			maxFrameSize -= FlashFrame.headerSize();
			maxFrameSize &= ~0x03;
			
			long remainingBytes = codeSize;
			int byteIndex = 0;
			
			FlashFrame frame = null;
			byte[] imageBytes = board.getImageBytes();
			
			long crc = computeCrc(imageBytes);
			
			Packet reply;

			// read initial version
			sendCommand((byte) 0x50, 0, null);
			// Each awaited reply carries the request code minus 0x10 (0x50 gives 0x40, 0x59 gives
			// 0x49). A timeout gives null, so the field access throws and the outer catch posts
			// failure.
			reply = waitForReply(2000);
			if (reply.command == 0x40)
			{
				Log.v("RP_", " BWAV FW Version = " + version);
				log("H1");
				// Overrides the comparison parseVersion just made, so the update path runs
				// whenever the version reply arrives.
				shouldUpdate = true;
				
				if (shouldUpdate || forceUpdate)
				{
					log("H2");
					if (!inBootloader)
					{
						log("H2");
						// Asking for bootloader mode does not reboot the board by itself. The
						// reset, reconnect and reboot wait follow, and the version is read again
						// to confirm the mode.
						setBootloaderMode(true);
						
						log("Waiting for reboot...");
						
						Thread.sleep(1000);
						DeviceManager.ResetController.reset();
						DeviceManager.reconnect();
						DeviceManager.ResetController.waitForReboot(10000);
						Thread.sleep(2000);
						sendCommand((byte) 0x50, 0, null);
						reply = waitForReply(2000);
						// Continues only if the fresh version text contains "oot", which is what
						// sets inBootloader.
						if (reply.command != 0x40 || inBootloader == false)
						{
							if (reply.command != 0x40)
							{
								log("Firmware version string not read.");
							}
							else
							{
								log("rebooted, but not in bootloader mode.");
							}
							postDone(false);
							return false;
						}
						else
						{
							log("rebooted in boot mode, continuing firmware download.");
						}
						
						Thread.sleep(3000);
					}
					else
					{
						log("Already in bootloader mode - continuing.");
					}

					log("H4");
					log("Erasing the flash");		
					// Erase frames carry no data, so only the 8-byte address and size header is
					// sent, with the erase step as the size.
					frame = new FlashFrame(codeStart, board.getBootSize());
					
					// Example: start 0x8020800, size 0x58EC and step 0x800 give addresses
					// 0x8020800 through 0x8026000, twelve erases covering the last byte at
					// 0x80260EB.
					while (frame.getAddress() < codeStart + codeSize)
					{
						log("Erasing the flash at " + frame.getAddress());		
						sendCommand((byte) 0x51, FlashFrame.headerSize(), frame.toBytes());

						reply = waitForReply(2000);
						if (reply.command != 0x41 || reply.getPayload()[0] != 0)
						{
							log("Erase flash error, reply=" + reply.getPayload()[0] + ", aborting");
							postDone(false);
							return false;
						}
						
						frame.setAddress(frame.getAddress() + board.getBootSize());
					}
				
					log("Writing to the flash");
					Thread.sleep(2000);
					
					// Reuses the erase frame: the address goes back to the code start, and each
					// write sets its own size and data.
					frame.setAddress(codeStart);
					
					while (remainingBytes > 0)
					{
						// Example: 22764 bytes split into 437 chunks of 52 and a last chunk of 40;
						// each packet is 8 + 52 = 60 bytes.
						frame.setSize(Math.min(remainingBytes, maxFrameSize - 4));
						frame.setData(Arrays.copyOfRange(imageBytes, byteIndex, (int)(byteIndex + frame.getSize())));
						log("Writing firmware chunk at " + byteIndex);
						sendCommand((byte) 0x52, frame.toBytes().length, frame.toBytes());
						
						reply = waitForReply(2000);
						if (reply.command != 0x42 || reply.getPayload()[0] != 0)
						{
							log("Write flash error, reply=" + reply.getPayload()[0] + ", aborting");
							postDone(false);
							return false;
						}
						
						byteIndex += frame.getSize();
						remainingBytes -= frame.getSize();
						// The board address and the image index advance together, keeping chunk n
						// at codeStart + n * 52.
						frame.setAddress(frame.getAddress() + frame.getSize());
					}

					// An image starting below the header address skips the header and the CRC
					// check and is reported as done at once.
					if (codeStart < flashStart)
					{
						success = true;
						log("\nBootloader Update Done\n");
						postDone(true);
					}
					else
					{
						// write AppCodeHeader
						log("Writing code header.");
						// The header's first field comes from getAppEnd, followed by the code size
						// and the CRC computed before any frame was sent.
						FirmwareHeader header = new FirmwareHeader(board.getAppEnd(), codeSize, crc);
						frame.setAddress(flashStart);
						frame.setSize(FirmwareHeader.headerSize());
						frame.setData(header.toBytes());
						sendCommand((byte) 0x52, frame.toBytes().length, frame.toBytes());
						
						reply = waitForReply(2000);
						if (reply.command != 0x42 || reply.getPayload()[0] != 0)
						{
							log("Write AppCodeHeader flash error, aborting.");
							postDone(false);
							return false;
						}
						
						// check crc
						log("Checking CRC.");
						// The board checks the written image itself; only the status byte of the
						// 0x49 reply is read.
						sendCommand((byte) 0x59, 0, null);
					
						reply = waitForReply(2000);
						
						if (reply.command != 0x49 || reply.getPayload()[0] != 0)
						{
							log("Check CRC error, aborting.");
							log("CRC calulated =" + String.format("%08X", crc));
							Thread.sleep(5000);
							postDone(false);
							return false;
						}
						else
						{
							log("CRC valid=" + String.format("%08X",crc));
							success = true;
							// reboot and clear bootloader mode
							log("Firmware download successful. Rebooting.");
							// The reboot wait is armed before the flag is cleared, which reboots the
							// device.
							DeviceManager.ResetController.reset();
							setBootloaderMode(false);
							Thread.sleep(1000);
							DeviceManager.reconnect();
							DeviceManager.ResetController.waitForReboot(10000);
							Thread.sleep(1000);
							log("Firmware download complete.");
							postDone(true);
						}
					}
				}
				else
				{
					log("Firmware is up to date.");
					postDone(true);
				}
				
				return success;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Log.v("RP_", " Firmware Exception");
			postDone(false);
		}

		return true;
	}
	
	private Packet waitForReply(int timeout)
	{
		// Polls whichever device DeviceManager holds at call time, so after a reconnect it reads
		// the new device's queue.
		RPDevice dev = DeviceManager.getDevice();

		Packet packet = null;
		
		try
		{
			packet = dev.responseQueue.poll(timeout, TimeUnit.MILLISECONDS);
		}
		catch(InterruptedException ex)
		{
			// An interrupt is treated like a timeout, and null is returned.
			ex.printStackTrace();
		}

		if (packet == null)
		{
			return null;
		}
		
		switch(packet.getCommand())
		{
			case 0x40:
			{
				// Version replies update version, shouldUpdate and inBootloader here, before the
				// caller sees the packet.
				parseVersion(packet.getPayload());
				if(checking){
					postStatus(version);
				}else{
					log("Board Version = " + version);
					log("Should Update = " + shouldUpdate);
					log("Is bootloader = " + inBootloader);
				}
				Log.v("RP_", "Board Version = " + version);
				Log.v("RP_", "Should Update = " + shouldUpdate);
				Log.v("RP_", "Is bootloader = " + inBootloader);
				Log.v("RP_", "Version read " + version + ", should update =" + shouldUpdate);
				break;
			}
		}

		return packet;
	}
	
	private void sendCommand(byte cmd, long len, byte[] bytes)
	{
		// The length is narrowed to int, and the config packet is wrapped in the USB layer's
		// packet type before queuing.
		Packet packet = new Packet(cmd, (int)len, bytes);
		com.rp.usb.Packet rpPacket = new com.rp.usb.Packet(packet);
		DeviceManager.getDevice().queuePacket(rpPacket);
	}
	
	private void parseVersion(byte[] bytes)
	{
		Log.v("RP_", "HERE 20");
		int start = 0;
		for (int i = 0; i < bytes.length; i++)
		{
			if (bytes[i] == '%')
			{
				// Skips the '%' and the byte after it; without a '%', the text starts at index 0.
				start = i + 2;
				break;
			}
		}
		
		// The text ends at the first zero byte. A payload with no zero byte leaves end at 0, and
		// then either the copy or the number parsing throws.
		int end = 0;
		for (int i = 0; i < bytes.length; i++)
		{
			if (bytes[i] == (byte) 0)
			{
				end = i;
				break;
			}
		}
		
		version = new String(Arrays.copyOfRange(bytes, start, end));
		Log.v("RP_", "V1=" + version);
		// The last whitespace-separated token must be major.minor.rev. For "Ver 1.0.700" against
		// the built-in "1.0.773", major and minor tie and 700 < 773, so shouldUpdate becomes true.
		String[] bits = version.split("\\s+");
		String[] versionBits = bits[bits.length-1].split("\\.");
		int major = Integer.parseInt(versionBits[0]);
		int minor = Integer.parseInt(versionBits[1]);
		int rev = Integer.parseInt(versionBits[2]);
		
		String[] newBits = board.getVersionString().split("\\s+");
		String[] newVersionBits = newBits[newBits.length-1].split("\\.");
		int newMajor = Integer.parseInt(newVersionBits[0]);
		int newMinor = Integer.parseInt(newVersionBits[1]);
		int newRev = Integer.parseInt(newVersionBits[2]);
		
		// Equal versions fall through every branch and leave shouldUpdate false.
		shouldUpdate = false;
		
		if (major > newMajor)
		{
			shouldUpdate = false;
		}
		else if (major < newMajor)
		{
			shouldUpdate = true;
		}
		else if (minor > newMinor)
		{
			shouldUpdate = false;
		}
		else if (minor < newMinor)
		{
			shouldUpdate = true;
		}
		else if (rev > newRev)
		{
			shouldUpdate = false;
		}
		else if (rev < newRev)
		{
			shouldUpdate = true;
		}
		inBootloader = false;
		if (version.contains("oot"))
		{
			inBootloader = true;
		}
	}
	
	private void setBootloaderMode(boolean enable)
	{
		try
		{
			if (enable)
			{
				// 0x5B carries the mode flag as one byte, and 0x5A with two zero bytes is always
				// sent after it; no reply is awaited for either.
				sendCommand((byte) 0x5B, 1, new byte[] { 0x01 });
			}
			else
			{
				sendCommand((byte) 0x5B, 1, new byte[] { 0x00 });
			}

			sendCommand((byte) 0x5A, 2, new byte[] { (byte) 0x00, (byte) 0x00 });
		}
		catch (Exception ex) {}
	}
	
	/**
	 * The handler tasks deliver each callback on the handler's thread rather than on the worker
	 * thread; this one feeds onStatus.
	 */
	private class LogTask implements Runnable
	{
		private String message;
		public LogTask(String message)
		{
			this.message = message;
		}
		
		@Override
		public void run() 
		{
			listener.onStatus(message);
		}
	}
	
	
	private class DoneTask implements Runnable
	{
		private boolean success;
		public DoneTask(boolean success)
		{
			this.success = success;
		}
		
		@Override
		public void run() 
		{
			// Reports the final outcome of a download.
			listener.onConfigChanged(success);
		}
	}
	
	private class StatusTask implements Runnable
	{
		private String message;
		public StatusTask(String message)
		{
			this.message = message;
		}
		
		@Override
		public void run() 
		{
			// Carries either the version string or "error" from a check, and passes it to
			// onDeviceError.
			listener.onDeviceError(message);
		}
	}
	
	private void log(String message)
	{
		// Appends a newline so that listener status lines stay separate.
		handler.post(new LogTask(message + "\n"));
	}
	
	private void postDone(boolean success)
	{
		handler.post(new DoneTask(success));
	}
	
	private void postStatus(String v)
	{
		handler.post(new StatusTask(v));
	}
	
	private void checkBootloader()
	{
		// Set before sending so that the version reply parsed inside waitForReply is posted as a
		// status.
		checking = true;
		try
		{
			sendCommand((byte) 0x50, 0, null);
			// A null reply throws here and is swallowed, so a timeout posts nothing.
			if(waitForReply(2000).command != 0x40)
			{
				postStatus("error");
			}
		}
		catch (Exception ex) {}
		// Cleared after the try, so a later download logs versions again.
		checking = false;
	}
	
	/**
	 * Static, so it reaches the loader only through fw; run executes on the thread that
	 * startDownload creates.
	 */
	private static class DownloadTask implements Runnable
	{
		FirmwareLoader fw;
		
		public DownloadTask(FirmwareLoader fw)
		{
			this.fw = fw;
		}
		
		@Override
		public void run() 
		{
			fw.loadFirmware2();
		}
	}
	
	private static class CheckTask implements Runnable
	{
		FirmwareLoader fw;
		
		public CheckTask(FirmwareLoader fw)
		{
			this.fw = fw;
		}
		
		@Override
		public void run() 
		{
			fw.checkBootloader();
		}
	}
}
