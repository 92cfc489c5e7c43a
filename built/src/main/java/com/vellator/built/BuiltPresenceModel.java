/*
 * Turns a presence JSON into fields: the user uid, online status, enabled and public flags, a
 * last-seen Calendar in the device's default time zone, the whitelist and request lists, and a map
 * of the free-form "state" object. The raw JSON is kept as presenceJson.
 */
package com.vellator.built;

import com.vellator.built.utilities.BuiltUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a user's presence JSON: whether it is online, when it was last seen, its state and who
 * may see it.
 */
class BuiltPresenceModel {

    String userUid;
    boolean onlineORoffline;
    boolean isEnable;
    boolean policyType;
    Calendar lastSeenCalendar;
    ArrayList<String> whiteList = new ArrayList<String>();
    ArrayList<String> requestsList = new ArrayList<String>();
    HashMap<Object, Object> stateHashMap = new HashMap<Object, Object>();
    JSONObject presenceJson;

    BuiltPresenceModel(JSONObject json, boolean isCache) {
        presenceJson = json;
        // With null json the lists and map stay empty, the booleans false and the strings null;
        // presenceJson still records the null.
        if (json == null) {
            return;
        }
        userUid = json.optString("user_uid", null);
        onlineORoffline = json.optBoolean("status");
        // Only "enabled" defaults to true when absent; "status" and "public" default to false.
        isEnable = json.optBoolean("enabled", true);
        policyType = json.optBoolean("public");
        try {
            // getString throws when "last_seen" is missing, so a missing key and a date that fails
            // to parse both leave lastSeenCalendar null.
            lastSeenCalendar = BuiltUtil.parseDate(json.getString("last_seen"), TimeZone.getDefault());
        } catch (Exception e) {
            lastSeenCalendar = null;
        }
        addAll(whiteList, json.optJSONArray("whitelist"));
        addAll(requestsList, json.optJSONArray("requests"));
        JSONObject state = json.optJSONObject("state");
        // A missing "state" object gives null keys, and the loop is skipped.
        Iterator<String> keys = state != null ? state.keys() : null;
        while (keys != null && keys.hasNext()) {
            String key = keys.next();
            stateHashMap.put(key, state.opt(key));
        }
    }

    private static void addAll(ArrayList<String> list, JSONArray array) {
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
    }
}
