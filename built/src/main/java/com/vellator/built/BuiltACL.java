package com.vellator.built;

import org.json.JSONObject;

/**
 * The access rules of an object or upload, as the back end returns them in "ACL".
 */
public class BuiltACL {

    private JSONObject aclJson;

    /**
     * @return the rules of the given "ACL" JSON, or null when there is none.
     */
    public static BuiltACL setAcl(JSONObject aclJson) {
        if (aclJson == null) {
            return null;
        }
        BuiltACL acl = new BuiltACL();
        // The given object is stored as is, so toJSON returns that same instance.
        acl.aclJson = aclJson;
        return acl;
    }

    public JSONObject toJSON() {
        return aclJson;
    }
}
