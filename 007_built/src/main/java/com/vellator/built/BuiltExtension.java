package com.vellator.built;

import android.text.TextUtils;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltControllers;
import com.vellator.built.utilities.RawAppUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import org.json.JSONObject;

/**
 * This class can be used as function.
 * 
 */
public class BuiltExtension {

	private static final String TAG = "BuiltExtension";

	/**
	 * This method executes cloud logic.
	 * 
	 * @param params
	 *            HashMap<String,Object>
	 * 
	 * @param extensionCallbackObject
	 *            BuiltExtensionCallback object
	 *            <p>
	 *            you will get response/error on {@link BuiltExtensionCallback}
	 *            callback after getting result from server.
	 * 
	 *            <p>
	 *            check structure of {@link #execute(String, BuiltExtensionCallback)}
	 * 
	 */
	public static void execute(String functionName, HashMap<String, Object> params,
			BuiltExtensionCallback extensionCallbackObject) {

		// Any exception while building the request, including a put into the JSON body, is turned
		// into an onRequestFail call instead of propagating.
		try {
			if (!TextUtils.isEmpty(functionName)) {
				JSONObject paramJson = new JSONObject();

				// A null or empty map sends an empty JSON object as the body. Values go into the
				// JSON body unchanged under their map keys.
				if (params != null && params.size() > 0) {
					for (Map.Entry<String, Object> e : params.entrySet()) {
						paramJson.put(e.getKey(), e.getValue());
					}
				}

				// The function name is appended raw to the path, so for a function named "hello"
				// the path ends in "/functions/hello".
				String URL = BuiltAppConstants.URLSCHEMA + BuiltAppConstants.URL + "/" + BuiltAppConstants.VERSION
						+ "/functions/" + functionName;

				RawAppUtils.urlLog(TAG, URL);

				// The request is tagged with the BUILTCLOUD controller name, so cancelRequest()
				// aborts it together with every other pending cloud call.
				new BuiltCallBackgroundTask(BuiltControllers.CLOUDCALL, URL, getHeaders().getAllHeaders(), paramJson,
						null, BuiltAppConstants.callController.BUILTCLOUD.toString(), extensionCallbackObject);
			} else
				throwExeception(extensionCallbackObject, "Set cloud logic id first.");

		} catch (Exception exception) {
			throwExeception(extensionCallbackObject, exception.toString());
		}
	}

	/**
	 * This method executes cloud logic without parameters.
	 * 
	 * @param extensionCallbackObject
	 *            {@link BuiltExtensionCallback} object you will get
	 *            response/error in methods in {@link BuiltExtensionCallback} .
	 *            <p>
	 *            check structure of {@link #execute(String, HashMap, BuiltExtensionCallback)}
	 * 
	 */
	public static void execute(String functionName, BuiltExtensionCallback extensionCallbackObject) {

		// Same as the parameterised overload but always sends an empty JSON body.
		try {
			if (!TextUtils.isEmpty(functionName)) {
				JSONObject paramJson = new JSONObject();

				String URL = BuiltAppConstants.URLSCHEMA + BuiltAppConstants.URL + "/" + BuiltAppConstants.VERSION
						+ "/functions/" + functionName;

				RawAppUtils.urlLog(TAG, URL);

				new BuiltCallBackgroundTask(BuiltControllers.CLOUDCALL, URL, getHeaders().getAllHeaders(), paramJson,
						null, BuiltAppConstants.callController.BUILTCLOUD.toString(), extensionCallbackObject);
			} else
				throwExeception(extensionCallbackObject, "Set cloud logic id first.");

		} catch (Exception exception) {
			throwExeception(extensionCallbackObject, exception.toString());
		}
	}

	/**
	 * To cancel the pending HTTP request on server.
	 * 
	 */
	public static void cancelRequest() {
		// Cancellation covers every pending cloud call, not one request, because it is keyed by
		// the shared BUILTCLOUD controller name.
		BuiltAppConstants.cancelledCallController.add(BuiltAppConstants.callController.BUILTCLOUD.toString());
	}

	/**
	 * This method builds a header group with application_uid and
	 * application_api_key
	 * 
	 * @return {@link HeaderGroup}.
	 */
	private static HeaderGroup getHeaders() {
		// Only the application uid and key are sent; the global Built.headerGroup is not merged in
		// here.
		HeaderGroup mainHeaderGroup = new HeaderGroup();

		mainHeaderGroup.addHeader(new BasicHeader("application_uid", Built.applicationUid));
		mainHeaderGroup.addHeader(new BasicHeader("application_api_key", Built.applicationKey));

		RawAppUtils.headerLog(TAG, mainHeaderGroup.getHeaders("application_uid").toString());
		RawAppUtils.headerLog(TAG, mainHeaderGroup.getHeaders("application_api_key").toString());

		return mainHeaderGroup;
	}

	/**
	 * This method called when request is failed
	 * 
	 * @param extensionCallback
	 * @param exception
	 * 
	 */
	private static void throwExeception(BuiltExtensionCallback extensionCallback, String exception) {
		BuiltError error = new BuiltError();
		error.setErrorMessage(exception);
		error.setResponseType(BuiltError.ResponseType.UNKNOWN);
		RawAppUtils.errorLog(TAG, exception);
		// A null callback means the failure is logged only.
		if (extensionCallback != null)
			extensionCallback.onRequestFail(error);
	}

}
