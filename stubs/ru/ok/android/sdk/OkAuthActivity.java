/*
 * Stand-in for the OK service's login screen, started for a result by Odnoklassniki.requestAuthorization
 * with the extras client_id, redirect_uri and scopes. The person signs in there: RESULT_OK with the
 * extras access_token and session_secret_key, or an error text in the extra error; back gives
 * RESULT_CANCELED.
 */
package ru.ok.android.sdk;

import android.app.Activity;

public class OkAuthActivity extends Activity {
}
