/*
 * Base for text-valued schema types: subclasses convert between text and one Java value type and
 * check values before writing them.
 */
package org.zalverio.xst;

import org.zalverio.xse.IllegalElementException;

public abstract class SimpleType extends ElementType {

	/**
	 * Returns the same instance, so copies of a sequence share their simple types.
	 */
	public ElementType copy() {
		return this;
	}

	abstract public Object     deserialise (String value) throws IllegalElementException;

	abstract public StringBuffer  serialise (Object value);
	
	abstract public boolean verifyValueType (Object value);
}
