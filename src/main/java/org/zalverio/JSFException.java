package org.zalverio;

/**
 * An answer that can't be read: XML that does not parse or a value its type can't read.
 */
public class JSFException extends RuntimeException {
	public JSFException (String message) {
		super (message);
	}
}
