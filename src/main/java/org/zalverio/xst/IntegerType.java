/*
 * Simple schema type for int values: deserialise parses text with Integer.valueOf and reports bad
 * text as IllegalElementException, and serialise writes only Integer values.
 */
package org.zalverio.xst;

import org.zalverio.xse.Element;
import org.zalverio.xse.IllegalElementException;
import org.zalverio.xse.SimpleElement;

public class IntegerType extends SimpleType {
	public Element getElement (String accessor) {
		return new SimpleElement (accessor, this);
	}

	public Object deserialise (String value) throws IllegalElementException {
		try {
			// Values outside the int range, or with surrounding spaces, throw
			// NumberFormatException and so become IllegalElementException.
			return Integer.valueOf (value);
		} catch (NumberFormatException e) {
			throw new IllegalElementException ("Could not convert '" + value + "' to XSEInteger!");
		}
	}

	public boolean verifyValueType (Object value) {
		return (value instanceof Integer);
	}

	public StringBuffer serialise(Object value) {
		if (this.verifyValueType(value)) {
			return new StringBuffer (((Integer) value).toString ());
		} else {
			throw new IllegalArgumentException("Could not write " + value.getClass().getName() + ": not an Integer!");
		}
	}
}
