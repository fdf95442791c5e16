/* Stand-in for the OK SDK's OkListener: the answer of a call, a JSON object or an error text. */
package ru.ok.android.sdk;

import org.json.JSONObject;

public interface OkListener {
    void onSuccess(JSONObject json);

    void onError(String error);
}
