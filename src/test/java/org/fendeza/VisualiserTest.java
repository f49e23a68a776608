/*
 * Tests how Visualiser lays a MeasuringInterval out as pages of bars on a canvas of the given
 * width and height, and the y-axis range it derives from the levels and an optional limit. The
 * interval helper builds the data and the limit helper reads a WaterGauge.Limit from a small gauge
 * XML, so no server is involved.
 */
package org.fendeza;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;

import org.fendeza.com.MeasuringData;
import org.fendeza.com.MeasuringInterval;
import org.fendeza.gl.WaterGauge;
import org.junit.Test;
import org.kxml2.io.KXmlParser;

public class VisualiserTest {
	/**
	 * Fifteen minutes in milliseconds, the spacing of the generated levels.
	 */
	static final long STEP = 15 * 60 * 1000L;

	/** n levels 15 minutes apart, rising from 100 to 199 and again. */
	public static MeasuringInterval interval(int n) {
		MeasuringInterval m = new MeasuringInterval();
		for (int i = 0; i < n; i++) {
			Calendar c = Calendar.getInstance();
			c.setTime(new Date(1700000000000L + i * STEP));
			// i % 100 makes the levels climb from 100 to 199 and start again, so 400 levels have a
			// minimum of 100 and a maximum of 199.
			m.addMeasuringData(new MeasuringData(c, 100 + i % 100));
		}
		return m;
	}

	static WaterGauge.Limit limit(float min, float max) throws Exception {
		KXmlParser p = new KXmlParser();
		p.setInput(new StringReader("<Gauge><Name>G</Name><URL>u</URL><CommunicationClass>c</CommunicationClass>"
			+ "<CommunicationParameter/><Limit name=\"L\" short=\"S\" min=\"" + min + "\" max=\"" + max + "\"/></Gauge>"));
		p.nextTag();
		// nextTag moves the parser onto the Gauge start tag before WaterGauge.parse reads it; the
		// gauge's single limit is the first in its list.
		return (WaterGauge.Limit) WaterGauge.parse(p).getLimits().elementAt(0);
	}

	@Test
	public void pagesAndBarsFillTheCanvas() {
		Visualiser v = new Visualiser(interval(400), 150, 100);
		v.calculate();
		Visualiser.VisData[][] d = v.getVisualisationData();
		// 400 levels on a 150-wide canvas must give 3 pages of 133, 133 and 134 bars, with each
		// bar's index counting on across pages.
		assertEquals(3, d.length);
		assertEquals(133, d[0].length);
		assertEquals(134, d[2].length);
		// For levels 100 to 199 the axis is expected to run from 99 to 201, a range of 102.
		assertEquals(201f, v.getYAxisMaximum(), 0);
		assertEquals(99f, v.getYAxisMinimum(), 0);
		for (int p = 0; p < d.length; p++) {
			assertEquals(0, d[p][0].x);
			for (int i = 0; i < d[p].length; i++) {
				assertEquals(p * 133 + i, d[p][i].index);
				assertEquals(100, d[p][i].y + d[p][i].h);
				assertTrue(i == 0 || d[p][i].x == d[p][i - 1].x + d[p][i - 1].w);
			}
			Visualiser.VisData last = d[p][d[p].length - 1];
			assertTrue(last.x + last.w >= 148 && last.x + last.w <= 150);
		}
		// Bar 99 holds level 199, so its height is (199 - 99) * 100 / 102 = 98.04, truncated to
		// 98.
		assertEquals((int) ((199 - 99) * (100 / 102f)), d[0][99].h);
	}

	@Test
	public void limitWidensTheAxisAndGivesItsLines() throws Exception {
		Visualiser v = new Visualiser(interval(100), 100, 100);
		v.setLimit(limit(50, 300));
		v.calculate();
		// Limits of 50 and 300, outside the levels, widen the axis to 49..303, a range of 254. A
		// line lies at height - (value - minimum) * scale, so the maximum gives 100 - 251 * 100 /
		// 254 = 1.18, which is 1.
		assertEquals(303f, v.getYAxisMaximum(), 0);
		assertEquals(49f, v.getYAxisMinimum(), 0);
		assertEquals((int) (100 - (300 - 49) * (100 / 254f)), v.getLimitMaxY());
		assertEquals((int) (100 - (50 - 49) * (100 / 254f)), v.getLimitMinY());
		// Limits inside the levels leave the axis at 99..201, and only the lines move: the minimum
		// gives 100 - 21 * 100 / 102 = 79.4, which is 79.
		v.setLimit(limit(120, 150));
		v.calculate();
		assertEquals(201f, v.getYAxisMaximum(), 0);
		assertEquals((int) (100 - (150 - 99) * (100 / 102f)), v.getLimitMaxY());
		assertEquals((int) (100 - (120 - 99) * (100 / 102f)), v.getLimitMinY());
	}

	@Test
	public void theAxisHoldsTheHighestLevelAndNoLevelGivesNoBars() {
		MeasuringInterval m = new MeasuringInterval();
		m.addMeasuringData(new MeasuringData(Calendar.getInstance(), 10.5f));
		m.addMeasuringData(new MeasuringData(Calendar.getInstance(), 5f));
		Visualiser v = new Visualiser(m, 100, 100);
		v.calculate();
		// Only bounds are checked here: the axis must reach the highest level, 10.5, and the first
		// bar must not start above the canvas.
		assertTrue(v.getYAxisMaximum() >= 10.5f);
		assertTrue(v.getVisualisationData()[0][0].y >= 0);
		v = new Visualiser(new MeasuringInterval(), 100, 100);
		v.calculate();
		// An empty interval gives no pages, so getVisualisationData stays null after calculate.
		assertNull(v.getVisualisationData());
	}
}
