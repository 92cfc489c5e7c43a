package com.vellator.built;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BuiltQueryResult provides following methods to get the response:
 * <p/>
 * <li>{@link BuiltObject} - to get BuiltObject
 * <li>{@link BuiltQueryResult#toJSON()} -  similar to query result
 * <li>{@link BuiltQueryResult#getCount()} - It gives row count of object(s) which satisfies criteria defined in {@link BuiltQuery}
 * <li>{@link BuiltQueryResult#getResultObjects()} - gets the result objects
 * <li>{@link BuiltQueryResult#createdAt()} - gets list of created objects
 * <li>{@link BuiltQueryResult#updatedAt()} - gets list of updated objects
 * <li>{@link BuiltQueryResult#deletedAt()} - gets list of deleted objects
 * <li>{@link BuiltQueryResult#unhook()} - to delete local database object
 * @see BuiltObject
 * @see BuiltQuery
 */
public class BuiltQueryResult {

    private BuiltClass builtClass;
    private BuiltApplication application = null;
    JSONObject receiveJson = new JSONObject();

    private int totalCount = 0;
    /**
     * count stays 0 until one of the set methods finds "count" or a numeric "objects" in the
     * response.
     */
    protected int count = 0;

    protected List<BuiltObject> resultObjects = new ArrayList<BuiltObject>();
    protected List<BuiltRole> builtRoleObjects = new ArrayList<BuiltRole>();
    protected List<BuiltUser> builtUserObjects = new ArrayList<BuiltUser>();
    protected JSONArray schemaArray = new JSONArray();

    /**
     * The default is NETWORK. It changes only where status is assigned from outside this class.
     */
    protected ResponseType status = ResponseType.NETWORK;

    protected DeltaResultBuilt deltaResult = null;

    public static enum ResponseType {
        CACHE, NETWORK
    }

    /**
     * BuiltQueryResult() is an initializing constructor
     */
    BuiltQueryResult() {
    }

    /**
     * getTotalCount() - gets the total count of object it defines total entries in cache
     */
    private int getTotalCount() {
        // totalCount is never assigned in this class, so this always returns 0.
        return totalCount;
    }

    /**
     * getCount() - gets the total count of object which satisfy the criteria defined in {@link BuiltQuery}
     * @return int which defines the total number of objects in class
     */
    public int getCount() {
        return count;
    }

    /**
     * getCreatedCount() - gets the total number of objects which are created on server and are satisfying criteria defined in {@link BuiltQuery}
     * @return int defining the total number of objects which are created on server
     */
    public int getCreatedCount() {
        // This needs setDeltaResult to have been called with a non-null delta. The same holds for
        // the other delta accessors below.
        return deltaResult.getCreatedCount();
    }

    /**
     * getUpdatedCount() - gets the total number of objects which are updated on server since specified date and are satisfying criteria defined in {@link BuiltQuery}
     * @return int defining the total number of objects which are updated on server since specified date
     */
    public int getUpdatedCount() {
        return deltaResult.getUpdatedCount();
    }

    /**
     * getDeletedCount() - gets the total number of objects which are deleted on server and are satisfying criteria defined in {@link BuiltQuery}.
     * @return int which returns total number of objects deleted from server.
     */
    public int getDeletedCount() {
        return deltaResult.getDeletedCount();
    }

    /**
     * getResultObjects() - gets list of all the objects of a class
     * @return List of BuiltObject with all the objects
     */
    public List<BuiltObject> getResultObjects() {
        // This returns the live list and not a copy. setDeltaResult appends to it, and setJSON may
        // replace it.
        return resultObjects;
    }

    /**
     * getRoles() - gets list of BuiltRole (roles of a project) for the app
     * @return  List of BuiltRole with all the roles
     */
    public List<BuiltRole> getRoles() {
        return this.builtRoleObjects;
    }

    /**
     * getUsers() - gets list of all the BuiltUser (users of a project)
     * @return List of BuiltUser with all the users
     */
    public List<BuiltUser> getUsers() {
        return this.builtUserObjects;
    }

    /**
     * getSchema() - gets the JSONArray of schema for the corresponding object/class. It contains list of fields, label and uid having type of field and data type of field
     * @return JSONArray of schema
     */
    public JSONArray getSchema() {
        return schemaArray;
    }

    /**
     * getResponseType() - indicates whether result has been received from cache or from server. When device is offline and library
     * fetches data from cache, {@link BuiltQueryResult.ResponseType} returns {@link BuiltQueryResult.ResponseType#CACHE}
     * and when device is online then it gets data from server and {@link BuiltQueryResult.ResponseType} returns {@link BuiltQueryResult.ResponseType#NETWORK}
     * @return enum {@link com.vellator.built.BuiltQueryResult.ResponseType} which return either CACHE or NETWORK result
     */
    public ResponseType getResponseType() {
        return status;
    }

    /**
     * createdAt() - gets list of objects which are created.
     * @see BuiltQuery
     * @see BuiltQueryResult#getCreatedCount()
     * @return List of BuiltObjects
     */
    public List<BuiltObject> createdAt() {
        return deltaResult.createdAt();
    }

    /**
     * updatedAt() - gets list of objects which are updated.
     * @see BuiltQuery
     * @see BuiltQueryResult#getUpdatedCount()
     * @return List of BuiltObjects
     */
    public List<BuiltObject> updatedAt() {
        return deltaResult.updatedAt();
    }

    /**
     * getSyncUpdatedAt() - gets list of objects which are updated.
     * @return List of BuiltObjects
     */
    protected List<BuiltObject> getSyncUpdatedAt() {
        return deltaResult.getSyncUpdateList();
    }

    /**
     * deletedAt() - gets list of objects which are deleted.
     * @see BuiltQuery
     * @see BuiltQueryResult#getDeletedCount()
     * @return List of BuiltObjects
     */
    public List<BuiltObject> deletedAt() {
        return deltaResult.deletedAt();
    }


    private DeltaResultBuilt getDeltaResult() {
        return deltaResult;
    }


    /**
     * BuiltQueryResult() is a constructor which requires {@link BuiltApplication} and {@link BuiltClass}
     * @param builtApplication  BuiltApplication instance of {@link BuiltApplication}
     * @param builtClass        BuiltClass instance of {@link BuiltClass}
     */
    BuiltQueryResult(BuiltApplication builtApplication, BuiltClass builtClass) {
        this.application = builtApplication;
        this.builtClass = builtClass;
    }

    /**
     * BuiltQueryResult() is a constructor which requires a JSONObject
     * @param receiveJson  json to pack into BuiltQueryResult
     */
    BuiltQueryResult(JSONObject receiveJson){
        // With this constructor application and builtClass stay null, so hook and unhook cannot be
        // used on the result.
        this.receiveJson = receiveJson;

    }

    /**
     * toJSON() - gets JSONObject which is similar to JSON response on REST.
     *
     * @return JSONObject of the response
     */
    public JSONObject toJSON() {
        return receiveJson;
    }

    /**
     * hook() - for offline support which saves objects to local database against
     * builtClass uid
     */

    protected void hook() {
        // The class uid serves as the default hook name. builtClass must be set, as it is by the
        // two-argument constructor.
        hook(builtClass.getClassUid());
    }

    /**
     * hook(String hookName) - for offline support which saves objects to local database against the given hook name
     * <br><br>
     * @param hookName a parameter to hook
     * @exception IllegalStateException which occurs when hook name is empty
     */
    protected void hook(String hookName) {
        // An empty or null hook name is rejected before anything is written. Unlike unhook, there
        // is no check here that localDatabase is set.
        if (!TextUtils.isEmpty(hookName)) {
            hookAllObjects(hookName);
        } else {
            throw new IllegalStateException("Please enter valid hook name");
        }
    }

    /**
     * unhook() - removes all the objects of a class from local database.
     * <br><br>
     * @exception IllegalStateException which occurs when local database is not enabled
     */
    public void unhook() {
        // This needs application to be set, so it works only on results built with the
        // two-argument constructor.
        if (application.localDatabase == null) {
            throw new IllegalStateException("Please enable offline support by adding hooks to object");
        } else {
            unhook(builtClass.getClassUid());
        }
    }

    /**
     * unhook(String hookName) - for offline support which deletes objects from local database against the given hook name
     * <br><br>
     * @param hookName a parameter to unhook
     * @exception IllegalStateException which occurs when local database is not enabled or hook name is empty
     */
    protected void unhook(String hookName) {
        if (application.localDatabase == null) {
            throw new IllegalStateException("Please enable offline support by adding hooks to object");
        } else {
            // Both checks run before any row is touched: first that the local database is set,
            // then that the hook name is not empty.
            if (!TextUtils.isEmpty(hookName)) {
                unhookAllObjects(hookName);
            } else {
                throw new IllegalStateException("Please enter valid hook name");
            }
        }
    }

    /**
     * hookAllObjects() - hooks all or only changed objects for entire class, along with the schema
     */
    private void hookAllObjects(String hookName) {

        ArrayList<BuiltObject> insertBuiltObjects = new ArrayList<BuiltObject>();
        ArrayList<BuiltObject> updateBuiltObjects = new ArrayList<BuiltObject>();

        // With a delta, each list is applied differently. Created objects are inserted only when
        // no row exists for their uid. Updated objects are replaced only when a row exists.
        // Deleted objects are removed unconditionally.
        if (deltaResult != null) {

            if (createdAt() != null && createdAt().size() > 0) {
                for (BuiltObject object : createdAt()) {
                    JSONObject jsonObject = application.localDatabase.getBulkJsonObject(application.getApplicationKey(), builtClass.getClassUid(), object.getUid(), hookName);

                    // An object that is already stored under this hook name is left as it is
                    // instead of being inserted a second time.
                    if (jsonObject == null) {
                        insertBuiltObjects.add(object);
                    }
                }

            }
            if (insertBuiltObjects.size() > 0) {
                application.localDatabase.bulkInsertHook(application.getApplicationKey(), hookName, insertBuiltObjects);
            }

            if (updatedAt() != null && updatedAt().size() > 0) {
                for (BuiltObject object : updatedAt()) {
                    JSONObject jsonObject = application.localDatabase.getBulkJsonObject(application.getApplicationKey(), builtClass.getClassUid(), object.getUid(), hookName);

                    // An updated object with no stored row is not inserted here, so only objects
                    // hooked earlier are refreshed.
                    if (jsonObject != null) {
                        updateBuiltObjects.add(object);
                    }
                }

            }
            if (updateBuiltObjects.size() > 0) {
                application.localDatabase.replaceBulkHook(application.getApplicationKey(), hookName, updateBuiltObjects);
            }

            if (deletedAt() != null && deletedAt().size() > 0) {
                for (BuiltObject object : deletedAt()) {
                    application.localDatabase.deleteJson(application.getApplicationKey(), builtClass.getClassUid(), object.getUid(), hookName);
                }
            }
        } else {
            for (BuiltObject object : getResultObjects()) {
                JSONObject jsonObject = application.localDatabase.getBulkJsonObject(application.getApplicationKey(), builtClass.getClassUid(), object.getUid(), hookName);
                if (!object.isDelete) {
                    if (jsonObject == null) {
                        insertBuiltObjects.add(object);
                    } else {
                        updateBuiltObjects.add(object);
                    }
                }
            }
            if (insertBuiltObjects.size() > 0) {
                application.localDatabase.bulkInsertHook(application.getApplicationKey(), hookName, insertBuiltObjects);
            }
            if (updateBuiltObjects.size() > 0) {
                application.localDatabase.replaceBulkHook(application.getApplicationKey(), hookName, updateBuiltObjects);
            }
        }

        // The schema is stored like an object, with the uid "schema" and the value "0", under the
        // same class uid and hook name. An empty schema leaves any stored copy unchanged.
        if (schemaArray != null && schemaArray.length() > 0) {
            // Rows are looked up by application key, class uid, object uid and hook name. The same
            // object can therefore be stored under several hook names.
            JSONObject schemaJsonObject = application.localDatabase.getBulkJsonObject(application.getApplicationKey(), builtClass.getClassUid(), "schema", hookName);
            if (schemaJsonObject == null) {
                application.localDatabase.insertJson(application.getApplicationKey(), builtClass.getClassUid(), "schema", hookName, "0", schemaArray.toString());
            } else {
                application.localDatabase.updateJson(application.getApplicationKey(), builtClass.getClassUid(), "schema", hookName, "0", schemaArray.toString());
            }
        }
    }

    /**
     * unhookAllObjects() - unhooks all the objects for entire class
     *
     * @param hookName hook name under which the objects are stored
     */
    private void unhookAllObjects(String hookName) {
        // Only the objects in this result are removed, and only when a row exists for them under
        // this hook name. Rows for other objects of the class stay.
        for (BuiltObject object : getResultObjects()) {
            JSONObject jsonObject = application.localDatabase.getBulkJsonObject(application.getApplicationKey(), builtClass.getClassUid(), object.getUid(), hookName);
            if (jsonObject != null) {
                application.localDatabase.deleteJson(application.getApplicationKey(), builtClass.getClassUid(), object.getUid(), hookName);
            }
        }
    }

    /**
     * setJSON(JSONObject receiveJSON) - sets JSONObject in BuiltQueryResult
     *
     * @param receiveJSON JSONObject which has to be packed in BuiltQueryResult
     * @param object list of result objects, used when there is no delta result
     * @see JSONObject
     */
    protected void setJSON(JSONObject receiveJSON, List<BuiltObject> object) {

        this.receiveJson = receiveJSON;
        // When a delta result is already set, the passed list is ignored and the objects gathered
        // by setDeltaResult are kept. This means setDeltaResult may run before or after this
        // method without the delta objects being lost.
        if(deltaResult == null) {
            this.resultObjects = object;
        }
        try {
            if (this.receiveJson != null) {
                if(this.receiveJson.has("schema")) {
                    // getJSONArray throws when "schema" is not an array. The catch below then ends
                    // parsing, so "count" is never read and keeps its earlier value.
                    JSONArray array = this.receiveJson.getJSONArray("schema");
                    if (array != null) {
                        this.schemaArray = array;
                    }
                }
                if(this.receiveJson.has("count")) {
                    this.count = receiveJson.optInt("count");
                }
                // This is a fallback used when "count" is absent, zero or negative. optInt returns
                // 0 when "objects" is not a number, for example when it holds an array, so count
                // can stay 0.
                if (count <= 0) {
                    if (this.receiveJson.has("objects")) {
                        this.count = receiveJson.optInt("objects");
                    }
                }
            }

        } catch (Exception e) {
            BuiltError error = new BuiltError();
            error.setErrorMessage(e.toString());
        }
    }

    /**
     * setDeltaResult(DeltaResultBuilt deltaResult) - sets DeltaResultBuilt in BuiltQueryResult
     *
     * @param deltaResult DeltaResultBuilt which has to be packed in BuiltQueryResult
     * @see DeltaResultBuilt
     */
    protected void setDeltaResult(DeltaResultBuilt deltaResult) {

        this.deltaResult = deltaResult;
        // A null delta leaves resultObjects untouched. Otherwise the created, updated and deleted
        // objects are appended in that order to whatever list resultObjects already holds.
        if (deltaResult != null) {
            if (deltaResult.createdAt() != null && deltaResult.createdAt().size() > 0) {
                for (int i = 0; i < deltaResult.createdAt().size(); i++) {
                    resultObjects.add(deltaResult.createdAt().get(i));
                }
            }
            if (deltaResult.updatedAt() != null && deltaResult.updatedAt().size() > 0) {
                for (int i = 0; i < deltaResult.updatedAt().size(); i++) {
                    resultObjects.add(deltaResult.updatedAt().get(i));
                }
            }
            if (deltaResult.deletedAt() != null && deltaResult.deletedAt().size() > 0) {
                for (int i = 0; i < deltaResult.deletedAt().size(); i++) {
                    // The deleted objects are flagged before they are appended, so later passes
                    // over resultObjects can tell them apart. hookAllObjects skips flagged objects
                    // when there is no delta.
                    deltaResult.deletedAt().get(i).isDelete = true;
                    resultObjects.add(deltaResult.deletedAt().get(i));
                }
            }

        }
    }

    /**
     * setRoleJSON(JSONObject receiveJSON) - sets JSONObject in  BuiltQueryResult for roles objects
     *
     * @param receiveJSON JSONObject which has to be packed in BuiltQueryResult
     * @see JSONObject
     */
    protected void setRoleJSON(JSONObject receiveJSON, List<BuiltRole> roleObject, List<BuiltObject> object) {
        this.receiveJson = receiveJSON;
        // Unlike setJSON, this always replaces resultObjects, whatever delta has been set.
        this.resultObjects = object;
        this.builtRoleObjects = roleObject;
        try {
            if (this.receiveJson != null) {
                if(this.receiveJson.has("schema")) {
                    // optJSONArray returns null instead of throwing when "schema" is not an array.
                    // In that case the earlier schemaArray is kept and "count" is still read.
                    JSONArray array = this.receiveJson.optJSONArray("schema");
                    if (array != null) {
                        this.schemaArray = array;
                    }
                }
                if(this.receiveJson.has("count")) {
                    this.count = receiveJson.optInt("count");
                }
                if (count <= 0) {
                    if (this.receiveJson.has("objects")) {
                        this.count = receiveJson.optInt("objects");
                    }
                }
            }
        } catch (Exception e) {
            BuiltError error = new BuiltError();
            error.setErrorMessage(e.toString());
        }
    }

    /**
     * setUserJSON(JSONObject receiveJSON) - sets JSONObject in BuiltQueryResult for BuiltUser
     *
     * @param receiveJSON JSONObject which has to be packed in BuiltQueryResult
     * @see JSONObject
     */
    protected void setUserJSON(JSONObject receiveJSON, List<BuiltUser> userObject, List<BuiltObject> object) {
        this.receiveJson = receiveJSON;
        // This always replaces resultObjects and the user list, even when the passed lists are
        // null.
        this.resultObjects = object;
        this.builtUserObjects = userObject;
        try {
            if (this.receiveJson != null) {
                if(this.receiveJson.has("schema")) {
                    JSONArray array = this.receiveJson.getJSONArray("schema");
                    if (array != null) {
                        this.schemaArray = array;
                    }
                }
                if(this.receiveJson.has("count")) {
                    this.count = receiveJson.optInt("count");
                }
                if (count <= 0) {
                    if (this.receiveJson.has("objects")) {
                        this.count = receiveJson.optInt("objects");
                    }
                }
            }

        } catch (Exception e) {
            BuiltError error = new BuiltError();
            error.setErrorMessage(e.toString());
        }
    }

}
