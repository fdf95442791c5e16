// Stand-in for the Play Core in-app update library: what the store offers at one check.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
    private final int availability;
    private final int versionCode;
    private final int priority;

    AppUpdateInfo(int availability, int versionCode, int priority) {
        this.availability = availability;
        this.versionCode = versionCode;
        this.priority = priority;
    }

    public int updateAvailability() {
        return availability;
    }

    /**
     * Ignores type; Play Core may allow one flow type and not the other.
     */
    public boolean isUpdateTypeAllowed(int type) {
        return availability == UpdateAvailability.UPDATE_AVAILABLE;
    }

    public int availableVersionCode() {
        return versionCode;
    }

    public int updatePriority() {
        return priority;
    }
}
