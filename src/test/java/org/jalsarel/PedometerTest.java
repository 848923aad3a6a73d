/*
 * Each test writes a memory file, points the "pedometer" property at it, connects and reads the
 * days, then checks the step total, the first and last dates and the 30-slot steps string.
 */
package org.jalsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

// Pedometer's rules, read from the stand-in pedometer (stubs/) on memory files written here
public class PedometerTest
{
	private static final String NO_DAY = "0_0_0_0_0:";

	// Day lines: date steps minutes distance kcal
	private static Pedometer plug(String... days) throws Exception
	{
		File lMemory = File.createTempFile("pedometer", ".txt");
		lMemory.deleteOnExit();
		StringBuilder lText = new StringBuilder("id 0123456789ABCDEF\nweight 72\nsteplength 68\ngoal 9000\n");
		for (String lDay : days)
			lText.append("day ").append(lDay).append('\n');
		Files.write(lMemory.toPath(), lText.toString().getBytes());
		// The file and property must be in place before connect, because opening the device checks
		// that the file exists.
		System.setProperty("pedometer", lMemory.getPath());

		Pedometer lPedometer = new Pedometer();
		assertTrue(lPedometer.connect());
		lPedometer.readStepsDatas();
		return lPedometer;
	}

	@Test
	public void oddCountOfDaysOverSeveralFrames() throws Exception
	{
		// Five days take three answer frames of two days each, the last one half used; 25 empty
		// slots pad the string to 30.
		Pedometer lPedometer = plug("20261201 100 1 2 3", "20261202 200 4 5 6", "20261203 300 7 8 9",
				"20261204 400 10 11 12", "20261205 500 13 14 15");
		assertEquals(1500, lPedometer.getTotalSteps());
		assertEquals(NO_DAY.repeat(25) + "20261201_100_1_3_2:20261202_200_4_6_5:20261203_300_7_9_8:"
				+ "20261204_400_10_12_11:20261205_500_13_15_14:", lPedometer.getStepsDatasString());
	}

	@Test
	public void startDateAndEndDatePlusOneDay() throws Exception
	{
		Pedometer lPedometer = plug("20261207 1 1 1 1", "20261130 1 1 1 1", "20261205 1 1 1 1");
		// The start is the smallest date whatever the file order; the end is the largest,
		// 20261207, plus one day.
		assertEquals("30/11/2026", lPedometer.getStartDate());
		assertEquals("8/12/2026", lPedometer.getEndDate());
	}

	@Test
	public void stepsStringStartsAtTheSmallestDate() throws Exception
	{
		String[] lDays = new String[30];
		StringBuilder lExpected = new StringBuilder();
		for (int d = 1; d <= 30; d++)
		{
			// Day d goes to index (d + 19) % 30, so the file starts at day 11 (d=11 gives 0) and
			// wraps to days 1 to 10, yet the string must come out ascending.
			lDays[(d + 19) % 30] = String.format("202611%02d %d %d %d %d", d, 100 * d, d, 2 * d, 3 * d);
			lExpected.append(String.format("202611%02d_%d_%d_%d_%d:", d, 100 * d, d, 3 * d, 2 * d));
		}
		assertEquals(lExpected.toString(), plug(lDays).getStepsDatasString());
	}

	@Test
	public void noDayIsIndisponible() throws Exception
	{
		Pedometer lPedometer = plug();
		assertEquals(Pedometer.INDISPONIBLE, lPedometer.getStartDate());
		assertEquals(Pedometer.INDISPONIBLE, lPedometer.getEndDate());
		assertEquals(0, lPedometer.getTotalSteps());
	}
}
