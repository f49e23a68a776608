/*
 * Stand-in server for FendeZa, not a real gauge service: it plays the gauge-list web host
 * (http://www.gauges.example/FendeZa/WaterGaugeList.xml) and the iLON 100 and xHydro SOAP services
 * that the list names, which can't be had here. The app reaches it as its HTTP proxy.
 *
 *   java stubs/GaugeServer.java [port]      (from the project root; port 8765 if none)
 *
 * The gauge list is stubs/WaterGaugeList.xml; each point's base level and daily swing are in
 * stubs/levels.properties. A point has a level every 15 minutes up to now, computed from those two.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves HTTP on the loopback address: handle routes each request by path and method, returning
 * the gauge-list file, passing the two SOAP paths to soap, or answering 404. soap parses the
 * request, takes the first element in its Body and chooses a builder by that element's local name
 * and by which path it came on; the builder reads its fields, snaps times to the 15-minute grid
 * with newest and computes values with level. Any Fault becomes a SOAP fault with status 500,
 * while other runtime errors reach handle and give a 500 carrying the exception text. main loads
 * levels before starting the server, since every operation looks up levels.
 */
public class GaugeServer {
	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String ILON = "http://wsdl.echelon.com/web_services_ns/ilon100/v3.0/message/";
	static final String XHYDRO = "http://xhydro.org/ws/response";
	static final long STEP = 15 * 60 * 1000L;
	static final long DAY = 24 * 60 * 60 * 1000L;
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");

	static final Path DIR = Path.of("stubs");
	static final Properties levels = new Properties();

	/** A request that lacks a field or names an unknown point; answered with a SOAP fault. */
	static class Fault extends Exception {
		final String code;

		Fault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		try (InputStream in = Files.newInputStream(DIR.resolve("levels.properties"))) {
			levels.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", GaugeServer::handle);
		server.start();
		System.out.println("GaugeServer listening on 127.0.0.1:" + port);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/FendeZa/WaterGaugeList.xml") && ex.getRequestMethod().equals("GET")) {
				reply(ex, 200, Files.readAllBytes(DIR.resolve("WaterGaugeList.xml")));
			} else if (path.equals("/WSDL/iLON100.wsdl") && ex.getRequestMethod().equals("POST")) {
				soap(ex, true);
			} else if (path.equals("/services/TimeSeries") && ex.getRequestMethod().equals("POST")) {
				soap(ex, false);
			} else {
				reply(ex, 404, ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static void soap(HttpExchange ex, boolean ilon) throws IOException {
		String answer;
		int code = 200;
		try {
			Node op = firstBodyElement(ex.getRequestBody());
			String name = op.getLocalName();
			if (ilon && name.equals("DataServer_Read")) {
				answer = dataServerRead(op);
			} else if (ilon && name.equals("DataLogger_Read")) {
				answer = dataLoggerRead(op);
			} else if (!ilon && name.equals("getTimeSeriesRequest")) {
				answer = timeSeries(op);
			} else {
				throw new Fault("soap:Client", "Unknown operation " + name);
			}
		} catch (Fault f) {
			code = 500;
			answer = "<soap:Fault><faultcode>" + f.code + "</faultcode><faultstring>"
					+ escape(f.getMessage()) + "</faultstring></soap:Fault>";
		}
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP
				+ "\"><soap:Body>" + answer + "</soap:Body></soap:Envelope>";
		System.out.println(ex.getRequestURI() + " -> " + code);
		reply(ex, code, envelope.getBytes(StandardCharsets.UTF_8));
	}

	static String dataServerRead(Node op) throws Fault {
		String point = field(op, "UCPTpointName");
		long t = newest(System.currentTimeMillis());
		return "<DataServer_ReadResponse xmlns=\"" + ILON + "\"><iLONDataServer><DPType><DP>"
				+ "<UCPTpointName>" + escape(point) + "</UCPTpointName>"
				+ "<UCPTpointUpdateTime>" + time(t) + "</UCPTpointUpdateTime>"
				+ "<UCPTvalue>" + level(point, t) + "</UCPTvalue>"
				+ "</DP></DPType></iLONDataServer></DataServer_ReadResponse>";
	}

	/** The UCPTcount newest values at or before UCPTstop, oldest first. */
	static String dataLoggerRead(Node op) throws Fault {
		String point = field(op, "UCPTpointName");
		int count;
		try {
			count = Integer.parseInt(field(op, "UCPTcount"));
		} catch (NumberFormatException e) {
			throw new Fault("soap:Client", "UCPTcount is no number");
		}
		long stop = newest(Math.min(millis(field(op, "UCPTstop")), System.currentTimeMillis()));
		level(point, stop);
		StringBuilder log = new StringBuilder();
		for (long t = stop - (count - 1) * STEP; t <= stop; t += STEP) {
			log.append("<Element><UCPTlogTime>").append(time(t)).append("</UCPTlogTime><UCPTvalue>")
					.append(level(point, t)).append("</UCPTvalue></Element>");
		}
		return "<DataLogger_ReadResponse xmlns=\"" + ILON + "\"><iLONDataLogger><Log>" + log
				+ "</Log></iLONDataLogger></DataLogger_ReadResponse>";
	}

	/** Each value from 'from' to 'to', oldest first. */
	static String timeSeries(Node op) throws Fault {
		String point = field(op, "locationName") + "/" + field(op, "parameterCode");
		long from = millis(field(op, "from"));
		long to = newest(Math.min(millis(field(op, "to")), System.currentTimeMillis()));
		level(point, to);
		StringBuilder d = new StringBuilder();
		for (long t = newest(from + STEP - 1); t <= to; t += STEP) {
			d.append("<tde><vls><v><vf>").append(level(point, t)).append("</vf></v></vls><ts><tsv>")
					.append(time(t)).append("</tsv></ts></tde>");
		}
		return "<tsel xmlns=\"" + XHYDRO + "\"><tse><d>" + d + "</d></tse></tsel>";
	}

	/** The level of a point at time t: its base plus a daily sine swing, to one decimal. */
	static double level(String point, long t) throws Fault {
		String figures = levels.getProperty(point);
		if (figures == null) {
			throw new Fault("soap:Client", "Unknown point " + point);
		}
		String[] parts = figures.trim().split("\\s+");
		double base = Double.parseDouble(parts[0]);
		double swing = Double.parseDouble(parts[1]);
		double value = base + swing * Math.sin(2 * Math.PI * (t % DAY) / DAY);
		return Math.round(value * 10) / 10.0;
	}

	/** The time of the newest value at or before t. */
	static long newest(long t) {
		return Math.floorDiv(t, STEP) * STEP;
	}

	static long millis(String time) throws Fault {
		try {
			return OffsetDateTime.parse(time).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			throw new Fault("soap:Client", "Can't read the time " + time);
		}
	}

	static String time(long t) {
		return TIME.format(Instant.ofEpochMilli(t).atOffset(ZoneOffset.ofHours(1)));
	}

	static Node firstBodyElement(InputStream body) throws Fault {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(body);
			NodeList bodies = doc.getElementsByTagNameNS(SOAP, "Body");
			if (bodies.getLength() > 0) {
				for (Node n = bodies.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						return n;
					}
				}
			}
		} catch (Exception e) {
			throw new Fault("soap:Client", "Can't read the request: " + e.getMessage());
		}
		throw new Fault("soap:Client", "The request has no Body element");
	}

	/** The text of the first element of that local name under the operation. */
	static String field(Node op, String name) throws Fault {
		NodeList nodes = ((org.w3c.dom.Element) op).getElementsByTagNameNS("*", name);
		if (nodes.getLength() == 0 || nodes.item(0).getTextContent().trim().isEmpty()) {
			throw new Fault("soap:Client", "Missing field " + name);
		}
		return nodes.item(0).getTextContent().trim();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", code == 404 ? "text/plain" : "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
