/*
 * Sends a JSON body with a Sentry DSN authorization header.
 */
package com.midara.sentry;

import java.io.IOException;

class FeedbackUploader extends BasicUploader {
	public FeedbackUploader(String connectURL, String charset, String sentryPublicKey) 
			throws IOException {
		super(connectURL, charset);
		
		httpConn.setRequestProperty("Content-Type","application/json; charset=" + charset);
		httpConn.setRequestProperty("Authorization", "DSN " + sentryPublicKey);

        // Must come after the header calls, since getOutputStream connects and headers can no
        // longer be set after that.
        outputStream = httpConn.getOutputStream();
	}

	public void writeFeedback(String json) throws IOException {
        outputStream.write(json.getBytes());
        outputStream.flush();
    }
}
