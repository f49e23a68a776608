/*
 * Point-in-rectangle test shared with the platform-specific GTK subclass.
 */
package org.fendeza.common;

public class GTK {
	public static final boolean hitTest(int x, int y, int rectX, int rectY,
			int rectW, int rectH) {
		// Left and top edges count as inside, right and bottom do not: with rectX=0 and rectW=10,
		// x=9 hits and x=10 misses.
		if (rectX <= x && x < rectX + rectW && rectY <= y && y < rectY + rectH)
			return true;
		return false;
	}
}
