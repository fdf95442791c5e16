/* Stand-in for the AIR runtime's FREContext: one extension context, bound by the host to its Activity. */
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {
    AIRRuntime runtime;
    Map<String, FREFunction> functions;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        if (runtime == null) {
            throw new IllegalStateException("context is not bound to the runtime");
        }
        return runtime.activity;
    }

    /** Safe from any thread: the event is queued for ActionScript. */
    public void dispatchStatusEventAsync(String code, String level) {
        if (runtime == null) {
            throw new IllegalStateException("context is not bound to the runtime");
        }
        runtime.events.add(new AIRRuntime.StatusEvent(this, code, level));
    }
}
