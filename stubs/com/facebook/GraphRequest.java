/* Stand-in for the Facebook SDK's GraphRequest: the Graph service answers from the account signed in on LoginScreenActivity. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /** The answer reaches the callback later, on the main thread. */
    public void executeAsync() {
        // The answer is worked out on the main thread as well, not on a background thread as the
        // SDK does.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response;
                try {
                    response = execute();
                } catch (JSONException e) {
                    response = new GraphResponse(null, new FacebookRequestError(1, "GraphMethodException", e.toString()));
                }
                callback.onCompleted(response);
            }
        });
    }

    /** Knows "me" (GET, with "fields") and "me/feed" (GET lists the posts, POST adds one with "message"). */
    private GraphResponse execute() throws JSONException {
        // The token's expiry is never checked, so an expired token still reaches its account here,
        // where the Graph service would refuse it.
        JSONObject account = accessToken == null ? null : LoginScreenActivity.accounts.get(accessToken.getToken());
        if (account == null) {
            return new GraphResponse(null, new FacebookRequestError(190, "OAuthException", "An active access token must be used to query information about the current user."));
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        JSONObject answer = new JSONObject();
        if (path.equals("me") && httpMethod == HttpMethod.GET) {
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                answer.putOpt(field, account.opt(field));
            }
        } else if (path.equals("me/feed")) {
            JSONArray feed = account.optJSONArray("feed");
            if (feed == null) {
                feed = new JSONArray();
                account.put("feed", feed);
            }
            if (httpMethod == HttpMethod.GET) {
                answer.put("data", feed);
            } else {
                JSONObject post = new JSONObject();
                post.put("id", account.getString("id") + "_" + (feed.length() + 1));
                post.put("message", parameters.getString("message"));
                feed.put(post);
                answer.put("id", post.getString("id"));
            }
        } else {
            return new GraphResponse(null, new FacebookRequestError(2500, "OAuthException", "Unknown path components: /" + path));
        }
        return new GraphResponse(answer.toString(), null);
    }
}
