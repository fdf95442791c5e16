/*
 * Gives every extension context the same plumbing: a name-to-function table that subclasses fill
 * from declare_functions through function and async_function. getFunctions runs declare_functions
 * each time the runtime asks for the table. Async entries report their outcome only through an
 * AsyncOperation, never through the return value. Logging goes to the Android log under a tag
 * built from getTag().
 */
package com.lorvibex.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.lorvibex.ane.utils.AsyncOperation;
import com.lorvibex.ane.utils.IFREAsyncFunction;
import com.lorvibex.ane.utils.IFREFunction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every extension context. Contexts that don't override getFunctions register their
 * functions in declare_functions.
 */
public abstract class ContextBase extends FREContext {
    /**
     * Registering the same name again replaces the earlier entry.
     */
    private final Map<String, FREFunction> functions = new HashMap<String, FREFunction>();

    public abstract String getTag();

    public void log(String message) {
        Log.d("LorvibexANE/" + getTag(), message);
    }

    public void declare_functions() {
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        // Runs on every call, so a second request re-registers into the same map, replacing
        // entries rather than duplicating them.
        declare_functions();
        return functions;
    }

    @Override
    public void dispose() {
    }

    public void function(String name, FREFunction function) {
        functions.put(name, function);
    }

    /**
     * A throw from the function is logged and answers null.
     */
    public void function(final String name, final IFREFunction function) {
        functions.put(name, new FREFunction() {
            @Override
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    return function.run(context, args);
                } catch (Throwable e) {
                    log("exception in " + name + ": " + Utils.ExceptionToString(e));
                    return null;
                }
            }
        });
    }

    /**
     * The first argument is the request token; the function gets the rest, and a throw from it
     * resolves the operation as an error.
     */
    public void async_function(final String name, final IFREAsyncFunction function) {
        final ContextBase self = this;
        functions.put(name, new FREFunction() {
            @Override
            public FREObject call(FREContext context, FREObject[] args) {
                AsyncOperation async = null;
                try {
                    // A missing or non-string first argument throws before async is set, so that
                    // failure is only logged and nothing is resolved. The copy drops the token,
                    // e.g. [token, a, b] reaches the function as [a, b].
                    async = new AsyncOperation(self, args[0].getAsString());
                    function.run(async, context, Arrays.copyOfRange(args, 1, args.length));
                } catch (Throwable e) {
                    log("exception in " + name + ": " + Utils.ExceptionToString(e));
                    if (async != null) {
                        async.resolve_error(e);
                    }
                }
                // Always null, whether the function succeeded or threw.
                return null;
            }
        });
    }
}
