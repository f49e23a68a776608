package org.zalverio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.zalverio.xse.Element;
import org.zalverio.xst.FaultType;

/**
 * A SOAP 1.1 envelope. A request's body parts are written in the order added; an answer's Body
 * children are read into the body parts of the same local name, and a Fault becomes a SOAPFault.
 */
public class Envelope {
	private static final String SOAP_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";

	private Vector  bodyParts  = new Vector ();
	private Vector  namespaces = new Vector ();
	private boolean soapFault  = false;

	public void addBodyPartElement (String namespace, Element e) {
		namespaces.addElement (namespace);
		bodyParts.addElement (e);
	}

	public Element getBodyPartElement (String accessor) {
		for (int i = 0; i < bodyParts.size (); i++) {
			Element e = (Element) bodyParts.elementAt (i);
			if (e.getAccessor ().equals (accessor)) {
				return e;
			}
		}
		return null;
	}

	public boolean containsSOAPFault () {
		return soapFault;
	}

	/**
	 * Writes the envelope in UTF-8 and flushes, leaving the stream open.
	 */
	public void write (OutputStream os) throws IOException {
		Writer w = new OutputStreamWriter (os, "UTF-8");
		w.write ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		w.write ("<soap:Envelope xmlns:soap=\"" + SOAP_ENVELOPE + "\"><soap:Body>");
		for (int i = 0; i < bodyParts.size (); i++) {
			((Element) bodyParts.elementAt (i)).write (w, (String) namespaces.elementAt (i));
		}
		w.write ("</soap:Body></soap:Envelope>");
		w.flush ();
	}

	public void send (HttpTransfer transfer, String url, String soapAction) throws IOException {
		OutputStream os = transfer.openOutputStreamForRequest (url, soapAction);
		write (os);
		os.close ();
	}

	/**
	 * 200 and 500 (a fault) carry an answer; any other code is an IOException. XML that can't be
	 * parsed is a JSFException.
	 */
	public void receive (HttpTransfer transfer) throws IOException {
		int code = transfer.getResponseCode ();
		if (code != 200 && code != 500) {
			throw new IOException ("HTTP response code: " + code);
		}
		InputStream is = transfer.openInputStreamForResponse ();
		try {
			KXmlParser parser = new KXmlParser ();
			parser.setFeature (XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput (is, null);
			parser.nextTag ();
			while (parser.nextTag () == XmlPullParser.START_TAG) {
				if (parser.getName ().equals ("Body")) {
					readBody (parser);
				} else {
					Element.skip (parser);
				}
			}
		} catch (XmlPullParserException e) {
			throw new JSFException ("Could not read the answer: " + e.getMessage ());
		} finally {
			is.close ();
		}
	}

	private void readBody (XmlPullParser parser) throws XmlPullParserException, IOException {
		while (parser.nextTag () == XmlPullParser.START_TAG) {
			Element part;
			if (parser.getName ().equals ("Fault")) {
				part = new FaultType ().getElement ("Fault");
				addBodyPartElement (SOAP_ENVELOPE, part);
				soapFault = true;
			} else {
				part = getBodyPartElement (parser.getName ());
			}
			if (part == null) {
				Element.skip (parser);
			} else {
				part.read (parser);
			}
		}
	}
}
