package com.vellator.built.utilities;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;

/**
 * Constants and shared state of the SDK: URL schemes, the realtime channel prefix, the keys of a
 * query's JSON and the lists through which requests are cancelled.
 */
public class BuiltAppConstants {

    /**
     * The scheme strings already end in "://", so a host is appended directly, with no separator
     * of its own.
     */
    public static final String URLSCHEMA_HTTP = "http://";
    public static final String URLSCHEMA_HTTPS = "https://";

    /**
     * Prefix of a class's realtime channel, followed by the class uid.
     */
    public static final String SUBSCRIBE_DEFAULT_START = "built.";

    /**
     * Class uid of the roles class.
     */
    public static final String ROLL_CLASSUID = "built_io_application_user_role";

    /**
     * Time from which a class that was never synced is synced.
     */
    public static final String SYNC_STORE_DEFAULT_TIMESTAMP = "1970-01-01T00:00:00.000Z";

    /* Keys of a query's JSON */
    public static final String BUILTQUERY_QUERY = "query";
    /**
     * Each value is the literal key written into a query's JSON. Renaming a constant is harmless,
     * but changing its string changes what is sent.
     */
    public static final String BUILTQUERY_SKIP = "skip";
    public static final String BUILTQUERY_LIMIT = "limit";
    public static final String BUILTQUERY_ASCENDING = "asc";
    public static final String BUILTQUERY_DESCENDING = "desc";
    public static final String BUILTQUERY_OBJECT_COUNT = "count";
    public static final String BUILTQUERY_INCLUDE_COUNT = "include_count";
    public static final String BUILTQUERY_INCLUDE_SCHEMA = "include_schema";
    public static final String BUILTQUERY_INCLUDE_DRAFT = "include_draft";
    public static final String BUILTQUERY_INCLUDE_OWNER = "include_owner";
    public static final String BUILTQUERY_INCLUDE = "include";
    public static final String BUILTQUERY_TAGS = "tags";
    public static final String BUILTQUERY_ONLY = "only";
    public static final String BUILTQUERY_EXCEPT = "except";
    public static final String BUILTQUERY_AFTER_UID = "after_uid";
    public static final String BUILTQUERY_BEFORE_UID = "before_uid";
    public static final String BUILTQUERY_DELTA = "delta";
    public static final String BUILTQUERY_DELTA_ALL = "ALL";
    public static final String BUILTQUERY_DELTA_CREATED_AT = "created_at";
    public static final String BUILTQUERY_DELTA_UPDATED_AT = "updated_at";
    public static final String BUILTQUERY_DELTA_DELETED_AT = "deleted_at";
    public static final String BUILTQUERY_LESS_THAN = "$lt";
    public static final String BUILTQUERY_LESS_THAN_EQUAL = "$lte";
    public static final String BUILTQUERY_GREATER_THAN = "$gt";
    public static final String BUILTQUERY_GREATER_THAN_EQUAL = "$gte";
    public static final String BUILTQUERY_NOT_EQUAL_TO = "$ne";
    public static final String BUILTQUERY_CONTAINS_IN = "$in";
    public static final String BUILTQUERY_NOT_CONTAINS_IN = "$nin";
    public static final String BUILTQUERY_EXIST = "$exists";
    public static final String BUILTQUERY_REGEX = "$regex";
    public static final String BUILTQUERY_REGEX_OPTION = "$options";
    public static final String BUILTQUERY_OR = "$or";
    public static final String BUILTQUERY_AND = "$and";
    public static final String BUILTQUERY_SELECT = "$select";
    public static final String BUILTQUERY_DONTSELECT = "$dont_select";
    public static final String BUILTQUERY_IN_QUERY = "$in_query";
    public static final String BUILTQUERY_NOT_IN_QUERY = "$nin_query";

    /* Shared state */
    public static boolean isNetworkAvailable = true;
    /**
     * These fields are static, so every SDK object in the process reads and writes the same
     * values. Their contents last until the process ends or a caller clears them.
     */
    public static boolean cancelMediaFileUploadNetworkCalls = false;
    /** Each cancelled tag is held once, so the next request with that tag clears it. */
    public static HashSet<String> cancelledCallController = new HashSet<String>();
    public static JSONArray subscribeCallbacks = new JSONArray();
    public static ArrayList<Object> uploadAsyncInstanceList = new ArrayList<Object>();
    public static ArrayList<Object> updateUploadAsyncInstanceList = new ArrayList<Object>();

    /**
     * HTTP methods, with the value of each in Volley's Request.Method.
     */
    public static enum RequestMethod {
        /**
         * The numbers are passed on as method codes. Reordering the constants is harmless, but
         * changing a number changes the method that is sent.
         */
        GET(0), POST(1), PUT(2), DELETE(3);

        private final int value;

        private RequestMethod(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Tags of the requests, by the part that sends them; a tag cancels all requests that carry it.
     */
    public static enum callController {
        BUILTCLOUD, BUILTCLASS, BUILTFILE
    }
}
