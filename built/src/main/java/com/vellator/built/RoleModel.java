/*
 * Reads a role's name, uid, user and role arrays and ACL, then copies them all, with the raw JSON,
 * into a new BuiltRole.
 */
package com.vellator.built;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads one role's JSON: its name, uid, users, roles and access rules, and the role they make.
 */
class RoleModel {

    String roleName;
    String uid;
    JSONArray usersArray;
    JSONArray rolesArray;
    BuiltACL builtACLInstance;
    BuiltRole builtRoleObjectInstance;

    /**
     * json must not be null, since the first optString call would throw.
     */
    RoleModel(JSONObject json, boolean isRole) {
        roleName = json.optString("name", null);
        uid = json.optString("uid", null);
        // Missing "users" or "roles" become empty arrays, so the role never holds a null array.
        usersArray = json.optJSONArray("users") != null ? json.optJSONArray("users") : new JSONArray();
        rolesArray = json.optJSONArray("roles") != null ? json.optJSONArray("roles") : new JSONArray();
        builtACLInstance = BuiltACL.setAcl(json.optJSONObject("ACL"));
        builtRoleObjectInstance = new BuiltRole(roleName);
        builtRoleObjectInstance.uid = uid;
        builtRoleObjectInstance.userJsonArray = usersArray;
        builtRoleObjectInstance.roleJsonArray = rolesArray;
        builtRoleObjectInstance.resultJson = json;
        builtRoleObjectInstance.builtACLUserObject = builtACLInstance;
    }
}
