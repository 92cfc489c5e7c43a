package com.vellator.built;

import com.vellator.built.utilities.BuiltConstant;

/**
 * {@link QueryResultsCallBack} is an abstract class, any one who wants query callbacks must extend this class
 * and override the onCompletion method, which notifies the user with the success or failure of the query execution.
 */
public abstract class QueryResultsCallBack extends ResultCallBack {

    /**
     * This method will be implemented, any user who wishes to receive success and failure
     * callbacks of query execution.
     *
     * @param responseType {@link BuiltConstant.BuiltResponseType}, enum instance with types of response.
     * @param builtQueryObject {@link BuiltQueryResult} object containing the result of query execution,
     *                                 null on failure.
     * @param builtError {@link BuiltError} instance with error code and error message, null on success.
     */
   public abstract void onCompletion(BuiltConstant.BuiltResponseType responseType, BuiltQueryResult builtQueryObject, BuiltError builtError);

    /**
     * Nothing to do once the request ends, so the empty body is enough; subclasses get all their
     * results through onCompletion.
     */
    @Override
    void always() {

    }

    /**
     * Passes a success on with a null error, so onCompletion gets exactly one of the result or the
     * error.
     */
    void onRequestFinish(BuiltConstant.BuiltResponseType responseType, BuiltQueryResult queryResult) {
        onCompletion(responseType, queryResult, null);
    }

    @Override
    void onRequestFail(BuiltConstant.BuiltResponseType responseType, BuiltError error) {
        // Passes a failure on with a null result; callers tell the outcome apart by which argument
        // is non-null.
        onCompletion(responseType, null, error);
    }
}
