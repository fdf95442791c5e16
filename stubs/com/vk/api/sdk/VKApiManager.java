/* Stand-in for the VK SDK's API manager: answers a call as the service would, from the stored token. */
package com.vk.api.sdk;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKApiManager {
    private final VKApiConfig config;

    public VKApiManager(VKApiConfig config) {
        this.config = config;
    }

    public VKApiConfig getConfig() {
        return config;
    }

    /** users.get gives the signed-in user; any other method echoes itself and its arguments. */
    public <T> T execute(VKMethodCall call, VKApiResponseParser<T> parser) throws VKApiException {
        // The token is read again from preferences on each call; a missing or invalid one gives
        // error 5 with no request made.
        VKAccessToken token = VKAccessToken.Companion.restore(VK.preferences(config.getContext()));
        if (token == null || !token.isValid()) {
            throw new VKApiExecutionException(5, "User authorization failed: no valid access token", null);
        }
        JSONObject response = new JSONObject();
        try {
            if (call.method.equals("users.get")) {
                response.put("response", new JSONArray().put(new JSONObject().put("id", token.getUserId())));
            } else {
                response.put("response", new JSONObject().put("method", call.method).put("args", new JSONObject(call.args)));
            }
        } catch (JSONException e) {
            throw new VKApiIllegalResponseException(e);
        }
        return parser.parse(response.toString());
    }
}
