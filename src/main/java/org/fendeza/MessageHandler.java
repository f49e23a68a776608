/*
 * Callback contract: an implementer receives each message as one text string.
 */
package org.fendeza;

public interface MessageHandler {
	public void handleMessage (String message);
}
