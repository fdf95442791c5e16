/*
 * Turns the raw response text into a JSONObject without unwrapping any field, so callers receive
 * the whole body. Malformed JSON is rethrown as the SDK's illegal-response exception.
 */
package com.lorvibex.ane.vk;

import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;

import org.json.JSONException;
import org.json.JSONObject;

class VKApiCommandResponseParser implements VKApiResponseParser<JSONObject> {
    @Override
    public JSONObject parse(String response) throws VKApiException {
        try {
            return new JSONObject(response);
        } catch (JSONException ex) {
            throw new VKApiIllegalResponseException(ex);
        }
    }
}
