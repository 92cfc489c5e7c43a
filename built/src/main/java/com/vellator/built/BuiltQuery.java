package com.vellator.built;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * A query on the objects of one class; {@link #exec} runs it on the back end.
 */
public class BuiltQuery {

    protected String classUid;
    protected BuiltApplication application;
    protected BuiltClass builtClass;
    protected WeakHashMap<String, Object> headerGroup_app;
    protected JSONObject jsonMain = new JSONObject();
    protected JSONObject offlineINQUERYJSON;
    protected boolean isSyncCall;

    /* Paging counters of a sync */
    protected int skipCount;
    protected int totalCount;
    protected int hitCount;

    BuiltQuery(String classUid) {
        this.classUid = classUid;
    }

    protected void setBuiltApplication(BuiltApplication application) {
        this.application = application;
    }

    protected void setBuiltClass(BuiltClass builtClass) {
        this.builtClass = builtClass;
    }

    void setAsSyncCall() {
        isSyncCall = true;
    }

    /**
     * Each builder returns this so calls can chain. A second call with the same key replaces the
     * first, so skip(10).skip(20) sends a skip of 20.
     */
    private BuiltQuery put(String key, Object value) {
        try {
            jsonMain.put(key, value);
        } catch (Exception e) {
            // keys and values here are never invalid JSON
        }
        return this;
    }

    public BuiltQuery skip(int skip) {
        return put(BuiltAppConstants.BUILTQUERY_SKIP, skip);
    }

    public BuiltQuery limit(int limit) {
        return put(BuiltAppConstants.BUILTQUERY_LIMIT, limit);
    }

    /**
     * Asks only for the number of objects that match.
     */
    public BuiltQuery count() {
        return put(BuiltAppConstants.BUILTQUERY_OBJECT_COUNT, true);
    }

    public BuiltQuery includeDrafts() {
        return put(BuiltAppConstants.BUILTQUERY_INCLUDE_DRAFT, true);
    }

    public BuiltQuery includeOwner() {
        return put(BuiltAppConstants.BUILTQUERY_INCLUDE_OWNER, true);
    }

    /**
     * Asks for the objects created, updated and deleted after the given time.
     */
    public BuiltQuery allDeltaAt(String date) {
        return delta(BuiltAppConstants.BUILTQUERY_DELTA_ALL, date);
    }

    public BuiltQuery deltaUpdatedAt(String date) {
        return delta(BuiltAppConstants.BUILTQUERY_DELTA_UPDATED_AT, date);
    }

    public BuiltQuery deltaDeletedAt(String date) {
        return delta(BuiltAppConstants.BUILTQUERY_DELTA_DELETED_AT, date);
    }

    /**
     * The delta object is made on first use, so the three delta setters share one nested object.
     * Calling the same setter twice keeps the later date.
     */
    private BuiltQuery delta(String key, String date) {
        try {
            if (!jsonMain.has(BuiltAppConstants.BUILTQUERY_DELTA)) {
                jsonMain.put(BuiltAppConstants.BUILTQUERY_DELTA, new JSONObject());
            }
            jsonMain.getJSONObject(BuiltAppConstants.BUILTQUERY_DELTA).put(key, date);
        } catch (Exception e) {
            // keys and values here are never invalid JSON
        }
        return this;
    }

    /**
     * Readies the query's JSON for sending.
     */
    void setQueryJson(Object query, Object value) throws Exception {
        // This runs on every exec. put replaces any earlier "_method", so running the same query
        // again sends the same JSON.
        jsonMain.put("_method", BuiltAppConstants.RequestMethod.GET.toString());
    }

    /**
     * Runs the query on the back end. With offline support on, the answer's objects are hooked
     * under the class uid, and outside a sync a query the back end can't answer (no answer at
     * all, as when the network or the server is down) is answered from the local store.
     */
    public void exec(final QueryResultsCallBack callback) {
        try {
            setQueryJson(null, null);
            // When offline support is off, the caller's callback is passed as it is. The wrapper
            // below is used only when offline support is on.
            new BuiltCallBackgroundTask(this, application, "getBuiltQueryObject", "/" + application.VERSION + "/classes/" + classUid + "/objects",
                    headerGroup_app, jsonMain, null, BuiltAppConstants.callController.BUILTCLASS.toString(),
                    BuiltAppConstants.RequestMethod.GET.toString(), !application.isOfflineSupportEnable ? callback : new QueryResultsCallBack() {
                        @Override
                        public void onCompletion(BuiltConstant.BuiltResponseType responseType, BuiltQueryResult result, BuiltError error) {
                            if (error == null) {
                                // Objects are hooked before the caller is told, so the local store
                                // already holds them when onRequestFinish runs. hook reads
                                // builtClass, so it must be set.
                                result.hook();
                                callback.onRequestFinish(responseType, result);
                            } else if (error.getErrorCode() == 0 && !isSyncCall) {
                                execFromLocalStore(callback);
                            } else {
                                callback.onRequestFail(responseType, error);
                            }
                        }
                    });
        } catch (Exception e) {
            // An exception thrown while building the request, such as from a null application,
            // reaches the caller through onRequestFail with UNKNOWN rather than being thrown.
            BuiltError error = new BuiltError();
            error.setErrorMessage(e.toString());
            error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
            callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
        }
    }

    /**
     * Answers the query from the objects hooked under the class uid, through {@link LocalDBAsyncLoader}.
     */
    private void execFromLocalStore(final QueryResultsCallBack callback) {
        new LocalDBAsyncLoader(application, this, classUid, new IOfflineDBCallback() {
            @Override
            public void onSuccess(List<Object> records, int count, JSONObject responseJSON) {
                BuiltQueryResult result = toResult(records, responseJSON);
                // Results from the store take their count from the loader. They are marked CACHE
                // both in the result and in the response type.
                result.count = count;
                result.status = BuiltQueryResult.ResponseType.CACHE;
                callback.onRequestFinish(BuiltConstant.BuiltResponseType.CACHE, result);
            }

            @Override
            public void onFailure(String errorMessage, BuiltError.BuiltResponseType type) {
                BuiltError error = new BuiltError();
                error.setErrorMessage(errorMessage);
                error.setResponseType(type);
                callback.onRequestFail(BuiltConstant.BuiltResponseType.CACHE, error);
            }
        }).execute(jsonMain);
    }

    /**
     * Turns the objects of an answer into this query's result; on the role and user classes it
     * also holds the answer's roles or users.
     */
    BuiltQueryResult toResult(List<Object> objects, JSONObject responseJSON) {
        BuiltQueryResult result = new BuiltQueryResult(application, builtClass);
        List<BuiltObject> resultObjects = new ArrayList<BuiltObject>();
        // Objects of any other type are dropped.
        for (Object object : objects) {
            if (object instanceof DeltaResultBuilt) {
                result.setDeltaResult((DeltaResultBuilt) object);
            } else if (object instanceof BuiltObject) {
                resultObjects.add((BuiltObject) object);
            }
        }
        // When a delta was found, setJSON keeps the delta objects and ignores the list built here.
        result.setJSON(responseJSON, resultObjects);
        // Class uids are compared ignoring case. The role and user setters replace resultObjects
        // with the same list they are given, so the objects gathered above stay.
        if (classUid.equalsIgnoreCase(BuiltAppConstants.ROLL_CLASSUID)) {
            result.setRoleJSON(responseJSON, new RolesModel(responseJSON, false).roleList, result.resultObjects);
        } else if (classUid.equalsIgnoreCase("built_io_application_user")) {
            result.setUserJSON(responseJSON, new BuiltApplicationUsersModel(responseJSON, false).usersList, result.resultObjects);
        }
        // This runs after the role and user step, so it reaches the final list. Each object gets
        // this query's class uid, application, class and headers.
        for (BuiltObject builtObject : result.resultObjects) {
            join(builtObject);
        }
        return result;
    }

    private void join(BuiltObject object) {
        object.classUid = classUid;
        object.setBuiltApplication(application);
        object.setBuiltClass(builtClass);
        object.headerGroup_app = headerGroup_app;
    }
}
