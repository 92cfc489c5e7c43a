/*
 * Copies single sign-on settings from the nested "settings" object of a JSON response into three
 * public string fields, which stay null when the JSON or "settings" is missing.
 */
package com.vellator.built;

import org.json.JSONObject;

public class BuiltSSOModel {

    public String entity_id;
    public String success_redirect;
    public  String failure_redirect;

    public BuiltSSOModel(JSONObject jsonObject) {

        if(jsonObject !=null){

            JSONObject settingJSON = jsonObject.optJSONObject("settings");
            if (settingJSON != null) {
                // optString yields an empty string, not null, for a key absent from "settings".
                entity_id = settingJSON.optString("entity_id");
                success_redirect = settingJSON.optString("success_redirect");
                failure_redirect = settingJSON.optString("failure_redirect");
            }
        }
    }
}
