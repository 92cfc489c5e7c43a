package com.vellator.built;

import java.util.List;

import org.json.JSONObject;

/**
 * Callback for local database work; success gives the records, their count and the response.
 */
interface IOfflineDBCallback {

	void onSuccess(List<Object> records, int count, JSONObject responseJSON);

	void onFailure(String errorMsg, BuiltError.BuiltResponseType type);
}
