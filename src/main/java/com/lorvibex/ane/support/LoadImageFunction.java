/*
 * Decodes an image asset on a background thread into raw pixel bytes with red and blue swapped,
 * then reports completion as a "load_webp_result" status event. call takes a request id and an
 * asset path, starts one thread per request and returns null immediately. The pixels, dimensions,
 * alpha flag and row stride go into an ImageData stored in the extension's shared webpResponses
 * collection under the request id. The event JSON carries only the id, or the id plus an error.
 */
package com.lorvibex.ane.support;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.JsonWriter;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.lorvibex.ane.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;

class LoadImageFunction implements FREFunction {

    private SupportExtension extension;

    public LoadImageFunction(SupportExtension extension) {
        this.extension = extension;
    }

    @Override
    public FREObject call(FREContext context, FREObject[] freObjects) {
        try {
            final int request_id = freObjects[0].getAsInt();
            final String path = freObjects[1].getAsString();
            // Fetched on the calling thread. A failure here or in argument conversion is only
            // logged, and no event fires.
            final AssetManager assets = context.getActivity().getAssets();

            Thread loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ImageData imageData = null;
                    String error = null;

                    InputStream inputStream = null;

                    try {
                        inputStream = assets.open(path);
                        // decodeStream returns null for data it cannot decode. getByteCount then
                        // throws, and the catch turns that into an error event.
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        int byteCount = bitmap.getByteCount();
                        ByteBuffer buffer = ByteBuffer.allocate(byteCount);
                        bitmap.copyPixelsToBuffer(buffer);
                        byte[] pixels = buffer.array();
                        // Swaps bytes 0 and 2 of each 4-byte pixel, trading the red and blue
                        // channels: bytes R,G,B,A become B,G,R,A.
                        for (int i = 0; i < byteCount; i += 4) {
                            byte tmp = pixels[i];
                            pixels[i] = pixels[i + 2];
                            pixels[i + 2] = tmp;
                        }
                        // Stride is getRowBytes, the byte length of one pixel row in buffer. The
                        // buffer holds a copy of the pixels, so recycling the bitmap next leaves
                        // it intact.
                        imageData = new ImageData(bitmap.getWidth(), bitmap.getHeight(), bitmap.hasAlpha(), bitmap.getRowBytes(), buffer);
                        bitmap.recycle();
                    } catch(Exception e) {
                        extension.log("exception in load_webp async: " + Utils.ExceptionToString(e));
                        error = Utils.ExceptionToString(e);
                    } finally {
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
                        // Unlike the file loader, success adds no length field, giving just
                        // {"id":7}.
                        writer.value(request_id);
                        if(error != null) {
                            writer.name("error");
                            writer.value(error);
                        } else {
                            // Locked because concurrent load threads may append to the same
                            // collection.
                            synchronized (extension.webpResponses) {
                                extension.webpResponses.append(request_id, imageData);
                            }
                        }
                        writer.endObject();

                        writer.flush();

                        String stringData = stringWriter.toString();

                        extension.dispatchStatusEventAsync("load_webp_result", stringData);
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
