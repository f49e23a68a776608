/*
 * Word-wraps a string into rows that fit a bordered box, and shows a window of at most maxRows of
 * them that UP and DOWN scroll one row at a time. setString rebuilds lines, a Vector of rows that
 * each hold a Vector of words, and resets the window. paint draws the window, with arrows when
 * rows lie above or below it. setDimensions rewraps the kept text.
 */
package org.fendeza.mobile.ui.widgets;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.fendeza.mobile.GTK;

public final class TextAreaWidget extends Widget {

	String text = "";

	Vector lines;

	int visibleLinesStart;
	int visibleLinesEnd;

	int spaceWidth;
	int rowHeight;

	int textAreaWidth;
	int textAreaHeight;

	int maxRows;

	boolean centerVertically;

	Font font;

	public TextAreaWidget(Canvas c) {
		super(c);

		this.lines = new Vector();

		this.centerVertically = false;

		this.font = GTK.getProportionalPlainMediumFont();

		this.spaceWidth = font.stringWidth(" ");
		this.rowHeight = font.getHeight();

		this.textAreaWidth = availWidth - 15;
		this.textAreaHeight = availHeight - 15;

		this.maxRows = textAreaHeight / rowHeight;
		// The height is cut to whole rows, e.g. height 199 leaves 184, which with 16-pixel rows
		// gives 11 rows and a box 176 high.
		this.textAreaHeight = maxRows * rowHeight;
		lines.addElement(new Vector());
	}

	public void setDimensions(int aw, int ah) {
		super.setDimensions(aw, ah);

		this.textAreaWidth = availWidth - 15;
		this.textAreaHeight = availHeight - 15;

		this.maxRows = textAreaHeight / rowHeight;
		this.textAreaHeight = maxRows * rowHeight;

		if (text.length() > 0) {
			setString(text, centerVertically);
		}
	}

	public void setFont(Font f) {
		this.font = f;

		this.spaceWidth = font.stringWidth(" ");
		this.rowHeight = font.getHeight();

		// Only spacing and row figures change here; existing rows keep their wrapping until
		// setString runs again.
		this.textAreaHeight = availHeight - 15;

		this.maxRows = textAreaHeight / rowHeight;
		this.textAreaHeight = maxRows * rowHeight;
	}

	public void paint(Graphics g) {
		g.setColor(GTK.BFGGREEN);
		g.drawRect(7, 7, textAreaWidth, textAreaHeight);

		g.setColor(0x707f1c);
		if (visibleLinesStart != 0) {
			g.fillTriangle(availWidth / 2 - 5, 5, availWidth / 2, 0, availWidth / 2 + 5, 5);
		}
		if (visibleLinesEnd < lines.size()) {
			g.fillTriangle(availWidth / 2 - 5, textAreaHeight + 3 + 7, availWidth / 2, textAreaHeight + 3 + 5 + 7, availWidth / 2 + 5, textAreaHeight + 3 + 7);
		}

		Vector l;
		int i, j;

		g.setColor(0x000000);
		g.setFont(font);

		int wordOffset = 0;

		// Words are drawn from x 11, each advancing by its width plus one space, and rows step
		// down by rowHeight from y 7.
		for (i = visibleLinesStart; i < visibleLinesEnd; i++) {
			l = (Vector) lines.elementAt(i);
			for (j = 0; j < l.size(); j++) {
				g.drawString(((String) l.elementAt(j)) + " ", 11 + wordOffset, 7 + (i - visibleLinesStart) * rowHeight, Graphics.TOP | Graphics.LEFT);
				wordOffset += font.stringWidth((String) l.elementAt(j)) + spaceWidth;
			}
			wordOffset = 0;
		}
	}

	public void gameActionKeyPressed(int k) {
		switch (k) {
		case Canvas.UP:
			if (visibleLinesStart > 0) {
				this.visibleLinesEnd--;
				this.visibleLinesStart--;
			}
			break;

		case Canvas.DOWN:
			// The window keeps its size and moves one row, stopping once its end reaches the last
			// row.
			if (visibleLinesEnd < lines.size()) {

				this.visibleLinesEnd++;
				this.visibleLinesStart++;
			}
			break;

		default:
			break;
		}
		canvas.repaint();
	}

	public void setString(String s, boolean centerVertically) {
		this.text = s;

		this.centerVertically = centerVertically;

		lines.removeAllElements();
		lines.addElement(new Vector());

		int i = 0, index = 0, l, currentSize = 4;
		String word;

		this.text = this.text.trim();
		// The appended space makes the last word end at a separator, so it is emitted like the
		// others.
		this.text += ' ';

		// index tracks the last word character seen; at a space or newline the word is the text up
		// to there, and the text is then cut so the separator sits at position 0.
		for (i = 0, index = 0, currentSize = 4, l = text.length(); i < l; i++) {
			if (text.charAt(i) != ' ' && text.charAt(i) != '\n') {
				index = i;
				continue;
			}

			// When index is 0 and no word starts the text, a newline adds an empty line and other
			// separators are skipped.
			if (index == 0 && (text.charAt(0) == ' ' || text.charAt(0) == '\n')) {
				if (text.charAt(i) == '\n') {
					lines.addElement(new Vector());
					continue;
				}
				else {
					continue;
				}
			}
			index++;
			word = text.substring(0, index);

			// Each row starts at a width of 4; a word joins the current row only while it keeps
			// the row under textAreaWidth, otherwise it opens a new row.
			if (currentSize + font.stringWidth(word) + spaceWidth < textAreaWidth) {
				currentSize += font.stringWidth(word) + spaceWidth;
				((Vector) lines.lastElement()).addElement(word.trim());
			}
			else {
				currentSize = font.stringWidth(word) + spaceWidth + 4;
				lines.addElement(new Vector());
				((Vector) lines.lastElement()).addElement(word.trim());
			}

			if (text.charAt(i) == '\n') {
				lines.addElement(new Vector());
				currentSize = 4;
			}

			text = text.substring(index);

			// Scanning resumes after the separator at position 0.
			i = 0;
			index = 0;
			l = text.length();
		}

		if (centerVertically && lines.size() < maxRows - 1) {
			// Short text is centred by inserting blank rows at the top, e.g. 3 rows out of 11 get
			// 4.
			int linesToInsert = (maxRows - lines.size()) / 2;
			for (int i1 = 0; i1 < linesToInsert; i1++) {
				lines.insertElementAt(new Vector(), 0);
			}
		}

		visibleLinesStart = 0;
		visibleLinesEnd = lines.size() > maxRows ? maxRows : lines.size();
		// The loop used up text, so the string is kept again for setDimensions to rewrap.
		this.text = s;
	}
}
