package org.zalverio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The connection an Envelope is sent over: the request stream first, then the response code and
 * the response stream of that same request.
 */
public interface HttpTransfer {
	public OutputStream openOutputStreamForRequest (String url, String soapAction) throws IOException;

	public int          getResponseCode () throws IOException;

	public InputStream  openInputStreamForResponse () throws IOException;
}
