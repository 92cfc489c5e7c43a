package com.vellator.built;

import java.util.List;

import org.json.JSONObject;

/**
 * Callback for local database work; success gives the records, the operation code and the entry.
 */
interface IOfflineDBCallback {

	void onSuccess(List<Object> records, int Operation, JSONObject entry);

	void onFailure(String errorMsg, BuiltError.BuiltResponseType type);
}
