/*
 * Carries a failure's code, message, per-field errors and origin as mutable fields. Callers fill
 * it through setters, and nothing here checks the values.
 */
package com.vellator.built;

import java.util.HashMap;

/**
 * The error handed to a callback: its code, message, field errors and where it came from.
 */
public class BuiltError {

    /**
     * It is 0 unless set. Built.generateBuiltError fills it through optInt, which also gives 0
     * when "error_code" is absent.
     */
    private int errorCode;
    private String errorMessage;
    /**
     * The map passed in is kept by reference, so later changes to it show through getErrors.
     */
    private HashMap<String, Object> errors;
    private BuiltResponseType responseType;

    /**
     * Distinct from BuiltConstant.BuiltResponseType, which callbacks receive next to the error.
     */
    public static enum BuiltResponseType {
        NETWORK, CACHE, UNKNOWN
    }

    public BuiltError() {
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public HashMap<String, Object> getErrors() {
        return errors;
    }

    public void setErrors(HashMap<String, Object> errors) {
        this.errors = errors;
    }

    public BuiltResponseType getResponseType() {
        return responseType;
    }

    public void setResponseType(BuiltResponseType responseType) {
        this.responseType = responseType;
    }
}
