/*
 * Connects the Facebook Android SDK to native code. The constructor sets SDK event logging from
 * the stored GDPR consent and creates one CallbackManager that both the login callback and the
 * game request dialog callback use. It then registers the object with the activity, so
 * onActivityResult feeds dialog results back into that manager. Login outcomes from authenticate,
 * the login callback and the profile tracker end in the native onAuthenticationChanged. After a
 * successful login, token tracking reports SDK token changes to native onAccessTokenChanged until
 * the activity is destroyed. mAccessToken, mUserId and mUserName are shared state written by these
 * paths and read by the getters and permission checks.
 */
package com.midara.facebook;

import android.content.Context;
import android.content.Intent;

import com.Nornetia.Android.ClawActivityCommon;
import com.Nornetia.Android.ClawActivityCycleListener;
import com.Nornetia.Android.ClawActivityListener;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.midara.gdpr.GdprConsent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidFacebook implements ClawActivityListener, ClawActivityCycleListener
{

	/**
	 * Lock shared by enableTracking and disableTracking so the SDK auto-log setter calls made from
	 * their separate threads never overlap.
	 */
	private static final Object LOGGING_SYNC_OBJECT = new Object();

	/**
	 * Empty until a login path copies the id and name from the current Profile; the getters return
	 * whatever was stored last.
	 */
	private String mUserId = new String("");
	private String mUserName = new String("");
	private String mAppId = new String("");

	/**
	 * Token used by the email and game request permission checks; set by authenticate and the
	 * login callback's onSuccess.
	 */
	private AccessToken mAccessToken = null;

	/**
	 * Receives every activity result forwarded in onActivityResult and dispatches it to both
	 * callbacks registered on it.
	 */
	private CallbackManager mCallbackManager = null;
	private ProfileTracker mProfileTracker = null;
	private AccessTokenTracker mAccessTokenTracker = null;
	private GameRequestDialog mRequestDialog = null;

	/**
	 * Reads ClawActivityCommon.mActivity, so the activity must be set before construction; the
	 * object is added as an activity listener only after both callbacks are registered.
	 */
	public AndroidFacebook()
	{
		sInstance = this;
		
		Context context = ClawActivityCommon.mActivity.getApplicationContext();

		FacebookUtils.Log("<init>");

		// A missing consent decision turns event logging off, the same as an explicit refusal.
		if (GdprConsent.isSet(context))
		{
			if (GdprConsent.get(context))
				enableTracking();
			else
				disableTracking();
		}
		else
			disableTracking();

		mCallbackManager = CallbackManager.Factory.create();

		mRequestDialog = new GameRequestDialog(ClawActivityCommon.mActivity);

		// Handles the results of logInWithReadPermissions, which authenticate and
		// showGameRequestDialog start.
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				FacebookUtils.Log("onSuccess");

				Profile profile = Profile.getCurrentProfile();

				mAccessToken = loginResult.getAccessToken();

				// The token can arrive before the profile is loaded; in that case a ProfileTracker
				// waits for the profile instead of reporting straight away.
				if (profile != null && mAccessToken != null)
				{
					mUserId = profile.getId();
					mUserName = profile.getName();

					FacebookUtils.Log("Login succeeded" + " ID : " + mUserId + " userName : " + mUserName);
					FacebookUtils.Log("Access token expires at: " + mAccessToken.getExpires().toString());

					onAuthenticationChanged(true);
					startAccessTokenTracking();
				}
				else if (mAccessToken == null)
				{
					FacebookUtils.Log("login failed, invalid access token");
					onAuthenticationChanged(false);
				}
				else
				{
					// Wait for profile creation
					mProfileTracker = new ProfileTracker()
					{
						// Acts on the first profile change only and then stops itself: a null
						// profile reports failure, and a non-null one completes the login the same
						// way as the direct branch above.
						@Override
						public void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile)
						{
							if (currentProfile == null)
							{
								onAuthenticationChanged(false);
							}
							else
							{
								mUserId = currentProfile.getId();
								mUserName = currentProfile.getName();

								FacebookUtils.Log("Login succeeded" + " ID : " + mUserId + " userName : " + mUserName);
								FacebookUtils.Log("Access token expires at: " + mAccessToken.getExpires().toString());

								onAuthenticationChanged(true);
								startAccessTokenTracking();
							}

							mProfileTracker.stopTracking();
							mProfileTracker = null;
						}
					};
				}
			}

			@Override
			public void onCancel()
			{
				FacebookUtils.Log("onCancel");

				// Example: a valid session exists and the user cancels an extra permission prompt.
				// The profile is present and the token string equals mAccessToken's, so nothing is
				// reported and the session stays authenticated.
				Profile profile = Profile.getCurrentProfile();
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				// Report failure only if the current access token is not the one we already hold
				if (profile == null || accessToken == null || mAccessToken == null || !mAccessToken.getToken().equals(accessToken.getToken()))
				{
					onAuthenticationChanged(false);
				}
			}

			@Override
			public void onError(FacebookException exception)
			{
				FacebookUtils.Log("onError " + exception.toString());
				onAuthenticationChanged(false);
			}
		});

		// Game request outcomes are only logged; nothing reaches native code.
		mRequestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>()
		{
			@Override
			public void onSuccess(GameRequestDialog.Result result)
			{
				FacebookUtils.Log("GameRequestDialog onSuccess");

				FacebookUtils.Log("Request id: " + result.getRequestId());

				FacebookUtils.Log("Recipients:");
				List<String> recipients = result.getRequestRecipients();
				for (String recipient : recipients)
					FacebookUtils.Log(recipient);
			}

			@Override
			public void onCancel()
			{
				FacebookUtils.Log("GameRequestDialog onCancel");
			}

			@Override
			public void onError(FacebookException exception)
			{
				FacebookUtils.Log("GameRequestDialog onError " + exception.toString());
			}
		});

		ClawActivityCommon.AddListener(this);
	}

	@Override
	public void onActivityCreate()
	{
	}

	@Override
	public void onActivityStart()
	{
	}

	@Override
	public void onActivityRestart()
	{
	}

	@Override
	public void onActivityStop()
	{
	}

	@Override
	public void onActivityResume()
	{
	}

	@Override
	public void onActivityPause()
	{
	}

	@Override
	public void onActivityDestroy()
	{
		// Destroy is the only lifecycle event acted on; the object is a cycle listener only while
		// token tracking runs.
		stopAccessTokenTracking();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		FacebookUtils.Log("facebook onActivityResult " + requestCode + " i " + resultCode);
		// Without this forwarding neither the login callback nor the game request callback would
		// receive its dialog result.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A cached, unexpired token with a loaded profile succeeds at once without UI. Otherwise
	 * autologin opens the login dialog, and its result arrives in the login callback. Without
	 * autologin, failure is reported immediately; for example, an expired token with autologin
	 * false gives onAuthenticationChanged(false).
	 */
	public void authenticate(boolean autologin, boolean need_email)
	{
		FacebookUtils.Log("authenticate " + autologin + " email: " + need_email);

		mAccessToken = AccessToken.getCurrentAccessToken();
		if (mAccessToken != null && !mAccessToken.isExpired())
		{
			Profile profile = Profile.getCurrentProfile();
			if (profile != null)
			{
				mUserId = profile.getId();
				mUserName = profile.getName();

				FacebookUtils.Log("Login from existing token succeeded" + " ID : " + mUserId + " userName : " + mUserName);
				FacebookUtils.Log("Access token expires at: " + mAccessToken.getExpires().toString());

				onAuthenticationChanged(true);
				startAccessTokenTracking();
				return;
			}
		}

		List<String> permissionNeeds = Arrays.asList("public_profile", "user_friends");

		if (need_email) //if need email request this permission
		{
			// email is added only on request; public_profile and user_friends are always asked
			// for.
			permissionNeeds = Arrays.asList("public_profile", "user_friends", "email");
		}

		if (autologin)
		{
			LoginManager.getInstance().logInWithReadPermissions(ClawActivityCommon.mActivity, permissionNeeds);
		}
		else
		{
			onAuthenticationChanged(false);
		}
	}

	public String getUserId()
	{
		return mUserId;
	}

	public String getUserName()
	{
		return mUserName;
	}

	public String getAccessToken()
	{
		// Returns an empty string instead of null when no token has been obtained yet.
		if (mAccessToken == null)
		{
			return new String();
		}
		return mAccessToken.getToken();
	}

	/**
	 * Answers through onEmailReceived. It sends "" when the token is missing, expired or lacks the
	 * email permission, when the response has no email field, or when the response carries no JSON
	 * object (the caught NullPointerException). facebookId becomes the Graph path segment.
	 */
	public void getEmailAdress(String facebookId)
	{
		FacebookUtils.Log("getEmail " + facebookId);

		if (mAccessToken == null || mAccessToken.isExpired() || !mAccessToken.getPermissions().contains(new String("email")))
		{
			FacebookUtils.Log("No email permission");
			onEmailReceived("");
			return;
		}

		FacebookUtils.Log("Requesting email");
		GraphRequest request = new GraphRequest(mAccessToken, new String("/") + facebookId + "?fields=email", null, HttpMethod.GET, new GraphRequest.Callback()
		{
			public void onCompleted(GraphResponse response)
			{
				try
				{
					FacebookUtils.Log("Requesting email succeeded");
					String email = response.getJSONObject().getString("email");
					onEmailReceived(email);
				}
				catch (JSONException | NullPointerException e)
				{
					FacebookUtils.Log("Email error");
					onEmailReceived("");
				}
			}
		});

		request.executeAsync();
	}

	// Graph Requests
	public void GraphRequest(String path, HashMap<String, String> params, String httpMethod, final long callbackId)
	{
		// Reports through nativeOnGraphRequestComplete, with the raw response on success or the
		// error message on failure. callbackId is passed back so native code can match the result
		// to its request.
		GraphAPICallback callback = new GraphAPICallback()
		{
			@Override
			public void handleResponse(GraphResponse response)
			{
				nativeOnGraphRequestComplete(true, response.getRawResponse(), callbackId);
			}

			@Override
			public void handleError(FacebookRequestError error)
			{
				nativeOnGraphRequestComplete(false, error.getErrorMessage(), callbackId);
			}
		};

		// httpMethod must exactly name an HttpMethod constant, such as "GET" or "POST"; any other
		// string makes valueOf throw IllegalArgumentException before any request is built.
		GraphAPICall apiCall = GraphAPICall.callRequest(path, HttpMethod.valueOf(httpMethod), callback);

		// Every params entry is sent as a request parameter.
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			apiCall.addParam(entry.getKey(), entry.getValue());
		}

		apiCall.executeAsync();
	}

	private void startAccessTokenTracking()
	{
		// Repeated calls while tracking do nothing. The cycle listener registration is what lets
		// onActivityDestroy stop the tracker, and every token change the SDK reports is forwarded
		// to native onAccessTokenChanged.
		if (mAccessTokenTracker == null)
		{
			FacebookUtils.Log("initAccessTokenTracker");

			ClawActivityCommon.AddCycleListener(this);

			mAccessTokenTracker = new AccessTokenTracker()
			{
				@Override
				public void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
				{
					FacebookUtils.Log("onCurrentAccessTokenChanged");
					onAccessTokenChanged();
				}
			};

			AccessToken.refreshCurrentAccessTokenAsync();
		}
	}

	private void stopAccessTokenTracking()
	{
		// Resetting the field to null lets a later login start tracking again.
		if (mAccessTokenTracker != null)
		{
			FacebookUtils.Log("stopAccessTokenTracking");

			ClawActivityCommon.RemoveCycleListener(this);
			mAccessTokenTracker.stopTracking();
			mAccessTokenTracker = null;
		}
	}

	private void showGameRequestDialog(String msg)
	{
		FacebookUtils.Log("showGameRequestDialog " + msg);

		// Without a valid token that holds user_friends, this starts a login for that permission
		// and returns without showing the dialog, so it must be called again after the login.
		// APP_NON_USERS limits recipients to people not using the app.
		if (mAccessToken == null || mAccessToken.isExpired() || !mAccessToken.getPermissions().contains(new String("user_friends")))
		{
			FacebookUtils.Log("No user_friends permission");

			List<String> permissionNeeds = Arrays.asList("public_profile", "user_friends");
			LoginManager.getInstance().logInWithReadPermissions(ClawActivityCommon.mActivity, permissionNeeds);
			return;
		}

		GameRequestContent requestContent = new GameRequestContent.Builder().setMessage(msg).setFilters(GameRequestContent.Filters.APP_NON_USERS).build();
		mRequestDialog.show(requestContent);
	}

	public boolean canShowGameRequestDialog()
	{
		// Also requires the SDK to report that the dialog can be shown on this device.
		return (mRequestDialog != null) && (GameRequestDialog.canShow());
	}

	public static boolean isAccessTokenValid()
	{
		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		return testAccessTokenValid(accessToken);
	}

	public static boolean testAccessTokenValid(AccessToken accessToken)
	{
		// Only null or expired tokens count as invalid; permissions are not checked.
		if (accessToken != null && !accessToken.isExpired())
			return true;

		return false;
	}

	/**
	 * Fetches the user's app requests from me/apprequests and deletes them in one batch; results
	 * are only logged. For example, three requests produce a three-call batch, and zero requests
	 * send nothing.
	 */
	public static void deleteGameRequests()
	{
		FacebookUtils.Log("deleteGameRequests");

		GraphAPICallback callback = new GraphAPICallback()
		{
			@Override
			public void handleResponse(GraphResponse response)
			{
				FacebookUtils.Log("getGameRequests succes");

				try
				{
					JSONArray requests = GraphAPICall.getDataFromResponse(response);

					int requestCount = requests.length();
					if (requestCount > 0)
					{
						GraphAPICall[] deleteCalls = new GraphAPICall[requestCount];

						for (int index = 0; index < requestCount; index++)
						{
							// A JSONException while reading any entry skips the batch, so none of
							// the requests are deleted.
							JSONObject request = requests.getJSONObject(index);

							String requestid = request.getString("id");

							FacebookUtils.Log("Request id :" + requestid);

							GraphAPICallback deleteCallback = new GraphAPICallback()
							{
								@Override
								public void handleResponse(GraphResponse response)
								{
									FacebookUtils.Log("Consumed Request deleted");
								}

								@Override
								public void handleError(FacebookRequestError error)
								{
									FacebookUtils.Log("Deleting consumed Request failed: " + error.getErrorMessage());
								}
							};

							deleteCalls[index] = GraphAPICall.deleteRequest(requestid, deleteCallback);
						}

						GraphAPICall apiCall = GraphAPICall.createRequestBatch(deleteCalls);
						apiCall.executeAsync();
					}
				}
				catch (JSONException e)
				{
					FacebookUtils.Log("getGameRequests error");
				}
			}

			@Override
			public void handleError(FacebookRequestError error)
			{
				FacebookUtils.Log("getGameRequests failed: " + error.getErrorMessage());
			}
		};

		GraphAPICall apiCall = GraphAPICall.callRequest("me/apprequests", callback);
		apiCall.executeAsync();
	}

	/**
	 * Called when authentication changed to authorized or unauthorized.
	 *
	 * @param success
	 *        Authorized or not
	 */
	private static native void onAuthenticationChanged(boolean success);

	/**
	 * Native receivers, called from the SDK callbacks above on whatever thread delivers them.
	 */
	private static native void onEmailReceived(String email);

	private static native void nativeOnGraphRequestComplete(boolean success, String response, long callbackId);

	/**
	 * Called when new access token is granted.
	 */
	private static native void onAccessTokenChanged();

	public static void enableTracking()
	{
		// Each call starts a new thread, so the setter runs asynchronously to the caller.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (LOGGING_SYNC_OBJECT)
				{
					FacebookSdk.setAutoLogAppEventsEnabled(true);
				}
			}
		}).start();
	}

	public static void disableTracking()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (LOGGING_SYNC_OBJECT)
				{
					FacebookSdk.setAutoLogAppEventsEnabled(false);
				}
			}
		}).start();
	}

	/**
	 * Set by the constructor to the most recently created instance.
	 */
	public static AndroidFacebook sInstance;
}
