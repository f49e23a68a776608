/*
 * Drives FendeZaMIDlet on MicroEmulator's headless device through Phone's helpers, which press
 * keys, give commands, tap and wait for screen titles, while the test server answers the SOAP
 * requests. The helpers above the tests build on each other: chooseGauge starts the app and picks
 * a gauge, chart picks a mode and waits until its chart has loaded, and assertCurrentLevel reads
 * the level screen back into a date and a level. Each test checks what the user sees and, by
 * reflection into widgets, the requests sent and the data shown.
 */
package org.fendeza.mobile;

import static org.fendeza.mobile.Phone.*;
import static org.junit.Assert.*;

import java.security.Permission;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;

import org.fendeza.Visualiser;
import org.fendeza.com.MeasuringInterval;
import org.fendeza.gl.WaterGauge;
import org.fendeza.mobile.ui.widgets.DateWidget;
import org.fendeza.mobile.ui.widgets.LevelIntervalWidget;
import org.fendeza.mobile.ui.widgets.ProgressWidget;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The app's jobs, run as a phone user runs them: FendeZaMIDlet on MicroEmulator's headless device.
 */
public class AppTest {
	/**
	 * The modes in screen order. chart(n) presses DOWN n times, so 1 is the 6-hour chart, 5 the
	 * 7-day chart and 6 the custom range.
	 */
	static final String MODES = "[Aktueller Pegelstand, Ganglinie 6 Stunden, Ganglinie 12 Stunden, "
		+ "Ganglinie 24 Stunden, Ganglinie 2 Tage, Ganglinie 7 Tage, anderer Zeitbereich]";

	/** Starts the app and chooses the gauge at that place of the downloaded list. */
	static void chooseGauge(int index) throws Exception {
		start();
		waitFor("Bitte Pegel wählen:");
		pick(index);
	}

	/** Chooses the gauge at that place of the list shown. */
	static void pick(int index) throws Exception {
		for (int i = 0; i < index; i++)
			key(Canvas.DOWN);
		command("OK");
		waitFor("Art der Datenabfrage:");
	}

	/** Chooses a mode and waits for the chart it loads. */
	static LevelIntervalWidget chart(int mode) throws Exception {
		for (int i = 0; i < mode; i++)
			key(Canvas.DOWN);
		command("OK");
		return waitForChart();
	}

	static LevelIntervalWidget waitForChart() throws InterruptedException {
		// A chart counts as loaded once the shown widget is a LevelIntervalWidget and its private
		// processingThread has ended.
		waitUntil("chart", () -> widget() instanceof LevelIntervalWidget
			&& !((Thread) get(widget(), "processingThread")).isAlive());
		return (LevelIntervalWidget) widget();
	}

	/** Checks the current level screen: the level the server gives for the date shown. */
	static void assertCurrentLevel(String gauge) throws Exception {
		waitFor("Pegel: " + gauge);
		// The whole text must match: day.month.year, hour:minute, then the level with a dot as its
		// decimal mark.
		Matcher m = Pattern.compile("Datum: (\\d+)\\.(\\d+)\\.(\\d+), (\\d+):(\\d+) Uhr Pegelstand: ([\\d.]+)cm")
			.matcher(text());
		assertTrue(text(), m.matches());
		// The date is rebuilt in GMT+01:00, with 1 taken from the month for Calendar and clear
		// zeroing the seconds. It must lie within 16 minutes of now, which is one 15-minute step
		// plus a minute.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+01:00"));
		c.clear();
		c.set(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(1)),
			Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)));
		assertTrue(System.currentTimeMillis() - c.getTimeInMillis() < 16 * 60 * 1000);
		// The level shown must be Float.toString of the server's level for that minute.
		assertEquals(Float.toString(level(c.getTimeInMillis())), m.group(6));
		assertEquals("Zurück;", commands());
		command("Zurück");
		waitFor("Art der Datenabfrage:");
	}

	static int page(LevelIntervalWidget w) {
		return (Integer) get(w, "currentPage");
	}

	static int bar(LevelIntervalWidget w) {
		return (Integer) get(w, "currentData");
	}

	@Test
	public void splashGoesOnByItselfToLoadingAndTheGaugeList() throws Exception {
		start();
		waitFor("");
		assertEquals("Willkommen zu FendeZa v0.91", text());
		assertEquals("Hilfe;", commands());
		// With no key pressed, the splash moves on by itself to the progress screen and then to
		// the gauge list.
		waitUntil("progress screen", () -> "Starte...".equals(title()) && widget() instanceof ProgressWidget);
		waitFor("Bitte Pegel wählen:");
		assertEquals("[Ahr, Mosel]", items().toString());
	}

	@Test
	public void aCommandOnTheSplashStopsTheAutomaticStartAndOkStartsIt() throws Exception {
		start();
		waitFor("");
		command("Hilfe");
		assertTrue(text().startsWith("Willkommen bei FendeZa!"));
		assertEquals("Zurück;", commands());
		// Waits 3.5 seconds on the help screen. Back must then return to the splash, which is
		// still shown and now offers OK and Help.
		Thread.sleep(3500);
		command("Zurück");
		assertEquals("Willkommen zu FendeZa v0.91", text());
		assertTrue(commands(), commands().contains("OK;") && commands().contains("Hilfe;"));
		command("OK");
		waitFor("Bitte Pegel wählen:");
	}

	@Test
	public void theChosenGaugeIsTheFavouriteOnTheNextStart() throws Exception {
		chooseGauge(0);
		assertEquals(MODES, items().toString());
		// The chosen gauge is stored and can be reloaded with its URL, parameters and limits.
		WaterGauge g = FendeZaMIDlet.loadRecentWaterGauge();
		assertEquals("Ahr http://ilon.gauges.example/ilon P1", g.getName() + " " + g.getUrl() + " "
			+ g.getParameterValue("UCPTpointName"));
		WaterGauge.Limit limit = (WaterGauge.Limit) g.getLimits().elementAt(0);
		assertEquals("Höchster Schifffahrtswasserstand 140.0", limit.name + " " + limit.max);
		command("Zurück");
		waitFor("Bitte Pegel wählen:");
		// After a restart the list holds only the stored gauge and an entry that loads the list;
		// choosing that entry downloads the full list again.
		restart();
		waitFor("Bitte Pegel wählen:");
		assertEquals("[Ahr, Pegelliste laden]", items().toString());
		command("OK");
		waitFor("Art der Datenabfrage:");
		command("Zurück");
		waitFor("Bitte Pegel wählen:");
		key(Canvas.DOWN);
		command("OK");
		waitUntil("downloaded list", () -> "[Ahr, Mosel]".equals(items().toString()));
		// Ende leaves the app, so it is no longer MIDletBridge's current MIDlet.
		command("Ende");
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof FendeZaMIDlet);
	}

	@Test
	public void currentLevelOfAnILonAndOfAnXHydroGauge() throws Exception {
		chooseGauge(0);
		command("OK");
		assertCurrentLevel("Ahr");
		assertEquals("P1", field(request("DataServer_Read"), "UCPTpointName"));
		command("Zurück");
		waitFor("Bitte Pegel wählen:");
		pick(1);
		command("OK");
		assertCurrentLevel("Mosel");
	}

	@Test
	public void chartOfSevenDaysStepsAndTurnsPagesAndShowsALimit() throws Exception {
		chooseGauge(0);
		LevelIntervalWidget w = chart(5);
		// Seven days of 15-minute steps is 7 * 24 * 4 = 672, which is both the UCPTcount sent and
		// the number of values read.
		assertEquals("672", field(request("DataLogger_Read"), "UCPTcount"));
		MeasuringInterval m = (MeasuringInterval) get(w, "measures");
		assertEquals(672, m.size());
		assertEquals(level(m.last().getTime() / STEP * STEP), m.last().level, 0);
		Visualiser v = (Visualiser) get(w, "visualiser");
		int pageLength = v.getVisualisationData()[0].length;
		assertTrue(v.getVisualisationData().length > 1);

		// RIGHT moves one bar. After the first FIRE, RIGHT jumps (pageLength - 1) / 5 bars; after
		// the second FIRE, LEFT moves back a single bar. For a page of 134 bars this gives 1, then
		// 27, then 26.
		key(Canvas.RIGHT);
		assertEquals(1, bar(w));
		key(Canvas.FIRE);
		key(Canvas.RIGHT);
		assertEquals(1 + (pageLength - 1) / 5, bar(w));
		key(Canvas.FIRE);
		key(Canvas.LEFT);
		assertEquals((pageLength - 1) / 5, bar(w));
		// UP goes to the next page at its first bar, and DOWN goes back to the previous page at
		// its last bar.
		key(Canvas.UP);
		assertEquals(1, page(w));
		assertEquals(0, bar(w));
		key(Canvas.DOWN);
		assertEquals(0, page(w));
		assertEquals(pageLength - 1, bar(w));

		// Tap points come from the widget's private sizes. A tap near the right edge turns to page
		// 1, and one near the left edge turns back to page 0.
		int arrowY = (Integer) get(w, "dataFrameHeight") / 2 + 8 + 4;
		int width = (Integer) get(w, "availWidth");
		tap(width - 6, arrowY);
		assertEquals(1, page(w));
		tap(3, arrowY);
		assertEquals(0, page(w));
		Visualiser.VisData b = v.getVisualisationData()[0][10];
		// Tapping the middle of bar 10, offset by 10 and 2 pixels, must select it; a tap at the
		// right edge 12 pixels above the arrows then steps one bar forward.
		tap(10 + b.x + b.w / 2, 2 + b.y + b.h / 2);
		assertEquals(10, bar(w));
		tap(width - 3, arrowY - 12);
		assertEquals(11, bar(w));

		// The limit list offers the gauge's one limit and an entry for none, and Back applies the
		// highlighted entry. The first visit sets the 140 maximum, whose line lies above the
		// minimum's (a smaller y); DOWN on the second visit clears it.
		command("Grenzwerte");
		waitFor("Bitte Grenzwert wählen:");
		assertEquals("[Höchster Schifffahrtswasserstand, keinen]", items().toString());
		command("Zurück");
		waitForChart();
		assertEquals(140.0f, v.getLimit().max, 0);
		assertTrue(v.getLimitMaxY() < v.getLimitMinY());
		command("Grenzwerte");
		waitFor("Bitte Grenzwert wählen:");
		key(Canvas.DOWN);
		command("Zurück");
		waitForChart();
		assertNull(v.getLimit());
		command("Zurück");
		waitFor("Art der Datenabfrage:");
	}

	@Test
	public void chartOfAnXHydroGaugeFollowsTheTimes() throws Exception {
		chooseGauge(1);
		LevelIntervalWidget w = chart(1);
		String request = request("getTimeSeriesRequest");
		// The 6-hour chart of the XHydro gauge asks for a window of exactly 6 hours and receives
		// 24 or 25 values.
		assertEquals(6 * 60 * 60 * 1000L, millis(field(request, "to")) - millis(field(request, "from")));
		MeasuringInterval m = (MeasuringInterval) get(w, "measures");
		assertTrue(m.size() == 24 || m.size() == 25);
		for (int i = 0; i < m.size(); i++)
			assertEquals(level(m.getAt(i).getTime() / STEP * STEP), m.getAt(i).level, 0);
	}

	@Test
	public void customIntervalFromStartAndEndDate() throws Exception {
		chooseGauge(0);
		for (int i = 0; i < 6; i++)
			key(Canvas.DOWN);
		command("OK");
		waitFor("Beginn der Abfrage:");
		DateWidget start = (DateWidget) widget();
		int hour = start.getCalendar().get(Calendar.HOUR_OF_DAY);
		key(Canvas.RIGHT);
		key(Canvas.RIGHT);
		key(Canvas.RIGHT);
		key(Canvas.UP);
		key(Canvas.UP);
		key(Canvas.UP);
		// The key presses must leave the start hour 3 hours earlier. (hour + 21) % 24 keeps the
		// result in 0..23 where hour - 3 could be negative.
		assertEquals((hour + 21) % 24, start.getCalendar().get(Calendar.HOUR_OF_DAY));
		command("Weiter");
		waitFor("Ende der Abfrage:");
		DateWidget end = (DateWidget) widget();
		command("Zurück");
		waitFor("Beginn der Abfrage:");
		command("Weiter");
		waitFor("Ende der Abfrage:");
		command("Weiter");
		waitForChart();
		long span = Math.abs(end.getCalendar().getTime().getTime() - start.getCalendar().getTime().getTime());
		// UCPTcount is the span between the two dates in whole 15-minute steps, at least 10, and
		// Math.abs makes it independent of their order.
		assertEquals("" + Math.max(10, span / STEP), field(request("DataLogger_Read"), "UCPTcount"));
	}

	/** Shows the current level or the 6-hour chart of a gauge of the list and waits for the error. */
	static void failing(int gauge, int mode, String error) throws Exception {
		pick(gauge);
		for (int i = 0; i < mode; i++)
			key(Canvas.DOWN);
		command("OK");
		waitFor("Fehler!");
		// The error screen's text must begin with the expected message; Back then returns to the
		// gauge list.
		assertTrue(text(), text().startsWith(error));
		command("Zurück");
		waitFor("Bitte Pegel wählen:");
	}

	@Test
	public void aFailedTransferReturnsToTheListAndAFailedListQuits() throws Exception {
		start();
		// Sets Phone's list after start: the two gauges get names unknown to the server, and a
		// third gauge names a class that does not exist.
		list = LIST.replace("\"P1\"", "\"P9\"").replace("\"L1\"", "\"L9\"").replace("</GaugesList>",
			"<Gauge><Name>Saar</Name><URL>u</URL><CommunicationClass>org.fendeza.com.NoSuchAccess"
			+ "</CommunicationClass><CommunicationParameter/></Gauge></GaugesList>");
		waitFor("Bitte Pegel wählen:");
		// Unknown names give the transfer error for both gauges, and the missing class gives the
		// communication error for the current level and the chart alike.
		failing(0, 0, "Ein Übertragungsfehler ist aufgetreten!");
		failing(1, 0, "Ein Übertragungsfehler ist aufgetreten!");
		failing(2, 0, "Ein Fehler bei der Kommunikation ist aufgetreten!");
		failing(2, 1, "Ein Fehler bei der Kommunikation ist aufgetreten!");

		start();
		// With no list to serve, loading fails and the error text ends by announcing that the app
		// will close.
		list = null;
		waitFor("Fehler!");
		assertTrue(text().endsWith("Die Anwendung wird beendet."));
		SecurityManager none = System.getSecurityManager();
		// For the Ende command, any System.exit call becomes a SecurityException, so the test JVM
		// keeps running; finally restores the previous manager.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			command("Ende");
		} finally {
			System.setSecurityManager(none);
		}
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof FendeZaMIDlet);
	}

	@Test
	public void helpShowsItsTextAndHidesTheCommandsUntilBack() throws Exception {
		chooseGauge(0);
		String commands = commands();
		command("Hilfe");
		// Help hides every command except Back, and Back restores the same commands and mode list.
		assertTrue(text().startsWith("'Aktueller Pegelstand': Aktueller 15-Minutenwert"));
		assertEquals("Zurück;", commands());
		command("Zurück");
		assertEquals(commands, commands());
		assertEquals(MODES, items().toString());
	}
}
