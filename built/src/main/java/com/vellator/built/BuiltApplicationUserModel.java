/*
 * Turns an application user's JSON into plain fields. The constructor takes the user from an
 * "application_user" wrapper when there is one, and otherwise from the JSON itself. It then reads
 * the tokens, names, email, uid and tags, and the "google" entry of "auth_data".
 */
package com.vellator.built;

import org.json.JSONObject;

/**
 * Reads one application user's JSON: the user itself, or an answer that holds it under
 * "application_user".
 */
class BuiltApplicationUserModel {

    JSONObject mainJsonObject;
    JSONObject userJsonObject;
    JSONObject jsonObject;
    String authToken;
    String refreshToken;
    String userName;
    String firstName;
    String lastName;
    String email;
    String userUid;
    String[] tags;
    Object googleAuthData;

    BuiltApplicationUserModel(JSONObject json, Object application) {
        this(json, application, null);
    }

    BuiltApplicationUserModel(JSONObject json, Object application, Object cache) {
        mainJsonObject = json;
        // A null JSON leaves every field null.
        if (json == null) {
            return;
        }
        // If "application_user" is present but is not an object, optJSONObject gives null and
        // parsing stops just below.
        userJsonObject = json.has("application_user") ? json.optJSONObject("application_user") : json;
        jsonObject = userJsonObject;
        if (userJsonObject == null) {
            return;
        }
        // The token falls back from "access_token" to "authtoken". For example, {"authtoken":"a"}
        // gives "a", and with neither key it is null.
        authToken = userJsonObject.optString("access_token", userJsonObject.optString("authtoken", null));
        refreshToken = userJsonObject.optString("refresh_token", null);
        userName = userJsonObject.optString("username", null);
        firstName = userJsonObject.optString("first_name", null);
        lastName = userJsonObject.optString("last_name", null);
        email = userJsonObject.optString("email", null);
        userUid = userJsonObject.optString("uid", null);
        tags = BuiltObjectModel.toStrings(userJsonObject.optJSONArray("tags"));
        JSONObject authData = userJsonObject.optJSONObject("auth_data");
        googleAuthData = authData != null ? authData.opt("google") : null;
    }
}
