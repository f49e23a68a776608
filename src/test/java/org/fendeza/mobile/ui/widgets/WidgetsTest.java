package org.fendeza.mobile.ui.widgets;

import static org.fendeza.mobile.Phone.get;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.fendeza.VisualiserTest;
import org.fendeza.gl.GaugesListParser;
import org.fendeza.mobile.FendeZaMIDlet;
import org.fendeza.mobile.Phone;
import org.fendeza.mobile.ui.FendeZaScreen;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The widgets as controls for other screens, on MicroEmulator's headless device.
 */
public class WidgetsTest {
	static Canvas canvas;

	@BeforeClass
	public static void device() throws Exception {
		Phone.start();
		canvas = new Canvas() {
			protected void paint(Graphics g) {
			}
		};
	}

	@Test
	public void textAreaWrapsWholeWordsToItsWidthAndScrolls() {
		TextAreaWidget t = new TextAreaWidget(canvas);
		t.setDimensions(90, 70);
		String s = "eins zwei drei vier fuenf sechs sieben acht neun zehn elf zwoelf dreizehn vierzehn";
		t.setString(s + "\nEnde", false);
		Vector words = new Vector();
		for (int i = 0; i < t.lines.size(); i++) {
			Vector line = (Vector) t.lines.elementAt(i);
			int width = 4;
			for (int j = 0; j < line.size(); j++)
				width += t.font.stringWidth((String) line.elementAt(j)) + t.spaceWidth;
			assertTrue(line.toString(), line.size() == 1 || width < t.textAreaWidth);
			words.addAll(line);
		}
		assertEquals(Arrays.asList((s + " Ende").split(" ")), words);
		assertEquals("[Ende]", t.lines.lastElement().toString());
		assertTrue(t.lines.size() > t.maxRows);
		assertEquals(t.maxRows, t.visibleLinesEnd);
		for (int i = 0; i < t.lines.size(); i++)
			t.gameActionKeyPressed(Canvas.DOWN);
		assertEquals(t.lines.size(), t.visibleLinesEnd);
		assertEquals(t.lines.size() - t.maxRows, t.visibleLinesStart);
		t.gameActionKeyPressed(Canvas.UP);
		assertEquals(t.lines.size() - t.maxRows - 1, t.visibleLinesStart);
		t.setDimensions(200, 70);
		assertEquals("eins", ((Vector) t.lines.firstElement()).firstElement());
	}

	@Test
	public void listScrollsAtTheWindowEdgesAndSelects() {
		ListWidget l = new ListWidget(canvas);
		int rowHeight = (Integer) get(l, "rowHeight");
		l.setDimensions(100, 15 + 3 * rowHeight);
		Vector data = new Vector(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"));
		l.setData(data);
		final Object[] selected = new Object[2];
		l.setItemSelectionListener((index, item) -> {
			selected[0] = index;
			selected[1] = item;
		});
		l.gameActionKeyPressed(Canvas.DOWN);
		l.gameActionKeyPressed(Canvas.DOWN);
		assertEquals(0, get(l, "listOffset"));
		l.gameActionKeyPressed(Canvas.DOWN);
		assertEquals(1, get(l, "listOffset"));
		assertEquals("3", l.getSelectedData());
		for (int i = 0; i < 10; i++)
			l.gameActionKeyPressed(Canvas.DOWN);
		assertEquals(9, l.getSelectedIndex());
		assertEquals(7, get(l, "listOffset"));
		l.gameActionKeyPressed(Canvas.UP);
		l.gameActionKeyPressed(Canvas.UP);
		l.gameActionKeyPressed(Canvas.UP);
		assertEquals(6, l.getSelectedIndex());
		l.gameActionKeyPressed(Canvas.FIRE);
		assertEquals("[6, 6]", Arrays.toString(selected));
		l.pointerPressed(50, 7 + rowHeight + 1);
		assertEquals("7", l.getSelectedData());
		l.setData(new Vector(Arrays.asList("a", "b")));
		assertEquals("a", l.getSelectedData());
		l.setData(null);
		l.gameActionKeyPressed(Canvas.FIRE);
		assertEquals("[0, null]", Arrays.toString(selected));
	}

	static String fields(DateWidget w) {
		return Arrays.toString((String[]) get(w, "date"));
	}

	static DateWidget date(int year, int month, int day) {
		DateWidget w = new DateWidget(canvas);
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+01:00"));
		c.set(year, month, day, 23, 59);
		w.setCalendar(c);
		return w;
	}

	@Test
	public void dateFieldsWrapWithinTheirRange() {
		DateWidget w = date(2025, Calendar.JANUARY, 31);
		w.gameActionKeyPressed(Canvas.DOWN);
		assertEquals("[01, 01, 2025, 23, 59]", fields(w));
		w.gameActionKeyPressed(Canvas.UP);
		assertEquals("[31, 01, 2025, 23, 59]", fields(w));
		w.gameActionKeyPressed(Canvas.LEFT);
		w.gameActionKeyPressed(Canvas.DOWN);
		assertEquals("[31, 01, 2025, 23, 00]", fields(w));
		w.gameActionKeyPressed(Canvas.UP);
		w.gameActionKeyPressed(Canvas.LEFT);
		w.gameActionKeyPressed(Canvas.DOWN);
		assertEquals("[31, 01, 2025, 00, 59]", fields(w));
		w.gameActionKeyPressed(Canvas.RIGHT);
		w.gameActionKeyPressed(Canvas.RIGHT);
		w.gameActionKeyPressed(Canvas.RIGHT);
		assertEquals(1, get(w, "selected"));
		w = date(2025, Calendar.JANUARY, 15);
		w.gameActionKeyPressed(Canvas.RIGHT);
		w.gameActionKeyPressed(Canvas.UP);
		assertEquals("[15, 12, 2025, 23, 59]", fields(w));
		w.gameActionKeyPressed(Canvas.DOWN);
		assertEquals("[15, 01, 2025, 23, 59]", fields(w));

		w = date(2025, Calendar.FEBRUARY, 28);
		w.increaseDayOfMonth();
		assertEquals("[01, 02, 2025, 23, 59]", fields(w));
		w = date(2024, Calendar.FEBRUARY, 28);
		w.increaseDayOfMonth();
		assertEquals("[29, 02, 2024, 23, 59]", fields(w));
		w = date(2025, Calendar.APRIL, 30);
		w.increaseDayOfMonth();
		assertEquals("[01, 04, 2025, 23, 59]", fields(w));
	}

	@Test
	public void progressShowsTheMessagesOfTheListDownload() throws Exception {
		ProgressWidget p = new ProgressWidget(new FendeZaScreen((FendeZaMIDlet) MIDletBridge.getCurrentMIDlet(), "t"));
		GaugesListParser parser = new GaugesListParser(url -> {
			assertEquals("Verbinde...", p.msg);
			return new ByteArrayInputStream(Phone.LIST.getBytes("UTF-8"));
		});
		parser.setMessageHandler(p);
		assertEquals(2, parser.getWaterGauges("u").size());
		assertEquals("Lade Pegelliste...OK", p.msg);
	}

	@Test
	public void chartStepsAcrossPagesAndStopsAtBothEnds() throws Exception {
		LevelIntervalWidget w = new LevelIntervalWidget(canvas, VisualiserTest.interval(400));
		while (((Thread) get(w, "processingThread")).isAlive())
			Thread.sleep(50);
		w.gameActionKeyPressed(Canvas.LEFT);
		assertEquals("0 0", get(w, "currentPage") + " " + get(w, "currentData"));
		w.gameActionKeyPressed(Canvas.UP);
		w.gameActionKeyPressed(Canvas.LEFT);
		int last = (Integer) get(w, "currentData");
		assertEquals("0 " + (400 / (400 / 154 + 1) - 1), get(w, "currentPage") + " " + last);
		w.gameActionKeyPressed(Canvas.RIGHT);
		assertEquals("1 0", get(w, "currentPage") + " " + get(w, "currentData"));
		for (int i = 0; i < 5; i++)
			w.gameActionKeyPressed(Canvas.UP);
		w.gameActionKeyPressed(Canvas.RIGHT);
		assertEquals("2 " + (400 - 2 * (last + 1) - 1), get(w, "currentPage") + " " + get(w, "currentData"));
	}
}
