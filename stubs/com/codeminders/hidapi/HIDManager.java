// Stand-in for hidapi 1.1's HIDManager (no pedometer and no native hidapi here): the pedometer
// is "plugged in" while its memory file exists, the file named by the system property
// "pedometer" (default stubs/pedometer.txt). Only the members that Pedometer.java calls.
package com.codeminders.hidapi;

import java.io.File;
import java.io.IOException;

public class HIDManager
{
	private static HIDManager mInstance = null;

	public static HIDManager getInstance() throws IOException
	{
		if (mInstance == null)
			mInstance = new HIDManager();
		return mInstance;
	}

	static File getMemoryFile()
	{
		return new File(System.getProperty("pedometer", "stubs/pedometer.txt"));
	}

	public HIDDevice openById(int vendor_id, int product_id, String serial_number) throws IOException
	{
		if (vendor_id == 0x1130 && product_id == 0x3132 && getMemoryFile().exists())
			return new HIDDevice();
		return null;
	}

	/**
	 * Always empty in this stub; hidapi lists attached devices.
	 */
	public HIDDeviceInfo[] listDevices() throws IOException
	{
		return new HIDDeviceInfo[0];
	}
}
