package com.vellator.built;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the "objects" of a query's answer: a list of objects, or for a delta query one
 * {@link DeltaResultBuilt} with the created, updated and deleted objects.
 */
class BuiltObjectsModel {

    List<Object> objectList = new ArrayList<Object>();

    BuiltObjectsModel(JSONObject json, Object application, boolean isCache) {
        // A missing "objects" key, or any type other than array or object, leaves the list empty.
        Object objects = json == null ? null : json.opt("objects");
        if (objects instanceof JSONArray) {
            objectList = toObjects((JSONArray) objects);
        } else if (objects instanceof JSONObject) {
            JSONObject delta = (JSONObject) objects;
            // A delta answer gives a list of exactly one element.
            objectList.add(new DeltaResultBuilt(toObjects(delta.optJSONArray("created_at")),
                    toObjects(delta.optJSONArray("updated_at")), toObjects(delta.optJSONArray("deleted_at"))));
        }
    }

    private static List<Object> toObjects(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                // optJSONObject returns null for a non-object entry. configure then throws, and
                // the catch drops that entry.
                JSONObject json = array.optJSONObject(i);
                // These objects have no application set, so fetching or saving them would throw
                // until it is set.
                list.add(new BuiltObject(null).configure(json));
            } catch (Exception e) {
                // an entry that is not an object is left out
            }
        }
        return list;
    }
}
