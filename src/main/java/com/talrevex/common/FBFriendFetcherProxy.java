/*
 * Connects the Facebook SDK to native code for login, profile and friend-list Graph queries, link
 * sharing, app invites and clearing app-request notifications named in an incoming URL. The
 * constructor starts the SDK and registers the login, share and invite callbacks on one
 * CallbackManager, which only receives results when the host activity forwards them through
 * onActivityResult. Results go back to native code through the JNIon methods. updateMe stores the
 * user id in mMeId, and notificationClear needs it to build a notification id, so
 * handleIncomingURL clears nothing until updateMe has parsed an id. Graph requests block the
 * calling thread, while dialogs are posted to mHandler.
 */
package com.talrevex.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBFriendFetcherProxy
{
	private static final String LOG_TAG = "FBFriendFetcher";

	/**
	 * One manager is shared by the login, share and invite callbacks, so a single onActivityResult
	 * forward serves all three.
	 */
	private CallbackManager mCallbackManager;
	private ShareDialog mShareDialog;
    private AppInviteDialog mInviteDialog;

    private Activity         mActivity = null;

	public FBFriendFetcherProxy(final Activity activity, final Bundle savedInstanceState)
	{
        mActivity = activity;

        JNIInit();

        FacebookSdk.sdkInitialize(activity.getApplicationContext());

        // Prepare Login Manager.
        mCallbackManager = CallbackManager.Factory.create();
        // Success sends native code the current token with the recently denied permissions joined
        // by commas, e.g. denied email and user_friends give "email,user_friends". If there is no
        // current token, nothing is reported.
        LoginManager.getInstance().registerCallback(mCallbackManager,new FacebookCallback<LoginResult>() 
        {
            @Override
            public void onSuccess(final LoginResult loginResult) 
            {
                String permissions = "";
                for (final String permission : loginResult.getRecentlyDeniedPermissions())
                {
                    if (!permissions.isEmpty())
                        permissions += ',';
                    permissions += permission;
                }
                Log.d(LOG_TAG, "LoginResult.onSuccess: " + permissions);
                final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null)
                    JNIonLogin(accessToken.getToken(), permissions);
            }

            @Override
            public void onCancel()
            {
                Log.d(LOG_TAG, "LoginResult.onCancel");
                // Cancel reports a login with an empty token, and error reports a logout instead.
                // Both then drop the cached token, so the next login() starts a new login flow.
                JNIonLogin("", "");
                AccessToken.setCurrentAccessToken(null);
            }

            @Override
            public void onError(FacebookException exception)
            {
                Log.d(LOG_TAG, "LoginResult.onError()  exception=" + exception.toString());
                JNIonLogout();
                AccessToken.setCurrentAccessToken(null);
            }
        });

		// Prepare Share Dialog.
		mShareDialog = new ShareDialog(mActivity);
		mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>()
		{
			@Override
			public void onSuccess(final Sharer.Result result)
			{
				// A successful share reports true and an error reports false. Cancelling reports
				// nothing, so native code gets no callback in that case.
				JNIonStoryPosted(true);
			}

			@Override
			public void onCancel()
			{
			}

			@Override
			public void onError(final FacebookException exception)
			{
				Log.d(LOG_TAG, "ShareDialog.onError()  exception=" + exception.toString());
				JNIonStoryPosted(false);
			}
		});

        // Prepare Invite Dialog.
        mInviteDialog = new AppInviteDialog(mActivity);
        mInviteDialog.registerCallback(mCallbackManager, new FacebookCallback<AppInviteDialog.Result>()
        {
            @Override
            public void onSuccess(final AppInviteDialog.Result result)
            {
                // Success and error both report null recipients, so native code cannot tell them
                // apart here. Cancel reports nothing.
                JNIonRequestSent(null);
            }

            @Override
            public void onCancel()
            {
            }

            @Override
            public void onError(final FacebookException exception)
            {
                Log.d(LOG_TAG, "AppInviteDialog.onError()  exception=" + exception.toString());
                JNIonRequestSent(null);
            }
        });
	}

	public void onActivityStop()
	{
	}

	public void onSaveInstanceState(final Bundle outState)
	{
	}

	/**
	 * Without this forward from the activity, none of the callbacks registered in the constructor
	 * would fire.
	 */
	public void onActivityResult(int requestCode, int responseCode, final Intent data)
	{
		if (mCallbackManager != null)
			mCallbackManager.onActivityResult(requestCode, responseCode, data);
	}

	/**
	 * Reports a stored token with an empty denied list and does nothing when no token is cached.
	 */
	public void loginWithCachedToken()
	{
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null)
			JNIonLogin(accessToken.getToken(), "");
	}

	public void updateMe()
	{
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null)
			return;

		Log.d(LOG_TAG, "updateMe");

		final Bundle parameters = new Bundle();
		parameters.putString("fields", "name, email, picture, birthday, gender");
		// The request has no HTTP method, so the SDK's default GET is used on the "me" node.
		final GraphRequest request = new GraphRequest(accessToken, "me", parameters, null, new GraphRequest.Callback()
		{
			public void onCompleted(final GraphResponse response)
			{
				final JSONObject json = response.getJSONObject();
				final FacebookRequestError error = response.getError();

				if (json != null)
				{
					String id = null;
					String name = null;
					String email = null;
					String picture = null;
					String birthday = null;
					String gender = null;

					// email, birthday and gender stay null when absent. A missing id, name or
					// picture throws and stops parsing there, leaving every later field null.
					try
					{
						id = json.getString("id");
						name = json.getString("name");
						email = json.optString("email", null);
						picture = json.getJSONObject("picture").getJSONObject("data").getString("url");
						birthday = json.optString("birthday", null);
						gender = json.optString("gender", null);
					}
					catch (final JSONException ignore)
					{
					}

					Log.d(LOG_TAG, "updateMe: id=" + id + " name=" + name + " email=" + email + " picture=" + picture + " birthday=" + birthday + " gender=" + gender);

					// Stored even when it is null because parsing stopped early, and a null here
					// makes notificationClear skip.
					mMeId = id;

					JNIonMeUpdate(id, name, email, picture, birthday, gender);
				}
				else if (error != null)
				{
					Log.d(LOG_TAG, String.format("updateMe Error: %s", error.getErrorMessage()));
					JNIonMeUpdate(null, null, null, null, null, null);
				}
				else
				{
					Log.d(LOG_TAG, "updateMe: no response");
					JNIonMeUpdate(null, null, null, null, null, null);
				}
			}
		});
		// Blocks until the response arrives and the callback above has run, so it must not be
		// called on the UI thread.
		GraphRequest.executeBatchAndWait(request);
	}

	/**
	 * Report order is fixed: the five arrays are parallel, so index i in each refers to the same
	 * friend.
	 */
	public void updateFriendList()
	{
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null)
			return;

		final Bundle parameters = new Bundle();
		parameters.putString("fields", "name, picture, birthday, gender");
		final GraphRequest request = new GraphRequest(accessToken, "me/friends", parameters, null, new GraphRequest.Callback()
		{
			@Override
			public void onCompleted(final GraphResponse response)
			{
				final JSONObject json = response.getJSONObject();
				final FacebookRequestError error = response.getError();

				if (json != null)
				{
					try
					{
						// A missing "data" array, or a friend without id or name, throws to the
						// outer catch, and native code then gets all-null arrays instead of a
						// partial list. An empty "data" gives zero-length arrays.
						final JSONArray friends = json.getJSONArray("data");

						Log.d(LOG_TAG, "friends count: " + friends.length());

						String[] ids = new String[friends.length()];
						String[] names = new String[friends.length()];
						String[] pictures = new String[friends.length()];
						String[] birthdays = new String[friends.length()];
						String[] genders = new String[friends.length()];

						for (int i = 0; i < friends.length(); i++)
						{
							final JSONObject oneFriend = friends.getJSONObject(i);
							ids[i] = oneFriend.getString("id");
							names[i] = oneFriend.getString("name");

							// Picture, birthday and gender are optional per friend, and each one
							// missing leaves only that entry null.
							try {
								pictures[i] = oneFriend.getJSONObject("picture").getJSONObject("data").getString("url");
							} catch (final JSONException ignore) {
							}
							try {
								birthdays[i] = oneFriend.getString("birthday");
							} catch (final  JSONException ignore) {
							}
							try {
								genders[i] = oneFriend.getString("gender");
							} catch (final JSONException ignore) {
							}

							Log.d(LOG_TAG, "updateFriendList: id=" + ids[i] + " name=" + names[i] + " picture=" + pictures[i] + " birthday=" + birthdays[i] + " gender=" + genders[i]);
						}

						JNIonFriendsUpdate(ids, names, pictures, birthdays, genders);
					}
					catch (final JSONException ignore)
					{
						Log.d(LOG_TAG, "updateFriendList: parsing JSON failed!");
						JNIonFriendsUpdate(null, null, null, null, null);
					}
				}
				else if (error != null)
				{
					Log.d(LOG_TAG, String.format("updateFriendList Error: %s", error.getErrorMessage()));
					JNIonFriendsUpdate(null, null, null, null, null);
				}
				else
				{
					Log.d(LOG_TAG, "updateFriendList: no response");
					JNIonFriendsUpdate(null, null, null, null, null);
				}
			}
		});
		GraphRequest.executeBatchAndWait(request);
	}

	public void logout()
	{
		// With no token there is nothing to log out of, and no logout is reported.
		if (AccessToken.getCurrentAccessToken() == null)
			return;
		LoginManager.getInstance().logOut();
		JNIonLogout();
	}

	public void login()
	{
		// Without a token this asks for public_profile and email, and the answer arrives later
		// through the login callback. With a token the existing one is reported at once.
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();

		if (accessToken == null)
		{
			final List<String> neededScopes = Arrays.asList("public_profile", "email");
			LoginManager.getInstance().logInWithReadPermissions(mActivity, neededScopes);
		}
		else
			JNIonLogin(accessToken.getToken(), "");
	}

	/**
	 * Asks only for the single given permission. The result also comes through the login callback.
	 */
	public void loginWithNewScope(final String scope)
	{
		final List<String> neededScopes = Arrays.asList(scope);
		LoginManager.getInstance().logInWithReadPermissions(mActivity, neededScopes);
	}

    /**
     * Created with the object, so its Runnables run on the thread that constructed this proxy.
     */
    private Handler mHandler = new Handler();

	public void sendRequest(final String title, final String message, final String extraData, final boolean includeSuggestedFriends)
	{
		if (AccessToken.getCurrentAccessToken() == null)
			return;
		final Bundle params = new Bundle();
		if (title != null && !title.isEmpty())
			params.putString("message", title);
		if (message != null && !message.isEmpty())
			params.putString("data", message);
		if (extraData != null)
		{
			if (includeSuggestedFriends)
				params.putString("filters", "app_non_users");
			else
				params.putString("to", extraData);
			params.putString("frictionless", "1");
		}

        // If the invite dialog cannot be shown, the method returns without calling
        // JNIonRequestSent.
        if (AppInviteDialog.canShow())
        {
            mHandler.post(new Runnable() {
                public void run() {
                    final AppInviteContent content = new AppInviteContent.Builder().build();
                    mInviteDialog.show(content);
                }
            });
        }
	}

	/**
	 * An empty link or picture link becomes a null URL, so the share carries no URL or no image.
	 */
	public void publishStory(final String link, final String pictureLink, final String name, final String caption, final String description, final String applicationName, final boolean promptUser)
	{
		// share story on user's timeline

		final ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(link.length() != 0 ? Uri.parse(link) : null)
				.setImageUrl(pictureLink.length() != 0 ? Uri.parse(pictureLink) : null)
				.setContentTitle(caption)
				.setContentDescription(description)
				.build();

		// Prefers the native Facebook app dialog and falls back to the web dialog. Either way,
		// showing is posted through mHandler.
		if (mShareDialog.canShow(content, ShareDialog.Mode.NATIVE))
		{
            mHandler.post(new Runnable() {
                public void run() {
                    mShareDialog.show(content, ShareDialog.Mode.NATIVE);
                }
            });

		}
		else
		{
            mHandler.post(new Runnable() {
                public void run() {
                    mShareDialog.show(content, ShareDialog.Mode.WEB);
                }
            });
		}
	}

	public void handleIncomingURL()
	{
		final Uri uri = mActivity.getIntent().getData();

		if (uri != null)
		{
			Log.d(LOG_TAG, String.format("handleIncomingURL: %s", uri));

			// request_ids holds a comma-separated list, e.g. "123,abc,456" fetches 123 and then
			// 456 and skips abc.
			final String requestIdParam = uri.getQueryParameter("request_ids");
			if (requestIdParam != null)
			{
				// Each id is fetched with its own blocking request, one after another. Request ids
				// are numbers, and anything else is skipped so that it never becomes a Graph path.
				final String requestIds[] = requestIdParam.split(",");
				for (int i = 0; i < requestIds.length; i++)
					if (requestIds[i].matches("[0-9]+"))
						notificationGet(requestIds[i]);
			}
		}
	}

	/**
	 * Fetches one app request by id and, on success, deletes its notification. Because "message"
	 * is read before notificationClear, a request without a message is logged as a parse error and
	 * never cleared.
	 */
	private void notificationGet(final String notification)
	{
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null)
			return;

		// Create a new Request to get the notification.
		final GraphRequest request = new GraphRequest(accessToken, notification, new Bundle(), HttpMethod.GET, new GraphRequest.Callback()
		{
			public void onCompleted(final GraphResponse response)
			{
				final JSONObject jsonObject = response.getJSONObject();
				final FacebookRequestError error = response.getError();
				if (jsonObject != null)
				{
					try
					{
						final String requestId = jsonObject.getString("id");
						Log.d(LOG_TAG, "notificationGet: requestid=" + requestId + " message=" + jsonObject.getString("message"));
						notificationClear(requestId);
					}
					catch (final JSONException ignore)
					{
						Log.d(LOG_TAG, "notificationGet: parse result error.");
					}
				}
				else if (error != null)
					Log.d(LOG_TAG, String.format("notificationGet: %s", error.getErrorMessage()));
			}
		});
		GraphRequest.executeBatchAndWait(request);
	}

	/**
	 * Written by updateMe and read by notificationClear.
	 */
	private String mMeId;

	private void notificationClear(final String requestId)
	{
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null)
			return;

		if (mMeId == null)
			return;

		// The notification id joins the request id and user id with an underscore, e.g. request
		// 123 and user 456 give "123_456".
		final String notificationId = String.format("%s_%s", requestId, mMeId);

		// Create a new Request to delete the notification.
		// Setting the HTTP method to DELETE instead of the default, GET.
		final GraphRequest request = new GraphRequest(accessToken, notificationId, new Bundle(), HttpMethod.DELETE, new GraphRequest.Callback()
		{
			public void onCompleted(final GraphResponse response)
			{
				final FacebookRequestError error = response.getError();
				if (error != null)
					Log.d(LOG_TAG, String.format("notificationClear: %s", error.getErrorMessage()));
			}
		});
		GraphRequest.executeBatchAndWait(request);
	}

	private native void JNIInit();

	private native void JNIonLogin(final String token, final String neededScopes);

	private native void JNIonLogout();

	private native void JNIonMeUpdate(final String id, final String name, final String email, final String pictureURL, final String birthday, final String gender);

	private native void JNIonFriendsUpdate(final String[] ids, final String[] names, final String[] pictureURLs, String[] birthdays, String[] genders);

	private native void JNIonStoryPosted(final boolean success);

	private native void JNIonRequestSent(final String[] recipientIDs);
}
