/*
 * Wraps an arbitrary API method name and its string arguments into a command that the SDK's
 * manager runs, and returns the whole response as a JSONObject. Callers add arguments with
 * addArgument before execution. onExecute then builds the call with the manager's configured API
 * version and parses the body through VKApiCommandResponseParser.
 */
package com.lorvibex.ane.vk;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class VKApiCommand extends ApiCommand<JSONObject> {

    private String method;
    /**
     * Pairs are kept in insertion order and duplicates are not merged, so each pair is passed to
     * the builder in the order it was added.
     */
    private ArrayList<Pair<String, String>> args = new ArrayList<>();

    public VKApiCommand(String method) {
        this.method = method;
    }

    public void addArgument(String key, String value) {
        args.add(new Pair<>(key, value));
    }

    @Override
    protected JSONObject onExecute(@NonNull VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        VKMethodCall.Builder builder = new VKMethodCall.Builder();
        // The version comes from the manager's config, so every request uses the API version the
        // SDK was set up with.
        builder.method(method).version(manager.getConfig().getVersion());
        for(Pair<String, String> pair : args) {
            builder.args(pair.first, pair.second);
        }
        return manager.execute(builder.build(), new VKApiCommandResponseParser());
    }
}
