/*
 * Builds the frames sent for flash erase and write commands: a 4-byte little-endian address, a
 * 4-byte little-endian size and, when data is set, the data bytes after them. The loader reuses
 * one frame, moving its address and size between commands.
 */
package com.velraria.config;

public class FlashFrame {

	private long address;
	private long size;
	private byte[] data;
	
	public FlashFrame(long start, long size)
	{
		this.address = start;
		this.size = size;
	}

	public long getAddress() {
		return address;
	}

	public void setAddress(long address) {
		this.address = address;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] toBytes()
	{
		byte[] bytes;
		
		// Without data, only the 8-byte header is produced, which is what the erase commands send.
		if(data != null)
		{
			bytes = new byte[headerSize() + data.length];
		}
		else
		{
			bytes = new byte[headerSize()];
		}
		
		// Example: address 0x8020800 gives bytes 00 08 02 08.
		bytes[0] = (byte)((address >> 0) & 0xff);
		bytes[1] = (byte)((address >> 8) & 0xff);
		bytes[2] = (byte)((address >> 16) & 0xff);
		bytes[3] = (byte)((address >> 24) & 0xff);

		bytes[4] = (byte)((size >> 0) & 0xff);
		bytes[5] = (byte)((size >> 8) & 0xff);
		bytes[6] = (byte)((size >> 16) & 0xff);
		bytes[7] = (byte)((size >> 24) & 0xff);
		
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				bytes[i + headerSize()] = data[i];
			}
		}
		
		return bytes;
	}

	public static int headerSize()
	{
		return 8;
	}
}
