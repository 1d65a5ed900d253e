// Stand-in for Facebook Login (sign-in service): a login answers onCancel (posted on the main
// looper) unless a test first set the stand-in-only LoginManager.testProfile; then it answers
// onSuccess with a token whose Graph /me answer is that profile (keys as Graph names them:
// id, name, first_name, last_name, email, picture.data.url).
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    /** Stand-in only: the profile the next logins answer; null means the user cancels. */
    public static volatile JSONObject testProfile;

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {}

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Does nothing here; Facebook's logOut clears the current access token and profile.
     */
    public void logOut() {}

    /** Runs the stand-in login for one callback (used by LoginButton). */
    public void standInLogIn(final FacebookCallback<LoginResult> callback) {
        final JSONObject profile = copy(testProfile);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                if (profile == null) {
                    callback.onCancel();
                } else {
                    String id = profile.optString("id");
                    callback.onSuccess(new LoginResult(new AccessToken("stand-in-token-" + id, id, profile)));
                }
            }
        });
    }

    private static JSONObject copy(JSONObject o) {
        if (o == null) return null;
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            return null;
        }
    }
}
