/*
 * Base for HTTP uploads. The constructor opens a connection with output and input enabled, caching
 * off, a 60-second connect timeout and a 10-second read timeout. Subclasses then set headers and
 * take outputStream to write the body. finish reads the response code into status, which stays -1
 * until then.
 */
package com.midara.sentry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

abstract class BasicUploader {
	public HttpURLConnection httpConn;
	public int status = -1;
	public String charset;
    public OutputStream outputStream;

	public BasicUploader(String connectURL,
			String charset) throws IOException {
		this.charset =  charset;

		URL url = new URL(connectURL);
		httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setConnectTimeout(60000);
		httpConn.setReadTimeout(10000);
	}

	public List<String> finish() throws IOException {
		List<String> response = new ArrayList<String>();

		status = httpConn.getResponseCode();
		// Only 200 counts as success and returns the body as one string per line. Any other code,
		// other 2xx codes included, throws an IOException carrying the code and the first line of
		// the error body.
		if (status == HttpURLConnection.HTTP_OK) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					httpConn.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				response.add(line);
			}
			reader.close();
			httpConn.disconnect();
		} else {
			// A response with no body has no error stream; the message then ends empty.
			InputStream errorStream = httpConn.getErrorStream();
			String errorResponse = null;
			if (errorStream != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
				errorResponse = reader.readLine();
				reader.close();
			}
			if(errorResponse==null)
				errorResponse = "";

			httpConn.disconnect();

            String error = "SentryActivity: Server returned non-OK status: " + status + " with error response message: " +
                    errorResponse;
			throw new IOException(error);
		}

		return response;
	}
}
