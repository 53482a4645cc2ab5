/*
 * Callback pair for Graph calls: one for a response, one for a request error.
 */
package com.midara.facebook;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

public interface GraphAPICallback
{
	void handleResponse(GraphResponse response);

	void handleError(FacebookRequestError error);
}
