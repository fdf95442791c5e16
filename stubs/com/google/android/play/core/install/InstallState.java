// Stand-in for the Play Core in-app update library: one state of an update's download and install.
package com.google.android.play.core.install;

/**
 * Has no packageName(), which Play Core's InstallState gives.
 */
public class InstallState {
    private final int status;
    private final long bytesDownloaded;
    private final long totalBytes;
    private final int errorCode;

    public InstallState(int status, long bytesDownloaded, long totalBytes, int errorCode) {
        this.status = status;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytes = totalBytes;
        this.errorCode = errorCode;
    }

    public int installStatus() {
        return status;
    }

    public long bytesDownloaded() {
        return bytesDownloaded;
    }

    public long totalBytesToDownload() {
        return totalBytes;
    }

    public int installErrorCode() {
        return errorCode;
    }
}
