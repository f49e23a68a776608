/*
 * Simple schema type for float values: deserialise parses text with Float.valueOf and reports bad
 * text as IllegalElementException, and serialise writes a Float with Float.toString.
 */
package org.zalverio.xst;

import org.zalverio.xse.Element;
import org.zalverio.xse.IllegalElementException;
import org.zalverio.xse.SimpleElement;

public class FloatType extends SimpleType {
	public Element getElement (String accessor) {
		return new SimpleElement (accessor, this);
	}

	public Object deserialise (String value) throws IllegalElementException {
		try {
			// Float.valueOf also accepts forms like "NaN", "Infinity" and a trailing f or d, and
			// it ignores surrounding whitespace.
			return Float.valueOf (value);
		} catch (NumberFormatException e) {
			throw new IllegalElementException ("Could not convert '" + value + "' to XSEFloat!");
		}
	}

	public boolean verifyValueType (Object value) {
		return (value instanceof Float);
	}

	public StringBuffer serialise(Object value) {
		if (this.verifyValueType(value)) {
			return new StringBuffer (((Float) value).toString ());
		} else {
			throw new IllegalArgumentException ("Could not write " + value.getClass().getName() + ": not a Float!");
		}
	}
}
