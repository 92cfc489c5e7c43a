package com.vellator.built;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.RawAppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  Roles help you manage user accessibility. You can manage the users along
 *  with their access levels by using roles. Several users can be part of a
 *  single role and a user can be a part of several roles.
 *
 */

public class BuiltRole extends BuiltObject {

    private final String TAG = "BuiltRole";
    protected  String ownerUid = null;

    protected BuiltRole() {
        super(BuiltAppConstants.ROLL_CLASSUID, true, false);
    }

    protected BuiltRole(String roleName) {
        super(BuiltAppConstants.ROLL_CLASSUID, true, false);
        this.roleName = roleName;
        keyValue.put("name", roleName);
    }

    /**
     *  <p>Configures BuiltRole object with the JSON data</p>
     *  @param json JSON object which is used to configure the BuiltRole object
     *  @return BuiltRole object
     */
    @Override
    public BuiltRole configure(JSONObject json) throws Exception {

        // A null argument is rejected with an exception rather than leaving the role
        // half-configured.
        if (json != null) {

            // Any local headers from an earlier configure are discarded, so getHeaders falls back
            // to merging only what is set after this point.
            headerGroup_local = new WeakHashMap<String, Object>();

            // Two models read the same JSON: this one supplies owner and tag data, RoleModel below
            // supplies name, uid, member arrays and ACL.
            BuiltObjectModel builtObjectInstance = new BuiltObjectModel(json, null, false, false, true);

            RoleModel roleModel = new RoleModel(json, true);
            roleName = roleModel.roleName;
            uid = roleModel.uid;
            userJsonArray = roleModel.usersArray;
            roleJsonArray = roleModel.rolesArray;

            // toJSON returns this object as-is, so the returned JSON is the one passed in here.
            resultJson = json;
            builtACLUserObject = roleModel.builtACLInstance;

            ownerEmailId = builtObjectInstance.ownerEmailId;
            ownerUid = builtObjectInstance.ownerUid;
            owner = builtObjectInstance.ownerMap;

            setTags(builtObjectInstance.tags);

            // Each configure call appends to roleList, so configuring the same instance twice
            // leaves two entries.
            roleList.add(roleModel.builtRoleObjectInstance);

            return this;
        } else {
            throw new Exception(
                    "Please provide valid JSON.");
        }
    }


    /**
     * <p>Sets the role name.</p>
     * @param roleName A String object with the role name
     */
    public void setName(String roleName) {
        this.roleName = roleName;
        keyValue.put("name", roleName);
    }

    /**
     * <p>Add users to become part of this role. You need to provide an array of
     * user uid that will be added to the role.</p>
     * @param userList String array with the user uid[s].
     */
    public void addUsers(String[] userList) {
        // Null or empty input is a no-op; null entries inside the array are skipped rather than
        // queued.
        if (userList != null && userList.length > 0) {

            for (int userIndex = 0; userIndex < userList.length; userIndex++) {
                if (userList[userIndex] != null) {
                    // Uids are only queued for a later push; userJsonArray, and so getUsers and
                    // hasUser, stay unchanged until the role is reconfigured.
                    usersJsonArrayPUSH.put(userList[userIndex]);
                }
            }
        }
    }

    /**
     * <p>Add users to become part of this role. You need to provide an array of
     * user uid that will be added to the role.</p>
     * @param userList ArrayList of BuiltUser
     */
    public void addUsers(ArrayList<BuiltUser> userList) {
        if (userList != null && userList.size() > 0) {

            for (int userIndex = 0; userIndex < userList.size(); userIndex++) {
                if (userList.get(userIndex) != null) {
                    // Stores whatever getUserUid returns, so a user without a uid queues a null
                    // entry.
                    usersJsonArrayPUSH.put(userList.get(userIndex).getUserUid());
                }
            }
        }
    }

    /**
     * <p>Add roles to become part of this role. You need to provide an array of
     * role uids that will be added to the role.</p>
     * @param roleList String array with the role uids that is supposed to be
     * added to the role
     */
    public void addRoles(String[] roleList) {
        if (roleList != null && roleList.length > 0) {

            for (int roleIndex = 0; roleIndex < roleList.length; roleIndex++) {
                if (roleList[roleIndex] != null) {
                    rolesJsonArrayPUSH.put(roleList[roleIndex]);
                }
            }
        }
    }

    /**
     * <p>Add roles to become part of this role. You need to provide an array of
     * role uids that will be added to the role.</p>
     * @param roleList Arraylist of BuiltRole
     */
    public void addRoles(ArrayList<BuiltRole> roleList) {
        if (roleList != null && roleList.size() > 0) {

            for (int roleIndex = 0; roleIndex < roleList.size(); roleIndex++) {
                if (roleList.get(roleIndex) != null) {
                    // Stores getUid of each role, which is null for a role never configured from
                    // JSON.
                    rolesJsonArrayPUSH.put(roleList.get(roleIndex).getUid());
                }
            }
        }
    }

    /**
     * <p>Sets the users of this role through a query on the application user class.</p>
     * @param query BuiltQuery object with definition of predefined query
     * conditions
     */
    public void setUsersWithQuery(BuiltQuery query) {
        if (query != null) {

            // Only queries on the application user class are accepted; any other class uid is
            // ignored silently.
            if (query.classUid != null && query.classUid.equalsIgnoreCase("built_io_application_user")) {
                if(query.jsonMain != null){

                    try {

                        // This fresh object is overwritten a few lines later by query.jsonMain.
                        if (queryJSON == null)
                            queryJSON = new JSONObject();

                        // Asks the query to build its JSON before jsonMain is read; a failure here
                        // is logged and leaves queryJSON as it was.
                        query.setQueryJson(null, null);

                        queryJSON = query.jsonMain;
                    }
                    catch (Exception e){
                        RawAppUtils.errorLog(TAG, "-----------------------BuiltRole--"+e.toString());
                    }
                }
            }

        }
    }

    /**
     * <p>Provides you with a String object which contains the Role name for a
     * given BuiltRole object.</p>
     * @return String object which contains the Role name for a
     * given BuiltRole object.
     */
    public String getRoleName(){
        return roleName;
    }

    /**
     * <p>Provides you with an array of user uids that belong to the role
     * represented by the BuiltRole object.</p>
     * @return an array of user uids that belong to the role
     * represented by the BuiltRole object.
     */
    public String[] getUsers() {
        String[] usersArray = null;
        try {
            if (userJsonArray != null) {

                // Entries that are not strings come back through optString as their string form,
                // so the array length always matches the JSON array.
                usersArray = new String[userJsonArray.length()];

                for (int userIndex = 0, userSize = userJsonArray.length(); userIndex < userSize; userIndex++) {
                    usersArray[userIndex] = userJsonArray.optString(userIndex);
                }

            }
        } catch (Exception e) {
            RawAppUtils.showLog("BuiltRole", "-------catch----------getUsers|" +e);
            RawAppUtils.errorLog(TAG, e.toString());
        }

        // Returns null, not an empty array, when the role has no user list.
        return usersArray;
    }

    /**
     * <p>Provides you with an array of role uids that belong to the role
     * of the BuiltRole object.</p>
     * @return an array of role uids that belong to the role
     * of the BuiltRole object.
     */
    public String[] getRoles() {
        String[] rolesArray = null;
        try {
            if (roleJsonArray != null) {

                rolesArray = new String[roleJsonArray.length()];

                for (int roleIndex = 0, roleSize = roleJsonArray.length(); roleIndex < roleSize; roleIndex++) {
                    rolesArray[roleIndex] = roleJsonArray.optString(roleIndex);
                }
            }
        } catch (Exception e) {
            RawAppUtils.showLog("BuiltRole", "----------catch-------getRoles|" + e);
            RawAppUtils.errorLog(TAG, e.toString());
        }

        return rolesArray;
    }

    /**
     * <p>Gets the uid of the role</p>
     * @return The uid of the role
     */
    @Override
    public String getUid() {
        return uid;
    }

    /**
     * <p>Checks if a given user is part of the role represented by the
     * BuiltRole object. Returns true if the user is part of the role</p>.
     * @param userUid The user uid of the user that you want to confirm
     * @return true if the user is part of the role.
     */
    public boolean hasUser(String userUid) {
        try {
            if (userJsonArray != null) {
                for (int userIndex = 0, userSize = userJsonArray.length(); userIndex < userSize; userIndex++) {

                    // A null slot in the array makes opt return null, the resulting exception is
                    // caught, and the method returns false instead of scanning on.
                    if (userJsonArray.opt(userIndex).equals(userUid)) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            RawAppUtils.showLog("BuiltRole", "-hasUser-catch|" + e);
            RawAppUtils.errorLog(TAG, e.toString());
            return false;
        }
    }

    /**
     * <p>Checks if a given role uid is part of the role represented by this
     * object. Returns true if the role is part of the role represented by
     * this object.</p>
     * @param roleUid The role uid of the role that you want to check
     * @return true if the role is part of the role.
     */
    public boolean hasRole(String roleUid) {
        try {
            if (roleJsonArray != null) {
                for (int roleIndex = 0, roleSize = roleJsonArray.length(); roleIndex < roleSize; roleIndex++) {

                    // Same null-slot behaviour as hasUser: the catch turns it into false.
                    if (roleJsonArray.opt(roleIndex).equals(roleUid)) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            RawAppUtils.showLog("BuiltRole", "-hasUser-catch|" + e);
            RawAppUtils.errorLog(TAG, e.toString());
            return false;
        }
    }

    /**
     * <p>Removes a user from the role represented by the BuiltRole object.</p>
     * @param userUid String object which has the user uid that needs to be
     * removed.
     */
    public void removeUser(String userUid) {
        // No null check here, unlike addUsers; a null uid is queued as given.
        usersJsonArrayPULL.put(userUid);
    }

    /**
     * <p>Removes several users from the role represented by the BuiltRole object.</p>
     * @param userUid String array[] which has the user uids of users that needs to be
     * removed.
     */
    public void removeUsers(String[] userUid) {
        if (userUid != null && userUid.length > 0) {

            for (int userIndex = 0; userIndex < userUid.length; userIndex++) {
                // Null entries are queued too, since only the array itself is checked.
                usersJsonArrayPULL.put(userUid[userIndex]);
            }
        }
    }

    /**
     * <p>Removes role from the role represented by the BuiltRole object.</p>
     * @param roleUid String object which has the role uid that needs to be
     * removed.
     */
    public void removeRole(String roleUid) {
        rolesJsonArrayPULL.put(roleUid);
    }

    /**
     * <p>Removes several roles from the role represented by the
     * BuiltRole object.</p>
     * @param roleUid String array[] which has the role uid that needs to be
     * removed.
     */
    public void removeRoles(String[] roleUid) {
        if (roleUid != null && roleUid.length > 0) {

            for (int roleIndex = 0; roleIndex < roleUid.length; roleIndex++) {
                rolesJsonArrayPULL.put(roleUid[roleIndex]);
            }
        }
    }

    /**
     * <p>Converts the BuiltRole object into JSON</p>
     * @return JSONObject the JSON data of a BuiltRole object
     */
    @Override
    public JSONObject toJSON() {
        // Returns the stored JSON rather than building one from current state, so names set or
        // users added since configure are not reflected.
        return resultJson;
    }

    /*
     * ---------------------------------------------------------------
     * <p>Create & return header; local headers override application headers</p>
     * @return headerGroup WeakHashMap<String, Object> object
     */
    protected WeakHashMap<String, Object> getHeaders() {

        // Local headers win over application headers; when no local headers exist the application
        // map is returned directly.
        WeakHashMap<String, Object> headerGroupLocal = headerGroup_local;

        WeakHashMap<String, Object> headerGroupMain = new WeakHashMap<String, Object>();
        WeakHashMap<String, Object> headerGroupFinal = new WeakHashMap<String, Object>();

        // The freshly created map is replaced by the shared application header map, so later puts
        // change that shared map.
        headerGroupMain = headerGroup_app;

        if (headerGroupMain != null) {
            // The current user's access token is put anew on each call, and dropped when no user
            // with a token is signed in, so a change of user reaches the next request.
            headerGroupMain.remove("access_token");
            BuiltUser builtUserObject = application.getCurrentUser();
            if (builtUserObject != null) {
                if (builtUserObject.getAccessToken() != null) {
                    headerGroupMain.put(
                            "access_token",
                            builtUserObject.getAccessToken());
                }
            }
        }

        if (headerGroupLocal != null) {

            if (headerGroupMain != null && headerGroupMain.size() > 0) {

                Iterator<Entry<String, Object>> entries = headerGroupMain.entrySet().iterator();
                while (entries.hasNext()) {
                    Entry<String, Object> thisEntry = entries.next();
                    String key = thisEntry.getKey();

                    // Key comparison is case-insensitive for access_token only; other keys copy
                    // exactly as stored.
                    if (key.equalsIgnoreCase("access_token")) {

                        if (headerGroupLocal.containsKey("access_token")) {
                            // The local token is copied below; the application map keeps its own.
                            continue;
                        } else {
                            headerGroupFinal.put(key, thisEntry.getValue());
                        }

                    } else {
                        headerGroupFinal.put(key, thisEntry.getValue());
                    }
                }
            }

            Iterator<Entry<String, Object>> entriesLocal = headerGroupLocal.entrySet().iterator();
            while (entriesLocal.hasNext()) {
                Entry<String, Object> thisEntry = entriesLocal.next();

                String key = thisEntry.getKey();

                // Removing before putting yields the same result as a plain put; the local value
                // replaces any application value for that key.
                if (headerGroupFinal.containsKey(key)) {
                    headerGroupFinal.remove(key);
                }
                headerGroupFinal.put(key, thisEntry.getValue());
            }

            return headerGroupFinal;
        } else {
            return headerGroupMain;
        }
    }

    /*
     * ---------------------------------------------------------------
     * <p>Clear all the object</p>
     */
    @Override
    public void clearAll() {
        roleName = null;
        uid = null;
        // Member and pending push/pull arrays are reset to empty rather than null, so getUsers and
        // getRoles return empty arrays after clearing.
        userJsonArray = new JSONArray();
        roleJsonArray = new JSONArray();
        resultJson = new JSONObject();
        usersJsonArrayPUSH = new JSONArray();
        usersJsonArrayPULL = new JSONArray();
        rolesJsonArrayPUSH = new JSONArray();
        rolesJsonArrayPULL = new JSONArray();
        builtACLUserObject = null;
        // Owner email, owner map, tags and roleList are not reset here.
        ownerUid = null;
    }

    /*
     * ---------------------------------------------------------------
     * <p>Creates a role with the given name</p>
     */
    protected static BuiltRole createRoleWithName(String name) {
        // The name is put into keyValue by the constructor, so it is sent along with later saves.
        return new BuiltRole(name);
    }
}
