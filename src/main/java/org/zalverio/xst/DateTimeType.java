/*
 * Maps xsd dateTime text to and from java.util.Calendar for the element type system. getDate
 * checks the fixed layout character by character before parsing the fields. deserialise wraps any
 * runtime failure from getDate in IllegalElementException. serialise writes a Calendar through
 * convertDate and rejects other values.
 */
package org.zalverio.xst;

import java.util.Calendar;

import org.zalverio.xse.Element;
import org.zalverio.xse.IllegalElementException;
import org.zalverio.xse.SimpleElement;

public class DateTimeType extends SimpleType {
	/**
	 * Appended to every formatted value; convertDate does not read the calendar's own zone.
	 */
	private static String timeZone = "+01:00";
	
	/**
	 * Builds yyyy-MM-ddTHH:mm, zero-padding month, day, hour and minute to two digits (Calendar
	 * month 2 becomes "03"), then always writes the seconds and millis as :00.000; the year is not
	 * padded.
	 */
	public static String convertDate (Calendar d) {
		return d.get (Calendar.YEAR) + "-" +
		(d.get (Calendar.MONTH) + 1 < 10 ? "0" + (d.get (Calendar.MONTH) + 1) : (d.get (Calendar.MONTH) + 1)) + "-" +
		(d.get (Calendar.DAY_OF_MONTH) < 10 ?  "0" + d.get (Calendar.DAY_OF_MONTH) :  d.get (Calendar.DAY_OF_MONTH))+ "T" +
		(d.get (Calendar.HOUR_OF_DAY) < 10  ?  "0" + d.get (Calendar.HOUR_OF_DAY ) : d.get (Calendar.HOUR_OF_DAY))+ ":" +
		(d.get (Calendar.MINUTE) < 10 ? "0" + d.get (Calendar.MINUTE)     : d.get (Calendar.MINUTE))+ ":00.000" +
		timeZone;
	}

	public static Calendar getDate(String s) throws IllegalArgumentException {
		//yyyy-MM-dd`T`HH:mm:ss.SSSSZ
		// 0123456789012345678901234
		for (int i = 0; i < 19; i++) {
			// The cases fall through, so every digit position 0-3, 5-6, 8-9, 11-12, 14-15 and
			// 17-18 reaches the isDigit check; the labels between them are only markers. A string
			// shorter than 19 characters throws StringIndexOutOfBoundsException from charAt.
			switch(i) {
			case  0:
			case  1:
			case  2:
			case  3:
				//year
			case  5:
			case  6:
				//month	    		
			case  8:
			case  9:
				//day
			case 11:
			case 12:
				//hours
			case 14:
			case 15:
				//minutes
			case 17:
			case 18:
				//seconds
				//ignore millis
				if (!Character.isDigit(s.charAt(i))) throw new IllegalArgumentException("no digit at " + i + "!");
				break;
			case  4:
			case  7:
				if (s.charAt (i) != '-') throw new IllegalArgumentException ("no '-' at " + i + "!");
				break;
			case 10:
				if (s.charAt (i) != 'T') throw new IllegalArgumentException ("no 'T' at " + i + "!");
				break;
			case 13:
			case 16:
				if (s.charAt (i) != ':') throw new IllegalArgumentException ("no ':' at " + i + "!");
				break;
			}
		}
		
		// The last six characters must form a signed offset like +01:00; characters between the
		// seconds and that offset, such as millis, are not checked.
		for (int i = 0; i < 6; i++) {
			switch (i) {
			case 0:
				if (s.charAt (s.length() - 6 + i) != '-' && s.charAt (s.length() - 6 + i) != '+')	throw new IllegalArgumentException ("no '-' or '+' at " + (s.length() - 6 + i) + "!");
				break;
			case  1:
			case  2:
			case  4:
			case  5:
				if (!Character.isDigit (s.charAt(s.length() - 6 + i)))            throw new IllegalArgumentException ("no digit at " + (s.length() - 6 + i) + "!");
				break;
			case 3:
				if (s.charAt (s.length() - 6 + i) != ':')                         throw new IllegalArgumentException ("no ':' at " + (s.length() - 6 + i) + "!");
			}
		}

		//time zone is not applied
		Calendar c = Calendar.getInstance ();
		c.set (Calendar.YEAR,         Integer.parseInt (s.substring (0, 4)));
		// Calendar months count from 0, so "01" becomes 0.
		c.set (Calendar.MONTH,        Integer.parseInt (s.substring (5, 7)) - 1);
		c.set (Calendar.DAY_OF_MONTH, Integer.parseInt (s.substring (8, 10)));
		c.set (Calendar.HOUR_OF_DAY,  Integer.parseInt (s.substring (11, 13)));
		c.set (Calendar.MINUTE,       Integer.parseInt (s.substring (14, 16)));
		c.set (Calendar.SECOND,       Integer.parseInt (s.substring (17, 19)));
		// Without this, the current millisecond from Calendar.getInstance would remain in the
		// result.
		c.set (Calendar.MILLISECOND,  0);

		return c;
	}

	public Element getElement(String accessor) {
		return new SimpleElement(accessor, this);
	}

	/**
	 * Catching RuntimeException covers both the explicit IllegalArgumentException and the index
	 * errors from short input.
	 */
	public Object deserialise (String value) throws IllegalElementException {
		try {
			return DateTimeType.getDate (value);
		} catch (RuntimeException e) {
			throw new IllegalElementException ("Could not parse '" + value + "'; error: " + e.getMessage());
		}
	}

	public boolean verifyValueType (Object value) {
		return value instanceof Calendar;
	}

	public StringBuffer serialise(Object value) {
		if (this.verifyValueType(value)) {
			return new StringBuffer(DateTimeType.convertDate((Calendar)value));
		} else {
			// A null value fails instanceof and then throws NullPointerException here from
			// getClass.
			throw new IllegalArgumentException("Could not write " + value.getClass().getName() + ": not a Calendar!");
		}
	}
}
