/*
 * Downloads a gauge list through a URLInputStreamLoader and turns each Gauge element under the
 * GaugesList root into a WaterGauge, collected in document order in a Vector. Progress strings go
 * to the MessageHandler if one was set beforehand; otherwise they are dropped. A gauge that fails
 * to parse is logged and skipped by advancing to its closing Gauge tag, so one broken entry does
 * not abort the whole list.
 */
package org.fendeza.gl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.fendeza.MessageHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GaugesListParser {
	private URLInputStreamLoader loader;
	private MessageHandler msgHandler = null;

	public GaugesListParser(URLInputStreamLoader l) {
		loader = l;
	}

	public Vector getWaterGauges(String urlString)
			throws IOException, XmlPullParserException {
		try {
			setMessage("Verbinde...");
			InputStream is = loader.openInputStreamFromURL(urlString);
			setMessage("Lade Pegelliste..");

			KXmlParser parser = new KXmlParser();
			parser.setInput(is, "UTF-8");

			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "GaugesList");
			WaterGauge gauge;
			Vector v = new Vector();
			// move to the first child element before looping
			parser.nextTag();
			// WaterGauge.parse returns positioned on a Gauge end tag, and nextTag moves from there
			// to the next Gauge or to the closing GaugesList tag that ends this loop.
			while (parser.getEventType() != XmlPullParser.END_TAG && 
					parser.getName().compareTo("GaugesList") != 0) {
				try{
					gauge = WaterGauge.parse(parser);
					v.addElement(gauge);					
				} catch( Exception e){
					e.printStackTrace();
					// skip the rest of the broken gauge
					while (parser.getEventType() != XmlPullParser.END_TAG
							|| !parser.getName().equals("Gauge"))
						parser.next();
				}				
				parser.nextTag();
			}
			setMessage("Lade Pegelliste...OK");
			is.close();
			return v;
		} catch (IOException e) {
			System.err.println("IOException occured!");
			System.err.println(e.getMessage());
			throw e;
		}
	}
	
	public void setMessageHandler( MessageHandler h){
		msgHandler = h;
	}
	
	private void setMessage( String m){
		if ( msgHandler != null )
			msgHandler.handleMessage(m);
	}
}
