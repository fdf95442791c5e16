/*
 * Takes the first element of the "response" array in a users.get body and hands it to
 * VKUser.Parse. Bad JSON, a missing array or an empty array raises a JSONException, which is
 * rethrown as an illegal-response exception. For example, {"response":[]} fails at
 * getJSONObject(0).
 */
package com.lorvibex.ane.vk;

import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;

import org.json.JSONException;
import org.json.JSONObject;

class VKUserCommandResponseParser implements VKApiResponseParser<VKUser> {
    @Override
    public VKUser parse(String response) throws VKApiException {
        try {
            JSONObject obj = new JSONObject(response);
            return VKUser.Parse(obj.getJSONArray("response").getJSONObject(0));
        } catch (JSONException ex) {
            throw new VKApiIllegalResponseException(ex);
        }
    }
}
