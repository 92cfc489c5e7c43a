/*
 * Syncs server data for an app's classes into local storage and reports progress through app-level
 * and class-level callbacks. start() fetches each class's server last-activity timestamp,
 * checkForQueue merges the wanted class uids into the static queueClasses, and checkForTimeStamp
 * records timestamps in the sync database. doInBackground then walks the stored class rows, and
 * for each queued class fetchData asks the server for changes since that class's timestamp, or
 * since utcTime, optionally in pages sized by a prior count query. Results are written locally by
 * storeObjectLocal, and sendSyncBroadCast collects them, counts queueSize down, stamps the class
 * with the current time and fires the app finish callback at zero. isRunning, queueClasses and
 * queueSize are static, so they are shared by every instance, and doInBackground expects
 * checkForQueue to have built queueClasses already.
 */
package com.vellator.built;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;
import com.vellator.built.utilities.BuiltUtil;
import com.vellator.built.utilities.RawAppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provide set of methods to sync the app data from server to local
 * database.
 */
class BuiltSync extends AsyncTask<Void, Void, Void> {

    /**
     * Log tag used by the catch blocks below.
     */
    private static final String TAG = "BuiltSync";
    BuiltApplication application;
    SyncDBAdapter dbAdapter;
    /**
     * Number of classes still owed a result. checkForQueue sets it to the queue length and
     * sendSyncBroadCast takes one off per class report; the app finish callback fires when it
     * reaches zero.
     */
    static int queueSize;
    /**
     * Class uid to server last-activity timestamp, as returned by fetchLastActivities. It stays
     * null until the first successful fetch, which is why the running branch of start checks it.
     */
    HashMap<String, Object> lastActivityHashMap;
    JSONArray affectedClass = new JSONArray();
    /**
     * Created on first use in sendSyncBroadCast, then gathers one entry per class uid, which
     * becomes the app finish result.
     */
    JSONObject responseJSON = null;
    /**
     * When non-empty, the queue gets exactly these uids and exceptClassUid is ignored.
     */
    String[] onlyClassUid = null;
    String[] exceptClassUid = null;
    /**
     * When non-empty, used as the delta start for every class in place of each class's stored
     * timestamp.
     */
    String utcTime;
    /**
     * Class uids still to be synced. It is kept across instances, so a start() while a sync is
     * running merges its classes into the same queue. It is changed on the main thread while
     * doInBackground reads it on a worker thread, so it is a copy-on-write list.
     */
    static List<String> queueClasses;
    ArrayList<BuiltAppSyncCallback> appSyncCallback = new ArrayList<BuiltAppSyncCallback>();
    ArrayList<BuiltClassSyncCallback> syncCallback = new ArrayList<BuiltClassSyncCallback>();
    /**
     * Static and shared by all instances. It is set at the start of a sync and cleared when the
     * queue count reaches zero or the last-activity fetch fails.
     */
    static boolean isRunning = false;
    /**
     * -100 is the "no paging" value. It holds the page size only when paging was requested.
     */
    int limitCount = -100;
    boolean isSkipLimit = false;

    /**
     * Constructor that leaves all values at their defaults.
     *
     * @param application
     * @param syncCallback
     */
    private BuiltSync(BuiltApplication application, String utcTime,
                      String[] onlyClassUid, String[] exceptClassUid,
                      BuiltAppSyncCallback syncCallback,
                      BuiltClassSyncCallback classSyncCallback) {

    }

    /**
     * Constructor to initialize all value used in methods (Only for pagination
     * sync)
     *
     * @param application
     * @param skip
     * @param limit
     * @param syncCallback
     */
    protected BuiltSync(BuiltApplication application, int skip, int limit,
                        String utcTime, String[] onlyClassUid,
                        String[] exceptClassUid, BuiltAppSyncCallback syncCallback,
                        BuiltClassSyncCallback classSyncCallback) {
        // Every field the sync methods use is set here, and the adapter comes from the
        // application, so instances share its sync database.
        this.application = application;
        this.dbAdapter = this.application.syncDBAdapter;
        this.utcTime = utcTime;
        this.onlyClassUid = onlyClassUid;
        this.exceptClassUid = exceptClassUid;
        // -100 in either argument turns paging off. The skip value itself is not kept, because
        // pages start from the query's own skipCount. For example, skip 0 and limit 50 turn paging
        // on with limitCount 50, while skip -100 and limit 50 leave it off and limitCount at -100.
        if (skip != -100 && limit != -100) {
            limitCount = limit;
            isSkipLimit = true;
        }
        // Null callbacks are left out, so the notify loops can call every entry without a check.
        if (syncCallback != null) {
            appSyncCallback.add(syncCallback);
        }
        if (classSyncCallback != null) {
            this.syncCallback.add(classSyncCallback);
        }
    }

    /**
     * Builds the queue of classes to sync
     *
     * @param hookedClass
     */
    private void checkForQueue(HashMap<String, Object> hookedClass) {
        // This removes the installation data class from the caller's map itself, so it also drops
        // out of lastActivityHashMap for later calls.
        hookedClass.remove("built_io_installation_data");

        // Reports a Syncing status when no sync is flagged as running and a SyncingInProgress
        // status otherwise.
        if (!isRunning) {
            sendAppSyncStartBroadcast();
        } else {
            sendAppSyncProgressBroadcast();
        }
        // The hooked classes are the map's keys, meaning every class the server reported activity
        // for.
        ArrayList<String> hookClasses = new ArrayList<String>();
        Set<Entry<String, Object>> set = hookedClass.entrySet();
        Iterator<Entry<String, Object>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator
                    .next();
            hookClasses.add(entry.getKey());
        }
        // There are three cases. With an only-list, the queue gains exactly those uids and the
        // hooked keys are ignored. With an except-list, all hooked keys are merged in and then the
        // excepted uids are removed. With neither, all hooked keys are merged. For example, hooked
        // {a,b,c}, except {b} and an empty queue give [a,c], while only {x} gives [x] even if x is
        // not hooked.
        if (onlyClassUid == null || onlyClassUid.length <= 0) {
            if (exceptClassUid != null && exceptClassUid.length > 0) {
                if (queueClasses == null) {
                    queueClasses = new CopyOnWriteArrayList<String>(hookClasses);
                } else {
                    for (int i = 0; i < hookClasses.size(); i++) {
                        // Merging checks membership first, so a second start while running adds
                        // only new uids and the queue holds no duplicates.
                        if (!queueClasses.contains(hookClasses.get(i))) {
                            queueClasses.add(hookClasses.get(i));
                        }
                    }
                }
                for (int i = 0; i < exceptClassUid.length; i++) {
                    // Removal also drops an excepted uid that an earlier call had queued.
                    if (queueClasses.contains(exceptClassUid[i])) {
                        queueClasses.remove(exceptClassUid[i]);
                    }
                }
            } else {
                if (queueClasses == null) {
                    queueClasses = new CopyOnWriteArrayList<String>(hookClasses);
                } else {
                    for (int i = 0; i < hookClasses.size(); i++) {
                        if (!queueClasses.contains(hookClasses.get(i))) {
                            queueClasses.add(hookClasses.get(i));
                        }
                    }
                }
            }
        } else { // Sync with Only UID
            if (queueClasses == null) {
                queueClasses = new CopyOnWriteArrayList<String>();
            }
            for (int i = 0; i < onlyClassUid.length; i++) {
                if (!queueClasses.contains(onlyClassUid[i])) {
                    queueClasses.add(onlyClassUid[i]);
                }
            }
        }
        // The count is reset to the whole queue, including classes still pending from an earlier
        // call, and each of those reports again through sendSyncBroadCast.
        queueSize = queueClasses.size();
    }

    /**
     * Start method is used to sync app content.
     */
    protected void start(final BuiltResultCallBack callBack) {

        // Only the first call fetches last activities from the server. While a sync runs, later
        // calls reuse the cached map to merge more classes into the queue, and they never invoke
        // callBack.
        if (!isRunning) {
            // This is set before the asynchronous fetch, so a start during the fetch takes the
            // else branch, finds lastActivityHashMap still null, and does nothing.
            isRunning = true;
            application.fetchLastActivities(new BuiltFetchSchemaCallback() {
                @Override
                public void onCompletion(BuiltConstant.BuiltResponseType responseType, Object object, BuiltError error) {
                    if(error == null) {
                        // The fetched object is used as the uid-to-timestamp map.
                        lastActivityHashMap = (HashMap<String, Object>) object;
                        checkForQueue(lastActivityHashMap);
                        if (lastActivityHashMap != null && lastActivityHashMap.size() > 0) {
                            // Stored per-class timestamps from the sync database. A null result is
                            // treated as no rows.
                            HashMap<String, Object> classTimestamps = dbAdapter.getClasses(application.getApplicationKey());
                            if (classTimestamps == null) {
                                classTimestamps = new HashMap<String, Object>();
                            }

                            for (Entry<String, Object> entry : lastActivityHashMap.entrySet()) {
                                // A queued class with no stored row gets the default timestamp, so
                                // checkForTimeStamp adds a row for it and doInBackground will then
                                // find it among the stored classes.
                                if (!classTimestamps.containsKey(entry.getKey())) {
                                    if (queueClasses.contains(entry.getKey())) {
                                        classTimestamps.put(entry.getKey(), BuiltAppConstants.SYNC_STORE_DEFAULT_TIMESTAMP);
                                    }
                                }
                            }
                            checkForTimeStamp(classTimestamps, queueClasses, null);
                        }
                        // This reports only that the last-activity step succeeded. Class data is
                        // fetched by doInBackground.
                        callBack.onRequestFinish(responseType);
                    } else {
                        // Clearing the flag lets a later start fetch again. Both kinds of callback
                        // receive the error wrapped in a BuiltSyncResult.
                        isRunning = false;
                        callBack.onRequestFail(responseType, error);
                        BuiltSyncResult syncResult = new BuiltSyncResult();
                        syncResult.setError(error.getErrorCode(), error.getErrorMessage(), error.getErrors());

                        for (BuiltAppSyncCallback callback : appSyncCallback) {
                            callback.onCompletion(syncResult);
                        }

                        for (BuiltClassSyncCallback callback : syncCallback) {
                            callback.onCompletion(syncResult, error);
                        }
                    }
                }
            });
        } else {
                // A null map means the first fetch has not returned yet, so there is nothing to
                // merge.
                if (lastActivityHashMap != null) {
                checkForQueue(lastActivityHashMap);
                if (lastActivityHashMap != null && lastActivityHashMap.size() > 0) {
                    HashMap<String, Object> classTimestamps = dbAdapter
                            .getClasses(application.getApplicationKey());
                    if (classTimestamps == null) {
                        classTimestamps = new HashMap<String, Object>();
                    }
                    for (Entry<String, Object> entry : lastActivityHashMap.entrySet()) {
                        if (!classTimestamps.containsKey(entry.getKey())) {
                            if (queueClasses.contains(entry.getKey())) {
                                classTimestamps.put(entry.getKey(),
                                        BuiltAppConstants.SYNC_STORE_DEFAULT_TIMESTAMP);
                            }
                        }
                    }
                    checkForTimeStamp(classTimestamps, queueClasses, null);
                }
            }
        }
    }

    /**
     * Cehck for already present time stamp
     *
     * @param classTimestamps
     * @param queueClasses
     * @param classUidString
     */
    private void checkForTimeStamp(HashMap<String, Object> classTimestamps,
                                   List<String> queueClasses, String classUidString) {
        // The method has two modes. With classUidString null it stores, for each queued class
        // present in classTimestamps, that map's value as the class's last activity. Otherwise it
        // stamps just that class with the current UTC time, which happens after the class reports.
        if (classUidString == null) {
            if (queueClasses != null) {
                if (queueClasses.size() > 0) {
                    for (int i = 0; i < queueClasses.size(); i++) {
                        if (classTimestamps.containsKey(queueClasses.get(i))) {
                            // The installation data class never gets a timestamp row.
                            if (!queueClasses.get(i).equalsIgnoreCase(
                                    "built_io_installation_data")) {
                                String newLastAct = (String) classTimestamps
                                        .get(queueClasses.get(i));
                                String classUid = queueClasses.get(i);
                                String lastAct = dbAdapter.getLastActivity(
                                        application.getApplicationKey(),
                                        classUid);
                                if (lastAct != null) {
                                    // A stored row changes only when the new value is strictly
                                    // later. For example, equal stored and new values leave the
                                    // row as it is.
                                    if (compareDates(lastAct, newLastAct)) {

                                        dbAdapter.updateJson(
                                                application.getApplicationKey(),
                                                classUid, newLastAct);

                                    }
                                } else {
                                    // A class with no row yet gets one holding the new value, with
                                    // no comparison.
                                    dbAdapter.addJSON(
                                            application.getApplicationKey(),
                                            classUid, newLastAct);
                                }

                            }
                        }
                    }
                }
            }

        } else {
            // The pattern's Z gives a numeric offset, which is +0000 in UTC, so the string looks
            // like yyyy-MM-ddTHH:mm:ss+0000.
            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            df.setTimeZone(tz);
            String nowDate = df.format(new Date());

            // Here classTimestamps is lastActivityHashMap, so only classes the server reported are
            // stamped.
            if (classTimestamps.containsKey(classUidString)) {
                if (!classUidString
                        .equalsIgnoreCase("built_io_installation_data")) {

                    String lastAct = dbAdapter.getLastActivity(
                            application.getApplicationKey(), classUidString);
                    if (lastAct != null) {
                        // The class's stored timestamp moves forward to now, so its next sync asks
                        // only for changes after this one.
                        if (compareDates(lastAct, nowDate)) {
                            dbAdapter
                                    .updateJson(application.getApplicationKey(),
                                            classUidString, nowDate);
                        }
                    } else {
                        dbAdapter.addJSON(application.getApplicationKey(),
                                classUidString, nowDate);
                    }
                }
            }
        }
    }

    /**
     * Method to compare two dates with String parameter
     *
     * @param lastTimeStamp
     * @param newTimeStamps
     * @return Boolean value
     */

    private boolean commDates(String lastTimeStamp, String newTimeStamps) {
        boolean bool = true;
        try {
            Calendar lastTimeStamp1 = BuiltUtil.parseDate(lastTimeStamp,
                    TimeZone.getTimeZone("UTC"));
            Calendar newTimeStamp1 = BuiltUtil.parseDate(newTimeStamps,
                    TimeZone.getTimeZone("UTC"));

            if (lastTimeStamp1 != null && newTimeStamp1 != null) {
                if (newTimeStamp1.after(lastTimeStamp1)) {
                    bool = true;
                } else {
                    bool = false;
                }
            } else {
                bool = false;
            }

        } catch (Exception e) {
            RawAppUtils.showLog(TAG,
                    "------getLastActivity-catch|" + e);
            RawAppUtils.errorLog(TAG, e.toString());
        }
        return bool;
    }

    /**
     * Method to compare two dates with String parameter
     *
     * @param lastTimeStamp
     * @param newTimeStamps
     * @return Boolean value
     */

    private boolean compareDates(String lastTimeStamp, String newTimeStamps) {
        // The result is true when both strings parse and the new one is strictly after the old
        // one. It is false when either fails to parse to a Calendar or the new one is not later.
        // An exception leaves the initial true in place.
        boolean bool = true;
        try {
            Calendar lastTimeStamp1 = BuiltUtil.parseDate(lastTimeStamp,
                    TimeZone.getTimeZone("UTC"));
            Calendar newTimeStamp1 = BuiltUtil.parseDate(newTimeStamps,
                    TimeZone.getTimeZone("UTC"));

            if (lastTimeStamp1 != null && newTimeStamp1 != null) {
                if (newTimeStamp1.after(lastTimeStamp1)) {
                    bool = true;
                } else {
                    bool = false;
                }
            } else {
                bool = false;
            }

        } catch (Exception e) {
            RawAppUtils.showLog(TAG,
                    "------getLastActivity-catch|" + e);
            RawAppUtils.errorLog(TAG, e.toString());
        }
        return bool;
    }

    /**
     * Starts fetching every queued class stored in the sync database.
     */
    @Override
    protected Void doInBackground(Void... params) {

        // This runs on a worker thread. It walks the stored class rows rather than the queue, so a
        // queued class is synced only once it has a row, which start adds for new classes.
        final HashMap<String, Object> classTimestamps = dbAdapter
                .getClasses(application.getApplicationKey());

        Set<Entry<String, Object>> set = classTimestamps.entrySet();

        Iterator<Entry<String, Object>> dbHashmapItr = set.iterator();

        while (dbHashmapItr.hasNext()) {
            final String key;
            Map.Entry<String, Object> entry = dbHashmapItr
                    .next();
            key = entry.getKey();
            // Stored classes that are not queued are skipped.
            if (queueClasses.contains(key)) {
                // Each class is announced as Syncing, with no result, before its request is sent.
                sendClassSyncBroadcast(application.getApplicationKey(), key,
                        false, null, null);
                // The class's stored timestamp is the default start point for its delta query.
                final String keyValue = (String) entry.getValue();

                final BuiltQuery query = application.classWithUid(key).query();
                // In paging mode, a count-only request first finds out how many records will come,
                // and pages follow from its callback.
                if (isSkipLimit) {
                    // An explicit utcTime takes precedence over the class's stored timestamp. The
                    // field is left as given, so each class falls back to its own timestamp.
                    String since = (!TextUtils.isEmpty(utcTime)) ? utcTime
                            : keyValue;
                    query.deltaUpdatedAt(since);
                    query.deltaDeletedAt(since);
                    query.includeDrafts();
                    query.includeOwner();
                    // The request asks for counts, and its result is read only for its created,
                    // updated and deleted counts.
                    query.count();
                    query.exec(new QueryResultsCallBack() {
                        @Override
                        public void onCompletion(
                                BuiltConstant.BuiltResponseType responseType,
                                BuiltQueryResult queryresult, BuiltError error) {

                            if (error == null) {
                                // The page target is the largest of the counts, and the deleted
                                // count counts only when a local record exists for the class. For
                                // example, created 30, updated 120 and deleted 200 give 200 with a
                                // local record and 120 without.
                                int count = queryresult.getCreatedCount();
                                if (count < queryresult.getUpdatedCount()) {
                                    count = queryresult.getUpdatedCount();
                                }

                                String jsonDeletedRecord = application.localDatabase
                                        .getJsonObject(
                                                application
                                                        .getApplicationKey(),
                                                query.classUid, query.classUid);

                                if (!TextUtils.isEmpty(jsonDeletedRecord)) {
                                    if (count < queryresult.getDeletedCount()) {
                                        count = queryresult.getDeletedCount();
                                    }
                                }
                                // Pages use a fresh query object, whose skipCount, totalCount and
                                // hitCount advance across the recursive fetchData calls.
                                BuiltQuery pageQuery = application
                                        .classWithUid(key).query();
                                fetchData(pageQuery, key, pageQuery.skipCount,
                                        keyValue, count);

                            } else {
                                // A failed count reports the class as done at app level, which
                                // lowers queueSize, and as failed at class level. No pages are
                                // fetched for it.
                                sendSyncBroadCast(
                                        application.getApplicationKey(),
                                        query.classUid, null, error);
                                sendClassSyncBroadcast(
                                        application.getApplicationKey(),
                                        query.classUid, true, null, error);
                            }
                        }
                    });
                } else {
                    // Without paging, one request fetches everything since the start point. -100
                    // marks no skip, and -1 is a count that is never used.
                    fetchData(query, key, -100, keyValue, -1);
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

    }

    /**
     * This method is used to fetch data from server to sync whole Application
     * ,Class object.
     *
     * @param query
     * @param classUid
     * @param skipCounts
     * @param keyValue
     * @param count
     */
    public void fetchData(final BuiltQuery query, final String classUid,
                          final int skipCounts, final String keyValue, final int count) {

        // An explicit utcTime overrides the class's stored timestamp for each page.
        String since = (!TextUtils.isEmpty(utcTime)) ? utcTime : keyValue;
        query.allDeltaAt(since);
        query.includeDrafts();
        query.includeOwner();

        // A -100 skip becomes 0. Limit is applied only when a page size was set.
        if (isSkipLimit) {
            if (skipCounts != -100) {
                query.skip(skipCounts);
            } else {
                query.skip(0);
            }
            if (limitCount != -100) {
                query.limit(limitCount);
            }
        }
        query.setAsSyncCall();
        query.exec(new QueryResultsCallBack() {
            @Override
            public void onCompletion(
                    BuiltConstant.BuiltResponseType responseType,
                    final BuiltQueryResult queryresult, BuiltError error) {

                if (error == null) {
                    // Local writes run in a second AsyncTask's doInBackground, off the thread that
                    // delivered the query result.
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            ArrayList<BuiltObject> builtObjectsUpdated = (ArrayList<BuiltObject>) queryresult
                                    .updatedAt();
                            if (builtObjectsUpdated != null
                                    && builtObjectsUpdated.size() > 0) {
                                // Updated objects are first deleted locally (isDelete) and then
                                // bulk-inserted (offline), so each one replaces its old local
                                // copy.
                                storeObjectLocal(query, builtObjectsUpdated,
                                        false, false, true);
                                storeObjectLocal(query, builtObjectsUpdated,
                                        true, false, false);
                            }
                            ArrayList<BuiltObject> builtObjectsDeletedAt = (ArrayList<BuiltObject>) queryresult
                                    .deletedAt();
                            if (builtObjectsDeletedAt != null
                                    && builtObjectsDeletedAt.size() > 0) {
                                // Server-deleted objects are removed from local storage.
                                storeObjectLocal(query, builtObjectsDeletedAt,
                                        false, false, true);
                            }
                            return "done";
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            // In paging mode, a page only advances hitCount by limitCount until
                            // hitCount reaches count. The first page to finish at or past count
                            // reports the class, with that page's result alone.
                            if (isSkipLimit) {
                                if (query.hitCount < count) {
                                    query.hitCount += limitCount;

                                } else {
                                    sendSyncBroadCast(
                                            application.getApplicationKey(),
                                            query.classUid, queryresult, null);
                                    sendClassSyncBroadcast(
                                            application.getApplicationKey(),
                                            query.classUid, true, queryresult,
                                            null);
                                }
                            } else {
                                sendSyncBroadCast(
                                        application.getApplicationKey(),
                                        query.classUid, queryresult, null);
                                sendClassSyncBroadcast(
                                        application.getApplicationKey(),
                                        query.classUid, true, queryresult, null);
                            }
                        }
                    }.execute();
                }// response
                else { // Error in response from server then to send broadcast

                    // A failed page reports the class as failed. Because paging continues only
                    // after success, no further pages are requested.
                    sendSyncBroadCast(application.getApplicationKey(),
                            query.classUid, null, error);
                    sendClassSyncBroadcast(application.getApplicationKey(),
                            query.classUid, true, null, error);
                }
                // The next page is requested right away, before this page's local writes finish.
                // If the counters start at zero, with count 120 and limit 50, totalCount goes 50,
                // 100, 150, and requests are made at skip 0, 50, 100 and 150, then stop.
                if (isSkipLimit) {
                    if (error == null) {
                        if (query.totalCount < count) {
                            query.skipCount += limitCount;
                            query.totalCount += limitCount;
                            fetchData(query, classUid, query.skipCount,
                                    keyValue, count);
                        }
                    }
                }
            }
        });
    }

    /**
     * Method to store sync result in Local DB
     *
     * @param query
     * @param builtObjects
     * @param offline
     * @param replace
     * @param isDelete
     */
    public void storeObjectLocal(BuiltQuery query,
                                 ArrayList<BuiltObject> builtObjects, boolean offline, boolean replace,
                                 boolean isDelete) {
        // With offline support off, nothing is stored.
        if (!application.isOfflineSupportEnable) {
            return;
        }
        // A null query, a null list or an empty list is ignored.
        if (query != null) {
            if (builtObjects != null) {
                if (builtObjects.size() > 0) {
                    String classUid = query.classUid;
                    for (int i = 0; i < affectedClass.length(); i++) {
                        String str = affectedClass.optString(i);
                        if (str.equalsIgnoreCase(classUid)) {
                            affectedClass.put(classUid);
                        }
                    }
                    // The flags are checked in order offline, replace, isDelete, and only the first
                    // true one acts, so callers set one flag per call.
                    if (offline) {
                        // This is the offline branch, a bulk insert of the objects.
                        application.localDatabase.bulkInsertHook(
                                application.getApplicationKey(), classUid,
                                builtObjects);
                    } else if (replace) {
                        // This is the replace branch, a bulk replace of the objects.
                        application.localDatabase.replaceBulkHook(
                                application.getApplicationKey(), classUid,
                                builtObjects);
                    } else if (isDelete) {
                        // This is the isDelete branch, which deletes the objects' local copies for
                        // the class.
                        application.localDatabase.bulkDeleteJson(
                                application.getApplicationKey(), classUid,
                                builtObjects, classUid);
                    }
                }
            }
        }
    }

    /**
     * Method to send response in JSON format to call back to client side
     *
     * @param applicationKey
     * @param classUidString
     * @param builtQueryResult
     */
    private void sendSyncBroadCast(String applicationKey,
                                   String classUidString, BuiltQueryResult builtQueryResult,
                                   BuiltError builtError) {
        // Each class report takes one off the count, whether it succeeded or failed. In paging
        // mode each class reports once, on its final page.
        queueSize--;
        if (responseJSON == null) {
            responseJSON = new JSONObject();
        }

        try {
            JSONObject responseDetailJSON = new JSONObject();
            // A class entry holds either the error or its created, updated and deleted objects. A
            // second report for the same uid overwrites the first.
            if (builtError != null) {
                JSONObject errorJSON = setError(builtError.getErrorCode(),
                        builtError.getErrorMessage(), builtError.getErrors());
                responseDetailJSON.put("errors", errorJSON);
            } else {

                JSONArray createdArray = getJSONArray((ArrayList<BuiltObject>) builtQueryResult
                        .createdAt());
                responseDetailJSON.put("created", createdArray);
                JSONArray updatedArray = getJSONArray((ArrayList<BuiltObject>) builtQueryResult
                        .updatedAt());
                responseDetailJSON.put("updated", updatedArray);
                JSONArray deletedArray = getJSONArray((ArrayList<BuiltObject>) builtQueryResult
                        .deletedAt());
                responseDetailJSON.put("deleted", deletedArray);
            }
            responseJSON.put(classUidString, responseDetailJSON);
            // When the last queued class reports, the sync is marked finished and the accumulated
            // responseJSON goes to every app callback.
            if (queueSize == 0) {
                isRunning = false;
                sendAppSyncFinishBroadcast(applicationKey);
            } else if (!isRunning) {
                isRunning = false;
                sendAppSyncFinishBroadcast(applicationKey);
            }
            // The class is stamped with the current time, whether or not it failed.
            if (lastActivityHashMap != null && lastActivityHashMap.size() > 0) {
                checkForTimeStamp(lastActivityHashMap, queueClasses, classUidString);
            }
            // Removing the uid lets a later start queue the same class again. An exception above
            // skips this removal, and it is only logged.
            queueClasses.remove(classUidString);

        } catch (Exception e) {
            RawAppUtils.showLog(TAG, "-------------------sendSyncBroadCast---" + e.toString());
        }
    }

    /**
     * Method to send response in JSON format to call back to client side (When
     * app content sync started)
     */
    private void sendAppSyncStartBroadcast() {
        // A start status carries no result, only the App type and the Syncing status.
        BuiltSyncResult syncResult = new BuiltSyncResult();
        syncResult.setResult(null);
        syncResult.setSyncType(BuiltSyncResult.BuiltSyncType.BuiltSyncTypeApp);
        syncResult
                .setSyncStatus(BuiltSyncResult.BuiltSyncStatus.BuiltSyncStatusSyncing);
        for (BuiltAppSyncCallback callback : appSyncCallback) {
            callback.onCompletion(syncResult);
        }
    }

    /**
     * Method to send response in JSON format to call back to client side (When
     * app content sync finished)
     *
     * @param applicationKey
     */
    private void sendAppSyncFinishBroadcast(String applicationKey) {
        BuiltSyncResult syncResult = new BuiltSyncResult();
        // The result is the whole responseJSON as one string, holding every class reported so far.
        syncResult.setApplicationKey(applicationKey, application.config);
        if (responseJSON.toString() != null) {
            if (responseJSON.toString().getBytes().length > 998000) {
                syncResult.setResult(responseJSON.toString());
            } else {
                syncResult.setResult(responseJSON.toString());
            }
        } else {
            syncResult.setResult(responseJSON.toString());
        }
        syncResult.setSyncType(BuiltSyncResult.BuiltSyncType.BuiltSyncTypeApp);
        syncResult
                .setSyncStatus(BuiltSyncResult.BuiltSyncStatus.BuiltSyncStatusSynced);
        for (BuiltAppSyncCallback callback : appSyncCallback) {
            callback.onCompletion(syncResult);
        }
    }

    /**
     * Method to send response in JSON format to call back to client side (When
     * app content sync queue going in progress)
     */
    private void sendAppSyncProgressBroadcast() {
        // Nothing is sent when no sync is flagged as running.
        if (isRunning) {
            BuiltSyncResult syncResult = new BuiltSyncResult();
            syncResult.setResult(null);
            syncResult
                    .setSyncType(BuiltSyncResult.BuiltSyncType.BuiltSyncTypeApp);
            syncResult
                    .setSyncStatus(BuiltSyncResult.BuiltSyncStatus.BuiltSyncStatusSyncingInProgress);
            for (BuiltAppSyncCallback callback : appSyncCallback) {
                callback.onCompletion(syncResult);
            }
        }
    }

    /**
     * Method to send response in JSON format to call back to client side (When
     * Class object sync process completed or in progress)
     *
     * @param applicationKey
     * @param classUid
     * @param syncStatus
     * @param builtQueryResult
     */
    private void sendClassSyncBroadcast(String applicationKey, String classUid,
                                        boolean syncStatus, BuiltQueryResult builtQueryResult,
                                        BuiltError builtError) {
        // A false syncStatus sends a Syncing class status with no result. A true one sends the
        // final status, either SyncingFailed with the error fields or Synced with {classUid:
        // {created, updated, deleted}}.
        try {
            BuiltSyncResult syncResult = new BuiltSyncResult();
            String result = null;
            syncResult.setClassName(classUid);
            if (syncStatus) {
                JSONObject responseParentJSON = new JSONObject();
                JSONObject responseDetailJSON = new JSONObject();

                if (builtError != null) {
                    JSONObject errorJSON = setError(builtError.getErrorCode(),
                            builtError.getErrorMessage(),
                            builtError.getErrors());
                    responseDetailJSON.put("errors", errorJSON);
                    syncResult
                            .setSyncStatus(BuiltSyncResult.BuiltSyncStatus.BuiltSyncStatusSyncingFailed);
                    syncResult.setResult(result);
                    syncResult.setError(builtError.getErrorCode(), builtError
                            .getErrorMessage(), builtError.getErrors());
                } else {
                    JSONArray createdArray = getJSONArray((ArrayList<BuiltObject>) builtQueryResult
                            .createdAt());
                    responseDetailJSON.put("created", createdArray);
                    JSONArray updatedArray = getJSONArray((ArrayList<BuiltObject>) builtQueryResult
                            .updatedAt());
                    responseDetailJSON.put("updated", updatedArray);
                    JSONArray deletedArray = getJSONArray((ArrayList<BuiltObject>) builtQueryResult
                            .deletedAt());
                    responseDetailJSON.put("deleted", deletedArray);
                    responseParentJSON.put(classUid, responseDetailJSON);
                    syncResult
                            .setSyncStatus(BuiltSyncResult.BuiltSyncStatus.BuiltSyncStatusSynced);
                    syncResult.setApplicationKey(applicationKey,
                            application.config);
                    syncResult.setResult(responseParentJSON.toString());
                }
                syncResult
                        .setSyncType(BuiltSyncResult.BuiltSyncType.BuiltSyncTypeClass);

            } else {
                syncResult
                        .setSyncType(BuiltSyncResult.BuiltSyncType.BuiltSyncTypeClass);
                syncResult
                        .setSyncStatus(BuiltSyncResult.BuiltSyncStatus.BuiltSyncStatusSyncing);
            }
            // Every class callback also gets the BuiltError, which is null on success. An
            // exception while building the result, such as a null query result on the success
            // path, is only logged and no callback runs.
            for (BuiltClassSyncCallback callback : syncCallback) {
                callback.onCompletion(syncResult, builtError);
            }
        } catch (Exception e) {
            RawAppUtils.showLog(TAG,
                    "------------------sendClassSyncBroadcast---" + e.toString());
        }
    }

    /**
     * Method to set error in Json format to add in Json array.
     *
     * @param errorCode
     * @param errorMessage
     *
     */
    protected JSONObject setError(int errorCode, String errorMessage,
                                  HashMap<String, Object> hashMap) {
        // The output looks like {"error_code": 422, "error_message": "...", "errors": {...}}. The
        // message is added only when non-empty, and the errors object only when the map is
        // non-null, as a key-by-key copy.
        JSONObject json = new JSONObject();
        try {
            json.put("error_code", errorCode);
            if (!TextUtils.isEmpty(errorMessage)) {
                json.put("error_message", errorMessage);
            }
            if (hashMap != null) {
                JSONObject errorsJson = new JSONObject();
                for (String key : hashMap.keySet()) {
                    errorsJson.put(key, hashMap.get(key));
                }

                json.put("errors", errorsJson);
            }
        } catch (Exception e) {
            RawAppUtils.showLog(TAG,
                    "------------------setError---" + e.toString());
        }
        return json;
    }

    /**
     * Method to convert BuiltObjects to a JSONArray.
     *
     * @param builtObjects
     * @return JSONArray
     */
    protected JSONArray getJSONArray(ArrayList<BuiltObject> builtObjects) {
        // Each object's toJSON() is added in list order. A null list throws, and the callers'
        // catch blocks log it.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < builtObjects.size(); i++) {
            jsonArray.put(builtObjects.get(i).toJSON());
        }
        return jsonArray;
    }
}
