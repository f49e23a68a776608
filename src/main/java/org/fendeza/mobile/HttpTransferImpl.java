/*
 * Serves two HTTP uses over MIDP connections: a one-shot stream opener for loading a URL, and a
 * stateful POST request and response cycle for SOAP calls. The POST cycle keeps a single
 * connection field, so calls must come in order: openOutputStreamForRequest, write the body, then
 * getResponseCode and openInputStreamForResponse. Starting a new request closes the previous
 * connection.
 */
package org.fendeza.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.zalverio.HttpTransfer;
import org.fendeza.gl.URLInputStreamLoader;

public class HttpTransferImpl implements HttpTransfer,
		URLInputStreamLoader {
	private HttpConnection connection;

	/**
	 * http implementation of urlinputstreamloader
	 **/
	public InputStream openInputStreamFromURL(String url) throws IOException {
		HttpConnection c = (HttpConnection) Connector.open(url);
		// Reading the response code sends the request; on any code other than 200 the connection
		// is closed before throwing, so only successful responses are returned as a stream.
		int rc = c.getResponseCode();
		if (rc != HttpConnection.HTTP_OK) {
			c.close();
			throw new IOException("Connection failed - HTTP response code: "
					+ rc);
		}
		return c.openInputStream();
	}

	public OutputStream openOutputStreamForRequest(String url,
			String soapAction) throws IOException {
		// Each request closes and replaces the stored connection. getResponseCode and
		// openInputStreamForResponse then act on this latest one.
		if (connection != null)
			connection.close();
		// If Connector.open then throws, the field stays null, and getResponseCode reports "No
		// connection!" instead of using a closed connection.
		connection = null;
		// The third argument asks the platform to raise timeout exceptions.
		connection = (HttpConnection) Connector.open(url,
				Connector.READ_WRITE, true);
		connection.setRequestMethod(HttpConnection.POST);
		connection.setRequestProperty("Content-Type", "text/xml");
		connection.setRequestProperty("Accept-Encoding","gzip, deflate");
		connection.setRequestProperty("User-Agent","JavaME");
		connection.setRequestProperty("SOAPAction",soapAction);
		return connection.openOutputStream();
	}

	public int getResponseCode() throws IOException {
		if (connection == null)
			throw new IOException("No connection!");
		return connection.getResponseCode();
	}

	public InputStream openInputStreamForResponse() throws IOException {
		// Unlike getResponseCode, this has no null check, so a request must already have been
		// opened.
		return connection.openInputStream();
	}
}
