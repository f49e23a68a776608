/*
 * Runs ILonWebServiceAccess and XHydroWebServiceAccess over HttpTransferImpl against the server
 * that Phone.serve starts, checking both the request each one sends and the MeasuringData read
 * back. setUp resets the Registry singleton through reflection and lets only the access classes
 * register their types, so every test starts from the same registry; it also reads the two gauges
 * from Phone.LIST. A series value must equal Phone.level at its time rounded down to a 15-minute
 * step, which assertFollowsTheServer checks for each value.
 */
package org.fendeza.com;

import static org.fendeza.mobile.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import org.fendeza.gl.GaugesListParser;
import org.fendeza.gl.WaterGauge;
import org.fendeza.mobile.HttpTransferImpl;
import org.fendeza.mobile.Phone;
import org.junit.Before;
import org.junit.Test;
import org.zalverio.HttpTransfer;
import org.zalverio.Registry;
import org.zalverio.xst.DateTimeType;

/**
 * The access classes over HttpTransferImpl against the tests' server on 127.0.0.1.
 */
public class WebServiceAccessTest {
	static final long STEP = 15 * 60 * 1000L;
	WaterGauge ilon;
	WaterGauge xhydro;

	/** An empty registry, filled only by the access classes' registerTypes. */
	@Before
	public void setUp() throws Exception {
		Phone.serve();
		// instance is the static field that Registry.getInstance fills lazily, so setting it to
		// null makes the next getInstance build an empty registry.
		Field f = Registry.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		new ILonWebServiceAccess().registerTypes(Registry.getInstance());
		new XHydroWebServiceAccess().registerTypes(Registry.getInstance());
		// The function handed to the parser returns Phone.LIST whatever URL it is given. Gauge 0
		// is the iLon gauge and gauge 1 the XHydro gauge.
		Vector v = new GaugesListParser(url -> new ByteArrayInputStream(LIST.getBytes("UTF-8")))
			.getWaterGauges("list");
		ilon = (WaterGauge) v.elementAt(0);
		xhydro = (WaterGauge) v.elementAt(1);
	}

	static Calendar ago(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(System.currentTimeMillis() - millis));
		return c;
	}

	static void assertFollowsTheServer(MeasuringInterval m) {
		for (int i = 0; i < m.size(); i++) {
			// Integer division rounds the time down to a whole step; for example 5 * STEP + 60000
			// gives 5 * STEP. Neighbouring values must also be 15 minutes apart once rounded to
			// whole minutes.
			assertEquals(level(m.getAt(i).getTime() / STEP * STEP), m.getAt(i).level, 0);
			assertTrue(i == 0 || Math.round((m.getAt(i).getTime() - m.getAt(i - 1).getTime()) / 60000.0) == 15);
		}
	}

	@Test
	public void instanceByClassNameOrNull() {
		// The shown checks give an instance for the iLon gauge's class and null both for a class
		// that does not exist and for java.lang.String.
		assertTrue(WSAInstantiation.getWebServiceAccess(ilon.getCommunicationClass()) instanceof ILonWebServiceAccess);
		assertNull(WSAInstantiation.getWebServiceAccess("org.fendeza.com.NoSuchAccess"));
		assertNull(WSAInstantiation.getWebServiceAccess("java.lang.String"));
	}

	@Test
	public void iLonCurrentLevel() throws Exception {
		MeasuringData d = new ILonWebServiceAccess().getCurrentWaterLevel(new HttpTransferImpl(), ilon);
		String request = request("DataServer_Read");
		// The gauge's UCPTpointName and UCPTname parameters must appear in the DataServer_Read
		// body.
		assertTrue(request, request.contains("<DPType><DP><UCPTpointName>P1</UCPTpointName></DP><UCPTname>N1</UCPTname>"));
		assertEquals(lastLevel, d.level, 0);
		// The date returned must lie no more than one step plus a minute before now.
		assertTrue(System.currentTimeMillis() - d.getTime() < STEP + 60000);
	}

	@Test
	public void iLonSeriesCountsFromTheSpanAtLeastTen() throws Exception {
		ILonWebServiceAccess a = new ILonWebServiceAccess();
		Calendar d1 = ago(3 * 60 * 60 * 1000);
		Calendar d2 = ago(0);
		MeasuringInterval m = a.getWaterLevelSeries(new HttpTransferImpl(), ilon, d2, d1);
		// A 3-hour span is 180 / 15 = 12 steps, so UCPTcount is 12 and 12 values come back.
		// UCPTstop carries d2, the first date passed.
		assertEquals("12", field(request("DataLogger_Read"), "UCPTcount"));
		assertEquals(DateTimeType.convertDate(d2), field(request("DataLogger_Read"), "UCPTstop"));
		assertEquals(12, m.size());
		assertFollowsTheServer(m);
		a.getWaterLevelSeries(new HttpTransferImpl(), ilon, ago(29 * 60 * 1000), d2);
		// A 29-minute span is 29 / 15 = 1 step, below the floor, so UCPTcount is 10. The count
		// overload sends its count of 5 as given.
		assertEquals("10", field(request("DataLogger_Read"), "UCPTcount"));
		assertEquals(5, a.getWaterLevelSeries(new HttpTransferImpl(), ilon, 5).size());
		assertEquals("5", field(request("DataLogger_Read"), "UCPTcount"));
	}

	@Test
	public void xHydroSeriesForTheWindowAndTheNewestAsCurrentLevel() throws Exception {
		XHydroWebServiceAccess a = new XHydroWebServiceAccess();
		Calendar d1 = ago(2 * 60 * 60 * 1000);
		Calendar d2 = ago(0);
		MeasuringInterval m = a.getWaterLevelSeries(new HttpTransferImpl(), xhydro, d2, d1);
		String request = request("getTimeSeriesRequest");
		assertEquals(DateTimeType.convertDate(d1), field(request, "from"));
		assertEquals(DateTimeType.convertDate(d2), field(request, "to"));
		assertEquals("L1 W", field(request, "locationName") + " " + field(request, "parameterCode"));
		// A 2-hour window holds 8 or 9 step times, depending on where now falls between steps.
		assertTrue(m.size() == 8 || m.size() == 9);
		assertFollowsTheServer(m);
		m = a.getWaterLevelSeries(new HttpTransferImpl(), xhydro, 4);
		request = request("getTimeSeriesRequest");
		// The count overload asks for a window of 4 steps, 60 minutes between from and to.
		assertEquals(4 * STEP, millis(field(request, "to")) - millis(field(request, "from")));
		assertFollowsTheServer(m);
		MeasuringData d = a.getCurrentWaterLevel(new HttpTransferImpl(), xhydro);
		assertTrue(System.currentTimeMillis() - d.getTime() < STEP + 60000);
		// The current level follows the same rounding to a step as a series value.
		assertEquals(level(d.getTime() / STEP * STEP), d.level, 0);
	}

	/** Hands back a fault, as a server does with status 500. */
	static HttpTransfer fault() {
		// Keeps the request in a byte array and always answers with status 500 and a SOAP Fault.
		// Envelope.receive accepts 500, reads the Fault and marks the envelope, and both access
		// classes then return null.
		return new HttpTransfer() {
			public OutputStream openOutputStreamForRequest(String url, String soapAction) {
				return new ByteArrayOutputStream();
			}

			public int getResponseCode() {
				return 500;
			}

			public InputStream openInputStreamForResponse() {
				return new ByteArrayInputStream(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<s:Body><s:Fault><faultcode>s:Server</faultcode><faultstring>down</faultstring>"
					+ "</s:Fault></s:Body></s:Envelope>").getBytes());
			}
		};
	}

	/** MicroEmulator's connection gives no answer for status 500, so there the series fails. */
	@Test
	public void aSoapFaultGivesNullAndAFailedTransferAnIOException() throws Exception {
		assertNull(new ILonWebServiceAccess().getWaterLevelSeries(fault(), ilon, 5));
		assertNull(new XHydroWebServiceAccess().getWaterLevelSeries(fault(), xhydro, 5));
		// These names are unknown to the test server. Over HttpTransferImpl each series must fail
		// with an IOException whose message contains 500, unlike the fault transfer, which gives
		// null.
		String unknown = LIST.replace("\"P1\"", "\"P9\"").replace("\"L1\"", "\"L9\"");
		Vector v = new GaugesListParser(url -> new ByteArrayInputStream(unknown.getBytes("UTF-8"))).getWaterGauges("");
		WebServiceAccess[] access = {new ILonWebServiceAccess(), new XHydroWebServiceAccess()};
		for (int i = 0; i < access.length; i++) {
			try {
				access[i].getWaterLevelSeries(new HttpTransferImpl(), (WaterGauge) v.elementAt(i), 5);
				fail();
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("500"));
			}
		}
	}

	@Test
	public void eachRequestSaysItsContentTypeAndClosesTheLastConnection() throws Exception {
		HttpTransferImpl t = new HttpTransferImpl();
		new ILonWebServiceAccess().getCurrentWaterLevel(t, ilon);
		// The recorded request must begin with the text/xml content type followed by the body's
		// XML declaration.
		assertTrue(request("DataServer_Read").startsWith("text/xml <?xml"));
		// Reads HttpTransferImpl's private connection field. Once a second request is made, the
		// first connection must report a null URL.
		HttpConnection first = (HttpConnection) get(t, "connection");
		new ILonWebServiceAccess().getCurrentWaterLevel(t, ilon);
		assertNull(first.getURL());
	}
}
