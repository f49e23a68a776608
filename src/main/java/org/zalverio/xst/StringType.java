/*
 * Simple schema type whose value is the text itself: deserialise returns it unchanged, and
 * serialise accepts only String values.
 */
package org.zalverio.xst;

import org.zalverio.xse.Element;
import org.zalverio.xse.SimpleElement;

public class StringType extends SimpleType {
	public Element getElement (String accessor) {
		return new SimpleElement (accessor, this);
	}

	public Object deserialise (String value) {
		return value;
	}

	public boolean verifyValueType (Object value) {
		return (value instanceof String);
	}

	public StringBuffer serialise (Object value) {
		if (this.verifyValueType(value)) {
			return new StringBuffer((String)value);
		} else {
			// Null is named in the message explicitly, so it raises IllegalArgumentException
			// rather than a NullPointerException.
			throw new IllegalArgumentException("Could not write " + (value == null ? "null" : value.getClass().getName()) + ": not a String!");
		}
	}
}
