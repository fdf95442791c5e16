/*
 * Bridges an AIR application to Android services by registering named handlers in
 * declare_functions that the AIR side calls by string name. Some handlers return at once. Others
 * report back through status events ("init", "adid", "update_status") or through async operations
 * resolved from Google Play callbacks. Loaded file bytes and decoded images wait in the public
 * responses and webpResponses maps under an integer id until get_file_data or get_webp_bitmap
 * takes each one out. The in-app update calls depend on order: initialize or check_updates creates
 * the update manager, check_updates caches the update info that request_update consumes, and
 * dispose unregisters the install listener.
 */
package com.lorvibex.ane.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;
import android.view.WindowManager;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.lorvibex.ane.ContextBase;
import com.lorvibex.ane.Utils;
import com.lorvibex.ane.utils.AsyncOperation;
import com.lorvibex.ane.utils.IFREAsyncFunction;
import com.lorvibex.ane.utils.IFREFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportExtension extends ContextBase {
    private boolean initialized = false;

    private final int UPDATE_FLOW_REQUEST_CODE = 6700;

    /**
     * Streams src into dst in 1024-byte chunks, creating or overwriting dst. The nested finally
     * blocks close the output and then the input even when a read or write throws. If opening dst
     * fails, the input stream is still closed.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop. It can return 0 only for an
                // empty buffer, so testing > 0 is enough here.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Builds an Android share chooser. With a uri it attaches the content stream with the given
     * MIME type and a read-permission grant. Without one it shares only text as text/plain.
     * Nothing is launched when no activity can handle the chooser; that case is only logged.
     */
    private void share(String title, String subject, String text, Uri uri, String mimeType) {
        Intent shareChooser;
        if (uri != null) {
            shareChooser = ShareCompat.IntentBuilder.from(getActivity())
                    .addStream(uri)
                    .setChooserTitle(title)
                    .setSubject(subject)
                    .setText(text)
                    .setType(mimeType)
                    .createChooserIntent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // On API 21 and older the uri is also placed in ClipData, because the read grant then
            // reaches the receiving app through the intent's ClipData.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                shareChooser.setClipData(ClipData.newRawUri("", uri));
                shareChooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else {
            shareChooser = ShareCompat.IntentBuilder.from(getActivity())
                    .setChooserTitle(title)
                    .setSubject(subject)
                    .setText(text)
                    .setType("text/plain")
                    .createChooserIntent();
        }
        // Resolving first avoids the ActivityNotFoundException that startActivity would throw when
        // no app matches.
        if (shareChooser.resolveActivity(getActivity().getPackageManager()) != null) {
            log("Invoking share chooser...");
            getActivity().startActivity(shareChooser);
        } else {
            log("No activity to serve chooser");
        }
    }

    @Override
    public void declare_functions() {
        // Creates the update manager once, if not already done, and always reports "init" with
        // "ok" as a status event. The AIR side gets no return value.
        function("initialize", new FREFunction() {
            @Override
            public FREObject call(FREContext context, FREObject[] args) {
                initializeUpdateManager();

                dispatchStatusEventAsync("init", "ok");
                return null;
            }
        });

        // Kept so the anonymous handlers below can reach this context's activity.
        final SupportExtension self = this;
        function("query_adid", new FREFunction() {
            @Override
            public FREObject call(FREContext context, FREObject[] args) {
                // The application context is read on the calling thread. getAdvertisingIdInfo
                // blocks, so it runs on a new thread, and the id comes back later as an "adid"
                // event. Both a null info and any exception yield an empty string.
                final Context appContext = self.getActivity().getApplicationContext();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                            String adid = (adInfo != null) ? adInfo.getId() : "";
                            dispatchStatusEventAsync("adid", adid);
                            log("ADID: " + adid);
                        } catch (Exception e) {
                            dispatchStatusEventAsync("adid", "");
                        }
                    }
                });
                thread.start();
                return null;
            }
        });

        function("load_file", new LoadFileFunction(this));
        function("load_webp", new LoadImageFunction(this));
        function("get_file_data", new FREFunction() {
            @Override
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    // The entry is removed while the lock is held, so each result can be read only
                    // once. A second call with the same id finds null, fails at bytes.length, and
                    // returns null after logging.
                    int responseId = args[0].getAsInt();
                    byte[] bytes;
                    synchronized (responses) {
                        bytes = responses.get(responseId);
                        responses.remove(responseId);
                    }
                    FREByteArray data = FREByteArray.newByteArray();
                    // Length is set before acquire so the native buffer is sized to the byte
                    // count. getBytes is valid only between acquire and release.
                    data.setProperty("length", FREObject.newObject(bytes.length));

                    data.acquire();
                    data.getBytes().put(bytes);
                    data.release();

                    return data;
                } catch (Throwable t) {
                    log("exception in get_file_data: " + Utils.ExceptionToString(t));
                    return null;
                }
            }
        });

        function("get_webp_bitmap", new FREFunction() {
            @Override
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    int responseId = args[0].getAsInt();
                    ImageData data;
                    synchronized (webpResponses) {
                        data = webpResponses.get(responseId);
                        webpResponses.remove(responseId);
                    }

                    // Four zero bytes serve as the fill color. Every pixel is overwritten by the
                    // copy below.
                    Byte[] ignoredColor = new Byte[] {0, 0, 0, 0};
                    FREBitmapData bitmapData = FREBitmapData.newBitmapData(data.width, data.height, data.transparent, ignoredColor);
                    bitmapData.acquire();
                    try {
                        // A stride mismatch is only logged; the copy still runs, so rows would be
                        // misplaced or put would overflow and end in the catch, released.
                        if (bitmapData.getLineStride32() * 4 != data.stride) {
                            log("bitmap strides do not match: android Bitmap has " + data.stride + ", air BitmapData has " + (bitmapData.getLineStride32() * 4));
                        }
                        // The bits are rewound so the copy starts at the first pixel. The whole
                        // backing array of the source buffer is copied, and clear only resets that
                        // buffer's position and limit. For a 100-pixel-wide bitmap the line stride
                        // is 100 words, so 400 bytes per row are expected to match data.stride.
                        ByteBuffer buffer = bitmapData.getBits();
                        ((Buffer) buffer).rewind();
                        buffer.put(data.buffer.array());
                        ((Buffer) data.buffer).clear();
                    } finally {
                        bitmapData.release();
                    }

                    return bitmapData;
                } catch (Throwable t) {
                    log("exception in get_webp_bitmap: " + Utils.ExceptionToString(t));
                    return null;
                }
            }
        });

        function("get_files_path", new FREFunction() {
            @Override
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    // Returns the absolute path of the app's internal files directory as a string,
                    // or null if anything throws.
                    return FREObject.newObject(self.getActivity().getApplicationContext().getFilesDir().toString());
                } catch (Throwable t) {
                    log("exception in get_files_path: " + Utils.ExceptionToString(t));
                    return null;
                }
            }
        });

        function("set_keep_awake", new FREFunction() {
            @Override
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    // args[0] true keeps the screen on while this activity's window is visible;
                    // false lets it sleep again.
                    if (args[0].getAsBool()) {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                } catch (Throwable t) {
                    log("exception in set_keep_awake: " + Utils.ExceptionToString(t));
                }
                return null;
            }
        });

        function("share", new FREFunction() {
            @Override
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    // Argument order is title, subject, text, file path, MIME type, FileProvider
                    // authority.
                    File file = new File(args[3].getAsString());
                    String chooserTitle = args[0].getAsString();
                    String subj = args[1].getAsString();
                    String text = args[2].getAsString();
                    String mime_type = args[4].getAsString();
                    String authority = args[5].getAsString();

                    // getUriForFile throws when the file is outside the paths configured for that
                    // authority. The exception is caught below and only logged, so no chooser
                    // appears.
                    Uri uri = FileProvider.getUriForFile(
                            getActivity(),
                            authority,
                            file);

                    share(chooserTitle, subj, text, uri, mime_type);
                } catch (Throwable t) {
                    log("exception in share: " + Utils.ExceptionToString(t));
                }
                return null;
            }
        });

        function("open_review", new FREFunction() {
            @Override
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    // The market: scheme opens the Play Store app. When nothing handles it,
                    // ActivityNotFoundException triggers the https store page instead.
                    String packageName = args[0].getAsString();
                    try {
                        Uri uri = Uri.parse("market://details?id=" + packageName);
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        getActivity().startActivity(goToMarket);
                    } catch (ActivityNotFoundException anfe) {
                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        getActivity().startActivity(goToMarket);
                    }
                } catch (Throwable t) {
                    log("exception in open_review: " + Utils.ExceptionToString(t));
                }
                return null;
            }
        });

        // Creates the manager if needed and queries Play for update info, resolving with a JSON
        // summary. Availability values not matched below, such as unknown, stay "unknown". An
        // example result is
        // {"update_available":"available","immediate":true,"flexible":false,"versionCode":42,"priority":0}.
        async_function("check_updates", new IFREAsyncFunction() {
            @Override
            public void run(AsyncOperation operation, FREContext context, FREObject[] args) throws Throwable {
                initializeUpdateManager();

                updateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                    try {
                        // Cached so a later request_update can start a flow with this info.
                        lastUpdateInfo = appUpdateInfo;

                        String update_available_str = "unknown";

                        int updateAvailability = appUpdateInfo.updateAvailability();
                        switch (updateAvailability) {
                            case UpdateAvailability.UPDATE_NOT_AVAILABLE:
                                update_available_str = "not_available";
                                break;
                            case UpdateAvailability.UPDATE_AVAILABLE:
                                update_available_str = "available";
                                break;
                            case UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS:
                                update_available_str = "in_progress";
                                break;
                        }

                        JSONObject updateInfo = new JSONObject();
                        updateInfo.put("update_available", update_available_str);
                        updateInfo.put("immediate", appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));
                        updateInfo.put("flexible", appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE));
                        updateInfo.put("versionCode", appUpdateInfo.availableVersionCode());
                        updateInfo.put("priority", appUpdateInfo.updatePriority());

                        operation.resolve_success(updateInfo);
                    } catch (Throwable t) {
                        operation.resolve_error(t);
                    }
                }).addOnFailureListener(e -> {
                    // A failed check clears the cache, so request_update cannot reuse stale info.
                    lastUpdateInfo = null;
                    operation.resolve_error(e);
                });
            }
        });

        async_function("request_update", new IFREAsyncFunction() {
            @Override
            public void run(AsyncOperation operation, FREContext context, FREObject[] args) throws Throwable {
                // Only "immediate" and "flexible" are accepted. Any other string throws before the
                // flow starts, so the operation ends in error.
                String type_str = args[0].getAsString();
                int type = 0;
                switch (type_str) {
                    case "immediate": type = AppUpdateType.IMMEDIATE; break;
                    case "flexible": type = AppUpdateType.FLEXIBLE; break;
                    default: throw new Exception("invalid update type");
                }

                // The cached info is consumed. Each check_updates result drives at most one flow,
                // and a second request_update without a new check passes null. updateManager must
                // already exist through initialize or check_updates.
                AppUpdateInfo info = lastUpdateInfo;
                lastUpdateInfo = null;

                updateManager.startUpdateFlow(info, getActivity(), AppUpdateOptions.newBuilder(type).build())
                        .addOnSuccessListener(result -> {
                            // RESULT_OK resolves true and a user cancel resolves false. The
                            // in-app-update failure code and any other value resolve as errors.
                            if (result == Activity.RESULT_OK) {
                                operation.resolve_success(true);
                            } else if (result == Activity.RESULT_CANCELED) {
                                operation.resolve_success(false);
                            } else if (result == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                                operation.resolve_error("something went wrong");
                            } else {
                                operation.resolve_error("invalid startUpdateFlow result " + result);
                            }
                        })
                        .addOnFailureListener(operation::resolve_error);
            }
        });

        async_function("update_restart", new IFREAsyncFunction() {
            @Override
            public void run(AsyncOperation operation, FREContext context, FREObject[] args) throws Throwable {
                // Completes a flexible update after it has downloaded; Play then restarts the app
                // to install it. Success resolves true.
                updateManager.completeUpdate()
                        .addOnSuccessListener(aVoid -> operation.resolve_success(true))
                        .addOnFailureListener(operation::resolve_error);
            }
        });

        function("open_mediation_test", new IFREFunction() {
            @Override
            public FREObject run(FREContext context, FREObject[] argv) throws Throwable {
                testFBAd();
                return null;
            }
        });
    }

    private void testFBAd() {
        if (!initialized) {
            initialized = true;
        }
    }

    /**
     * Stays null until initializeUpdateManager runs. The listener is kept so dispose can
     * unregister the same instance.
     */
    private AppUpdateManager updateManager;
    private InstallStateUpdatedListener installListener;

    /**
     * Does nothing once a manager exists, so the listener is registered only once. Each install
     * state becomes a JSON object sent as an "update_status" event. Downloading adds byte counts,
     * for example {"status_code":"downloading","bytes_downloaded":1024,"bytes_total":4096}. Failed
     * adds the error code.
     */
    private void initializeUpdateManager() {
        if (updateManager != null)
            return;

        updateManager = AppUpdateManagerFactory.create(getActivity());
        updateManager.registerListener(installListener = state -> {
            // A JSONException drops that single status event without reporting it.
            try {
                JSONObject status = new JSONObject();
                String status_code = null;
                switch (state.installStatus()) {
                    case InstallStatus.PENDING:
                        status_code = "pending";
                        break;
                    case InstallStatus.DOWNLOADING:
                        status_code = "downloading";
                        status.put("bytes_downloaded", state.bytesDownloaded());
                        status.put("bytes_total", state.totalBytesToDownload());
                        break;
                    case InstallStatus.DOWNLOADED:
                        status_code = "downloaded";
                        break;
                    case InstallStatus.INSTALLING:
                        status_code = "installing";
                        break;
                    case InstallStatus.INSTALLED:
                        status_code = "installed";
                        break;
                    case InstallStatus.CANCELED:
                        status_code = "canceled";
                        break;
                    case InstallStatus.FAILED:
                        status_code = "failed";
                        status.put("error", state.installErrorCode());
                        break;
                    case InstallStatus.REQUIRES_UI_INTENT:
                        status_code = "requires_ui_intent";
                        break;
                    default:
                        status_code = "unknown";
                }
                status.put("status_code", status_code);
                dispatchStatusEventAsync("update_status", status.toString());
            } catch (JSONException ignore) {
            }
        });
    }

    /**
     * Written from the check_updates callbacks and read-and-cleared by request_update.
     */
    private AppUpdateInfo lastUpdateInfo;

    /**
     * SparseArray is not thread-safe. The readers above lock on the map itself, so any writer must
     * lock on the same object.
     */
    public final SparseArray<byte[]> responses = new SparseArray<>();
    public final SparseArray<ImageData> webpResponses = new SparseArray<>();

    @Override
    public void dispose() {
        // installListener is assigned together with updateManager, so checking the manager is
        // enough before unregistering.
        if (updateManager != null)
            updateManager.unregisterListener(installListener);
    }

    @Override
    public String getTag() {
        return "support";
    }

}
