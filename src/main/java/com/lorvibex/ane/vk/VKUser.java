/*
 * Holds profile fields read from one users.get JSON entry. Parse uses optString, so a missing key
 * becomes an empty string instead of throwing.
 */
package com.lorvibex.ane.vk;

import org.json.JSONObject;

public class VKUser {
    public String uid;
    public String first_name;
    public String last_name;
    public String photo;

    public static VKUser Parse(JSONObject user) {
        VKUser u = new VKUser();
        u.uid = user.optString("id", "");
        u.first_name = user.optString("first_name", "");
        u.last_name = user.optString("last_name", "");
        // This reads "photo_200", which is the field VKUserCommand requests.
        u.photo = user.optString("photo_200", "");
        return u;
    }
}
