// Stand-in for hidapi 1.1's HIDDevice: the pedometer whose memory is the text file of
// HIDManager.getMemoryFile(), read anew at each command. Only the members that Pedometer.java calls.
package com.codeminders.hidapi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HIDDevice
{
	private final LinkedList<byte[]> mAnswers = new LinkedList<byte[]>();

	HIDDevice()
	{
	}

	// Command byte at data[8]: queues the answer frames that readTimeout hands on
	public int write(byte[] data) throws IOException
	{
		File lFile = HIDManager.getMemoryFile();
		if (!lFile.exists())
			throw new IOException("Podom&egrave;tre d&eacute;branch&eacute;");
		Map<String, String> lValues = new HashMap<String, String>();
		List<String[]> lDays = new ArrayList<String[]>();
		for (String lLine : Files.readAllLines(lFile.toPath()))
		{
			String[] lWords = lLine.replaceAll("#.*", "").trim().split("\\s+");
			if (lWords[0].equals("day"))
				lDays.add(lWords);
			else if (lWords.length > 1)
				lValues.put(lWords[0], lWords[1]);
		}

		byte lCmd = data[8];
		mAnswers.clear();
		byte[] lFrame = newFrame(lCmd);
		if (lCmd == (byte)0xF2)
		{
			put(lFrame, 8, 8, lValues.getOrDefault("id", "0"));
		}
		else if (lCmd == (byte)0xF4)
		{
			put(lFrame, 22, 2, lValues.getOrDefault("weight", "0"));
			put(lFrame, 26, 2, lValues.getOrDefault("steplength", "0"));
			put(lFrame, 30, 3, lValues.getOrDefault("goal", "0"));
		}
		else if (lCmd == (byte)0xF6)
		{
			lFrame[16] = (byte)lDays.size();
			// Deux jours par trame : date, minutes, pas, distance, kcal
			for (int i = 0; i < lDays.size(); i++)
			{
				if (i > 0 && i % 2 == 0)
					lFrame = newFrame(lCmd);
				String[] lDay = lDays.get(i);
				int lBase = 19 + 22 * (i % 2);
				lFrame[17 + i % 2] = 1;
				put(lFrame, lBase, 4, lDay[1]);
				put(lFrame, lBase + 7, 3, lDay[2]);
				put(lFrame, lBase + 4, 3, lDay[3]);
				put(lFrame, lBase + 10, 3, lDay[4]);
				put(lFrame, lBase + 16, 3, lDay[5]);
			}
		}
		return data.length;
	}

	/**
	 * timeout_ms is ignored: with no queued frame this returns 0 at once, where hidapi waits up to
	 * timeout_ms for a report.
	 */
	public int readTimeout(byte[] buf, int timeout_ms)
	{
		if (mAnswers.isEmpty())
			return 0;
		byte[] lFrame = mAnswers.removeFirst();
		System.arraycopy(lFrame, 0, buf, 0, Math.min(lFrame.length, buf.length));
		return lFrame.length;
	}

	private byte[] newFrame(byte cmd)
	{
		byte[] lFrame = new byte[65];
		lFrame[4] = lFrame[5] = lFrame[6] = (byte)0xFF;
		lFrame[7] = cmd;
		mAnswers.add(lFrame);
		return lFrame;
	}

	// Un chiffre par quartet (BCD), cadré à droite sur nbBytes octets ; A-F passent tels quels
	private static void put(byte[] frame, int offset, int nbBytes, String value)
	{
		String lDigits = String.format("%" + (2 * nbBytes) + "s", value).replace(' ', '0');
		lDigits = lDigits.substring(lDigits.length() - 2 * nbBytes);
		for (int i = 0; i < nbBytes; i++)
			frame[offset + i] = (byte)Integer.parseInt(lDigits.substring(2 * i, 2 * i + 2), 16);
	}
}
