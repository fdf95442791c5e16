/*
 * Starts a Facebook login from ActionScript. It splits the first argument into permission names
 * and launches LoginActivity with them and the type "read". The outcome arrives later as a login_*
 * status event, so the call itself returns null.
 */
package com.lorvibex.ane.facebook;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.lorvibex.ane.Utils;

public class LoginFunction implements FREFunction {
    private FacebookExtension facebookExtension;

    public LoginFunction(FacebookExtension facebookExtension) {
        this.facebookExtension = facebookExtension;
    }

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        facebookExtension.log("login call");
        try {
            // "email,public_profile" gives two names; split does not trim, so spaces around commas
            // stay in the names.
            String[] permissions = freObjects[0].getAsString().split(",");

            Intent intent = new Intent(freContext.getActivity().getApplicationContext(), LoginActivity.class);
            intent.putExtra(LoginActivity.extraPrefix + ".permissions", permissions);
            intent.putExtra(LoginActivity.extraPrefix + ".type", "read");
            // Starting from an Activity lets the new activity join the current task without
            // needing a new-task flag.
            freContext.getActivity().startActivity(intent);
        } catch (Exception e) {
            facebookExtension.log("in login: " + Utils.ExceptionToString(e));
        }
        return null;
    }
}
