/*
 * Exposes two Firebase functions to the AIR runtime and reports their outcomes as status events.
 * "initialize" records this context as the active instance, initializes the Firebase app with the
 * activity's application context, and then sends an "init" event. From then on, the messaging
 * service forwards refreshed tokens to this instance. "query_token" asks Firebase Messaging for
 * the current token asynchronously, so the function itself returns null. The answer arrives later
 * as a "token_ok" event carrying the token, or as a "token_error" event carrying the exception
 * text.
 */
package com.lorvibex.ane.firebase;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorvibex.ane.ContextBase;
import com.lorvibex.ane.Utils;

import java.util.HashMap;
import java.util.Map;

public class FirebaseExtension extends ContextBase {
    /**
     * Set only by "initialize" and null until then. Token refreshes that arrive before it is set
     * are dropped by the messaging service.
     */
    private static FirebaseExtension ActiveInstance;

    public static FirebaseExtension GetInstance() {
        return ActiveInstance;
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functions = new HashMap<>();

        FirebaseExtension self = this;

        functions.put("initialize", new FREFunction() {
            @Override
            public FREObject call(FREContext freContext, FREObject[] freObjects) {
                try {
                    // Assigned before Firebase is initialized, so the instance is visible to the
                    // messaging service even if initialization then throws.
                    ActiveInstance = self;
                    log("About to initialize Firebase app");
                    FirebaseApp.initializeApp(self.getActivity().getApplicationContext());
                    log("Firebase app initialization done");
                    // Sent only after initializeApp returns without throwing. A failure produces a
                    // log line and no event.
                    dispatchStatusEventAsync("init", "ok");
                } catch (Throwable exc) {
                    log("exception in initialize: " + Utils.ExceptionToString(exc));
                }
                return null;
            }
        });

        functions.put("query_token", new FREFunction() {
            @Override
            public FREObject call(FREContext freContext, FREObject[] freObjects) {
                try {
                    log("querying the token...");
                    FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                log("got the token response");
                                // On failure, the exception's text is sent as the event payload
                                // instead of a token.
                                if (!task.isSuccessful()) {
                                    dispatchStatusEventAsync("token_error", task.getException().toString());
                                    return;
                                }

                                String token = task.getResult();
                                log("got firebase token " + token);

                                dispatchStatusEventAsync("token_ok", token);
                            }
                        });
                } catch (Throwable exc) {
                    log("exception in query_token: " + Utils.ExceptionToString(exc));
                }
                return null;
            }
        });

        return functions;
    }

    /**
     * Called from the messaging service's token callback. It forwards the refreshed token as a
     * "new_token" event, even when "query_token" was never called.
     */
    public void onNewToken(String token) {
        this.dispatchStatusEventAsync("new_token", token);
    }

    @Override
    public String getTag() {
        return "firebase";
    }

    @Override
    public void dispose() {
    }
}
