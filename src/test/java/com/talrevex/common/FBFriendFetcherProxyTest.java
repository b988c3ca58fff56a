/*
 * Tests FBFriendFetcherProxy against GraphServer, which answers from its objects map and logs each
 * request in asked, and against the SDK's login and dialog screens. The screens are driven through
 * Robolectric: a started activity is found by request code and answered with receiveResult, which
 * reaches the proxy through MainActivity.onActivityResult. The tests cover login, logout, profile
 * and friend fetches, the share and invite dialogs, and request ids carried by an incoming link.
 * Each test starts with no access token, and Engine.calls records the native reports in order.
 */
package com.talrevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.graph.GraphServer;
import com.facebook.internal.FetchedAppSettingsManager;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.FacebookScreens;
import com.talrevex.engine.Engine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class FBFriendFetcherProxyTest extends AppTestBase
{
    private static final List<String> PROFILE = Arrays.asList("public_profile", "email");

    private FBFriendFetcherProxy facebook;

    @Before
    public void prepare()
    {
        // INTERNET is granted to the application, not only to the activity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Clears any token, so every test starts logged out.
        AccessToken.setCurrentAccessToken(null);
        facebook = Engine.facebook;
        Engine.calls.clear();
    }

    private Intent started(int requestCode)
    {
        // Runs pending looper work before looking for the started activity, then checks that it
        // came with the expected request code.
        runFor(0);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    private void answer(Intent started, int resultCode, Intent data)
    {
        shadowOf(activity).receiveResult(started, resultCode, data);
    }

    private static void cachedToken()
    {
        // A token for user id "7" with the public_profile and email permissions, tied to the SDK's
        // application id.
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "7", PROFILE, null, null, null, null));
    }

    @Test
    public void loginAnswersReachTheEngine()
    {
        facebook.login();
        Intent login = started(64206);
        // A plain login is expected to ask for public_profile and email.
        assertEquals(new HashSet<>(PROFILE), FacebookScreens.askedPermissions(login));
        answer(login, Activity.RESULT_CANCELED, FacebookScreens.loginCancelled(login));
        assertNull(AccessToken.getCurrentAccessToken());
        facebook.login();
        login = started(64206);
        answer(login, Activity.RESULT_OK, FacebookScreens.loginFailed(login, "refused"));

        facebook.loginWithNewScope("user_friends");
        login = started(64206);
        assertEquals(Collections.singleton("user_friends"), FacebookScreens.askedPermissions(login));
        answer(login, Activity.RESULT_OK, FacebookScreens.loggedIn(login, "token", "7", PROFILE, Collections.singleton("user_friends")));
        facebook.login();
        facebook.loginWithCachedToken();
        // In order, the calls are: the cancel reports an empty token and empty scope, the failure
        // reports a logout, and the new-scope login reports the token with user_friends. The later
        // login and cached-token calls then report the existing token with an empty scope.
        assertEquals(Arrays.asList("JNIonLogin  ", "JNIonLogout", "JNIonLogin token user_friends", "JNIonLogin token ", "JNIonLogin token "), Engine.calls);
    }

    @Test
    public void logoutDropsTheToken()
    {
        // Logout without a token is expected to report nothing. With a token it clears the token
        // and reports a single logout.
        facebook.logout();
        cachedToken();
        facebook.logout();
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(Collections.singletonList("JNIonLogout"), Engine.calls);
    }

    @Test
    public void updateMeReportsTheProfileOrNulls() throws Exception
    {
        cachedToken();
        GraphServer.objects.put("me", new JSONObject("{id: '7', name: 'Ann', email: 'ann@mail.test', birthday: '01/02/1990', gender: 'female',"
                + " hometown: 'Oslo', picture: {data: {url: 'http://pictures.test/7.jpg'}}}"));
        facebook.updateMe();
        GraphServer.objects.put("me", new JSONObject("{id: '7', name: 'Ann', gender: 'female', picture: {data: {url: 'http://pictures.test/7.jpg'}}}"));
        facebook.updateMe();
        GraphServer.objects.remove("me");
        facebook.updateMe();
        // The fields come in this order: id, name, email, picture url, birthday, gender; hometown
        // is not reported. A missing field arrives as null, and a missing object gives six nulls.
        assertEquals(Arrays.asList("JNIonMeUpdate 7 Ann ann@mail.test http://pictures.test/7.jpg 01/02/1990 female",
                "JNIonMeUpdate 7 Ann null http://pictures.test/7.jpg null female", "JNIonMeUpdate null null null null null null"), Engine.calls);
    }

    @Test
    public void updateFriendListReportsEachFriendOrNulls() throws Exception
    {
        cachedToken();
        GraphServer.objects.put("me/friends", new JSONObject("{data: [{id: '8', name: 'Bo', birthday: '03/04/1991', gender: 'male',"
                + " picture: {data: {url: 'http://pictures.test/8.jpg'}}}, {id: '9', name: 'Cy'}]}"));
        facebook.updateFriendList();
        GraphServer.objects.put("me/friends", new JSONObject("{data: [{id: '8'}]}"));
        facebook.updateFriendList();
        // Each field is a list across all friends, with null for a friend who lacks it. The second
        // answer, a friend with only an id, is expected to make every list null.
        assertEquals(Arrays.asList("JNIonFriendsUpdate [8, 9] [Bo, Cy] [http://pictures.test/8.jpg, null] [03/04/1991, null] [male, null]",
                "JNIonFriendsUpdate null null null null null"), Engine.calls);
    }

    @Test
    public void publishStoryOpensTheWebShareDialog()
    {
        facebook.publishStory("http://game.test/story", "", "Name", "Caption", "Description", "Nighthawk", true);
        Intent share = started(64207);
        // Only the story link is checked, inside the params bundle the share intent carries.
        assertEquals("http://game.test/story", NativeProtocol.getMethodArgumentsFromIntent(share).getBundle("params").getString("href"));
        answer(share, Activity.RESULT_OK, FacebookScreens.dialogAnswer(share, new Bundle(), null));
        facebook.publishStory("http://game.test/story", "", "Name", "Caption", "Description", "Nighthawk", true);
        share = started(64207);
        answer(share, Activity.RESULT_CANCELED, FacebookScreens.dialogAnswer(share, null, "not posted"));
        // An OK answer with an empty bundle reports true, and a cancel carrying an error reports
        // false.
        assertEquals(Arrays.asList("JNIonStoryPosted true", "JNIonStoryPosted false"), Engine.calls);
    }

    @Test
    public void sendRequestOpensTheInviteDialogWithAToken()
    {
        FetchedAppSettingsManager.queryAppSettings(FacebookSdk.getApplicationId(), false);
        facebook.sendRequest("Title", "Message", null, false);
        runFor(0);
        // Without a token, sendRequest is expected to start no activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        cachedToken();
        facebook.sendRequest("Title", "Message", null, false);
        Intent invite = started(64213);
        answer(invite, Activity.RESULT_OK, FacebookScreens.dialogAnswer(invite, new Bundle(), null));
        // The answer bundle carries no request id, so the engine is expected to get null.
        assertEquals(Collections.singletonList("JNIonRequestSent null"), Engine.calls);
    }

    @Test
    public void handleIncomingUrlFetchesAndClearsEachRequest() throws Exception
    {
        cachedToken();
        GraphServer.objects.put("me", new JSONObject("{id: '7', name: 'Ann'}"));
        GraphServer.objects.put("12", new JSONObject("{id: '12', message: 'Join me'}"));
        GraphServer.objects.put("34", new JSONObject("{id: '34', message: 'Play again'}"));
        // A link carrying three request ids, one of them "me".
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nighthawk://open?request_ids=12,me,34")));
        // Fetching the profile first gives the proxy user id 7, which the deletes use as "12_7".
        facebook.updateMe();
        GraphServer.asked.clear();
        facebook.handleIncomingURL();
        // The SDK's own app-settings fetch is removed from the log. The rest is expected to skip
        // "me", fetch each numeric request, then delete it as request id, underscore, user id.
        GraphServer.asked.remove("GET " + FacebookSdk.getApplicationId());
        assertEquals(Arrays.asList("GET 12", "DELETE 12_7", "GET 34", "DELETE 34_7"), GraphServer.asked);
    }
}
