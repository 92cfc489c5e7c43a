/*
 * Reads one object's JSON into plain fields: the owner's uid and email plus a map of every owner
 * key, the tag strings and an ACL built by BuiltACL.setAcl. The static helpers toStrings and
 * addNew let other classes turn a JSON array into a String[] and merge tags into a list without
 * repeats.
 */
package com.vellator.built;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the owner, tags and access rules of one object's JSON.
 */
class BuiltObjectModel {

    String ownerEmailId;
    String ownerUid;
    HashMap<String, Object> ownerMap;
    String[] tags;
    BuiltACL builtACLInstance;

    /**
     * A null json returns at once, leaving every field null.
     */
    BuiltObjectModel(JSONObject json, Object application, boolean isCache, boolean isSync, boolean isParse) {
        if (json == null) {
            return;
        }
        JSONObject owner = json.optJSONObject("_owner");
        if (owner != null) {
            ownerMap = new HashMap<String, Object>();
            Iterator<String> keys = owner.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                ownerMap.put(key, owner.opt(key));
            }
            ownerUid = owner.optString("uid", null);
            ownerEmailId = owner.optString("email", null);
        } else {
            // Without an "_owner" object the uid comes from "app_user_object_uid", while ownerMap
            // and ownerEmailId stay null.
            ownerUid = json.optString("app_user_object_uid", null);
        }
        tags = toStrings(json.optJSONArray("tags"));
        builtACLInstance = BuiltACL.setAcl(json.optJSONObject("ACL"));
    }

    /**
     * A null array gives an empty array rather than null, so callers can loop without checking.
     */
    static String[] toStrings(JSONArray array) {
        String[] strings = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.optString(i);
        }
        return strings;
    }

    /**
     * Adds each of the values that the list does not hold yet.
     */
    static void addNew(ArrayList<String> list, String[] values) {
        // The contains check runs against the growing list, so repeats inside values are dropped
        // too: list [a] with values [a, b, b] ends as [a, b]; null values adds nothing.
        for (int i = 0; values != null && i < values.length; i++) {
            if (!list.contains(values[i])) {
                list.add(values[i]);
            }
        }
    }
}
