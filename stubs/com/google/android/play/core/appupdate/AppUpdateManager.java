// Stand-in for the Play Store's in-app updates: the store knows the installed version code and offers
// the update the host sets; a flow asks the person (UpdatePromptActivity), then downloads and, for an
// immediate update, installs, telling the registered listeners each install state.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    private static int offeredVersionCode;
    private static int offeredPriority;
    private static long offeredBytes;

    /** Set by the host: the version the store offers (0 for none), its priority and download size. */
    public static synchronized void offerUpdate(int versionCode, int priority, long bytes) {
        offeredVersionCode = versionCode;
        offeredPriority = priority;
        offeredBytes = bytes;
    }

    private final Context context;
    private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();
    private boolean downloaded;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        try {
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            synchronized (AppUpdateManager.class) {
                // Availability only compares version codes set by offerUpdate: offered 12 over
                // installed 11 gives UPDATE_AVAILABLE, and 0 never does.
                int availability = offeredVersionCode > installed
                        ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
                return Tasks.forResult(new AppUpdateInfo(availability, offeredVersionCode, offeredPriority));
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public Task<Integer> startUpdateFlow(AppUpdateInfo info, Activity activity, final AppUpdateOptions options) {
        if (!info.isUpdateTypeAllowed(options.appUpdateType())) {
            return Tasks.forException(new IllegalStateException("update type not allowed"));
        }
        final TaskCompletionSource<Integer> result = new TaskCompletionSource<>();
        ResultReceiver answer = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                result.setResult(code);
                if (code == Activity.RESULT_OK) {
                    long bytes;
                    synchronized (AppUpdateManager.class) {
                        bytes = offeredBytes;
                    }
                    // The download is instant in this stub: three states in a row with the full
                    // size, where Play Core reports real progress.
                    tell(InstallStatus.PENDING, 0, bytes);
                    tell(InstallStatus.DOWNLOADING, bytes, bytes);
                    tell(InstallStatus.DOWNLOADED, bytes, bytes);
                    downloaded = true;
                    if (options.appUpdateType() == AppUpdateType.IMMEDIATE) {
                        install();
                    }
                }
            }
        };
        activity.startActivity(new Intent(activity, UpdatePromptActivity.class)
                .putExtra(UpdatePromptActivity.EXTRA_ANSWER, answer));
        return result.getTask();
    }

    public Task<Void> completeUpdate() {
        if (!downloaded) {
            return Tasks.forException(new IllegalStateException("no update downloaded"));
        }
        // Only reports installing and installed to listeners; Play Core's completeUpdate restarts
        // the app to install.
        install();
        return Tasks.forResult(null);
    }

    private void install() {
        downloaded = false;
        tell(InstallStatus.INSTALLING, 0, 0);
        tell(InstallStatus.INSTALLED, 0, 0);
    }

    private void tell(int status, long bytesDownloaded, long totalBytes) {
        for (InstallStateUpdatedListener listener : listeners) {
            listener.onStateUpdate(new InstallState(status, bytesDownloaded, totalBytes, 0));
        }
    }
}
