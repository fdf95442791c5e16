/*
 * Reports one outcome for a request token to the owning context as a "$async_result" status event.
 * Every resolve_ overload funnels into resolve_internal, which sets resolved so only the first
 * outcome is sent and later calls do nothing. makePersistentID stores the operation in a static
 * map keyed by its token so FromPersistentID can find it later.
 */
package com.lorvibex.ane.utils;

import com.lorvibex.ane.ContextBase;
import com.lorvibex.ane.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AsyncOperation {
    private static final int STATUS_ERROR = 0;
    private static final int STATUS_SUCCESS = 1;

    private static final int FORMAT_STRING = 0;
    private static final int FORMAT_JSON = 1;

    private static final Map<String, AsyncOperation> persistentOps = new HashMap<String, AsyncOperation>();

    private String request_token;
    private ContextBase owner;
    private boolean resolved = false;

    public AsyncOperation(ContextBase owner, String request_token) {
        this.owner = owner;
        this.request_token = request_token;
    }

    /**
     * Success sends the JSON result and rejection sends the exception text; either runs during the
     * promise's queued delivery.
     */
    public void resolve_promise(Promise<JSONObject> promise) {
        promise.then(new IFunc<Void, JSONObject>() {
            @Override
            public Void invoke(JSONObject result) {
                resolve_success(result);
                return null;
            }
        }, new IFunc<Void, Throwable>() {
            @Override
            public Void invoke(Throwable exception) {
                resolve_error(exception);
                return null;
            }
        });
    }

    public void resolve_success(boolean result) {
        if (resolved) {
            return;
        }
        // The boolean goes out as a JSON literal, so it is tagged FORMAT_JSON.
        resolve_internal(STATUS_SUCCESS, FORMAT_JSON, result ? "true" : "false");
    }

    public void resolve_success(String result) {
        if (resolved) {
            return;
        }
        resolve_internal(STATUS_SUCCESS, FORMAT_STRING, result);
    }

    public void resolve_success(JSONObject result) {
        if (resolved) {
            return;
        }
        resolve_internal(STATUS_SUCCESS, FORMAT_JSON, result.toString());
    }

    public void resolve_error(Throwable exception) {
        if (resolved) {
            return;
        }
        resolve_error(Utils.ExceptionToString(exception));
    }

    public void resolve_error(String error) {
        if (resolved) {
            return;
        }
        resolve_internal(STATUS_ERROR, FORMAT_STRING, error);
    }

    public void resolve_error(JSONObject error) {
        if (resolved) {
            return;
        }
        resolve_internal(STATUS_ERROR, FORMAT_JSON, error.toString());
    }

    private void resolve_internal(int status, int format, String text) {
        if (resolved) {
            return;
        }
        resolved = true;
        // The payload is token, status, format and text joined by "$"; for token "7" and
        // resolve_success(true) it is "7$1$1$true".
        owner.dispatchStatusEventAsync("$async_result", request_token + "$" + status + "$" + format + "$" + text);
    }

    public String makePersistentID() {
        persistentOps.put(request_token, this);
        return request_token;
    }

    public static AsyncOperation FromPersistentID(String id) {
        // Returns null for an id that was never made persistent.
        return persistentOps.get(id);
    }
}
