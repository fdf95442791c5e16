// Stand-in for the Play Core in-app update library: result code of an update flow besides Activity's.
package com.google.android.play.core.install.model;

public class ActivityResult {
    public static final int RESULT_IN_APP_UPDATE_FAILED = 1;
}
