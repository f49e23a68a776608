/*
 * Lets the user edit a date and time held in a Calendar with the game keys, shown as five boxed
 * fields: day, month, year, hour and minute. Every change goes through adjustDate, which pulls an
 * impossible day back into range and rebuilds the five strings in date[]. paint lays those strings
 * out on one row, or on two rows when adjustWidthAndPosition finds they don't fit. LEFT and RIGHT
 * pick the field, UP and DOWN change it, and callers read the result through getCalendar.
 */
package org.fendeza.mobile.ui.widgets;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.fendeza.mobile.GTK;

public class DateWidget extends Widget {
	/**
	 * Set by adjustWidthAndPosition when date and time don't fit on one row; paint then puts the
	 * time on a second row.
	 */
	private boolean split = false;
	
	/**
	 * Widths of the date boxes and the time boxes, including the 4-pixel gaps between boxes,
	 * measured in the monospace medium font that paint also uses.
	 */
	private int dateWidth;
	private int timeWidth;
	
	private int x;
	private int y;
	
	/**
	 * Box height of about one and a half text lines, e.g. a font height of 11 gives 11 + 5 - 1 =
	 * 15.
	 */
	int height = GTK.MONOSPACEPLAINMEDIUMHEIGHT + GTK.MONOSPACEPLAINMEDIUMHEIGHT/2 - 1;
	
	private Calendar cal;
	
	/**
	 * Strings for day, month (1-based), year, hour and minute, indexed like selected; only
	 * adjustDate fills them.
	 */
	private String date[] = new String[5];
	private int selected = 0;
	
	public DateWidget(Canvas aC) {
		super(aC);
		// A fixed one-hour offset from GMT, so the edited fields are in that zone whatever the
		// device default is.
		cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+01:00"));
		// reset seconds and milliseconds
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);

		// Must run before adjustWidthAndPosition, which measures the strings in date[] that only
		// adjustDate fills.
		adjustDate();
		
		adjustWidthAndPosition();
	}
		
	public void setDimensions(int aw, int ah) {		
		super.setDimensions(aw, ah);
	
		adjustWidthAndPosition();		
	}
	
	private void adjustWidthAndPosition() {
		Font f = GTK.getMonospacePlainMediumFont();
	
		// Three boxes, each its text plus 4 pixels of padding, joined by two 4-pixel gaps; the
		// time part is two boxes and one gap.
		dateWidth = f.stringWidth(date[0]) + 4 + 
				4 + f.stringWidth(date[1]) + 4 + 
				4 + f.stringWidth(date[2]) + 4;

		timeWidth = f.stringWidth(date[3]) + 4 + 
				4 + f.stringWidth(date[4]) + 4;
	
		split = false;
		// The one-row layout needs both parts plus the 8-pixel gap between them, which leaves at
		// least 4 pixels of margin on each side when centred.
		if (dateWidth + timeWidth + 8 * 2 > availWidth) {
			split = true;
			System.out.println("date/time widget needs splitting!");
		}
	}	
	
	public void paint(Graphics aGraphics) {
		GTK.setMonospacePlainMediumFont(aGraphics);
	
		if(split) {
			x = 4;
			// The date row ends exactly at the vertical centre, and the time row starts there.
			y = availHeight / 2 - height;
		} else {
			// Centres date, 8-pixel gap and time as one row.
			x = (availWidth - (dateWidth + timeWidth + 8)) / 2;		
			y = availHeight / 2 - height / 2;
		}
		
		int w;
		
		for (int i = 0; i < date.length; i++) {			
			// Each box hugs its own string; this must match the widths summed in
			// adjustWidthAndPosition, or the centring is off.
			w = aGraphics.getFont().stringWidth(date[i]) + 4;
			
			if (i == selected) {
				aGraphics.setColor(GTK.BFGBLUE);				
				
				aGraphics.fillRect(x, y, w, height);
			} 
			
			aGraphics.setColor(GTK.BFGGREEN);
			aGraphics.drawRect(x, y, w, height);
			
			// Connector dashes join fields within the date and within the time, but there is none
			// after the year or after the minute.
			if (i < date.length - 1  && i != 2) {
				aGraphics.drawLine(x+w, y+height/2, x+w+4, y+height/2);
			}
			
			aGraphics.setColor(0x000000);
			aGraphics.drawString(this.date[i], x+2, y+GTK.MONOSPACEPLAINMEDIUMHEIGHT/4, Graphics.TOP | Graphics.LEFT);
		
			// After the year the layout moves to the time part: right-aligned on the second row
			// with 8 pixels of margin when split, otherwise after an 8-pixel gap instead of 4.
			if (i == 2) {
				if(split) {
					x = availWidth - timeWidth - 8;
					y = y + height;
				} else {
					w = w + 4;
					x = x + w + 4;				
				}
			} else {
				x = x + w + 4;
			}
		}
	}
	
	public void gameActionKeyPressed(int aGameAction) {
		// Up decreases and down increases the selected field.
		switch(aGameAction) {	
		case Canvas.UP:
			decrease();
			break;
		case Canvas.LEFT:
			previous();
			break;
		case Canvas.RIGHT:
			next();
			break;
		case Canvas.DOWN:
			increase();
			break;
		}
		
		canvas.repaint();
	}
	
	/**
	 * Cycles through the five fields, wrapping from minute back to day.
	 */
	public void next() {
		if (selected < 4) {
			selected++;
		} else {
			selected = 0;
		}
	}
		
	public void previous() {
		if (selected > 0) {
			selected--;
		} else {
			selected = 4;
		}
	}
		
	public void increase() {
		int newValue;
		
		// Month, hour and minute wrap within their own range without carrying into the next field;
		// the year has no bound.
		switch (selected) {	
		case 0:	
			increaseDayOfMonth();
			break;
		case 1:	
			newValue =  cal.get(Calendar.MONTH) + 1;
			if (newValue == 12) {
				newValue = 0;
			}
			cal.set(Calendar.MONTH, newValue);
			break;
		case 2:	
			newValue =  cal.get(Calendar.YEAR) + 1;
			cal.set(Calendar.YEAR, newValue);
			break;
		case 3:
			newValue =  cal.get(
			        Calendar.HOUR_OF_DAY) + 1;
			if (newValue == 24) {
				newValue =  0;
			}
			cal.set(Calendar.HOUR_OF_DAY, newValue);
			break;
		case 4:
			newValue =  cal.get(Calendar.MINUTE) + 1;
			if (newValue == 60) {
				newValue =  0;
			}
			cal.set(Calendar.MINUTE, newValue);
			break;
		}
		
		// A month or year change can leave the day invalid, e.g. 31 January becoming 31 February,
		// which adjustDate then steps back until it fits.
		adjustDate();
	}
	
	public void decrease() {
		int newValue;
		
		switch (selected) {	
		case 0:	
			decreaseDayOfMonth();	
			break;
		case 1:	
			newValue =  cal.get(Calendar.MONTH) - 1;
			if (newValue < 0) {
				newValue = 11;
			}
			cal.set(Calendar.MONTH, newValue);
			break;
		case 2:	
			newValue =  cal.get(Calendar.YEAR) - 1;
			cal.set(Calendar.YEAR, newValue);
			break;
		case 3:
			newValue =  cal.get(Calendar.HOUR_OF_DAY) - 1;
			if (newValue < 0) {
				newValue =  23;
			}
			cal.set(Calendar.HOUR_OF_DAY, newValue);
			break;
		case 4:
			newValue =  cal.get(Calendar.MINUTE) - 1;
			if (newValue < 0) {
				newValue =  59;
			}
			cal.set(Calendar.MINUTE, newValue);
			break;
		}
		
		adjustDate();
	}	
	
	
	public void decreaseDayOfMonth() {
		int newValue =  cal.get(Calendar.DAY_OF_MONTH) - 1;
		
		// Day 1 wraps to 31 whatever the month; adjustDate then steps back, e.g. 1 April goes to
		// 31 and then to 30.
		if (newValue == 0) {
			newValue = 31;
		}	
		
		cal.set(Calendar.DAY_OF_MONTH, newValue);
		
		adjustDate();
	}
	
	public void increaseDayOfMonth() {
		int newValue =  cal.get(Calendar.DAY_OF_MONTH) + 1;
		// Zero-based Calendar month turned into 1 to 12 for the checks below.
		int month = cal.get(Calendar.MONTH) + 1;
		
		if (newValue == 32) {
			newValue = 1;
		}
		
		// In 30-day months the day after 30 is 1; February is handled by the next check.
		if (newValue == 31 && 
				(month==2 || month==4 || month==6 || month== 9 || month==11)) {
			newValue = 1;
		}
		
		if (newValue >= 29 && month==2) {
			int year =  cal.get(Calendar.YEAR);
			
			// February wraps after 29 in leap years and after 28 otherwise, by the Gregorian rule:
			// 2024 and 2000 keep 29, while 2023 and 1900 go back to 1.
			if (newValue == 30 || year % 4 != 0 || (year % 100 == 0  && year % 400 != 0)) {
				newValue = 1;
			}		
		}
		
		cal.set(Calendar.DAY_OF_MONTH, newValue);
		
		adjustDate();	
	}
	
	/**
	 * Returns the edited object itself, so later edits made here also show in the returned
	 * reference.
	 */
	public Calendar getCalendar() {
		return this.cal;
	}
	
	/**
	 * Takes the current time again; seconds and milliseconds are left as the new instance has
	 * them.
	 */
	public void reset() {
		cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+01:00"));
		
		adjustDate();
	}
	
	/**
	 * Keeps the caller's Calendar object itself, so edits made here change that object.
	 */
	public void setCalendar(Calendar aCal) {
		this.cal = aCal;
		
		adjustDate();
	}

	private void adjustDate() {
try {
	// MONTH is zero-based, so 1 is February. Day 29 or later in a common year is stepped back one
	// day per pass (30, 29, 28), and each step re-enters this method through decreaseDayOfMonth,
	// which rebuilds the strings.
	if (cal.get(Calendar.DAY_OF_MONTH) >= 29 && cal.get(Calendar.MONTH)==1) {
		int year =  cal.get(Calendar.YEAR);
		
		if (year % 4 != 0 || (year % 100 == 0  && year % 400 != 0)) {
			decreaseDayOfMonth();
			return;
		}		
	}

	// forces validation of the fields, throws on an invalid date
	cal.getTime();

	date[0] = 
		(cal.get(Calendar.DAY_OF_MONTH) < 10)?
			new StringBuffer().append("0").append(cal.get(Calendar.DAY_OF_MONTH)).toString():
			new StringBuffer().append(cal.get(Calendar.DAY_OF_MONTH)).toString();
	date[1] = 
		(cal.get(Calendar.MONTH) + 1 < 10)?
			new StringBuffer().append("0").append(cal.get(Calendar.MONTH) + 1).toString():
			new StringBuffer().append(cal.get(Calendar.MONTH) + 1).toString();
	date[2] = new StringBuffer().append(cal.get(Calendar.YEAR)).toString();
	date[3] = 
		(cal.get(Calendar.HOUR_OF_DAY) < 10)?
				new StringBuffer().append("0").append(cal.get(Calendar.HOUR_OF_DAY)).toString():
				new StringBuffer().append(cal.get(Calendar.HOUR_OF_DAY)).toString();
    date[4] = 
    	(cal.get(Calendar.MINUTE) < 10)?
    			new StringBuffer().append("0").append(cal.get(Calendar.MINUTE)).toString():
    			new StringBuffer().append(cal.get(Calendar.MINUTE)).toString();
} catch (IllegalArgumentException iae) {
	// The fields were rejected: step the day back one and rebuild, e.g. 31 in a 30-day month
	// becomes 30.
	decreaseDayOfMonth();
	
	adjustDate();
}
	}
}
