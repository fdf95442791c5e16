/*
 * Reads an app asset into memory on a background thread and reports the outcome to the runtime as
 * a "load_file_result" status event. call takes a request id and an asset path, starts one thread
 * per request and returns null at once. On success the thread stores the bytes in the extension's
 * shared responses collection under the request id. The event JSON then carries only the id and
 * the length.
 */
package com.lorvibex.ane.support;

import android.content.res.AssetManager;
import android.util.JsonWriter;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.lorvibex.ane.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

class LoadFileFunction implements FREFunction {

    private SupportExtension extension;

    public LoadFileFunction(SupportExtension extension) {
        this.extension = extension;
    }

    @Override
    public FREObject call(FREContext context, FREObject[] freObjects) {
        try {
            final int request_id = freObjects[0].getAsInt();
            final String path = freObjects[1].getAsString();
            // Resolved on the calling thread before the worker starts. A failure here or in
            // argument conversion is only logged, and no event is sent.
            final AssetManager assets = context.getActivity().getAssets();

            Thread loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] data = null;
                    String error = null;

                    InputStream inputStream = null;
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                    try {
                        final byte[] buff = new byte[8 * 1024];
                        inputStream = assets.open(path);
                        int bytes;
                        // read returns -1 at end of stream, which ends the loop. Each chunk is at
                        // most 8 KiB.
                        while(0 < (bytes = inputStream.read(buff, 0, buff.length))) {
                            outputStream.write(buff, 0, bytes);
                        }
                        data = outputStream.toByteArray();
                    } catch(Exception e) {
                        extension.log("exception in load_file async: " + Utils.ExceptionToString(e));
                        // Records the failure so the event below reports an error instead of a
                        // length. data stays null.
                        error = Utils.ExceptionToString(e);
                    } finally {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if(inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    StringWriter stringWriter = new StringWriter();
                    JsonWriter writer = new JsonWriter(stringWriter);

                    try {
                        writer.beginObject();
                        writer.name("id");
                        // Success yields e.g. {"id":7,"length":2048}, and failure yields
                        // {"id":7,"error":"..."}.
                        writer.value(request_id);
                        if(error != null) {
                            writer.name("error");
                            writer.value(error);
                        } else {
                            writer.name("length");
                            writer.value(data.length);
                            // Locked because each request runs on its own thread, and several may
                            // append at once.
                            synchronized (extension.responses) {
                                extension.responses.append(request_id, data);
                            }
                        }
                        writer.endObject();
                        writer.flush();

                        String stringData = stringWriter.toString();

                        extension.dispatchStatusEventAsync("load_file_result", stringData);
                    } catch(Throwable t) {
                        extension.log("exception in load_file async: " + Utils.ExceptionToString(t));
                    }
                }
            });

            loadThread.start();
        } catch(Exception e) {
            extension.log("exception in load_file: " + Utils.ExceptionToString(e));
        }

        return null;
    }
}
