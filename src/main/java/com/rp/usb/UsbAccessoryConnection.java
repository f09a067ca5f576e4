/*
 * Opens an Android USB accessory through UsbManager and exposes its single file descriptor as one
 * input stream and one output stream. The constructor does the opening, and isConnected reports
 * whether it worked; on failure both streams stay null. close shuts both streams and then the
 * descriptor. The reopen methods put a fresh stream on the same descriptor without touching the
 * other direction.
 */
package com.rp.usb;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UsbAccessoryConnection extends BaseConnection
{
	/**
	 * Owns the descriptor returned by openAccessory; both streams below are built on it, so
	 * closing it ends both directions.
	 */
	ParcelFileDescriptor mFileDescriptor;
	FileInputStream mInputStream;
	FileOutputStream mOutputStream;
    UsbAccessory      mAccessory;
    /**
     * Set only once openAccessory returns a descriptor, and cleared only when every close in
     * close() succeeds.
     */
    private boolean   mConnected = false;
    
	public UsbAccessoryConnection(UsbManager usbManager, UsbAccessory accessory)
	{
		Log.v("RP_", "RPUsbConnection: Constructor, accessory=" + accessory);
        // openAccessory returns null when the accessory cannot be opened, which leaves the object
        // built but without streams.
        mFileDescriptor = usbManager.openAccessory(accessory);
        if(mFileDescriptor != null)
        {
	        mAccessory = accessory;
	        FileDescriptor fd = mFileDescriptor.getFileDescriptor();
	        mInputStream = new FileInputStream(fd);
	        mOutputStream = new FileOutputStream(fd);
	        Log.v("RP_", "RPUsbConnection: usbManager.openAccessory() success");
	        mConnected = true;
        }
        else
        {
        	Log.v("RP_", "RPUsbConnection: usbManager.openAccessory() fail");
        }
	}
	
	public InputStream getInput()
	{
		return mInputStream;
	}
	
	public OutputStream getOutput()
	{
		return mOutputStream;
	}
	
	public void close()
	{
		// Skips everything when the open failed, since the streams were never created.
		if(mFileDescriptor != null)
		{
			try
			{
				// Streams close before their shared descriptor; if any close throws, the remaining
				// steps are skipped and mConnected stays true.
				mInputStream.close();
				mOutputStream.close();
				mFileDescriptor.close();
				mAccessory = null;
				mConnected = false;
			}
			catch(Exception ex)
			{
				Log.v("RP_", "RPUsbConnection: close exception " + ex.getMessage());
			}
			Log.v("RP_", "RPUsbConnection: mFileDescriptor.close()");
		}
	}

	public InputStream reopenInput() 
	{
        if(mInputStream != null)
        {
            try
            {
                mInputStream.close();
            }
            catch (Exception ex )
            {
            }
        }

		// If the accessory was never opened, mFileDescriptor is null, the lookup throws, and null
		// is returned instead of a stream.
		try
        {
            // open a new input stream on the same file descriptor
            FileDescriptor fd = mFileDescriptor.getFileDescriptor();
			mInputStream = new FileInputStream(fd);
            return mInputStream;
        }
        catch (Exception ex)
        {
            return null;
        }
	}
	
	public FileOutputStream reopenOutput() 
	{
        if(mOutputStream != null)
        {
            try
            {
                mOutputStream.close();
            }
            catch (Exception ex )
            {
            }
        }
        // As in reopenInput, null comes back when no descriptor is held.
        try
        {
			FileDescriptor fd = mFileDescriptor.getFileDescriptor();
	        mOutputStream = new FileOutputStream(fd);
            return mOutputStream;
        }
        catch (Exception ex)
        {
            return null;
        }
	}

	public boolean isConnected()
	{
		return mConnected;
	}
}
