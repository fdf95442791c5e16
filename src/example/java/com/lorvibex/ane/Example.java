/*
 * Runs one extension function from the command line under Robolectric. The property's tokens are
 * read as JSON values: the first two name the context type and the function, and the rest become
 * plain Java arguments. An AirHost makes the call, then the returned value and every status event
 * collected while it settled are printed.
 */
package com.lorvibex.ane;

import com.adobe.fre.FREContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the AIR runtime for one call: -Dexample="TYPE FUNCTION ARGS..." where each argument is a
 * JSON value (a bare word is a string), e.g. -Dexample='debug native_log "hello world"'.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        JSONTokener tokens = new JSONTokener(System.getProperty("example"));
        // The casts throw ClassCastException when the first two tokens are not strings, e.g. a
        // bare 5 parses as an Integer.
        String type = (String) tokens.nextValue();
        String function = (String) tokens.nextValue();
        List<Object> args = new ArrayList<>();
        while (tokens.more()) {
            args.add(toJava(tokens.nextValue()));
        }
        AirHost host = new AirHost();
        FREContext context = host.context(type);
        Object result = host.call(context, function, args.toArray());
        System.out.println("returned: " + result);
        for (String event : host.events()) {
            System.out.println("event " + event);
        }
    }

    /**
     * Recursively maps JSONObject.NULL to null and arrays to Lists, e.g. [1,[null]] becomes a List
     * holding 1 and a List holding null; objects, strings, numbers and booleans pass through
     * unchanged.
     */
    private static Object toJava(Object value) throws Exception {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(toJava(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value;
    }
}
