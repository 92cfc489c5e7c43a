/*
 * Pairs an object's last JSON from the back end with the local changes still to send: key values,
 * tags, and role membership changes held as PUSH and PULL arrays. configure copies an answer into
 * the fields. fetchInBackground and save send requests through BuiltCallBackgroundTask, whose
 * "getObject" and "saveObject" branches call configure on this object before the callback runs. An
 * application must be set through setBuiltApplication before fetching or saving, since both read
 * its VERSION.
 */
package com.vellator.built;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object of a class, as its JSON on the back end.
 */
public class BuiltObject {

    protected String classUid;
    protected String uid;
    protected BuiltApplication application;
    protected BuiltClass builtClass;
    /**
     * Set by whoever creates the object. Fetch and save send it as the request headers (a role
     * sends its own headers instead).
     */
    protected WeakHashMap<String, Object> headerGroup_app;
    protected WeakHashMap<String, Object> headerGroup_local = new WeakHashMap<String, Object>();
    /**
     * Replaced whole by configure. Reads such as getInt go against this JSON, not against
     * keyValue.
     */
    protected JSONObject resultJson = new JSONObject();
    /**
     * Values to send on save. They show up in resultJson only once the back end's answer is
     * configured.
     */
    protected HashMap<String, Object> keyValue = new HashMap<String, Object>();
    protected ArrayList<String> tags = new ArrayList<String>();
    protected boolean isDelete;
    protected BuiltACL builtACLUserObject;
    protected String ownerEmailId;
    protected HashMap<String, Object> owner;

    /* Role state, used by BuiltRole */
    protected String roleName;
    protected JSONArray userJsonArray = new JSONArray();
    protected JSONArray roleJsonArray = new JSONArray();
    /**
     * Users to add (PUSH) and to remove (PULL) on the next save. The "users" entry is sent only
     * when either array has entries.
     */
    protected JSONArray usersJsonArrayPUSH = new JSONArray();
    protected JSONArray usersJsonArrayPULL = new JSONArray();
    protected JSONArray rolesJsonArrayPUSH = new JSONArray();
    protected JSONArray rolesJsonArrayPULL = new JSONArray();
    protected ArrayList<BuiltRole> roleList = new ArrayList<BuiltRole>();
    /**
     * Sent as "users_query" only when it is not null, because putOpt skips null values.
     */
    protected JSONObject queryJSON;

    protected BuiltObject(String classUid) {
        this.classUid = classUid;
    }

    protected BuiltObject(String classUid, boolean isRole, boolean isUser) {
        this(classUid);
    }

    protected void setBuiltApplication(BuiltApplication application) {
        this.application = application;
    }

    protected void setBuiltClass(BuiltClass builtClass) {
        this.builtClass = builtClass;
    }

    protected void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Fills this object from its JSON.
     */
    public BuiltObject configure(JSONObject json) throws Exception {
        // Precondition: json is not null, since json.optString is called on it just below.
        BuiltObjectModel model = new BuiltObjectModel(json, null, false, false, true);
        resultJson = json;
        // Keeps the current uid when the JSON has none.
        uid = json.optString("uid", uid);
        ownerEmailId = model.ownerEmailId;
        owner = model.ownerMap;
        builtACLUserObject = model.builtACLInstance;
        // Cleared first because setTags only adds, so the list ends up holding the JSON's tags.
        tags.clear();
        setTags(model.tags);
        return this;
    }

    public JSONObject toJSON() {
        return resultJson;
    }

    public int getInt(String key) throws Exception {
        return resultJson.getInt(key);
    }

    public Number getNumber(String key) throws Exception {
        Object value = resultJson.get(key);
        // Non-numeric values are parsed from their text. For example, "3.5" gives the Double 3.5,
        // while text that is not a number throws NumberFormatException.
        return value instanceof Number ? (Number) value : Double.valueOf(String.valueOf(value));
    }

    /**
     * Adds tags to this object.
     */
    public void setTags(String[] tags) {
        // Goes through BuiltObjectModel.addNew into the existing list rather than replacing it.
        BuiltObjectModel.addNew(this.tags, tags);
    }

    /**
     * Fetches this object by its uid from the back end and fills it.
     */
    public void fetchInBackground(BuiltResultCallBack callback) throws Exception {
        JSONObject mainJson = new JSONObject();
        // With "_method" in the body, BuiltCallBackgroundTask sends this as a POST even though GET
        // is passed as the method.
        mainJson.put("_method", BuiltAppConstants.RequestMethod.GET.toString());
        new BuiltCallBackgroundTask(this, application, "getObject", "/" + application.VERSION + "/classes/" + classUid + "/objects/" + uid,
                headerGroup_app, mainJson, null, BuiltAppConstants.callController.BUILTCLASS.toString(),
                BuiltAppConstants.RequestMethod.GET.toString(), callback);
    }

    /**
     * Saves this object on the back end: one without a uid is created, one with a uid updated,
     * with its key values and, where there are any, the users and roles to add and to remove and
     * the users' query. The answer configures this object; the sent changes are then emptied.
     */
    public void save(final BuiltResultCallBack callback) throws Exception {
        // Taken as a snapshot of keyValue when save is called.
        JSONObject object = new JSONObject(keyValue);
        if (usersJsonArrayPUSH.length() > 0 || usersJsonArrayPULL.length() > 0) {
            object.put("users", new JSONObject().put("PUSH", usersJsonArrayPUSH).put("PULL", usersJsonArrayPULL));
        }
        if (rolesJsonArrayPUSH.length() > 0 || rolesJsonArrayPULL.length() > 0) {
            object.put("roles", new JSONObject().put("PUSH", rolesJsonArrayPUSH).put("PULL", rolesJsonArrayPULL));
        }
        object.putOpt("users_query", queryJSON);
        // With no uid this is a POST to ".../objects" that creates the object; with uid "x" it is
        // a PUT to ".../objects/x" that updates it.
        new BuiltCallBackgroundTask(this, application, "saveObject", "/" + application.VERSION + "/classes/" + classUid + "/objects" + (uid == null ? "" : "/" + uid),
                this instanceof BuiltRole ? ((BuiltRole) this).getHeaders() : headerGroup_app, new JSONObject().put("object", object), null,
                BuiltAppConstants.callController.BUILTCLASS.toString(), (uid == null ? BuiltAppConstants.RequestMethod.POST : BuiltAppConstants.RequestMethod.PUT).toString(),
                new BuiltResultCallBack() {
                    @Override
                    public void onCompletion(BuiltConstant.BuiltResponseType responseType, BuiltError error) {
                        if (error == null) {
                            // The pending changes are reset only on success, so a failed save
                            // keeps them for a retry. keyValue is not emptied here.
                            usersJsonArrayPUSH = new JSONArray();
                            usersJsonArrayPULL = new JSONArray();
                            rolesJsonArrayPUSH = new JSONArray();
                            rolesJsonArrayPULL = new JSONArray();
                            queryJSON = null;
                        }
                        callback.onCompletion(responseType, error);
                    }
                });
    }

    /**
     * Resets the uid, data, key values, tags and access rules. The role arrays, queryJSON, owner,
     * application and class stay as they were.
     */
    public void clearAll() {
        uid = null;
        resultJson = new JSONObject();
        keyValue.clear();
        tags.clear();
        builtACLUserObject = null;
    }
}
