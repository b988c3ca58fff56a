// Stand-in for Facebook's screens (its login screen and its share and invite dialogs), which are
// not here: the answers that they hand back to the activity's onActivityResult, built on the intent
// that the SDK started, as FacebookActivity builds them.
package com.facebook.login;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.internal.NativeProtocol;

import java.util.Collection;
import java.util.Set;

public final class FacebookScreens
{
    private FacebookScreens()
    {
    }

    private static LoginClient.Request request(Intent login)
    {
        return login.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable("request");
    }

    /** The permissions that the login screen asks the user for. */
    public static Set<String> askedPermissions(Intent login)
    {
        return request(login).getPermissions();
    }

    /** The user logs in, granting and declining these permissions (with RESULT_OK). */
    public static Intent loggedIn(Intent login, String token, String userId, Collection<String> granted, Collection<String> declined)
    {
        LoginClient.Request request = request(login);
        AccessToken accessToken = new AccessToken(token, request.getApplicationId(), userId, granted, declined,
                AccessTokenSource.WEB_VIEW, null, null);
        return answer(LoginClient.Result.createTokenResult(request, accessToken));
    }

    /** The user closes the login screen (with RESULT_CANCELED). */
    public static Intent loginCancelled(Intent login)
    {
        return answer(LoginClient.Result.createCancelResult(request(login), "User canceled log in."));
    }

    /** The login fails (with RESULT_OK). */
    public static Intent loginFailed(Intent login, String message)
    {
        return answer(LoginClient.Result.createErrorResult(request(login), message, null));
    }

    private static Intent answer(LoginClient.Result result)
    {
        return new Intent().putExtra(LoginFragment.RESULT_KEY, result);
    }

    /** A dialog's answer: its results (with RESULT_OK), or its error (with RESULT_CANCELED). */
    public static Intent dialogAnswer(Intent dialog, Bundle results, String error)
    {
        return NativeProtocol.createProtocolResultIntent(dialog, results, error == null ? null : new FacebookException(error));
    }
}
