/*
 * Evaluates a JSON query against JSON records already read from the local database and returns the
 * records that pass as an object list. The constructor takes option flags and the after/before
 * created_at bounds from the query. fetchOfflineResults then runs each record through
 * preQueryProcessor and a first queryProcessor pass, then a nested pass that also decides select
 * and the in-query operators, then postQueryProcessor for count, sort, skip, limit, owner,
 * projection and reference expansion. Delta flags and the three delta buckets live in fields
 * filled while records are scanned. count and responseJSON are read afterwards through getCount
 * and getResponseJSON.
 */
package com.vellator.built;

import android.text.TextUtils;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltUtil;
import com.vellator.built.utilities.RawAppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LocalDBResultProcessor {

    /**
     * Gives access to localDatabase and the application key for every lookup made here: owner
     * records, included references, and the foreign classes read by select, dontSelect, inQuery
     * and notInQuery.
     */
    private BuiltApplication application;

    /**
     * Candidate records handed in by the caller. fetchOfflineResults walks them once, and a null
     * array makes that loop throw, which is rethrown as a RuntimeException.
     */
    private JSONObject[] resultObject = null;

    /**
     * jsonMain is the caller's query object itself, which the constructor also writes to.
     * responseJSON is rebuilt on each fetchOfflineResults call and holds the result under the
     * objects key.
     */
    private JSONObject jsonMain = null, responseJSON = null;

    /**
     * Set at the start of each postQueryProcessor call, before skip and limit. With 10 matching
     * records and a limit of 3 it is 10. In delta mode postQueryProcessor runs once per non-empty
     * bucket, so the value left is the size of the last non-empty bucket among created, updated
     * and deleted.
     */
    private int count = 0;

    /**
     * The first four flags are true only when their key is present and reads as true through
     * optBoolean. isIncludeRef needs only the include key to be present, whatever its value.
     */
    private boolean isIncludeDraft = false, isIncludeOwner = false, isCount = false, isIncludeCount = false, isIncludeRef = false;

    /**
     * Per-record results of deltaQueryProcessor, telling fetchOfflineResults which buckets the
     * record just checked goes into. They keep their values between records and are rewritten only
     * for the delta keys the query carries.
     */
    private boolean isCreatedAt = false, isUpdatedAt = false , isDeletedAt = false;

    /**
     * Delta buckets, null until some record passes a delta date check. Once any of them is
     * non-null, valid records are routed into buckets instead of the flat list, and the response
     * takes the three-key delta shape.
     */
    private JSONArray createdAt = null,updatedAt = null,deletedAt = null;

    /**
     * Chooses the comparison queryDetailProcessor performs. select, dontSelect, inQuery and
     * notInQuery are reached only when queryProcessor runs with isNestedQuery set.
     */
    private enum localOperation{ lessThan, greaterThan, lessThanEqualTo, greaterThanEqualTo, notEqualTo, containedIn, notContainedIn, where, existOrNotExist, regex, inQuery, notInQuery, select, dontSelect }

    /**
     * created_at strings of the bounding records, or null when the bound JSON is null or has no
     * created_at. preQueryProcessor ignores a bound that is null or empty.
     */
    protected String afterUidCreateTime,beforeUidCreateTime;

    private static final String TAG = "LocalDBResultProcessor";

    /**
     * Map taken from the query builder, keyed first by application key and then by field key. It
     * gives the class uid that inQuery and notInQuery load their foreign records from.
     */
    private JSONObject offlineInQueryJSON;

    /**
     * builtQuery and jsonMain must be non-null. Dereferencing a null one throws a
     * NullPointerException, which the JSONException catch does not handle, so it escapes the
     * constructor.
     */
    public LocalDBResultProcessor( BuiltApplication application, JSONObject[] resultObjects, JSONObject jsonMain, JSONObject afterUidJSON, JSONObject beforeUidJSON,BuiltQuery builtQuery) {

        try{

            this.application = application;
            resultObject = resultObjects;
            this.jsonMain = jsonMain;
            offlineInQueryJSON = builtQuery.offlineINQUERYJSON;

            isIncludeDraft = this.jsonMain.has(BuiltAppConstants.BUILTQUERY_INCLUDE_DRAFT) && this.jsonMain.optBoolean(BuiltAppConstants.BUILTQUERY_INCLUDE_DRAFT);
            isIncludeOwner = this.jsonMain.has(BuiltAppConstants.BUILTQUERY_INCLUDE_OWNER) && this.jsonMain.optBoolean(BuiltAppConstants.BUILTQUERY_INCLUDE_OWNER);
            isCount = this.jsonMain.has(BuiltAppConstants.BUILTQUERY_OBJECT_COUNT) && this.jsonMain.optBoolean(BuiltAppConstants.BUILTQUERY_OBJECT_COUNT);
            isIncludeCount = this.jsonMain.has(BuiltAppConstants.BUILTQUERY_INCLUDE_COUNT) && this.jsonMain.optBoolean(BuiltAppConstants.BUILTQUERY_INCLUDE_COUNT);
            isIncludeRef = this.jsonMain.has(BuiltAppConstants.BUILTQUERY_INCLUDE);

            // A present but empty created_at is kept as an empty string, which preQueryProcessor
            // then skips through TextUtils.isEmpty.
            afterUidCreateTime = (afterUidJSON == null || !afterUidJSON.has("created_at") || afterUidJSON.optString("created_at") == null) ? null : afterUidJSON.optString("created_at");
            beforeUidCreateTime = (beforeUidJSON == null || !beforeUidJSON.has("created_at") || beforeUidJSON.optString("created_at") == null) ? null :  beforeUidJSON.optString("created_at");

            // Writes an explicit false into the caller's query object when drafts are excluded.
            // After construction the include-draft key is therefore present either way, and
            // jsonMain has at least one key.
            if (!isIncludeDraft) {
                this.jsonMain.put(BuiltAppConstants.BUILTQUERY_INCLUDE_DRAFT, isIncludeDraft);
            }

        }catch (JSONException e){
            // A JSONException is only logged. Flags assigned before it keep their values, and the
            // rest stay at their defaults.
            RawAppUtils.showLog(TAG, "-----------------------------------" + e.toString());
        }

    }

    /**
     * When the query has no keys, every record is kept. Otherwise each record goes through the
     * pre-query and first-pass filters and is placed either in the flat list or in the delta
     * buckets. Both then go through nested operators and the post-query steps. Any exception
     * is thrown on to the caller, which reports the failure.
     */
    public List<Object> fetchOfflineResults() {

        // A fresh array and response are made per call, but the delta buckets and flags are not
        // reset. A second call on the same instance would start with the first call's buckets.
        JSONArray resultJSONArray = new JSONArray();
        responseJSON = new JSONObject();

        try {

            for (JSONObject jsonObject : resultObject) {

                if (jsonMain.length() > 0) {

                    // As a side effect this sets the record's delta flags and may create buckets.
                    // A record it rejects never reaches the query test.
                    boolean isObjectValid = preQueryProcessor(jsonObject, jsonMain);

                    if (isObjectValid && jsonMain.has(BuiltAppConstants.BUILTQUERY_QUERY)) {
                        // First pass with isNestedQuery false. Operator objects start as matching,
                        // and select, dontSelect, inQuery and notInQuery are not evaluated, so
                        // records fail only on the plain operators. $or and $and sub-queries still
                        // run nested.
                        isObjectValid = queryProcessor(jsonObject, jsonMain.optJSONObject(BuiltAppConstants.BUILTQUERY_QUERY), false);
                    }

                    if (isObjectValid) {

                        // Three null buckets means no record has passed a delta check so far.
                        // Example: with a delta date T, the first record created after T makes
                        // deltaQueryProcessor create createdAt, so this record and later valid
                        // ones take the bucket route.
                        if(createdAt == null && updatedAt == null && deletedAt == null){

                            resultJSONArray.put(jsonObject);

                        }else {

                            // The flags were set for this same record in preQueryProcessor, so the
                            // record lands in every bucket whose date check it passed. With the
                            // all-dates delta, a record both created and updated after the date
                            // goes into createdAt and updatedAt.
                            if(isCreatedAt && createdAt != null){
                                createdAt.put(jsonObject);
                            }

                            if(isUpdatedAt && updatedAt != null){
                                updatedAt.put(jsonObject);
                            }

                            if(isDeletedAt && deletedAt != null){
                                deletedAt.put(jsonObject);
                            }

                        }

                    }

                } else {
                    resultJSONArray.put(jsonObject);
                }

            }

            // Second pass over the flat list with nested operators enabled. nestedQueryProcessor
            // returns null for a null or empty array, so an empty flat list becomes null here.
            resultJSONArray = nestedQueryProcessor(resultJSONArray);

            // Buckets get the same second pass. A bucket emptied by it, or never filled, comes
            // back null, which can switch the output below to the flat shape.
            createdAt = nestedQueryProcessor(createdAt);
            updatedAt = nestedQueryProcessor(updatedAt);
            deletedAt = nestedQueryProcessor(deletedAt);

            // Example: buckets were created, but the nested pass removed every record from them.
            // All three are then null, and the response uses the flat shape with an empty or
            // absent list.
            if(createdAt == null && updatedAt == null && deletedAt == null){

                if (resultJSONArray != null && resultJSONArray.length() > 0) {
                    resultJSONArray = postQueryProcessor(resultJSONArray, jsonMain);
                }

                // When resultJSONArray is null, JSONObject.put with a null value removes the key,
                // so the response then has no objects entry.
                responseJSON.put("objects", resultJSONArray);

            }else{

                // Each bucket is sorted, paged and shaped on its own, so skip and limit apply per
                // bucket. An empty or null bucket becomes an empty array, so all three keys are
                // always present.
                createdAt = (createdAt != null && createdAt.length() > 0) ? postQueryProcessor(createdAt, jsonMain) : new JSONArray();
                updatedAt = (updatedAt != null && updatedAt.length() > 0) ? postQueryProcessor(updatedAt, jsonMain) : new JSONArray();
                deletedAt = (deletedAt != null && deletedAt.length() > 0) ? postQueryProcessor(deletedAt, jsonMain) : new JSONArray();

                // In delta mode, objects holds a JSON object of the three bucket arrays instead of
                // a flat array.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(BuiltAppConstants.BUILTQUERY_DELTA_CREATED_AT,createdAt);
                jsonObject.put(BuiltAppConstants.BUILTQUERY_DELTA_UPDATED_AT,updatedAt);
                jsonObject.put(BuiltAppConstants.BUILTQUERY_DELTA_DELETED_AT,deletedAt);

                responseJSON.put("objects",jsonObject);

            }

        } catch (Exception e) {
            // postQueryProcessor catches its own errors, so what arrives here comes from the
            // filtering passes, such as a non-array $or value or a failed in-query lookup. It is
            // logged, then rethrown unchecked with the original as cause.
            RawAppUtils.errorLog(TAG, "----------------" +e.toString());
            throw new RuntimeException(e);
        }

        // The model is built from responseJSON, which also stays in the field for getResponseJSON.
        // Only the model's object list is returned.
        BuiltObjectsModel model = new BuiltObjectsModel(responseJSON, null, false);

        return model.objectList;

    }

    /**
     * Re-runs the whole query with isNestedQuery true, after every record has been scanned. An
     * operator object now starts as non-matching, so a condition whose only inside key is
     * unrecognized fails here although it passed the first pass. Recognized plain operators are
     * simply evaluated again.
     */
    private JSONArray nestedQueryProcessor(JSONArray resultJSONArray){

        // Null and empty input both give null output, never an empty array.
        JSONArray array = (resultJSONArray != null && resultJSONArray.length() > 0) ? resultJSONArray : null;

        JSONArray resultArray = null;

        if(array != null){

            resultArray = new JSONArray();

            for (int i = 0; i < array.length(); i++) {

                boolean isObjectValid = false;

                JSONObject jsonObject = array.optJSONObject(i);

                if (jsonMain.has(BuiltAppConstants.BUILTQUERY_QUERY)) {

                    isObjectValid = queryProcessor(jsonObject, jsonMain.optJSONObject(BuiltAppConstants.BUILTQUERY_QUERY), true);

                    if (isObjectValid) {
                        resultArray.put(jsonObject);
                    }

                } else {
                    resultArray.put(jsonObject);
                }
            }

        }

        return resultArray;

    }


    /**
     * The filters run in this order: after-uid, before-uid, tags, delta, then draft. The after and
     * before bounds return early, while the later filters can only clear isValidObject. A record
     * must therefore pass both tags and delta, and an unpublished record is dropped unless drafts
     * are included.
     */
    private boolean preQueryProcessor(JSONObject jsonObject, JSONObject completeQueryJSON) {

        // Starts true, so a record passes when no tags, delta or draft rule applies to it.
        boolean isValidObject = true;

        // compareDates(bound, record) is true only when the record's created_at is strictly after
        // the bound's. An equal time, or a parse that throws or yields null, drops the record.
        if (!TextUtils.isEmpty(afterUidCreateTime)){

            String compareDate = jsonObject.optString("created_at");

            if (!compareDates(afterUidCreateTime, compareDate)) {
                return false;
            }

        }


        // Keeps only records created strictly before the bound. Unlike the after bound, an
        // exception while parsing or comparing is only logged, and the record is not rejected by
        // this step.
        if (!TextUtils.isEmpty(beforeUidCreateTime)) {

            try {

                String compareDate = jsonObject.optString("created_at");

                Calendar calendar = BuiltUtil.parseDate(beforeUidCreateTime, TimeZone.getDefault());

                Calendar calendar1 = BuiltUtil.parseDate(compareDate, TimeZone.getDefault());

                if (!isBeforeTime(calendar, calendar1)) {
                    return false;
                }

            } catch (Exception e) {
                RawAppUtils.showLog(TAG, "----------------" + e.toString());
            }

        }

        // This branch runs whenever the tags key exists. The value is split on commas without
        // trimming, so the tags "news, tech" give " tech" with a leading space, which will not
        // equal a record tag "tech".
        if (completeQueryJSON.has(BuiltAppConstants.BUILTQUERY_TAGS) && completeQueryJSON.optString(BuiltAppConstants.BUILTQUERY_TAGS) != null) {

            // Once tags are given, the record needs a tags array holding at least one entry equal,
            // ignoring case, to a query tag. A record without that array fails.
            isValidObject = false;

            String[] tags = completeQueryJSON.optString(BuiltAppConstants.BUILTQUERY_TAGS).split(",");

            for (String tag : tags) {

                JSONArray jsonArray = jsonObject.optJSONArray(BuiltAppConstants.BUILTQUERY_TAGS);

                if (jsonArray != null) {

                    for (int j = 0; j < jsonArray.length(); j++) {

                        if (tag.equalsIgnoreCase(jsonArray.optString(j))) {
                            isValidObject = true;
                            break;
                        }

                    }

                }

            }

        }

        // deltaQueryProcessor runs before isValidObject is tested, so it runs even after a tags
        // failure. Such a rejected record can still set flags and create buckets, which switches
        // the response to the delta shape.
        if (completeQueryJSON.has(BuiltAppConstants.BUILTQUERY_DELTA) && completeQueryJSON.optJSONObject(BuiltAppConstants.BUILTQUERY_DELTA) != null) {

            JSONObject deltaJSON = completeQueryJSON.optJSONObject(BuiltAppConstants.BUILTQUERY_DELTA);

            isValidObject = deltaQueryProcessor(jsonObject, deltaJSON) && isValidObject;

        }

        // optBoolean gives false for a missing published key, so a record without it counts as a
        // draft and is dropped unless drafts are included.
        if (!isIncludeDraft && !jsonObject.optBoolean("published")) {
            isValidObject = false;
        }


        return isValidObject;
    }



    /**
     * Works on one array at a time, either the flat list or one bucket. The order is count, sort,
     * skip and limit, then per record: owner, top-level only/except, and reference expansion with
     * reference only/except. An exception is logged and the array is returned as far as it got.
     */
    private JSONArray postQueryProcessor(JSONArray resultObjects,JSONObject completeQueryJSON){

        try{

            count = isCount ? this.resultObject.length : 0;

            // This overwrites the value set on the line above, so the count is the filtered size
            // when count or include-count is set and 0 otherwise.
            count = isCount || isIncludeCount ? resultObjects.length() : 0;

            JSONArray jsonArray = null;

            // Only with a BASE array is this a top-level field list. ONLY and EXCEPT must be JSON
            // objects: otherwise optJSONObject gives null, the has call throws, and the catch
            // returns the array unsorted and unpaged.
            JSONArray onlyArray = (completeQueryJSON.has(BuiltAppConstants.BUILTQUERY_ONLY) &&
                    completeQueryJSON.optJSONObject(BuiltAppConstants.BUILTQUERY_ONLY).has("BASE") &&
                    (completeQueryJSON.optJSONObject(BuiltAppConstants.BUILTQUERY_ONLY).opt("BASE") instanceof JSONArray))
                    ? completeQueryJSON.optJSONObject(BuiltAppConstants.BUILTQUERY_ONLY).optJSONArray("BASE") : null;

            JSONArray exceptArray = (completeQueryJSON.has(BuiltAppConstants.BUILTQUERY_EXCEPT) &&
                    completeQueryJSON.optJSONObject(BuiltAppConstants.BUILTQUERY_EXCEPT).has("BASE") &&
                    (completeQueryJSON.optJSONObject(BuiltAppConstants.BUILTQUERY_EXCEPT).opt("BASE") instanceof JSONArray))
                    ? completeQueryJSON.optJSONObject(BuiltAppConstants.BUILTQUERY_EXCEPT).optJSONArray("BASE") : null;


            // Without a BASE key, the ONLY or EXCEPT object is read as a map from reference field
            // path to key list. With BASE present, that object gives no reference filtering.
            JSONObject onlyRefJSON = (completeQueryJSON.has(BuiltAppConstants.BUILTQUERY_ONLY) &&
                    !completeQueryJSON.optJSONObject(BuiltAppConstants.BUILTQUERY_ONLY).has("BASE")) ? completeQueryJSON.optJSONObject(
                    BuiltAppConstants.BUILTQUERY_ONLY) : null;

            JSONObject exceptRefJSON = (completeQueryJSON.has(BuiltAppConstants.BUILTQUERY_EXCEPT) &&
                    !completeQueryJSON.optJSONObject(BuiltAppConstants.BUILTQUERY_EXCEPT).has("BASE")) ? completeQueryJSON.optJSONObject(
                    BuiltAppConstants.BUILTQUERY_EXCEPT) : null;


            // Sorting works on this list copy and yields a new array. With neither order key, the
            // incoming array is kept as is.
            List<JSONObject> list = new ArrayList<>();

            for (int i = 0; i < resultObjects.length(); i++) {
                list.add(resultObjects.optJSONObject(i));
            }

            // Ascending wins when both order keys are present.
            if (completeQueryJSON.has(BuiltAppConstants.BUILTQUERY_ASCENDING)) {
                resultObjects = ascendingQueryProcessor(list, completeQueryJSON.optString(BuiltAppConstants.BUILTQUERY_ASCENDING));
            } else if (completeQueryJSON.has(BuiltAppConstants.BUILTQUERY_DESCENDING)) {
                resultObjects = descendingQueryProcessor(list, completeQueryJSON.optString(BuiltAppConstants.BUILTQUERY_DESCENDING));
            }

            // Only a positive skip applies. Five records with skip 2 keep indexes 2 to 4, and a
            // skip of 5 or more leaves an empty array.
            if (completeQueryJSON.has(BuiltAppConstants.BUILTQUERY_SKIP) && completeQueryJSON.optInt(BuiltAppConstants.BUILTQUERY_SKIP) > 0) {
                int skipCount = completeQueryJSON.optInt(BuiltAppConstants.BUILTQUERY_SKIP);
                resultObjects = skipQueryProcessor(skipCount, jsonArray, list, resultObjects);
            }

            // Limit applies to what skip left. Three records with limit 2 keep the first two; a
            // limit of zero or less, or one not below the length, changes nothing.
            if (completeQueryJSON.has(BuiltAppConstants.BUILTQUERY_LIMIT) && completeQueryJSON.optInt(BuiltAppConstants.BUILTQUERY_LIMIT) > 0) {
                int limitCount = completeQueryJSON.optInt(BuiltAppConstants.BUILTQUERY_LIMIT);
                resultObjects = limitQueryProcessor(limitCount, jsonArray, list, resultObjects);
            }

            // This local resultObject shadows the field of the same name. A non-object element
            // makes a later call throw, and the catch returns the array with earlier records
            // already changed.
            for (int i = 0; i < resultObjects.length(); i++) {

                JSONObject resultObject = resultObjects.optJSONObject(i);

                // Without include-owner, any embedded _owner is stripped.
                if (!isIncludeOwner && resultObject.has("_owner")) {

                    ((JSONObject) resultObjects.get(i)).remove("_owner");

                }else if (isIncludeOwner){

                    // Only a uid containing blt is looked up. A missing value reads as an empty
                    // string and fails that test.
                    String ownerUid = ((JSONObject) resultObjects.get(i)).optString("app_user_object_uid");

                    if(ownerUid != null && ownerUid.contains("blt")){

                        // The stored owner replaces _owner only when a non-empty record is found
                        // locally; otherwise any existing _owner stays as it is.
                        JSONObject jsonObject = application.localDatabase.getJsonObject(application.getApplicationKey(), ownerUid);

                        if(jsonObject != null && jsonObject.length() > 0){

                            ((JSONObject) resultObjects.get(i)).put("_owner", jsonObject);

                        }

                    }

                }

                // Except runs before only, so a key named in both lists is removed.
                if ((exceptArray != null && exceptArray.length() > 0) || (onlyArray != null && onlyArray.length() > 0)) {

                    if (exceptArray != null && exceptArray.length() > 0) {
                        for (int j = 0; j < exceptArray.length(); j++) {

                            // Except keys are removed by exact name, unlike the only list below,
                            // which ignores case.
                            resultObject.remove(exceptArray.getString(j));

                        }

                    }

                    if (onlyArray != null && onlyArray.length() > 0) {

                        // Example: only ["Title"] on {uid, title, body} keeps title, because names
                        // compare ignoring case. body is dropped, and uid is always kept.
                        Iterator<String> iter = ((JSONObject) resultObjects.get(i)).keys();

                        while (iter.hasNext()) {
                            String key = iter.next();

                            boolean isKeyInOnly = false;

                            for (int j = 0; j < onlyArray.length(); j++) {

                                if (onlyArray.optString(j).equalsIgnoreCase(key)) {
                                    isKeyInOnly = true;
                                    break;
                                }
                            }

                            if (!isKeyInOnly && !key.equals("uid")) {
                                iter.remove();
                                resultObject.remove(key);
                            }
                        }

                    }

                    resultObjects.put(i, resultObject);

                }

                if (isIncludeRef || (exceptRefJSON != null && exceptRefJSON.length() > 0) || (onlyRefJSON != null && onlyRefJSON.length() > 0)) {

                    String completeGroupRef = null;

                    String[] nestedField = null;

                    // This assumes BUILTQUERY_INCLUDE is an array of field paths; without it no
                    // reference is resolved or filtered. A dotted path such as "group.ref" goes
                    // through resolveGroupReference, while a plain name is resolved directly.
                    JSONArray includedArray = isIncludeRef ? completeQueryJSON.optJSONArray(BuiltAppConstants.BUILTQUERY_INCLUDE) : new JSONArray();

                    // Each path is expanded and then at once filtered by the reference only/except
                    // maps. The filters therefore see the records fetched by the expansion rather
                    // than bare uids.
                    for (int j = 0; j < includedArray.length(); j++) {

                        if (includedArray.optString(j).contains(".")) {
                            // The full dotted string is kept for matching reference map keys.
                            // Pattern.quote is needed because split takes a regex, and a bare dot
                            // would match every character.
                            completeGroupRef = includedArray.optString(j);
                            nestedField = includedArray.optString(j).split(Pattern.quote("."));
                        } else {
                            // completeGroupRef is cleared because it otherwise keeps the previous
                            // path's value across iterations.
                            completeGroupRef = null;
                            nestedField = new String[1];
                            nestedField[0] = includedArray.optString(j);
                        }

                        if (completeGroupRef == null) {
                            addIncludeReference(resultObject, nestedField[0]);
                        } else {
                            resolveGroupReference(nestedField, resultObject, false, 0, completeGroupRef, false, null, null);
                        }

                        if (exceptRefJSON != null && exceptRefJSON.length() > 0) {

                            // exceptRefJSON keys are matched against the plain field name or, for
                            // a dotted path, the full path string.
                            exceptReferenceQueryProcessor(exceptRefJSON, completeGroupRef, nestedField, resultObject);

                            resultObjects.put(i, resultObject);

                        }

                        if (onlyRefJSON != null && onlyRefJSON.length() > 0) {

                            onlyReferenceQueryProcessor(onlyRefJSON, completeGroupRef, nestedField, resultObject);

                            resultObjects.put(i, resultObject);

                        }

                    }

                }

            }

        }catch (Exception e){
            RawAppUtils.showLog(TAG, "---------------------------" + e.toString());
        }

        return resultObjects;

    }

    /**
     * jsonArray and list are only reassigned locally, so the caller's variables do not change; the
     * returned array is the whole result. opt keeps elements of any type.
     */
    private JSONArray skipQueryProcessor(int skipCount,JSONArray jsonArray,List<JSONObject> list,JSONArray resultObjects){

        if(skipCount < resultObjects.length()){

            jsonArray = new JSONArray();

            list = new ArrayList<>();

            for(int i = skipCount;i < resultObjects.length();i++){

                jsonArray.put(resultObjects.opt(i));
                list.add(resultObjects.optJSONObject(i));

            }

            resultObjects = jsonArray;

        }else{
            resultObjects = new JSONArray();
        }

        return resultObjects;

    }

    private JSONArray limitQueryProcessor(int limitCount,JSONArray jsonArray,List<JSONObject> list,JSONArray resultObjects){

        // When limitCount is not below the length, the same array object is returned unchanged.
        if(limitCount < resultObjects.length()){

            jsonArray = new JSONArray();

            list = new ArrayList<>();

            for(int i = 0;i < limitCount;i++){
                jsonArray.put(resultObjects.opt(i));
                list.add(resultObjects.optJSONObject(i));
            }

            resultObjects = jsonArray;

        }

        return resultObjects;

    }

    /**
     * Names are matched without regard to case. A plain field applies the only list to each
     * referenced object, or to the single object, while a dotted path is handed to resolveGroupReference.
     */
    private void onlyReferenceQueryProcessor(JSONObject onlyRefJSON,String completeGroupRef,String[] fieldUid,JSONObject resultObject){

        // names() is non-null here because the caller passes only a non-empty object.
        for(int m = 0; m < onlyRefJSON.names().length() ; m++){

            // The map key matches the plain field ignoring case, but referenceAddOrRemove then
            // reads the key list with the exact field name.
            if(completeGroupRef == null && onlyRefJSON.names().optString(m).equalsIgnoreCase(fieldUid[0])){

                // Handles an expanded array of references and a single expanded object. A field
                // still holding a uid string is left untouched.
                if(resultObject.opt(fieldUid[0]) instanceof JSONArray ){

                    JSONArray array = resultObject.optJSONArray(fieldUid[0]);

                    for(int k = 0 ; k < array.length() ; k++){

                        JSONObject object = array.optJSONObject(k);

                        referenceAddOrRemove(object, null, onlyRefJSON, fieldUid[0]);

                    }

                }else if(resultObject.opt(fieldUid[0]) instanceof JSONObject){

                    JSONObject object = resultObject.optJSONObject(fieldUid[0]);

                    referenceAddOrRemove(object, null, onlyRefJSON, fieldUid[0]);

                }
            }else if(completeGroupRef != null && onlyRefJSON.names().optString(m).equalsIgnoreCase(completeGroupRef)){
                // A dotted path matches on its whole string. Passing true puts
                // resolveGroupReference into filter mode, used for only as well as except, with
                // the only map as the last argument.
                resolveGroupReference(fieldUid, resultObject, false, 0, completeGroupRef, true, null, onlyRefJSON);
            }
        }
    }

    /**
     * Same matching as onlyReferenceQueryProcessor, but the except map is passed, so the listed
     * keys are removed from each referenced object instead of kept.
     */
    private void exceptReferenceQueryProcessor(JSONObject exceptRefJSON,String completeGroupRef,String[] fieldUid,JSONObject resultObject){

        for(int m = 0; m < exceptRefJSON.names().length() ; m++){

            if(completeGroupRef == null && exceptRefJSON.names().optString(m).equalsIgnoreCase(fieldUid[0])){

                if(resultObject.opt(fieldUid[0]) instanceof JSONArray ){

                    JSONArray array = resultObject.optJSONArray(fieldUid[0]);

                    for(int k = 0 ; k < array.length() ; k++){

                        JSONObject object = array.optJSONObject(k);

                        referenceAddOrRemove(object, exceptRefJSON, null, fieldUid[0]);

                    }

                }else if(resultObject.opt(fieldUid[0]) instanceof JSONObject){

                    JSONObject object = resultObject.optJSONObject(fieldUid[0]);

                    referenceAddOrRemove(object, exceptRefJSON, null, fieldUid[0]);

                }
            }else if(completeGroupRef != null && exceptRefJSON.names().optString(m).equalsIgnoreCase(completeGroupRef)){
                resolveGroupReference(fieldUid, resultObject, false, 0, completeGroupRef, true, exceptRefJSON, null);
            }
        }

    }

    /**
     * fieldUid is the map key: the field name for a plain reference, or the full dotted path for a
     * grouped one. Callers pass only one of the two maps, and a null map skips its step.
     */
    private void referenceAddOrRemove(JSONObject resultObject,JSONObject exceptRefJSON, JSONObject onlyRefJSON,String fieldUid){

        if(exceptRefJSON != null){

            // With no key list under fieldUid, the object is left unchanged.
            JSONArray array = exceptRefJSON.optJSONArray(fieldUid);

            if(array != null){

                for(int k = 0 ;k < array.length() ; k++){

                    resultObject.remove(array.optString(k));

                }

            }

        }

        if(onlyRefJSON != null){

            JSONArray onlyArray = onlyRefJSON.optJSONArray(fieldUid);

            // Example: only {"author": ["name"]} on a referenced {uid, name, email} keeps uid and
            // name. Names compare exactly here, so "Name" would not keep name.
            ArrayList<String> list = new ArrayList<>();

            for(int k = 0 ; k < onlyArray.length() ; k++){

                list.add(onlyArray.optString(k));

            }

            Iterator<String> iter = resultObject.keys();

            while(iter.hasNext()){

                String key = iter.next();

                if(!list.contains(key) && !key.equals("uid")){

                    iter.remove();

                    resultObject.remove(key);

                }

            }

        }

    }

    /**
     * Every top-level key must match, which makes the conditions an implicit AND. $or needs one
     * matching sub-query and $and needs all of them. Sub-queries run with isNestedQuery set, which
     * enables select, dontSelect, inQuery and notInQuery. A nested operator key that is not
     * recognized leaves isOneQueryMatch unchanged from the previous key.
     */
    private boolean queryProcessor(JSONObject jsonObject, JSONObject queryJSON, boolean isNestedQuery) {

        // Starts true, so an empty query object matches every record.
        boolean isAllQueryMatch = true;

        Iterator<?> keys = queryJSON.keys();

        while (keys.hasNext()) {

            boolean isEachQueryMatch = true;

            // A false on one key is remembered, but the loop still evaluates every remaining key,
            // so nested database lookups run even after a failure.
            String key = (String) keys.next();

            // Only a query value of false against a published record fails here. Every other
            // published condition falls through to the scalar branch and is compared by where,
            // which needs the record to hold the key.
            if (key.equalsIgnoreCase("published") && !queryJSON.optBoolean("published") && jsonObject.optBoolean("published")) {

                isEachQueryMatch = false;

            } else if (key.equalsIgnoreCase(BuiltAppConstants.BUILTQUERY_OR)) {

                // $or starts false and stops at the first matching sub-query, so an empty array
                // fails. Sub-queries always run nested, so select and the in-query operators
                // inside $or or $and are evaluated even in the first pass.
                isEachQueryMatch = false;

                JSONArray orArray = queryJSON.optJSONArray(BuiltAppConstants.BUILTQUERY_OR);

                for (int i = 0; i < orArray.length(); i++) {

                    boolean isOneConditionMatch = queryProcessor(jsonObject, orArray.optJSONObject(i),true);

                    if (isOneConditionMatch) {
                        isEachQueryMatch = true;
                        break;
                    }

                }

            } else if (key.equalsIgnoreCase(BuiltAppConstants.BUILTQUERY_AND)) {

                // $and keeps the key matching for an empty array and stops at the first failing
                // sub-query.
                JSONArray andArray = queryJSON.optJSONArray(BuiltAppConstants.BUILTQUERY_AND);

                for (int i = 0; i < andArray.length(); i++) {

                    boolean isOneConditionMatch = queryProcessor(jsonObject, andArray.optJSONObject(i),true);

                    if (!isOneConditionMatch) {
                        isEachQueryMatch = false;
                        break;
                    }

                }

            } else if (queryJSON.opt(key) instanceof String || queryJSON.opt(key) instanceof Integer || queryJSON.opt(key) instanceof Boolean || queryJSON.opt(key) instanceof Double) {

                isEachQueryMatch = queryDetailProcessor(jsonObject, key, queryJSON, localOperation.where);

            } else if (queryJSON.opt(key) instanceof JSONObject) {

                // The first pass lets the nested operators through; the nested pass decides them.
                boolean isOneQueryMatch = !isNestedQuery;

                // Every recognized inside operator must pass. A field of 30 with GREATER_THAN 18
                // and LESS_THAN 65 passes both, while 70 fails LESS_THAN and so fails the key.
                JSONObject insideJSON = queryJSON.optJSONObject(key);

                Iterator<?> keys1 = insideJSON.keys();

                while (keys1.hasNext()) {

                    String insideKey = (String) keys1.next();

                    if (insideKey.equalsIgnoreCase(BuiltAppConstants.BUILTQUERY_LESS_THAN)) {

                        isOneQueryMatch = queryDetailProcessor(jsonObject, key, insideJSON, localOperation.lessThan);

                    } else if (insideKey.equalsIgnoreCase(BuiltAppConstants.BUILTQUERY_GREATER_THAN)) {

                        isOneQueryMatch = queryDetailProcessor(jsonObject, key, insideJSON, localOperation.greaterThan);

                    } else if (insideKey.equalsIgnoreCase(BuiltAppConstants.BUILTQUERY_LESS_THAN_EQUAL)) {

                        isOneQueryMatch = queryDetailProcessor(jsonObject, key, insideJSON, localOperation.lessThanEqualTo);

                    } else if (insideKey.equalsIgnoreCase(BuiltAppConstants.BUILTQUERY_GREATER_THAN_EQUAL)) {

                        isOneQueryMatch = queryDetailProcessor(jsonObject, key, insideJSON, localOperation.greaterThanEqualTo);

                    } else if (insideKey.equalsIgnoreCase(BuiltAppConstants.BUILTQUERY_NOT_EQUAL_TO)) {

                        isOneQueryMatch = queryDetailProcessor(jsonObject, key, insideJSON, localOperation.notEqualTo);

                    } else if (insideKey.equalsIgnoreCase(BuiltAppConstants.BUILTQUERY_CONTAINS_IN)) {

                        isOneQueryMatch = queryDetailProcessor(jsonObject, key, insideJSON, localOperation.containedIn);

                    } else if (insideKey.equalsIgnoreCase(BuiltAppConstants.BUILTQUERY_NOT_CONTAINS_IN)) {

                        isOneQueryMatch = queryDetailProcessor(jsonObject, key, insideJSON, localOperation.notContainedIn);

                    } else if (insideKey.equalsIgnoreCase(BuiltAppConstants.BUILTQUERY_EXIST)) {

                        isOneQueryMatch = queryDetailProcessor(jsonObject, key, insideJSON, localOperation.existOrNotExist);

                    } else if (insideKey.equalsIgnoreCase(BuiltAppConstants.BUILTQUERY_REGEX)) {

                        isOneQueryMatch = queryDetailProcessor(jsonObject, key, insideJSON, localOperation.regex);

                    } else if (isNestedQuery && insideKey.equalsIgnoreCase(BuiltAppConstants.BUILTQUERY_SELECT)) {

                        isOneQueryMatch = queryDetailProcessor(jsonObject, key, insideJSON, localOperation.select);

                    } else if (isNestedQuery && insideKey.equalsIgnoreCase(BuiltAppConstants.BUILTQUERY_DONTSELECT)) {

                        isOneQueryMatch = queryDetailProcessor(jsonObject, key, insideJSON, localOperation.dontSelect);

                    } else if (isNestedQuery && insideKey.equalsIgnoreCase(BuiltAppConstants.BUILTQUERY_IN_QUERY)) {

                        isOneQueryMatch = queryDetailProcessor(jsonObject, key, insideJSON, localOperation.inQuery);

                    } else if (isNestedQuery && insideKey.equalsIgnoreCase(BuiltAppConstants.BUILTQUERY_NOT_IN_QUERY)) {

                        isOneQueryMatch = queryDetailProcessor(jsonObject, key, insideJSON, localOperation.notInQuery);

                    }

                    // Checked after each inside key, so one failing operator decides the key even
                    // if a later one passes.
                    if (!isOneQueryMatch) {
                        isEachQueryMatch = false;
                    }

                }

            }

            if (!isEachQueryMatch) {
                isAllQueryMatch = false;
            }

        }

        return isAllQueryMatch;

    }

    /**
     * key is the record field. queryJSON is the operator object, except for where, which gets the
     * query level that holds key itself. Record value and operand must share a type, or the branch
     * returns false: a record value "30" as a string fails against an Integer LESS_THAN of 40.
     */
    private boolean queryDetailProcessor(JSONObject jsonObject, String key, JSONObject queryJSON, localOperation operation) {

        switch (operation) {
            case lessThan:
                // Mixed numeric types reach no branch: a record Integer 5 against a Double
                // LESS_THAN 5.5 returns false.
                if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_LESS_THAN) instanceof Integer) && (jsonObject.opt(key) instanceof Integer)) {

                    return ((jsonObject.opt(key) != null && jsonObject.optInt(key) < queryJSON.optInt(BuiltAppConstants.BUILTQUERY_LESS_THAN)));

                } else if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_LESS_THAN) instanceof String) && (jsonObject.opt(key) instanceof String)) {

                    // String operands are always parsed as dates, never compared as text. If
                    // parsing throws or yields null, the result is false.
                    String value = jsonObject.optString(key);
                    String value1 = queryJSON.optString(BuiltAppConstants.BUILTQUERY_LESS_THAN);

                    try {

                        Calendar calendar = BuiltUtil.parseDate(value, TimeZone.getDefault());
                        Calendar calendar1 = BuiltUtil.parseDate(value1, TimeZone.getDefault());

                        // isBeforeTime(query, record) is true when the record's date is strictly
                        // before the query date.
                        return isBeforeTime(calendar1, calendar);

                    } catch (Exception e) {
                        return false;
                    }

                } else if ((jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_LESS_THAN) instanceof Float) && (jsonObject.opt(key) instanceof Float))
                        || ((queryJSON.opt(BuiltAppConstants.BUILTQUERY_LESS_THAN) instanceof Double) && (jsonObject.opt(key) instanceof Double))) {

                    return ((jsonObject.opt(key) != null && jsonObject.optDouble(key) < queryJSON.optDouble(BuiltAppConstants.BUILTQUERY_LESS_THAN)));

                }

                return false;
            case greaterThan:
                // Mirrors lessThan with the direction reversed; the date branch asks whether the
                // record's date is strictly after the operand.
                if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_GREATER_THAN) instanceof Integer) && (jsonObject.opt(key) instanceof Integer)) {

                    return ((jsonObject.opt(key) != null && jsonObject.optInt(key) > queryJSON.optInt(BuiltAppConstants.BUILTQUERY_GREATER_THAN)));

                } else if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_GREATER_THAN) instanceof String) && (jsonObject.opt(key) instanceof String)) {

                    String value = jsonObject.optString(key);
                    String value1 = queryJSON.optString(BuiltAppConstants.BUILTQUERY_GREATER_THAN);

                    try {

                        Calendar calendar = BuiltUtil.parseDate(value, TimeZone.getDefault());
                        Calendar calendar1 = BuiltUtil.parseDate(value1, TimeZone.getDefault());

                        // isAfterTime(query, record) is true when the record's date is strictly
                        // after the query date.
                        return isAfterTime(calendar1, calendar);

                    } catch (Exception e) {
                        return false;
                    }

                } else if ((jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_GREATER_THAN) instanceof Float) && (jsonObject.opt(key) instanceof Float))
                        || ((queryJSON.opt(BuiltAppConstants.BUILTQUERY_GREATER_THAN) instanceof Double) && (jsonObject.opt(key) instanceof Double))) {

                    return ((jsonObject.opt(key) != null && jsonObject.optDouble(key) > queryJSON.optDouble(BuiltAppConstants.BUILTQUERY_GREATER_THAN)));

                }

                return false;
            case lessThanEqualTo:
                // Same type rules as lessThan, with equality allowed.
                if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_LESS_THAN_EQUAL) instanceof Integer) && (jsonObject.opt(key) instanceof Integer)) {

                    return ((jsonObject.opt(key) != null && jsonObject.optInt(key) <= queryJSON.optInt(BuiltAppConstants.BUILTQUERY_LESS_THAN_EQUAL)));

                } else if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_LESS_THAN_EQUAL) instanceof String) && (jsonObject.opt(key) instanceof String)) {

                    String value = jsonObject.optString(key);
                    String value1 = queryJSON.optString(BuiltAppConstants.BUILTQUERY_LESS_THAN_EQUAL);

                    try {

                        Calendar calendar = BuiltUtil.parseDate(value, TimeZone.getDefault());
                        Calendar calendar1 = BuiltUtil.parseDate(value1, TimeZone.getDefault());

                        // isSameTime compares the full Calendar value, not just the calendar day,
                        // so equal means the same instant.
                        return isSameTime(calendar1, calendar) || isBeforeTime(calendar1, calendar);

                    } catch (Exception e) {
                        return false;
                    }

                } else if ((jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_LESS_THAN_EQUAL) instanceof Float) && (jsonObject.opt(key) instanceof Float))
                        || ((queryJSON.opt(BuiltAppConstants.BUILTQUERY_LESS_THAN_EQUAL) instanceof Double) && (jsonObject.opt(key) instanceof Double))) {

                    return ((jsonObject.opt(key) != null && jsonObject.optDouble(key) <= queryJSON.optDouble(BuiltAppConstants.BUILTQUERY_LESS_THAN_EQUAL)));

                }

                return false;
            case greaterThanEqualTo:
                // Same type rules as greaterThan, with equality allowed; for dates, equal means
                // the same instant.
                if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_GREATER_THAN_EQUAL) instanceof Integer) && (jsonObject.opt(key) instanceof Integer)) {

                    return ((jsonObject.opt(key) != null && jsonObject.optInt(key) >= queryJSON.optInt(BuiltAppConstants.BUILTQUERY_GREATER_THAN_EQUAL)));

                } else if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_GREATER_THAN_EQUAL) instanceof String) && (jsonObject.opt(key) instanceof String)) {

                    String value = jsonObject.optString(key);
                    String value1 = queryJSON.optString(BuiltAppConstants.BUILTQUERY_GREATER_THAN_EQUAL);

                    try {

                        Calendar calendar = BuiltUtil.parseDate(value, TimeZone.getDefault());
                        Calendar calendar1 = BuiltUtil.parseDate(value1, TimeZone.getDefault());

                        return isSameTime(calendar1, calendar) || isAfterTime(calendar1, calendar);

                    } catch (Exception e) {
                        return false;
                    }

                } else if ((jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_GREATER_THAN_EQUAL) instanceof Float) && (jsonObject.opt(key) instanceof Float))
                        || ((queryJSON.opt(BuiltAppConstants.BUILTQUERY_GREATER_THAN_EQUAL) instanceof Double) && (jsonObject.opt(key) instanceof Double))) {

                    return ((jsonObject.opt(key) != null && jsonObject.optDouble(key) >= queryJSON.optDouble(BuiltAppConstants.BUILTQUERY_GREATER_THAN_EQUAL)));

                }


                return false;
            // A record without the field fails rather than counting as not equal. Strings compare
            // exactly, so "Tech" is not equal to "tech" here, although where treats them as equal.
            case notEqualTo:
                if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_NOT_EQUAL_TO) instanceof Integer) && (jsonObject.opt(key) instanceof Integer)) {

                    return ((jsonObject.opt(key) != null && jsonObject.optInt(key) != queryJSON.optInt(BuiltAppConstants.BUILTQUERY_NOT_EQUAL_TO)));

                } else if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_NOT_EQUAL_TO) instanceof String) && (jsonObject.opt(key) instanceof String)) {

                    return (jsonObject.has(key) && !jsonObject.optString(key).equals(queryJSON.optString(BuiltAppConstants.BUILTQUERY_NOT_EQUAL_TO)));

                } else if ((jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_NOT_EQUAL_TO) instanceof Float) && (jsonObject.opt(key) instanceof Float))
                        || ((queryJSON.opt(BuiltAppConstants.BUILTQUERY_NOT_EQUAL_TO) instanceof Double) && (jsonObject.opt(key) instanceof Double))) {

                    return ((jsonObject.opt(key) != null && jsonObject.optDouble(key) != queryJSON.optDouble(BuiltAppConstants.BUILTQUERY_NOT_EQUAL_TO)));

                }

                return false;
            // For a scalar field, Integers and Strings are compared with each list entry, Strings
            // case-sensitively. Double and Boolean fields never match. The loop checks every entry
            // instead of stopping at the first match.
            case containedIn:
                if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_CONTAINS_IN) instanceof JSONArray) && !(jsonObject.opt(key) instanceof JSONArray)) {

                    JSONArray containsArray = queryJSON.optJSONArray(BuiltAppConstants.BUILTQUERY_CONTAINS_IN);

                    boolean isOneConditionMatch = false;

                    for (int i = 0; i < containsArray.length(); i++) {

                        boolean isConditionMatch = false;

                        if (containsArray.opt(i) instanceof Integer && jsonObject.opt(key) instanceof Integer) {

                            isConditionMatch = jsonObject.has(key) && (jsonObject.optInt(key) == containsArray.optInt(i));

                        } else if (containsArray.opt(i) instanceof String && jsonObject.opt(key) instanceof String) {

                            isConditionMatch = jsonObject.has(key) && jsonObject.optString(key).equals(containsArray.optString(i));

                        }

                        if (isConditionMatch) {
                            isOneConditionMatch = true;
                        }

                    }

                    return isOneConditionMatch;

                } else if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_CONTAINS_IN) instanceof JSONArray) && (jsonObject.opt(key) instanceof JSONArray)) {

                    // For an array field, each element goes through the scalar branch and one
                    // listed element is enough. tags ["a","b"] with CONTAINS_IN ["b","c"] matches
                    // on "b".
                    JSONArray containsArray = jsonObject.optJSONArray(key);

                    boolean isOneConditionMatch = false;

                    for (int i = 0; i < containsArray.length(); i++) {

                        boolean isConditionMatch = false;

                        Object object = containsArray.opt(i);

                        // The recursive call sees only this element, stored under the same key.
                        JSONObject jsonObject1 = new JSONObject();

                        try {
                            jsonObject1.put(key, object);
                        } catch (Exception e) {
                            RawAppUtils.showLog(TAG, "--------------" + e.toString());
                        }

                        isConditionMatch = queryDetailProcessor(jsonObject1, key, queryJSON, localOperation.containedIn);

                        if (isConditionMatch) {
                            isOneConditionMatch = true;
                        }

                    }

                    return isOneConditionMatch;

                }

                return false;
            // This passes only when no listed value equals the field; for an array field, when
            // none of its elements does.
            case notContainedIn:
                if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_NOT_CONTAINS_IN) instanceof JSONArray) && !(jsonObject.opt(key) instanceof JSONArray)) {

                    JSONArray containsArray = queryJSON.optJSONArray(BuiltAppConstants.BUILTQUERY_NOT_CONTAINS_IN);

                    boolean isOneConditionMatch = false;

                    for (int i = 0; i < containsArray.length(); i++) {

                        boolean isConditionMatch = false;

                        if (containsArray.opt(i) instanceof Integer && jsonObject.opt(key) instanceof Integer) {

                            isConditionMatch = jsonObject.has(key) && (jsonObject.optInt(key) == containsArray.optInt(i));

                        } else if (containsArray.opt(i) instanceof String && jsonObject.opt(key) instanceof String) {

                            isConditionMatch = (jsonObject.has(key) && jsonObject.optString(key).equals(containsArray.optString(i)));

                        }

                        if (isConditionMatch) {
                            isOneConditionMatch = true;
                        }

                    }

                    // The result is negated, so no matching entry means pass; an empty list always
                    // passes a record that has the field.
                    return !isOneConditionMatch;

                } else if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_NOT_CONTAINS_IN) instanceof JSONArray) && (jsonObject.opt(key) instanceof JSONArray)) {

                    JSONArray containsArray = jsonObject.optJSONArray(key);

                    boolean isOneConditionMatch = false;

                    for (int i = 0; i < containsArray.length(); i++) {

                        Object object = containsArray.opt(i);

                        JSONObject jsonObject1 = new JSONObject();

                        try {
                            jsonObject1.put(key, object);
                        } catch (Exception e) {
                            RawAppUtils.showLog(TAG, "--------------" + e.toString());
                        }

                        boolean isConditionMatch = queryDetailProcessor(jsonObject1, key, queryJSON, localOperation.notContainedIn);

                        if (!isConditionMatch) {
                            isOneConditionMatch = true;
                        }

                    }
                    // An empty record array has no element to reject, so it passes. A record
                    // without the field fails at the final return.
                    return !isOneConditionMatch;
                }
                return false;

            // Equality for a plain query value: Integers exactly, Strings ignoring case, Booleans
            // exactly.
            case where:
                if (jsonObject.has(key) && (queryJSON.opt(key) instanceof Integer) && (jsonObject.opt(key) instanceof Integer)) {

                    return (jsonObject.optInt(key) == queryJSON.optInt(key));

                } else if (jsonObject.has(key) && (queryJSON.opt(key) instanceof String) && (jsonObject.opt(key) instanceof String)) {

                    return jsonObject.optString(key).equalsIgnoreCase(queryJSON.optString(key));

                } else if (jsonObject.has(key) && (queryJSON.opt(key) instanceof Boolean) && (jsonObject.opt(key) instanceof Boolean)) {

                    return (jsonObject.optBoolean(key) == queryJSON.optBoolean(key));

                } else if ((jsonObject.has(key) && (queryJSON.opt(key) instanceof Float)) || ((jsonObject.has(key) && queryJSON.opt(key) instanceof Double))) {

                    // For a Float or Double query value, the record is read with optDouble
                    // whatever its type, so an Integer 5 equals 5.0.
                    return (jsonObject.optDouble(key) == queryJSON.optDouble(key));

                } else if (jsonObject.has(key) && (queryJSON.opt(key) instanceof String) && (jsonObject.opt(key) instanceof JSONArray)) {

                    // A String query against an array field matches when any String element equals
                    // it ignoring case: tags ["News","Tech"] match "tech".
                    JSONArray matchArray = jsonObject.optJSONArray(key);

                    for (int i = 0; i < matchArray.length(); i++) {

                        if (matchArray.opt(i) instanceof String && matchArray.optString(i).equalsIgnoreCase(queryJSON.optString(key))) {
                            return true;
                        }

                    }

                }

            // An unmatched where has no return, so it falls into this case. With no Boolean EXIST
            // key at the same level, it breaks to the regex test, and with no regex there it
            // returns false.
            case existOrNotExist:
                if (queryJSON.opt(BuiltAppConstants.BUILTQUERY_EXIST) instanceof Boolean) {

                    // EXIST true needs the key present with a non-null value; JSONObject.NULL is a
                    // non-null object, so an explicit JSON null passes. EXIST false needs the key
                    // absent.
                    boolean isExist = queryJSON.optBoolean(BuiltAppConstants.BUILTQUERY_EXIST);

                    return (isExist) ? (jsonObject.has(key) && jsonObject.opt(key) != null) : !jsonObject.has(key);

                }
                break;

            // Breaks out to the shared regex test after the switch.
            case regex:
                break;

            // Passes when a record of the foreign class class_uid matches the select sub-query and
            // its value under the select key links to this record's field. An empty sub-query
            // considers no foreign record, so the result is false.
            case select:
                if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_SELECT) instanceof JSONObject) && (jsonObject.opt(key) != null)) {

                    boolean isObjectValid = false;

                    JSONObject selectQueryJson = queryJSON.optJSONObject(BuiltAppConstants.BUILTQUERY_SELECT).optJSONObject(BuiltAppConstants.BUILTQUERY_QUERY);

                    String refClassUid = queryJSON.optJSONObject(BuiltAppConstants.BUILTQUERY_SELECT).optString("class_uid");

                    String pickedKey = queryJSON.optJSONObject(BuiltAppConstants.BUILTQUERY_SELECT).optString("key");

                    // getBulkJsonObject is called again for every record tested against this
                    // operator.
                    JSONObject[] resultObjects = application.localDatabase.getBulkJsonObject(application.getApplicationKey(), refClassUid);

                    if (resultObjects != null && resultObjects.length > 0) {

                        for (JSONObject object : resultObjects) {

                            if (selectQueryJson.length() > 0) {

                                boolean isRefPresent = false;

                                // First link form: the record's field is an array containing the
                                // foreign record's picked value. author ["p1","p2"] links to a
                                // matching foreign record whose picked value is "P2", since case
                                // is ignored.
                                if (queryProcessor(object, selectQueryJson,true) && jsonObject.opt(key) instanceof JSONArray) {

                                    JSONArray referenceArray = jsonObject.optJSONArray(key);

                                    for (int i = 0; i < referenceArray.length(); i++) {

                                        if (referenceArray.opt(i) instanceof String && referenceArray.optString(i).equalsIgnoreCase(object.optString(pickedKey))) {

                                            isRefPresent = true;
                                            break;

                                        }

                                    }

                                } else if (queryProcessor(object, selectQueryJson,true) && object.opt(pickedKey) instanceof JSONArray) {

                                    // Second link form: the foreign picked value is an array
                                    // containing the record's scalar field value, compared through
                                    // optString ignoring case.
                                    JSONArray referenceArray = object.optJSONArray(pickedKey);

                                    for (int i = 0; i < referenceArray.length(); i++) {

                                        if (referenceArray.opt(i) instanceof String && referenceArray.optString(i).equalsIgnoreCase(jsonObject.optString(key))) {

                                            isRefPresent = true;
                                            break;

                                        }

                                    }

                                } else if (queryProcessor(object, selectQueryJson,true) && jsonObject.opt(key) instanceof JSONArray && object.opt(pickedKey) instanceof JSONArray) {

                                    JSONArray actualArray = jsonObject.optJSONArray(key);
                                    JSONArray referenceArray = object.optJSONArray(pickedKey);

                                    for (int i = 0; i < actualArray.length(); i++) {
                                        boolean isMatchFound = false;
                                        for (int j = 0; j < referenceArray.length(); j++) {

                                            if (actualArray.opt(i) instanceof String && referenceArray.opt(j) instanceof String && actualArray.optString(i).equalsIgnoreCase(referenceArray.optString(j))) {

                                                isMatchFound = true;
                                                break;

                                            }
                                        }

                                        if (isMatchFound) {
                                            isRefPresent = true;
                                            break;
                                        }

                                    }

                                }

                                if (isRefPresent) {
                                    isObjectValid = true;
                                    break;
                                }

                            }

                        }
                    }

                    return isObjectValid;

                }

            // When a case's guard fails, control falls through the following cases, whose guards
            // look for other operator keys in the same object. With none present, it reaches
            // default and returns false.
            case dontSelect:
                if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_DONTSELECT) instanceof JSONObject) && (jsonObject.opt(key) != null)) {

                    // Starts true and turns false when a foreign record matching the sub-query has
                    // its picked value in this record's array field. A scalar field is never
                    // excluded, and an empty sub-query excludes nothing.
                    boolean isObjectValid = true;

                    JSONObject selectQueryJson = queryJSON.optJSONObject(BuiltAppConstants.BUILTQUERY_DONTSELECT).optJSONObject(
                            BuiltAppConstants.BUILTQUERY_QUERY);

                    String refClassUid = queryJSON.optJSONObject(BuiltAppConstants.BUILTQUERY_DONTSELECT).optString(
                            "class_uid");

                    String pickedKey = queryJSON.optJSONObject(BuiltAppConstants.BUILTQUERY_DONTSELECT).optString(
                            "key");

                    JSONObject[] resultObjects = application.localDatabase.getBulkJsonObject(application.getApplicationKey(), refClassUid);

                    if (resultObjects != null && resultObjects.length > 0) {

                        for (JSONObject object : resultObjects) {

                            if (selectQueryJson.length() > 0) {

                                boolean isRefPresent = true;

                                boolean isValid = queryProcessor(object, selectQueryJson,true);

                                if (isValid && jsonObject.opt(key) instanceof JSONArray) {

                                    JSONArray referenceArray = jsonObject.optJSONArray(key);

                                    for (int i = 0; i < referenceArray.length(); i++) {

                                        if (referenceArray.opt(i) instanceof String && referenceArray.optString(i).equalsIgnoreCase(object.optString(pickedKey))) {

                                            isRefPresent = false;
                                            break;

                                        }

                                    }

                                }

                                if (!isRefPresent) {

                                    isObjectValid = false;
                                    break;

                                }

                            }

                        }

                    }

                    return isObjectValid;

                }
            // The foreign class comes from offlineInQueryJSON under the application key, then this
            // field key. Once a foreign record matches, the field must be an array: for a scalar,
            // optJSONArray returns null and the length call throws, which fetchOfflineResults
            // rethrows.
            case inQuery:
                if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_IN_QUERY) instanceof JSONObject) && (jsonObject.opt(key) != null)) {

                    boolean isObjectValid = false;

                    JSONObject innerQueryJSON = queryJSON.optJSONObject(BuiltAppConstants.BUILTQUERY_IN_QUERY);


                    String refClassUid = offlineInQueryJSON.optJSONObject(application.getApplicationKey()).optString(key);


                    JSONObject[] resultObjects = application.localDatabase.getBulkJsonObject(application.getApplicationKey(), refClassUid);
                    if (resultObjects != null && resultObjects.length > 0) {

                        for (JSONObject object : resultObjects) {
                            if (innerQueryJSON.length() > 0 && queryProcessor(object, innerQueryJSON,true)) {

                                JSONArray jsonArray = jsonObject.optJSONArray(key);
                                // Elements may be uid strings or objects carrying a uid, compared
                                // with the foreign uid ignoring case. ["p1", {"uid":"p2"}] passes
                                // when a matching foreign record has uid "P2".
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    if (jsonArray.opt(i) instanceof String && jsonArray.optString(i).equalsIgnoreCase(object.optString("uid"))) {
                                        isObjectValid = true;
                                        break;
                                    } else if (jsonArray.opt(i) instanceof JSONObject && jsonArray.optJSONObject(i).optString("uid").equalsIgnoreCase(object.optString("uid"))) {
                                        isObjectValid = true;
                                        break;
                                    }
                                }
                            }
                            if (isObjectValid) {
                                break;
                            }

                        }
                    }

                    return isObjectValid;

                }

            case notInQuery:
                if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_NOT_IN_QUERY) instanceof JSONObject) && (jsonObject.opt(key) != null)) {

                    // Mirror of inQuery: one matching foreign uid in the field rejects the record,
                    // while an empty sub-query or no foreign records leaves it accepted.
                    boolean isObjectValid = true;

                    JSONObject innerQueryJSON = queryJSON.optJSONObject(BuiltAppConstants.BUILTQUERY_NOT_IN_QUERY);


                    String refClassUid = offlineInQueryJSON.optJSONObject(application.getApplicationKey()).optString(key);


                    JSONObject[] resultObjects = application.localDatabase.getBulkJsonObject(application.getApplicationKey(), refClassUid);
                    if (resultObjects != null && resultObjects.length > 0) {

                        for (JSONObject object : resultObjects) {
                            if (innerQueryJSON.length() > 0 && queryProcessor(object, innerQueryJSON,true)) {

                                JSONArray jsonArray = jsonObject.optJSONArray(key);
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    if (jsonArray.opt(i) instanceof String && jsonArray.optString(i).equalsIgnoreCase(object.optString("uid"))) {
                                        isObjectValid = false;
                                        break;
                                    } else if (jsonArray.opt(i) instanceof JSONObject && jsonArray.optJSONObject(i).optString("uid").equalsIgnoreCase(object.optString("uid"))) {
                                        isObjectValid = false;
                                        break;
                                    }
                                }
                            }
                            if (!isObjectValid) {
                                break;
                            }

                        }
                    }

                    return isObjectValid;

                }

            // Also reached through the fall-through chain from a select or in-query case whose
            // guard failed.
            default:
                return false;
        }

        // Reached from the where, existOrNotExist and regex cases
        if (jsonObject.has(key) && (queryJSON.opt(BuiltAppConstants.BUILTQUERY_REGEX) instanceof String) && (jsonObject.opt(key) instanceof String)) {

            Pattern r = null;
            Matcher m = null;

            String value = jsonObject.optString(key);
            String pattern = queryJSON.optString(BuiltAppConstants.BUILTQUERY_REGEX);

            // Only the single-letter options i, m and x are honoured, one at a time; any other
            // option string, such as "im", compiles without flags. An invalid pattern throws
            // PatternSyntaxException, which this method does not catch.
            if (queryJSON.has(BuiltAppConstants.BUILTQUERY_REGEX_OPTION) && queryJSON.optString(BuiltAppConstants.BUILTQUERY_REGEX_OPTION).equals("i")) {

                r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);

            } else if (queryJSON.has(BuiltAppConstants.BUILTQUERY_REGEX_OPTION) && queryJSON.optString(BuiltAppConstants.BUILTQUERY_REGEX_OPTION).equals("m")) {

                r = Pattern.compile(pattern, Pattern.MULTILINE);

            } else if (queryJSON.has(BuiltAppConstants.BUILTQUERY_REGEX_OPTION) && queryJSON.optString(BuiltAppConstants.BUILTQUERY_REGEX_OPTION).equals("x")) {

                r = Pattern.compile(pattern, Pattern.COMMENTS);

            } else {
                r = Pattern.compile(pattern);
            }

            m = r.matcher(value);

            // find looks for the pattern anywhere in the value, so "ab" matches "cabin" unless the
            // pattern is anchored.
            return m.find();

        }

        // Also the result when the regex guard fails, including fall-through from where and
        // existOrNotExist.
        return false;
    }




    /**
     * Without the all key, each date key in the delta object is checked against the record field
     * of the same name. Each sets its own flag and creates its bucket on first success. With the
     * all key, one date is checked against all three record fields. The result is true when any
     * flag is true.
     */
    private boolean deltaQueryProcessor(JSONObject jsonObject,JSONObject deltaJSON){

        String compareDate1 = null, compareDate2 = null;

        boolean isCompareSuccess = false;


        if(!deltaJSON.has(BuiltAppConstants.BUILTQUERY_DELTA_ALL)){

            // This runs whenever the delta has the key. If parsing the record's date throws or
            // yields null, compareDates returns false and the flag is cleared.
            if(deltaJSON.has(BuiltAppConstants.BUILTQUERY_DELTA_CREATED_AT) && deltaJSON.optString(BuiltAppConstants.BUILTQUERY_DELTA_CREATED_AT) != null &&
                    jsonObject.optString(BuiltAppConstants.BUILTQUERY_DELTA_CREATED_AT) != null){

                compareDate1 = deltaJSON.optString(BuiltAppConstants.BUILTQUERY_DELTA_CREATED_AT);
                compareDate2 = jsonObject.optString(BuiltAppConstants.BUILTQUERY_DELTA_CREATED_AT);

                isCompareSuccess = compareDates(compareDate1, compareDate2);

                // Rewritten for every record, so the flag always describes the current record for
                // the keys the delta carries.
                isCreatedAt = isCompareSuccess;

                // Created only on the first success, after which the bucket collects records
                // across calls.
                if(isCompareSuccess &&  createdAt == null){
                    createdAt =  new JSONArray();
                }

            }


            if(deltaJSON.has(BuiltAppConstants.BUILTQUERY_DELTA_UPDATED_AT) && deltaJSON.optString(BuiltAppConstants.BUILTQUERY_DELTA_UPDATED_AT) != null &&
                    jsonObject.optString(BuiltAppConstants.BUILTQUERY_DELTA_UPDATED_AT) != null){

                compareDate1 = deltaJSON.optString(BuiltAppConstants.BUILTQUERY_DELTA_UPDATED_AT);
                compareDate2 = jsonObject.optString(BuiltAppConstants.BUILTQUERY_DELTA_UPDATED_AT);

                isCompareSuccess = compareDates(compareDate1,compareDate2);

                isUpdatedAt = isCompareSuccess;

                if(isCompareSuccess && updatedAt == null){
                    updatedAt = new JSONArray();
                }

            }


            if(deltaJSON.has(BuiltAppConstants.BUILTQUERY_DELTA_DELETED_AT) && deltaJSON.optString(BuiltAppConstants.BUILTQUERY_DELTA_DELETED_AT) != null &&
                    jsonObject.optString(BuiltAppConstants.BUILTQUERY_DELTA_DELETED_AT) != null){

                compareDate1 = deltaJSON.optString(BuiltAppConstants.BUILTQUERY_DELTA_DELETED_AT);
                compareDate2 = jsonObject.optString(BuiltAppConstants.BUILTQUERY_DELTA_DELETED_AT);

                isCompareSuccess = compareDates(compareDate1,compareDate2);

                isDeletedAt = isCompareSuccess;

                if(isCompareSuccess && deletedAt == null){
                    deletedAt = new JSONArray();
                }

            }

        }else if(deltaJSON.has(BuiltAppConstants.BUILTQUERY_DELTA_ALL) &&
                deltaJSON.optString(BuiltAppConstants.BUILTQUERY_DELTA_ALL) != null){

            compareDate1 = (deltaJSON.optString(BuiltAppConstants.BUILTQUERY_DELTA_ALL) != null) ? deltaJSON.optString(BuiltAppConstants.BUILTQUERY_DELTA_ALL) : null;

            // Example: with all date T, a record created before T but updated after it sets only
            // isUpdatedAt and goes only into updatedAt.
            isCreatedAt = (jsonObject.optString(BuiltAppConstants.BUILTQUERY_DELTA_CREATED_AT) != null && compareDates(compareDate1,jsonObject.optString(BuiltAppConstants.BUILTQUERY_DELTA_CREATED_AT)));

            isUpdatedAt = (jsonObject.optString(BuiltAppConstants.BUILTQUERY_DELTA_UPDATED_AT) != null && compareDates(compareDate1, jsonObject.optString(BuiltAppConstants.BUILTQUERY_DELTA_UPDATED_AT)));

            isDeletedAt = (jsonObject.optString(BuiltAppConstants.BUILTQUERY_DELTA_DELETED_AT) != null && compareDates(compareDate1, jsonObject.optString(BuiltAppConstants.BUILTQUERY_DELTA_DELETED_AT)));

            isCompareSuccess = (isCreatedAt || isUpdatedAt || isDeletedAt);

            if(isCompareSuccess){

                // In this mode all three buckets are created together on the first success, so
                // later valid records always take the bucket route.
                if(createdAt == null && updatedAt == null && deletedAt == null){
                    createdAt = new JSONArray();
                    updatedAt = new JSONArray();
                    deletedAt = new JSONArray();
                }

            }

        }

        return (isCreatedAt  || isUpdatedAt || isDeletedAt);
    }


    /**
     * True only when the second date is strictly after the first, so equal instants give false.
     * Any exception from parsing or comparing also gives false.
     */
    private boolean compareDates(String compareDate1,String compareDate2){

        try {

            Calendar calendar = BuiltUtil.parseDate(compareDate1, TimeZone.getDefault());

            Calendar calendar1 = BuiltUtil.parseDate(compareDate2, TimeZone.getDefault());

            return isAfterTime(calendar,calendar1);

        } catch (Exception e) {
            return false;
        }

    }


    /**
     * Sorts the list in place and copies it into a new array. Integers compare numerically;
     * Strings compare ignoring case, with a case-sensitive tie-break that puts "Apple" before
     * "apple". Missing, mixed or other-typed values such as Doubles compare as equal. If the sort
     * throws, the list is returned in its current order.
     */
    public JSONArray ascendingQueryProcessor(List<JSONObject> list, final String key) {
        try {
            Collections.sort(list, new Comparator<JSONObject>() {

                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {

                    try {

                        if ((lhs.opt(key) != null && rhs.opt(key) != null) && (lhs.opt(key) instanceof Integer && rhs.opt(key) instanceof Integer)) {

                            return lhs.getInt(key) > rhs.getInt(key) ? 1 : lhs.getInt(key) < rhs.getInt(key) ? -1 : 0;

                        } else if ((lhs.opt(key) != null && rhs.opt(key) != null) && (lhs.opt(key) instanceof String && rhs.opt(key) instanceof String)) {

                            int res = String.CASE_INSENSITIVE_ORDER.compare(lhs.optString(key), rhs.optString(key));
                            return (res != 0) ? res : lhs.optString(key).compareTo(rhs.optString(key));

                        }

                    } catch (JSONException e) {
                        RawAppUtils.showLog(TAG,"----------------------------"+e.toString());
                    }

                    return 0;

                }

            });

            return new JSONArray(list);

        } catch (Exception e) {
            return new JSONArray(list);
        }
    }


    /**
     * Reverse of ascendingQueryProcessor with the same type rules: larger Integers come first, and
     * on a case-insensitive tie "apple" comes before "Apple".
     */
    private JSONArray descendingQueryProcessor(List<JSONObject> list, final String key) {

        try {

            Collections.sort(list, new Comparator<JSONObject>() {

                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    if ((lhs.opt(key) != null && rhs.opt(key) != null) && (lhs.opt(key) instanceof Integer && rhs.opt(key) instanceof Integer)) {
                        try {
                            return lhs.getInt(key) < rhs.getInt(key) ? 1 : lhs.getInt(key) > rhs.getInt(key) ? -1 : 0;
                        } catch (JSONException e) {
                            return 0;
                        }
                    } else if ((lhs.opt(key) != null && rhs.opt(key) != null) && (lhs.opt(key) instanceof String && rhs.opt(key) instanceof String)) {
                        int res = String.CASE_INSENSITIVE_ORDER.compare(rhs.optString(key), lhs.optString(key));
                        return (res != 0) ? res : rhs.optString(key).compareTo(lhs.optString(key));
                    }
                    return 0;

                }
            });

            return new JSONArray(list);

        } catch (Exception e) {
            return new JSONArray(list);
        }
    }



    /**
     * True when cal2 is strictly earlier than cal1. Callers pass the bound or operand first and
     * the record's date second.
     */
    public boolean isBeforeTime(Calendar cal1, Calendar cal2) {

        return cal2.before(cal1);

    }

    /**
     * True when cal2 is strictly later than cal1, with the same argument order as isBeforeTime.
     */
    public static boolean isAfterTime(Calendar cal1, Calendar cal2) {

        return cal2.after(cal1);

    }

    /**
     * Calendar.compareTo compares millisecond time values, so calendars in different time zones
     * are the same when they denote one instant.
     */
    public boolean isSameTime(Calendar cal1, Calendar cal2) {

        int equal = cal2.compareTo(cal1);

        if (equal == 0) {
            return true;
        }

        return false;

    }

    /**
     * This walks a dotted path such as "group.multi.ref". A JSONObject step descends into it, and
     * an array step hands off to resolveGroupMultipleReference. At the last segment the reference is
     * expanded, or filtered when isExceptRef is set.
     */
    public void resolveGroupReference(String[] nestedField, JSONObject jsonObject, boolean isRecursive, int initialPosition, String completeGroupRef, boolean isExceptRef, JSONObject exceptRefJSON, JSONObject onlyRefJSON) {

        // lastJSON and lastArray track the container reached so far, and each segment updates the
        // one it resolves to.
        JSONObject lastJSON = jsonObject;
        JSONArray lastArray = null;

        for (int i = initialPosition; i < nestedField.length; i++) {

            // Only the first segment of a top-level call starts from the record. In a recursive
            // call the loop starts at initialPosition and uses the branches below.
            if (!isRecursive && i == 0 && jsonObject.has(nestedField[i]) && jsonObject.opt(nestedField[i]) instanceof JSONObject) { // group.reference

                lastJSON = jsonObject.optJSONObject(nestedField[i]);

            } else if (!isRecursive && i == 0 && jsonObject.has(nestedField[i]) && jsonObject.opt(nestedField[i]) instanceof JSONArray) { // group_multiple.reference

                lastArray = jsonObject.optJSONArray(nestedField[i]);

            } else if (lastJSON != null && lastJSON.has(nestedField[i]) && lastJSON.opt(nestedField[i]) instanceof JSONObject) {  //group.group.reference

                // An object segment, including an already expanded single reference, is descended
                // into. A last segment holding a uid string or an object is therefore left as it
                // is, with nothing expanded.
                lastJSON = lastJSON.optJSONObject(nestedField[i]);

            } else if (i != nestedField.length - 1 && lastJSON != null && lastJSON.has(nestedField[i]) && lastJSON.opt(nestedField[i]) instanceof JSONArray) { // group.group_multiple.reference

                // An array is kept for later segments only when it is not the last segment.
                lastArray = lastJSON.optJSONArray(nestedField[i]);

            } else if (lastArray != null && i != nestedField.length - 1 && i != 0) { // group_multiple.group_multiple. . . . . . . n

                // Array containers are handed off here, and the loop still continues over the
                // later segments afterwards.
                resolveGroupMultipleReference(lastArray, nestedField[i], nestedField, i, completeGroupRef, isExceptRef, exceptRefJSON, onlyRefJSON);

            } else if (lastJSON != null && i == nestedField.length - 1 && lastJSON.has(nestedField[i]) && lastJSON.opt(nestedField[i]) instanceof JSONArray) {

                // At the last segment, an array of references is filtered in filter mode, each
                // element under the map key completeGroupRef; otherwise it is expanded in place.
                if (isExceptRef) {

                    JSONArray array = lastJSON.optJSONArray(nestedField[i]);

                    for (int l = 0; l < array.length(); l++) {

                        JSONObject object = array.optJSONObject(l);

                        referenceAddOrRemove(object, exceptRefJSON, onlyRefJSON, completeGroupRef);

                    }

                } else {
                    addIncludeReference(lastJSON, nestedField[i]);
                }

            } else if (lastArray != null && i == nestedField.length - 1) {

                // Example: path items.ref on {items: [{ref: ["u1"]}, {ref: ["u2"]}]} stores items
                // as lastArray, reaches this branch for ref, and each element's ref array is
                // expanded by resolveGroupMultipleReference.
                resolveGroupMultipleReference(lastArray, nestedField[i], nestedField, i, completeGroupRef, isExceptRef, exceptRefJSON, onlyRefJSON);

            }

        }

    }

    /**
     * Applies the rest of the path to every object element of lastArray, reading fieldUid from
     * each. An object value is expanded or filtered at the last position, or walked further by
     * resolveGroupReference. An array value recurses with the next segment, or is expanded at the
     * last one. Non-object elements are skipped.
     */
    private void resolveGroupMultipleReference(JSONArray lastArray, String fieldUid, String[] nestedField, int position, String completeGroupRef, boolean isExceptRef, JSONObject exceptRefJSON, JSONObject onlyRefJSON) {

        for (int i = position; i < nestedField.length; i++) {

            for (int j = 0; j < lastArray.length(); j++) {

                if (lastArray.opt(j) instanceof JSONObject) {

                    JSONObject object = lastArray.optJSONObject(j);

                    if (object.has(fieldUid) && object.opt(fieldUid) instanceof JSONObject) {

                        if (nestedField.length - 1 == i && isExceptRef) {

                            JSONArray array = object.optJSONArray(nestedField[i]);

                            if (array != null) {

                                for (int l = 0; l < array.length(); l++) {

                                    if (array.opt(l) instanceof JSONObject) {
                                        JSONObject object1 = array.optJSONObject(l);
                                        referenceAddOrRemove(object1, exceptRefJSON, onlyRefJSON, completeGroupRef);
                                    }
                                }

                            }

                        } else if (nestedField.length - 1 == i && !isExceptRef) {

                            addIncludeReference(object.optJSONObject(fieldUid), nestedField[i]);

                        } else {

                            // With isRecursive true, resolveGroupReference starts at segment i
                            // inside this nested object instead of at the record.
                            resolveGroupReference(nestedField, object.optJSONObject(fieldUid), true, i, completeGroupRef, isExceptRef, exceptRefJSON, onlyRefJSON);

                        }

                    } else if (object.has(fieldUid) && i != nestedField.length - 1 && object.opt(fieldUid) instanceof JSONArray) {

                        JSONArray innerArray = object.optJSONArray(fieldUid);

                        // i + 1 stays in range because this branch requires i to be before the
                        // last segment.
                        resolveGroupMultipleReference(innerArray, nestedField[i + 1], nestedField, i + 1, completeGroupRef, isExceptRef, exceptRefJSON, onlyRefJSON);

                    } else if (object.has(fieldUid) && i == nestedField.length - 1 && object.opt(fieldUid) instanceof JSONArray) {

                        addIncludeReference(object, nestedField[i]);

                    }

                }

            }

        }

    }

    /**
     * Replaces uid references in one field with records fetched locally, keeping the field's
     * shape: an array stays an array, and a single uid or object becomes a single record.
     */
    private void addIncludeReference(JSONObject resultObject, String fieldUid) {

        JSONArray array = new JSONArray();

        // A null record, an absent field, or a field of another type is left unchanged.
        if (resultObject != null && (resultObject.opt(fieldUid) instanceof JSONArray)) {

            JSONArray jsonArray = resultObject.optJSONArray(fieldUid);

            for (int i = 0; i < jsonArray.length(); i++) {

                if (jsonArray.opt(i) instanceof String) {

                    // Entries not found, or found as an empty object whose names() is null, are
                    // dropped. ["u1","u9"] with only u1 stored becomes a one-element array.
                    JSONObject jsonObject = fetchReference(jsonArray.optString(i));
                    if (jsonObject != null && jsonObject.names() != null) {
                        array.put(jsonObject);
                    }

                } else if (jsonArray.opt(i) instanceof JSONObject) {

                    JSONObject jsonObject = jsonArray.optJSONObject(i);


                    // An object element is fetched again by its uid, so an already expanded record
                    // is replaced with the stored copy.
                    jsonObject = fetchReference(jsonObject.optString("uid"));

                    if (jsonObject != null && jsonObject.names() != null) {

                        array.put(jsonObject);
                    }

                }

            }

            try {
                resultObject.put(fieldUid, array);
            } catch (JSONException e) {
                RawAppUtils.showLog(TAG, "--------------------------" + e.toString());
            }

        } else if ((resultObject != null && (resultObject.opt(fieldUid) instanceof String))) {

            String uid = resultObject.optString(fieldUid);

            JSONObject jsonObject = fetchReference(uid);

            try {
                // When the lookup returns null, put with null removes the field from the record.
                resultObject.put(fieldUid, jsonObject);
            } catch (JSONException e) {
                RawAppUtils.showLog(TAG, "--------------------------" + e.toString());
            }

        } else if ((resultObject != null && (resultObject.opt(fieldUid) instanceof JSONObject))) {

            String uid = resultObject.optJSONObject(fieldUid).optString("uid");

            JSONObject jsonObject = fetchReference(uid);

            try {
                resultObject.put(fieldUid, jsonObject);
            } catch (JSONException e) {
                RawAppUtils.showLog(TAG, "--------------------------" + e.toString());
            }
        }

    }

    /**
     * Looks a record up by uid in the local database under the application key. Callers treat a
     * null or empty result as not found.
     */
    private JSONObject fetchReference(String uid) {

        return application.localDatabase.getJsonObject(application.getApplicationKey(), uid);

    }


    /**
     * Null until fetchOfflineResults runs; afterwards it holds the objects entry in flat or delta
     * shape.
     */
    public JSONObject getResponseJSON() {
        return responseJSON;
    }

    /**
     * Stays 0 until postQueryProcessor runs, which happens only for a non-empty result array.
     */
    public int getCount() {
        return count;
    }

}
