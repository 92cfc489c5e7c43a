/*
 * A patch is applied operation by operation to a copy made by reparsing the source's text, so the
 * source is left untouched. add and replace both simply put the value, and any other op throws.
 */
package com.vellator.built;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies a JSON Patch (RFC 6902: "add", "replace" and "remove" of top-level and nested object
 * fields) to a copy of an object.
 */
class Diff {

    Diff() {
    }

    JSONObject applyPatch(JSONObject source, JSONArray patch) throws Exception {
        JSONObject target = new JSONObject(source.toString());
        for (int i = 0; i < patch.length(); i++) {
            JSONObject operation = patch.getJSONObject(i);
            // "/a/b" drops the leading slash and splits into [a, b]; every token but the last must
            // name an existing nested object, or getJSONObject throws.
            String[] path = operation.getString("path").substring(1).split("/");
            JSONObject parent = target;
            for (int j = 0; j < path.length - 1; j++) {
                parent = parent.getJSONObject(unescape(path[j]));
            }
            String key = unescape(path[path.length - 1]);
            String op = operation.getString("op");
            if (op.equals("remove")) {
                parent.remove(key);
            } else if (op.equals("add") || op.equals("replace")) {
                parent.put(key, operation.get("value"));
            } else {
                throw new Exception("Unsupported patch operation " + op);
            }
        }
        return target;
    }

    private static String unescape(String token) {
        // "~1" must be replaced before "~0": "~01" then stays "~01" after the first step and
        // becomes "~1", whereas the reverse order would turn it into "/".
        return token.replace("~1", "/").replace("~0", "~");
    }
}
