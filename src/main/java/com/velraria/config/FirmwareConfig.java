/*
 * Holds one board's firmware profile as constants (USB id, flash layout, version text and image
 * size) and serves them through FirmwareInfo. getImageBytes turns the hex text parts A, B and C,
 * in that order, into one byte array.
 */
package com.velraria.config;

public class FirmwareConfig implements FirmwareInfo {

	protected String boardId = "06CD:1001";
	protected String boardName = "49WR";
	
	protected boolean bootloaderPresent = true;
	/**
	 * FirmwareLoader steps its erase frames by this size.
	 */
	protected long bootloaderSize = 0x800;
	protected long flashStart = 0x8020000;
	protected long flashEnd = 0x12349876;
	
	protected String versionString = "Oct 14 2013 11:10:11 Ver 1.0.773";
	protected long codeStart = 0x8020800;
	/**
	 * 0x58EC is 22764 bytes, a multiple of 4 as the word loop in computeCrc needs.
	 */
	protected int codeSize = 0x58EC;
	protected String hexPartA = "";
	protected String hexPartB = "";
	protected String hexPartC = "";
	protected String hexPartD = "";
	
	public String getUsbId() 
	{
		return boardId;
	}

	public String getVersionString() 
	{
		return versionString;
	}

	public long getCodeStart() 
	{
		return codeStart;
	}

	public int getCodeSize() 
	{
		return codeSize;
	}

	public long getBootSize() 
	{
		return bootloaderSize;
	}

	/**
	 * Reports the flashStart field; the loader writes the code header at this address.
	 */
	public long getFlashEnd() 
	{
		return flashStart;
	}

	public long getAppEnd() 
	{
		return flashEnd;
	}

	public byte[] getImageBytes()
	{
		char[] chB2 = new char[2];
		
		// Two hex characters make one byte, so each part must have an even length or getChars
		// reads past its end and throws.
		int codeSize = (hexPartA.length() + hexPartB.length() + hexPartC.length())/2;
		byte[] codeBytes = new byte[codeSize];

		for (int i = 0; i < hexPartA.length(); i+=2) 
		{
			hexPartA.getChars(i, i+2, chB2, 0);
			String s = new String(chB2);
			// Example: "FF" parses to 255 and narrows to byte -1.
			codeBytes[i/2] = (byte) Integer.parseInt(s, 16);
		}

		// Part B's bytes land right after part A's, and the offset grows again before part C.
		int offset = hexPartA.length()/2;
		
		for (int i = 0; i < hexPartB.length(); i+=2) 
		{
			hexPartB.getChars(i, i+2, chB2, 0);
			String s = new String(chB2);
			codeBytes[i/2 + offset] = (byte) Integer.parseInt(s, 16);
		}
		
		offset += hexPartB.length()/2;
		
		for (int i = 0; i < hexPartC.length(); i+=2) 
		{
			hexPartC.getChars(i, i+2, chB2, 0);
			String s = new String(chB2);
			codeBytes[i/2 + offset] = (byte) Integer.parseInt(s, 16);
		}
		
		return codeBytes;
	}

	public String getBoardName() 
	{
		return boardName;
	}
}
