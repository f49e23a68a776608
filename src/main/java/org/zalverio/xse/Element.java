package org.zalverio.xse;

import java.io.IOException;
import java.io.Writer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An XML element under its accessor (its local name). Elements write themselves into a request
 * and read themselves from an answer.
 */
public abstract class Element {
	protected String accessor;

	protected Element (String accessor) {
		this.accessor = accessor;
	}

	public String getAccessor () {
		return accessor;
	}

	/**
	 * Writes the element; a namespace other than null is set as its default namespace.
	 */
	public abstract void write (Writer w, String namespace) throws IOException;

	/**
	 * Reads the element's content; the parser stands on its start tag and is left on its end tag.
	 */
	public abstract void read (XmlPullParser parser) throws XmlPullParserException, IOException;

	/**
	 * Skips a whole element from its start tag to its end tag.
	 */
	public static void skip (XmlPullParser parser) throws XmlPullParserException, IOException {
		int depth = 1;
		while (depth > 0) {
			int event = parser.next ();
			if (event == XmlPullParser.START_TAG) {
				depth++;
			} else if (event == XmlPullParser.END_TAG) {
				depth--;
			}
		}
	}

	protected void writeStartTag (Writer w, String namespace) throws IOException {
		w.write ("<" + accessor);
		if (namespace != null) {
			w.write (" xmlns=\"" + namespace + "\"");
		}
		w.write (">");
	}

	protected void writeEndTag (Writer w) throws IOException {
		w.write ("</" + accessor + ">");
	}
}
