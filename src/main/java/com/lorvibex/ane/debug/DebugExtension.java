/*
 * Builds the debug context's function table. "initialize" replies with an "init"/"ok" status
 * event, "native_log" writes a string to the Android log under a fixed tag, and "get_log" returns
 * a dump of the device log as one string.
 */
package com.lorvibex.ane.debug;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.lorvibex.ane.ContextBase;
import com.lorvibex.ane.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class DebugExtension extends ContextBase {

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

        // The anonymous functions call the enclosing context's dispatchStatusEventAsync and log,
        // not methods on the freContext argument.
        functionMap.put("initialize", new FREFunction() {
            @Override
            public FREObject call(FREContext freContext, FREObject[] freObjects) {
                dispatchStatusEventAsync("init","ok");
                return null;
            }
        });

        functionMap.put("crash", new FREFunction() {
            @Override
            public FREObject call(FREContext freContext, FREObject[] freObjects) {
                return null;
            }
        });

        functionMap.put("native_log", new FREFunction() {
            @Override
            public FREObject call(FREContext freContext, FREObject[] freObjects) {
                try {
                    String value = freObjects[0].getAsString();

                    // Written at debug priority under the tag "LorvibexANE/log", so these messages
                    // can be filtered by that tag.
                    Log.d("LorvibexANE/log",value);
                } catch (Throwable e) {
                    log("exception in log: " + Utils.ExceptionToString(e ));
                }
                return null;
            }
        });
        functionMap.put("update_user_info", new FREFunction() {
            @Override
            public FREObject call(FREContext freContext, FREObject[] freObjects) {
                return null;
            }
        });
        functionMap.put("set_exception_handler", new FREFunction() {
            @Override
            public FREObject call(FREContext freContext, FREObject[] freObjects) {
                return null;
            }
        });

        functionMap.put("get_log", new FREFunction() {
            @Override
            public FREObject call(FREContext freContext, FREObject[] freObjects) {
                Process process = null;
                try {
                    log("about to start logcat");

                    // The -d flag makes logcat dump the current buffer and exit, so the read loop
                    // below reaches end of stream instead of blocking.
                    process = Runtime.getRuntime().exec("logcat -d");
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    // This local variable named log does not hide the log method, because Java
                    // keeps method and variable names apart, so log("...") below still logs.
                    StringBuilder log = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        log.append(line);
                        // readLine strips line terminators, so each one is added back and the
                        // result ends with a newline.
                        log.append('\n');
                    }

                    log("logcat completed successfully");
                    // Returning here still runs the finally block, which destroys the process only
                    // after all of its output has been read.
                    return FREObject.newObject(log.toString());

                } catch (Throwable e) {
                    log("in initialize: " + Utils.ExceptionToString(e ));
                } finally {
                    // Also closes the process's streams.
                    if (process != null)
                        process.destroy();
                }

                return null;
            }
        });

        return functionMap;
    }

    @Override
    public void dispose() {

    }

    @Override
    public String getTag() {
        return "debug";
    }
}
