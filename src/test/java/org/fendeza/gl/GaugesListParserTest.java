/*
 * Tests GaugesListParser with XML handed in by a function instead of a download; the function also
 * records in asked the URL it was given. The tests check the gauges' names, URLs, access classes,
 * parameters and limits. They also check that a gauge whose limit lacks a number is dropped, while
 * the gauges after it are kept.
 */
package org.fendeza.gl;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.fendeza.mobile.Phone;
import org.junit.Test;

public class GaugesListParserTest {
	static String asked;

	static Vector parse(final String xml) throws Exception {
		// The parser must pass the function exactly the URL given to getWaterGauges.
		return new GaugesListParser(url -> {
			asked = url;
			return new ByteArrayInputStream(xml.getBytes("UTF-8"));
		}).getWaterGauges("http://www.gauges.example/list.xml");
	}

	@Test
	public void gaugesWithTheirUrlClassParametersAndLimits() throws Exception {
		Vector v = parse(Phone.LIST);
		assertEquals("http://www.gauges.example/list.xml", asked);
		// The Vector's toString shows each gauge by its name, in document order.
		assertEquals("[Ahr, Mosel]", v.toString());
		WaterGauge g = (WaterGauge) v.elementAt(0);
		assertEquals("http://ilon.gauges.example/ilon", g.getUrl());
		assertEquals("org.fendeza.com.ILonWebServiceAccess", g.getCommunicationClass());
		assertEquals("P1", g.getParameterValue("UCPTpointName"));
		assertEquals("int", g.getParameterValue("SOAPActionInterval"));
		WaterGauge.Limit l = (WaterGauge.Limit) g.getLimits().elementAt(0);
		assertEquals("Höchster Schifffahrtswasserstand HSW 110.0 140.0", l.name + " " + l.shortName + " " + l.min + " " + l.max);
		assertEquals("W", ((WaterGauge) v.elementAt(1)).getParameterValue("parameterCode"));
		assertTrue(((WaterGauge) v.elementAt(1)).getLimits().isEmpty());
	}

	@Test
	public void aGaugeWhoseLimitHasNoNumberIsLeftOut() throws Exception {
		String gauge = "<Gauge><Name>N</Name><URL>u</URL><CommunicationClass>c</CommunicationClass>"
			+ "<CommunicationParameter><p value=\"v\"/><empty value=\"\"/></CommunicationParameter>"
			+ "<Limit name=\"L\" short=\"S\" min=\"MIN\" max=\"2\"/></Gauge>";
		// Three copies of one gauge differ in name and min: A and C have min 1 and B has an empty
		// min, so only B is missing from the result.
		Vector v = parse("<GaugesList>" + gauge.replace("N<", "A<").replace("MIN", "1")
			+ gauge.replace("N<", "B<").replace("MIN", "") + gauge.replace("N<", "C<").replace("MIN", "1")
			+ "</GaugesList>");
		assertEquals("[A, C]", v.toString());
		WaterGauge c = (WaterGauge) v.elementAt(1);
		assertEquals("v", c.getParameterValue("p"));
		Enumeration names = c.getParameterNames();
		assertEquals("p", names.nextElement());
		// A parameter with an empty value does not appear among the names.
		assertFalse(names.hasMoreElements());
	}
}
