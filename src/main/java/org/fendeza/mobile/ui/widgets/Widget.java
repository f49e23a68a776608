/*
 * Base for widgets drawn on a Canvas, holding the canvas and its usable area and giving empty
 * input and visibility hooks for subclasses.
 */
package org.fendeza.mobile.ui.widgets;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {

	protected Canvas canvas;

	protected int availWidth;
	protected int availHeight;

	Widget(Canvas c) {
		this.canvas = c;
		// The area starts one pixel smaller than the canvas each way; setDimensions replaces both
		// values.
		this.availWidth = c.getWidth() - 1;
		this.availHeight = c.getHeight() - 1;
	}

	public void setDimensions(int aw, int ah) {
		this.availWidth = aw;
		this.availHeight = ah;
	}

	public void gameActionKeyPressed(int k) {
	}

	public void pointerPressed(int x, int y) {
	}

	public abstract void paint(Graphics g);

	public void showNotify() {
	}

	public void hideNotify() {
	}
}
