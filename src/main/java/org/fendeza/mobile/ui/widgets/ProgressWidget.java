/*
 * Shows a centred status message above a thin bar that slides across the widget while it is
 * visible. showNotify starts a chain in which run re-queues itself through Display.callSerially
 * after each tick. hideNotify clears run so the chain ends on its next tick, and ticking records
 * whether a chain is still alive. handleMessage swaps the text and repaints.
 */
package org.fendeza.mobile.ui.widgets;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.fendeza.MessageHandler;
import org.fendeza.mobile.GTK;
import org.fendeza.mobile.ui.FendeZaScreen;

public class ProgressWidget extends Widget implements MessageHandler, Runnable {

	String msg = "";
	Display display;
	boolean run = false;
	boolean ticking = false;
	int step;
	int progressBarWidth;
	int progressBarX;

	public ProgressWidget(FendeZaScreen c) {
		super(c);
		this.display = c.getDisplay();
		this.step = 8;
		// The bar is a fifth of the available width; step is tied to the width only once
		// setDimensions runs.
		this.progressBarWidth = (int) (this.availWidth * 0.2);
		this.progressBarX = 0;
	}

	public void paint(Graphics g) {
		g.setFont(GTK.getProportionalPlainMediumFont());
		g.setColor(0x000000);
		g.drawString(msg, availWidth / 2, availHeight / 2, Graphics.HCENTER | Graphics.TOP);

		g.setColor(GTK.BFGBLUE);
		g.fillRect(progressBarX, availHeight / 2 + GTK.PROPORTIONALPLAINMEDIUMHEIGHT, progressBarWidth, 5);
	}

	public void handleMessage(String m) {
		msg = m;
		canvas.repaint();
	}

	private void start() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// Only logged; the animation starts anyway.
			e.printStackTrace();
		}
		canvas.repaint();
		ticking = true;
		display.callSerially(this);
	}

	public void run() {
		canvas.repaint();
		try {
			Thread.sleep(40);
			// After passing the right edge the bar restarts one step left of zero, so it slides
			// back in from the left.
			if (progressBarX < availWidth) {
				progressBarX += step;
			}
			else {
				progressBarX = -step;
			}
		}
		catch (InterruptedException e) {
			// Interruption is ignored.
		}
		if (!run) {
			ticking = false;
			return;
		}
		display.callSerially(this);
	}

	public void setDimensions(int aw, int ah) {
		super.setDimensions(aw, ah);

		// Each tick moves the bar 5% of the width, e.g. width 239 gives step 11 and a bar 47 wide.
		this.step = (int) (this.availWidth * 0.05);
		this.progressBarWidth = (int) (this.availWidth * 0.2);
	}

	public void showNotify() {
		// The guards keep repeated showNotify calls, and one right after hideNotify while the old
		// chain still ticks, from starting a second callSerially chain.
		if (!run) {
			run = true;
			if (!ticking)
				start();
		}
	}

	public void hideNotify() {
		run = false;
	}
}
