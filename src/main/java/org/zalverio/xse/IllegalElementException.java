package org.zalverio.xse;

import org.zalverio.JSFException;

/**
 * A value that its simple type can't read.
 */
public class IllegalElementException extends JSFException {
	public IllegalElementException (String message) {
		super (message);
	}
}
