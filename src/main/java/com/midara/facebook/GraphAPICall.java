/*
 * Wraps the Facebook Graph SDK. The factory methods build either a single GraphRequest, whose
 * callback separates errors from results, or a GraphRequestBatch made of the requests of earlier
 * calls. Parameters gathered by addParam are set on a single request only inside executeAsync, so
 * they must be added before that call.
 */
package com.midara.facebook;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One Graph API request, or a batch of them, made with the current access token. Each request's
 * result goes to its GraphAPICallback: handleError when the response carries an error, else
 * handleResponse.
 */
public class GraphAPICall
{
	private GraphRequest mRequest;
	private GraphRequestBatch mBatch;
	private final Bundle mParams = new Bundle();

	private GraphAPICall(String graphPath, HttpMethod method, final GraphAPICallback callback)
	{
		// The access token is read now, at construction, not when executeAsync runs.
		mRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), graphPath, null, method, new GraphRequest.Callback()
		{
			public void onCompleted(GraphResponse response)
			{
				FacebookRequestError error = response.getError();
				if (error != null)
					callback.handleError(error);
				else
					callback.handleResponse(response);
			}
		});
	}

	private GraphAPICall(GraphRequestBatch batch)
	{
		// A batch call has no request of its own, so its mParams are never sent.
		mBatch = batch;
	}

	public static GraphAPICall callRequest(String graphPath, GraphAPICallback callback)
	{
		return new GraphAPICall(graphPath, HttpMethod.GET, callback);
	}

	public static GraphAPICall callRequest(String graphPath, HttpMethod method, GraphAPICallback callback)
	{
		return new GraphAPICall(graphPath, method, callback);
	}

	public static GraphAPICall deleteRequest(String requestId, GraphAPICallback callback)
	{
		// A request id of 123_456 becomes the path /123_456.
		return new GraphAPICall("/" + requestId, HttpMethod.DELETE, callback);
	}

	public static GraphAPICall createRequestBatch(GraphAPICall[] calls)
	{
		GraphRequestBatch batch = new GraphRequestBatch();
		for (GraphAPICall call : calls)
			batch.add(call.mRequest);
		return new GraphAPICall(batch);
	}

	public void addParam(String key, String value)
	{
		mParams.putString(key, value);
	}

	public void executeAsync()
	{
		if (mBatch != null)
		{
			mBatch.executeAsync();
			return;
		}
		mRequest.setParameters(mParams);
		mRequest.executeAsync();
	}

	/** The "data" array of the response's JSON object. */
	public static JSONArray getDataFromResponse(GraphResponse response) throws JSONException
	{
		// Throws JSONException when the object has no "data" array.
		return response.getJSONObject().getJSONArray("data");
	}
}
