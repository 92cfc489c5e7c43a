package com.vellator.built;

import android.os.Handler;
import android.os.Looper;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;
import com.vellator.built.utilities.BuiltControllers;
import com.vellator.built.utilities.RawAppUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Sends a request through {@link HttpCustomRequest} and hands the result
 * to the callback.
 */
public class VolleyCustomRequest implements ICustomRequestHTTP {
	private static final String TAG = "VolleyCustomRequest";

	private HttpCustomRequest connection;

	BuiltExtension builtExtension;

	private BuiltError errorObject;

	private String urlToCall;
	private String controller;
	private String cacheFileName;
	private String requestInfo;

	private JSONObject errorJObject;
	private JSONObject requestJSON;

	private WeakHashMap<String, Object> header;
	BuiltApplication builtApplication;
	WeakHashMap<String, Object> requestParameter;

	private BuiltAppConstants.RequestMethod method;
	private ResultCallBack callBackObject;
	private boolean isSocketResponse = false;
	/**
	 * Handler bound to the main looper.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	private JSONObject responseJSON;

	BuiltUser builtUser;

	private INotifyClass notifyClass;

	public VolleyCustomRequest(BuiltExtension builtExtension,
			BuiltApplication builtApplication) {
		this.builtExtension = builtExtension;
		this.builtApplication = builtApplication;
		errorObject = new BuiltError();
	}

	public VolleyCustomRequest(BuiltUser builtUser,
			BuiltApplication builtApplication) {
		this.builtUser = builtUser;
		this.builtApplication = builtApplication;
		notifyClass = builtUser;
		errorObject = new BuiltError();
	}

	public void setParams(Object... objects) {
		RawAppUtils.showLog(TAG, "ParallelTasks------|" + objects[0]
				+ " started");

		// Positions are fixed: 0 URL, 1 controller, 2 headers, 3 cache file name, 4 request info,
		// 6 request JSON, 7 parameters, 8 method, 9 callback; slot 5 is checked but never read.
		// The array must hold at least ten entries or indexing throws before any request is sent.
		urlToCall = (String) objects[0];
		controller = (String) objects[1];
		header = (WeakHashMap<String, Object>) objects[2];
		// Null entries from 3 onward leave the earlier field value in place, so reusing one
		// instance keeps the previous request's values for any slot passed as null.
		if (objects[3] != null) {
			cacheFileName = (String) objects[3];
		}
		if (objects[4] != null) {
			requestInfo = (String) objects[4];
		}
		if (objects[5] != null) {

		}
		if (objects[6] != null) {
			requestJSON = (JSONObject) objects[6];
		}
		if (objects[7] != null) {
			requestParameter = (WeakHashMap<String, Object>) objects[7];
		}

		if (objects[8] != null) {
			method = (BuiltAppConstants.RequestMethod) objects[8];
		}
		if (objects[9] != null) {
			callBackObject = (ResultCallBack) objects[9];
		}
		// The request goes out straight away, so every field has to be set before this call.
		sendRequest();
	}

	@Override
	public void sendRequest() {

		// A new connection is built for each send, with this object as its listener for the finish
		// and fail callbacks.
		connection = new HttpCustomRequest(urlToCall, this);
		connection.setController(controller);
		connection.setHeaders(header);
		connection.setInfo(requestInfo);
		connection.setRequestJSON(requestJSON);
		connection.setRequestParameter(requestParameter);
		connection.setCallBackObject(callBackObject);
		connection.setRequestMethod(method);
		connection.send();

	}

	@Override
	public void onRequestFailed(JSONObject errorJObj, int errorCode,
			ResultCallBack callBackObject) {

		String errorMsg = null;
		HashMap<String, Object> errorsHashMap = null;
		JSONObject errorsJsonObj = null;
		String errorKey = null;

		try {
			errorJObject = errorJObj;
			if (errorJObject != null) {
				// A missing or JSON-null message becomes an empty string, which the fallback
				// further down then replaces.
				if (errorJObject.isNull("error_message")) {
					errorMsg = "";
				} else {
					errorMsg = errorJObject.optString("error_message");
				}
				// The HTTP status passed in is kept when the body has no code or its string form
				// holds a space. Otherwise the body's code replaces it; a non-integer value there
				// throws ClassCastException and lands in the catch.
				if (errorJObject.isNull("error_code")
						|| errorJObject.optString("error_code").contains(" ")) {

				} else {
					errorCode = (Integer) errorJObject.opt("error_code");
				}
				if (!errorJObject.isNull("errors")) {
					errorsHashMap = new HashMap<String, Object>();

					Object opt = errorJObject.opt("errors");

					// An object under "errors" is flattened key by key into the map, while any
					// other value, such as an array or string, is stored whole under the key
					// "errors".
					if (opt instanceof JSONObject) {

						errorsJsonObj = errorJObject.optJSONObject("errors");
						Iterator<String> keys = errorsJsonObj.keys();
						while (keys.hasNext()) {

							errorKey = keys.next();

							Object value = errorsJsonObj.opt(errorKey);

							errorsHashMap.put(errorKey, value);
						}

					} else {
						errorsHashMap.put("errors", errorJObject.get("errors"));
					}
				}
			}
		} catch (Exception e) {
			RawAppUtils.showLog(TAG,
					"------------------catch 210 urlReq---|" + e);

			RawAppUtils.errorLog(TAG, e.toString());
			// A parse failure replaces any message read so far with the exception's text, and a
			// partly filled errors map is still passed on.
			errorMsg = e.getLocalizedMessage();
		}
		// An empty or null message gets the generic text, so the callback never receives a blank
		// message.
		if (errorMsg == null || errorMsg.length() <= 0) {
			errorMsg = "Oops! Something went wrong. Please try again.";
		}

		errorObject.setErrorCode(errorCode);
		errorObject.setErrorMessage(errorMsg);
		errorObject.setErrors(errorsHashMap);
		errorObject.setResponseType(BuiltError.BuiltResponseType.NETWORK);

		// With no callback the failure is only recorded in errorObject and is not reported
		// anywhere.
		if (callBackObject != null) {
			callBackObject.onRequestFail(BuiltConstant.BuiltResponseType.NETWORK, errorObject);
		} 
	}

	@Override
	public void onRequestFinished(HttpCustomRequest connectionObj) {
		// When the connection has no response, the last stored responseJSON stays and is passed
		// on, which may be null or come from an earlier request.
		if (connectionObj.getResponse() != null) {
			responseJSON = connectionObj.getResponse();
		} 
		// Branch choice is case-insensitive on the controller name. Each branch casts the callback
		// to the type its caller is expected to have supplied, and any other controller ends
		// without a callback.
		if (controller.equalsIgnoreCase(BuiltControllers.CLOUDCALL)) {

			if (callBackObject != null) {
				((BuiltExtensionCallback) callBackObject).onRequestFinish(
						BuiltConstant.BuiltResponseType.NETWORK, responseJSON);
			}

		} else if (controller.equalsIgnoreCase(BuiltControllers.SSO_LOGIN)) {
			 
			  // This branch needs the user-based constructor; when the instance was built from an
			  // extension, builtUser is null and this line throws.
			  BuiltSSOModel builtSSOModel =new BuiltSSOModel(responseJSON);
			  builtUser.ssoModel=builtSSOModel;
			  
			if (callBackObject != null) {
				((BuiltFetchTokenCallback) callBackObject).onRequestSuccess(
						BuiltConstant.BuiltResponseType.NETWORK, null);
			}
			
		}else if(controller.equalsIgnoreCase(BuiltControllers.SSO_LOGIN_TOKEN)){
			 
			BuiltApplicationUserModel builtAppModel = new BuiltApplicationUserModel(responseJSON, null,
						null);
			 builtUser.json = builtAppModel.userJsonObject;
	          builtUser.authToken = builtAppModel.authToken;
              builtUser.refreshToken = builtAppModel.refreshToken;
              
                builtUser.userName=builtAppModel.userName;
                builtUser.firstName=builtAppModel.firstName;
                builtUser.lastName=builtAppModel.lastName;
                builtUser.email=builtAppModel.email;
                builtUser.setUserUid(builtAppModel.userUid);
                builtUser.setTags(builtAppModel.tags);
                builtUser.googleAuthData = builtAppModel.googleAuthData;
                
                // Owner and ACL fields are filled only when the response held a user object.
                if (builtAppModel.userJsonObject != null) {
					
						builtUser.json = builtAppModel.userJsonObject;
						builtUser.resultJson = builtAppModel.jsonObject;
						
						BuiltObjectModel objectModel = new BuiltObjectModel(
								builtAppModel.jsonObject, null, false,
								false, true);
						builtUser.ownerEmailId = objectModel.ownerEmailId;
						builtUser.ownerUid = objectModel.ownerUid;
						builtUser.owner = objectModel.ownerMap;
						builtUser.builtACLUserObject = objectModel
								.builtACLInstance;
					
				}
			if (callBackObject != null) {
				
				// The user is told of the new auth token before the caller's callback runs, so the
				// callback sees an updated user.
				notifyClass.getResult(builtAppModel.authToken, connectionObj.getController());
				builtAppModel =null;
				BuiltObjectModel objectModel = null;
				
				((BuiltResultCallBack) callBackObject).onRequestFinish(BuiltConstant.BuiltResponseType.NETWORK);
			}
			}
	}

}
