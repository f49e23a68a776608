package org.fendeza.gl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Gauge read from a GaugesList entry: name, URL, communication class, string parameters and value
 * limits.
 */
public class WaterGauge {
	private String name;
	private String url;
	private String communicationClass;
	private Hashtable paramTable = new Hashtable();
	private Vector limits = new Vector();
	
	/**
	 * Inner (non-static) class, so instances are created through a gauge, as in g.new Limit(...).
	 */
	public class Limit {
		public final String name;
		public final String shortName;
		public final float min;
		public final float max;
		
		Limit( String name, String shortName, float min, float max){
			this.name = name;
			this.shortName = shortName;
			this.min = min;
			this.max = max;
		}
		public String toString(){
			return name;
		}
	}
	private void addLimit(Limit l){
		limits.addElement(l);
	}
	/**
	 * Returns the stored vector itself, so changes to it change this gauge.
	 */
	public Vector getLimits() { return limits; }
	
	/**
	 * Parse a Gauge element: Name, URL, CommunicationClass, a
	 * CommunicationParameter element whose child elements carry a
	 * <code>value</code> attribute, followed by any number of Limit
	 * elements with the attributes name, short, min and max.
	 * 	 
	 * @param parser Parser for the xml tags.
	 * @return WaterGauge with data from the XML tag.
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public static WaterGauge parse(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		WaterGauge g = new WaterGauge();
		// Name, URL and CommunicationClass must follow in exactly this order; any other order
		// makes require throw.
		parser.require(XmlPullParser.START_TAG, null, "Gauge");
		// name of gauge
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "Name");
		g.name = parser.nextText();
		// URL of gauge
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "URL");
		g.url = parser.nextText();
		
		// communication class
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "CommunicationClass");
		g.communicationClass = parser.nextText();
		// communication parameter
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null,
				"CommunicationParameter");
		// Child elements whose value attribute is missing or empty are skipped by setParameter.
		// The loop stops on the CommunicationParameter end tag.
		parser.nextTag();
		while (parser.getEventType() != XmlPullParser.END_TAG
				|| !parser.getName().equals("CommunicationParameter")) {
			if (parser.getEventType() == XmlPullParser.START_TAG)
				g.setParameter(parser.getName(), parser.getAttributeValue(
						null, "value"));
			parser.nextTag();
		}
		// limits
		while (parser.getEventType() != XmlPullParser.END_TAG
				|| !parser.getName().equals("Gauge")) {
			// this tag is a limit tag
			if (parser.getEventType() == XmlPullParser.START_TAG
					&& parser.getName().equals("Limit")) {
				// Name and short are null when absent. A missing or non-numeric min or max makes
				// parseFloat throw, and the whole gauge fails.
				String name = parser.getAttributeValue(null, "name" );
				String shortName = parser.getAttributeValue(null, "short" );
				float min = Float.parseFloat(parser.getAttributeValue(null, "min"));
				float max = Float.parseFloat(parser.getAttributeValue(null, "max"));				
				g.addLimit(g.new Limit( name, shortName, min, max));
			}			
			parser.nextTag();
		}
		// The parser is left on the Gauge end tag, and the caller's nextTag advances from there.
		return g;
	}

	/**
	 * Get the interface class name (real name including packages)
	 * 
	 * @return String with interface class name.
	 */
	public String getCommunicationClass() {
		return communicationClass;
	}

	/**
	 * This just returns the name (of the object).
	 * 
	 * @return String with name of object.
	 */
	public String getName() {
		return name;
	}

	/**
	 * This returns the url of the gauge.
	 * 
	 * @return String with url of the gauge.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Set a parameter for this gauge.
	 * 
	 * @param n
	 *            Name of parameter.
	 * @param v
	 *            Value of parameter.
	 * @return flag, if successful or not. If n or v is not set, return false.
	 */
	private boolean setParameter(String n, String v) {
		// Null and empty names or values are rejected, so no stored parameter is empty. A repeated
		// name overwrites the earlier value.
		if (n != null && v != null && n.length() > 0 && v.length() > 0) {
			paramTable.put(n, v);
			return true;
		}
		return false;
	}

	/**
	 * get a parameter of this class (gauge)
	 * 
	 * @param p
	 *            no null String.
	 * @return Value of parameter.
	 */
	public String getParameterValue(String p) {
		if (p == null)
			throw new NullPointerException("no null parameter!");
		// An unknown name throws instead of returning null, so callers can use getParameterNames
		// to see what is present.
		if (!paramTable.containsKey(p))
			throw new IllegalArgumentException(p
					+ "not a key in hashtable!");
		return (String) paramTable.get(p);
	}

	/**
	 * get all names of parameters.
	 * 
	 * @return enumeration of strings of parameters.
	 */
	public Enumeration getParameterNames() {
		return paramTable.keys();
	}

	public String toString() {
		return name;
	}
}
