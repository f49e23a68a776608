/*
 * Adds MIDP drawing helpers to the shared hit test: two brand colours, pixel heights of several
 * medium fonts, and shortcuts that either set a face, style and size combination on a Graphics or
 * return the matching Font. The height constants are read from the device once, when the class
 * loads, so layouts built on them match the fonts actually rendered. The setters and getters call
 * Font.getFont on every use rather than holding Font objects.
 */
package org.fendeza.mobile;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GTK extends org.fendeza.common.GTK {
	/**
	 * Colours are 0xRRGGBB values, the form Graphics.setColor takes.
	 */
	public static final int BFGGREEN = 0xbed730;
	public static final int BFGBLUE = 0x59a1d2;
	
	public static final int MONOSPACEBOLDMEDIUMHEIGHT =
		Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_MEDIUM)
			.getHeight();
	public static final int MONOSPACEPLAINMEDIUMHEIGHT =
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)
			.getHeight();
	public static final int PROPORTIONALPLAINMEDIUMHEIGHT =
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM).getHeight();
	/**
	 * FendeZaScreen reserves logo height plus this height plus 2 pixels as its header, so the
	 * title drawn with the system bold medium font fits.
	 */
	public static final int SYSTEMBOLDMEDIUMHEIGHT =
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
			.getHeight();
	public static final int SYSTEMPLAINMEDIUMHEIGHT =
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)
			.getHeight();
	public static void setSystemBoldMediumFont(Graphics g){
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_MEDIUM));		
	}
	public static void setSystemPlainMediumFont(Graphics g){
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM));
	}
	/**
	 * This is the only small-size helper, and it has no matching height constant.
	 */
	public static void setSystemPlainSmallFont(Graphics g){
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
						Font.SIZE_SMALL));		
	}
	public static void setMonospaceBoldMediumFont(Graphics g){
		g.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,
			Font.SIZE_MEDIUM));
	}
	public static void setMonospacePlainMediumFont(Graphics g){
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM));
	}
	public static Font getMonospaceBoldMediumFont(){
		return Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
	}
	public static Font getMonospacePlainMediumFont(){
		return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
	}
	public static Font getProportionalPlainMediumFont() {
		return Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
	}
	public static Font getProportionalBoldMediumFont() {
		return Font.getFont( Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}
}
