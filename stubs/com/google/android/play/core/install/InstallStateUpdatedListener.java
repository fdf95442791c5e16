// Stand-in for the Play Core in-app update library: hears the install states of an update.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
