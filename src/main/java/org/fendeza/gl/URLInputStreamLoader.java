package org.fendeza.gl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the gauge list parser fetch data without depending on a particular transport.
 */
public interface URLInputStreamLoader {
	/**
	 * get an input stream from an url.
	 * @param url absolute url to open
	 * @return inputstream from the url address.
	 * @throws IOException if the stream cannot be opened
	 */
	InputStream openInputStreamFromURL( String url) throws IOException; 
}
