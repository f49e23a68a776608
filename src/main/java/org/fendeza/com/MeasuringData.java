package org.fendeza.com;

import java.util.Calendar;

/**
 * Encapsulates a date and a corresponding water level in one object. 
 * 
 * @see MeasuringInterval
 */
public class MeasuringData
{
	/**
	 * The fields are final, but the Calendar is kept by reference as passed in.
	 */
	public final Calendar date;
	public final float level;
	public final String levelString;
	
	/**
	 * levelString keeps at most one decimal digit by cutting, not rounding. 13.86086 gives "13.8".
	 * A value with one or two decimals, such as 13.5 or 13.86, keeps its full Float.toString form.
	 */
	public MeasuringData(Calendar c, float l)
	{	
		date = c;
		level = l;		
		// avoid long levelStrings, e.g. "13.86086"
		if(Float.toString(level).indexOf('.')+2 < (Float.toString(level).length()-1))
			levelString = Float.toString(level).substring(0,Float.toString(level).indexOf('.')+2);
		else 
			levelString = Float.toString(level);
	}
	
	/**
	 * Milliseconds since the epoch for the held Calendar.
	 */
	public long getTime()
	{
		return date.getTime().getTime();
	}
	
	/**
	 * Returns a string with the date and the time of a measure in the format:
	 * <code>day.month.year, hour:minute</code> (i.e. German Date Format)
	 */
	public String getDateString()
	{
		// The fields are not zero-padded, so minute 5 prints as "5". The month is shifted from
		// Calendar's 0-based value.
		return date.get(Calendar.DAY_OF_MONTH) + 
					 "." + (date.get(Calendar.MONTH) + 1) +
					 "." + date.get(Calendar.YEAR) + 
					 ", " + date.get(Calendar.HOUR_OF_DAY) +
					 ":" + date.get(Calendar.MINUTE) +
					 " Uhr";
	}
	
	/**
	 * Returns the Wasserstand as String
	 */
	public String getLevelString()
	{	
		return levelString;
	}
	
	/**
	 * Converts a date string into a Calendar object.
	 * @param date is made of a standard time string and a time zone: 
	 * yyyy-mm-ddThh:mm:ss.SSS+-HH:MM
	 */
	public static Calendar getDate(String date) throws IllegalArgumentException
	{
		// Date formats:
		//	01234567890123456789012345678901234567890
		// 	1996-12-19T16:39:57.000-08:00
		
		if(date.length()<25)
			throw new IllegalArgumentException("cannot convert date '" + date + "'!");			

		// At least 25 characters are required. Positions 0 to 18 must match yyyy-mm-ddThh:mm:ss.
		for(int k=0;k<19;k++)
			switch(k)
			{
				case  0:
				case  1:
				case  2:
				case  3:
				case  5:
				case  6:
				case  8:
				case  9:
				case 11:
				case 12:
				case 14:
				case 15:
				case 17:
				case 18: if(!Character.isDigit(date.charAt(k)))
																throw new IllegalArgumentException("no digit at " + k + "!"); break;
				case  4:
				case  7: if(date.charAt(k)!='-') throw new IllegalArgumentException("no '-' at " + k + "!"); break;
				case 10: if(date.charAt(k)!='T') throw new IllegalArgumentException("no 'T' at " + k + "!"); break;
				case 13:
				case 16: if(date.charAt(k)!=':') throw new IllegalArgumentException("no ':' at " + k + "!"); break;
				default: break;
			}

		for(int k=0;k<6;k++)	
			switch(k)
			{
				case 0: if(date.charAt(date.length()-6+k)!='-' && date.charAt(date.length()-6+k)!='+') 	throw new IllegalArgumentException("no '-' or '+' at " + (date.length()-6+k) + "!"); break;
				case 1:
				case 2: 
				case 4:
				case 5: if(!Character.isDigit(date.charAt(date.length()-6+k))) 					throw new IllegalArgumentException("no digit at " + (date.length()-6+k) + "!"); break;
				case 3: if(date.charAt(date.length()-6+k)!=':') 												throw new IllegalArgumentException("no ':' at " + (date.length()-6+k) + "!"); break;
				default: break;
			}
		// The Calendar starts from the current time, and year through second are overwritten and
		// milliseconds cleared. The zone therefore stays as it was, and the zone suffix is not
		// applied.
		Calendar c = Calendar.getInstance();				
		c.set(Calendar.YEAR, Integer.parseInt(date.substring(0,4)));
		// The month is stored 0-based, as Calendar expects: "12" becomes 11.
		c.set(Calendar.MONTH, Integer.parseInt(date.substring(5,7)) - 1);
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(8,10)));
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(date.substring(11,13)));
		c.set(Calendar.MINUTE, Integer.parseInt(date.substring(14,16)));
		c.set(Calendar.SECOND, Integer.parseInt(date.substring(17,19)));
		c.set(Calendar.MILLISECOND, 0);
		
		// ignore the TimeZone for now ...
		return c;
	}
}
