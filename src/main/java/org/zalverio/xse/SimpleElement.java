/*
 * Holds one value as the text of an element. The value constructor picks a simple type from the
 * value's class, while the type constructor leaves the value null until read fills it. write
 * serialises the value between the accessor's tags, and read replaces the value with the
 * deserialised text.
 */
package org.zalverio.xse;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.zalverio.xst.DateTimeType;
import org.zalverio.xst.FloatType;
import org.zalverio.xst.IntegerType;
import org.zalverio.xst.SimpleType;
import org.zalverio.xst.StringType;

/**
 * An element holding one value as text, written and read by its simple type.
 */
public class SimpleElement extends Element {
	private SimpleType type;
	private Object     value = null;

	/**
	 * The type follows the value: Integer, Float, Calendar, else String.
	 */
	public SimpleElement (String accessor, Object value) {
		super (accessor);
		this.value = value;
		// Checked in this order, so any other object, null included, falls through to StringType.
		if (value instanceof Integer) {
			type = new IntegerType ();
		} else if (value instanceof Float) {
			type = new FloatType ();
		} else if (value instanceof Calendar) {
			type = new DateTimeType ();
		} else {
			type = new StringType ();
		}
	}

	public SimpleElement (String accessor, SimpleType type) {
		super (accessor);
		this.type = type;
	}

	public Object getValue () {
		return value;
	}

	public void write (Writer w, String namespace) throws IOException {
		writeStartTag (w, namespace);
		w.write (type.serialise (value).toString ());
		writeEndTag (w);
	}

	/**
	 * nextText leaves the parser on the element's end tag, as Element.read requires.
	 */
	public void read (XmlPullParser parser) throws XmlPullParserException, IOException {
		value = type.deserialise (parser.nextText ());
	}
}
