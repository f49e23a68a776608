/*
 * Tests the level extremes of MeasuringInterval, the text forms of MeasuringData's level and date,
 * the parsing of date-time strings, and the request date strings written by both access classes
 * and by DateTimeType.
 */
package org.fendeza.com;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;
import org.zalverio.xst.DateTimeType;

public class MeasuringTest {
	/**
	 * Calendar months count from 0, so month 2 is March. set leaves the seconds and milliseconds
	 * at the current time's values.
	 */
	static Calendar date(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(year, month, day, hour, minute);
		return c;
	}

	@Test
	public void intervalMaximumAndMinimum() {
		MeasuringInterval m = new MeasuringInterval();
		float[] levels = {12.5f, 30f, 7.25f, 20f};
		for (int i = 0; i < levels.length; i++)
			m.addMeasuringData(new MeasuringData(date(2026, 0, 1, i, 0), levels[i]));
		assertEquals(30f, m.getLevelMaximum(), 0);
		assertEquals(7.25f, m.getLevelMinimum(), 0);
		assertEquals(7.25f, new MeasuringData(null, 7.25f).level, 0);
	}

	@Test
	public void levelAndDateStrings() {
		MeasuringData d = new MeasuringData(date(2026, 2, 5, 9, 7), 13.86086f);
		// The expectations depend on the input: 13.86086 shows as 13.8, cut rather than rounded,
		// while 13.86 keeps both decimals.
		assertEquals("13.8", d.getLevelString());
		assertEquals("13.86", new MeasuringData(null, 13.86f).getLevelString());
		assertEquals("5.3.2026, 9:7 Uhr", d.getDateString());
	}

	@Test
	public void dateStringsAreReadAndWritten() {
		Calendar c = MeasuringData.getDate("1996-12-19T16:39:57.000-08:00");
		// The -08:00 offset does not move the fields read back: hour 16 stays 16, and month 12 of
		// the string is Calendar month 11.
		assertEquals("1996 11 19 16 39", c.get(Calendar.YEAR) + " " + c.get(Calendar.MONTH) + " "
			+ c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY) + " " + c.get(Calendar.MINUTE));
		// The strings in turn lack seconds, have a space in place of the T, and have a non-digit
		// in the month; each must throw IllegalArgumentException.
		String[] wrong = {"1996-12-19T16:39", "1996-12-19 16:39:57.000-08:00", "1996-1x-19T16:39:57.000-08:00"};
		for (int i = 0; i < wrong.length; i++) {
			try {
				MeasuringData.getDate(wrong[i]);
				fail(wrong[i]);
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
		Calendar d = date(2026, 2, 5, 9, 7);
		// Both access classes write the local time without an offset, while DateTimeType appends
		// +01:00.
		assertEquals("2026-03-05T09:07:00.000", ILonWebServiceAccess.convertDate(d));
		assertEquals("2026-03-05T09:07:00.000", XHydroWebServiceAccess.convertDate(d));
		assertEquals("2026-11-25T14:30:00.000+01:00", DateTimeType.convertDate(date(2026, 10, 25, 14, 30)));
	}
}
