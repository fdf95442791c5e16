/* Stand-in for the Facebook SDK's Profile: the signed-in person as the Graph service gives "me". */
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {
    static final List<ProfileTracker> trackers = new ArrayList<>();
    private static Profile currentProfile;

    private final String id;
    private final String firstName;
    private final String lastName;

    Profile(String id, String firstName, String lastName) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    /** Every tracker hears of the new profile. */
    public static void setCurrentProfile(Profile profile) {
        Profile oldProfile = currentProfile;
        currentProfile = profile;
        // Trackers hear at once and even when nothing changed, null to null included, while the
        // SDK broadcasts only a real change.
        for (ProfileTracker tracker : new ArrayList<>(trackers)) {
            tracker.onCurrentProfileChanged(oldProfile, profile);
        }
    }

    /** Asks the service for "me" with the current token; without a token there is no profile. */
    public static void fetchProfileForCurrentAccessToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            setCurrentProfile(null);
            return;
        }
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name");
        new GraphRequest(accessToken, "me", parameters, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    return;
                }
                try {
                    JSONObject me = new JSONObject(response.getRawResponse());
                    setCurrentProfile(new Profile(me.getString("id"), me.optString("first_name"), me.optString("last_name")));
                } catch (JSONException e) {
                    throw new FacebookException(e.toString());
                }
            }
        }).executeAsync();
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
