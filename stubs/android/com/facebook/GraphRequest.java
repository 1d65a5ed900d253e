// Stand-in for the Facebook Graph API (sign-in service): a /me request answers, on the main
// looper, the profile carried by the stand-in access token (only the requested "fields" when
// that parameter is set); nothing goes to the network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    /**
     * This stub returns nothing, while the SDK's executeAsync returns a GraphRequestAsyncTask for
     * the request it sends.
     */
    public void executeAsync() {
        final JSONObject answer = answer();
        final GraphResponse response = answer == null
                ? new GraphResponse(null, new FacebookException("No valid access token"))
                : new GraphResponse(answer, null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onCompleted(answer, response);
            }
        });
    }

    private JSONObject answer() {
        if (accessToken == null || accessToken.profile == null) return null;
        JSONObject profile = accessToken.profile;
        String fields = parameters.getString("fields");
        try {
            if (fields == null || fields.trim().isEmpty()) {
                JSONObject out = new JSONObject();
                out.put("id", profile.opt("id"));
                out.put("name", profile.opt("name"));
                return out;
            }
            JSONObject out = new JSONObject();
            for (String f : fields.split(",")) {
                String key = f.trim();
                if (profile.has(key)) out.put(key, profile.get(key));
            }
            return out;
        } catch (JSONException e) {
            return null;
        }
    }
}
