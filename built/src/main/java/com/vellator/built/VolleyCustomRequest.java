/*
 * Runs one HTTP call through HttpCustomRequest and turns its outcome into callbacks for either a
 * user or an extension. setParams unpacks a positional argument array into fields and at once
 * calls sendRequest, which copies those fields onto a new HttpCustomRequest that reports back
 * through onRequestFailed or onRequestFinished. Failures are folded into the instance's BuiltError
 * with a fallback message. On success the controller string picks the callback type to cast to
 * and, on the SSO paths, which BuiltUser fields to fill.
 */
package com.vellator.built;

import android.os.Handler;
import android.os.Looper;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;
import com.vellator.built.utilities.RawAppUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class VolleyCustomRequest implements ICustomRequestHTTP {

    private final static String TAG = "VolleyCustomRequest";

    private String                      urlToCall;
    private String                      controller;
    private WeakHashMap<String, Object> header;
    private String                      cacheFileName;
    private String                      requestInfo;
    /**
     * Only one of extMethod and method is passed on: extMethod when builtRequest is set, method
     * otherwise.
     */
    private BuiltExtension.RequestMethod extMethod;
    private BuiltExtension.NotificationBuilder builtRequest;
    private BuiltAppConstants.RequestMethod method;
    private ResultCallBack         callBackObject;
    private BuiltError                  errorObject;
    private HttpCustomRequest           connection;
    private JSONObject requestJSON    = null;
    private JSONObject responseJSON   = null;
    private JSONObject errorJObject   = null;
    WeakHashMap<String, Object> requestParameter = null;
    BuiltApplication builtApplication;
    BuiltUser builtUser;
    BuiltExtension builtExtension;
    /**
     * Set only by the user constructor; read in the SSOLoginToken branch of onRequestFinished.
     */
    private INotifyClass notifyClass;
    private boolean isSocketResponse = false;

    // Hold a handler in UI thread
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The user is also kept as notifyClass, so it is told the auth token after an SSOLoginToken
     * call.
     */
    public VolleyCustomRequest(BuiltUser user,
                               BuiltApplication application) {
        this.builtUser = user;
        this.builtApplication = application;
        this.notifyClass = user;

        // Created once per instance and reused by each failure, so later failures overwrite
        // earlier values.
        errorObject = new BuiltError();
    }
    public VolleyCustomRequest(BuiltExtension extension,
                               BuiltApplication application) {
        this.builtExtension = extension;
        this.builtApplication = application;

        errorObject = new BuiltError();
    }

    /**
     * Slots are read by position and at least ten are needed: 0 url, 1 controller, 2 header, 3
     * cache file name, 4 info, 5 NotificationBuilder, 6 body JSON, 7 parameters, 8 request method,
     * 9 callback. Slots 0 to 2 are always assigned; a null in slots 3 to 9 leaves that field's
     * earlier value in place.
     */
    public void setParams(Object... obj) {
        RawAppUtils.showLog(TAG,"ParallelTasks------|" + obj[0] + " started");
        this.urlToCall = (String) obj[0];
        this.controller = (String) obj[1];
        this.header = (WeakHashMap<String, Object>) obj[2];
        if(obj[3] != null) this.cacheFileName = (String) obj[3];
        if(obj[4] != null) this.requestInfo = (String) obj[4];
        if(obj[5] != null) this.builtRequest = (BuiltExtension.NotificationBuilder) obj[5];
        if(obj[6] != null) this.requestJSON = (JSONObject) obj[6];
        if(obj[7] != null) this.requestParameter = (WeakHashMap<String, Object>) obj[7];
        // Slot 8 is tested against both enum types, so only the field whose type matches is
        // replaced.
        if(obj[8] != null && obj[8] instanceof BuiltAppConstants.RequestMethod) this.method = (BuiltAppConstants.RequestMethod) obj[8];
        if(obj[8] != null && obj[8] instanceof BuiltExtension.RequestMethod) this.extMethod = (BuiltExtension.RequestMethod) obj[8];
        if(obj[9] != null) this.callBackObject = (ResultCallBack) obj[9];
        sendRequest();
    }

    @Override
    public void sendRequest() {
        // A fresh connection is built for each send, and this instance is passed as its listener
        // for the finish and fail calls.
        this.connection = new HttpCustomRequest(this.urlToCall, this);
        connection.setController(this.controller);
        connection.setHeaders(this.header);
        connection.setInfo(this.requestInfo);
        // A NotificationBuilder takes priority: its own body and parameters replace requestJSON
        // and requestParameter.
        if(builtRequest != null){
            connection.setRequestJSON(builtRequest.getRequestJSON());
            connection.setRequestParameter(builtRequest.getRequestParameter());
            connection.setRequestMethod(this.extMethod);
        }else{
            connection.setRequestJSON(this.requestJSON);
            connection.setRequestParameter(this.requestParameter);
            connection.setRequestMethod(this.method);
        }
        connection.setCallBackObject(callBackObject);
        this.connection.send();
    }

    /**
     * Example: status 404 with body {"error_message":"Not found","error_code":141} gives code 141
     * and message "Not found".
     */
    @Override
    public void onRequestFailed(JSONObject error_object, int status_code, ResultCallBack callback) {

        String error_message = null;
        int error_code = status_code;
        HashMap<String, Object> error_json = null;
        Iterator<String> iterator = null;
        JSONObject error_json_obj = null;

        try {
            this.errorJObject = error_object;

            if (this.errorJObject != null) {

                // A missing or JSON-null error_message becomes empty, which the fallback below
                // then replaces.
                error_message = !this.errorJObject.isNull("error_message") ? this.errorJObject
                        .optString("error_message") : "";

                // The body's error_code is used only when present, its text holds no space and it
                // reads as a number.
                if(!this.errorJObject.isNull("error_code") && !errorJObject.optString("error_code").contains(" ")){
                    // optInt falls back to status_code when the text is not numeric, so "abc" with
                    // status 500 keeps 500, and "1 2" is skipped by the space test above.
                    error_code = !this.errorJObject.isNull("error_code") ? this.errorJObject
                            .optInt("error_code", status_code) : status_code;
                }

                // An errors object is flattened, so {"email":["taken"]} maps email to ["taken"];
                // any other value, such as an array, is stored under the single key "errors".
                if (!this.errorJObject.isNull("errors")) {
                    error_json = new HashMap<String, Object>();
                    if (this.errorJObject.opt("errors") instanceof JSONObject) {
                        error_json_obj = this.errorJObject.optJSONObject("errors");
                        iterator = error_json_obj.keys();
                        while (iterator.hasNext()) {
                            String currentDynamicKey = iterator.next();
                            Object currentDynamicValue = error_json_obj.opt(currentDynamicKey);
                            error_json.put(currentDynamicKey, currentDynamicValue);
                        }
                    } else {
                        error_json.put("errors", this.errorJObject.get("errors"));
                    }

                }
            }

        } catch (Exception e) {
            // Any error code or entries already read are kept; only the message is replaced by the
            // exception's.
            RawAppUtils.showLog(TAG, "------------------catch 210 urlReq---|" + e);
            RawAppUtils.errorLog(TAG, e.toString());
            error_message = e.getLocalizedMessage();
        }

        // Covers both a missing message and an empty one.
        if (error_message == null || error_message.length() <= 0) {
            error_message = "Oops! Something went wrong. Please try again.";
        }

        this.errorObject.setErrorCode(error_code);
        this.errorObject.setErrorMessage(error_message);
        this.errorObject.setErrors(error_json);
        this.errorObject.setResponseType(BuiltError.BuiltResponseType.NETWORK);

        // Uses the callback passed in, not callBackObject.
        if (callback != null) {
            callback.onRequestFail(BuiltConstant.BuiltResponseType.NETWORK, this.errorObject);
        }

    }

    @Override
    public void onRequestFinished(HttpCustomRequest connection) {

        // With a null response, responseJSON keeps its previous value, which is null for a first
        // call.
        if (connection.getResponse() != null) {
            this.responseJSON = connection.getResponse();
        }

        // Controller names match case-insensitively; any other controller gets no callback. Here
        // callBackObject must be a BuiltExtensionCallback for the cast to succeed.
        if(controller.equalsIgnoreCase("sendCloudCall")){
            if (this.callBackObject != null) {

                ((BuiltExtensionCallback) this.callBackObject).onRequestFinish(
                        BuiltConstant.BuiltResponseType.NETWORK, this.responseJSON);
            }
        }else if(controller.equalsIgnoreCase("SSOLogin")){

            // Uses builtUser, which only the user constructor sets; the callback gets no data,
            // only the NETWORK type.
            builtUser.ssoModel = new BuiltSSOModel(this.responseJSON);

            if (callBackObject != null) {

                ((BuiltFetchTokenCallback) this.callBackObject).onRequestSuccess(
                        BuiltConstant.BuiltResponseType.NETWORK, null);
            }
        }else if(controller.equalsIgnoreCase("SSOLoginToken")){
            // Maps the token response onto the user's profile and token fields.
            BuiltApplicationUserModel appUserModel = new BuiltApplicationUserModel(
                    responseJSON, null, null);

            builtUser.json = appUserModel.userJsonObject;
            builtUser.authToken = appUserModel.authToken;
            builtUser.refreshToken = appUserModel.refreshToken;
            builtUser.userName = appUserModel.userName;
            builtUser.firstName = appUserModel.firstName;
            builtUser.lastName = appUserModel.lastName;
            builtUser.email = appUserModel.email;
            builtUser.setUserUid(appUserModel.userUid);
            builtUser.setTags(appUserModel.tags);
            builtUser.googleAuthData = appUserModel.googleAuthData;

            // Owner and ACL fields change only when the response holds user JSON; otherwise they
            // keep their earlier values.
            if (appUserModel.userJsonObject != null) {
                builtUser.json = appUserModel.userJsonObject;
                builtUser.resultJson = appUserModel.jsonObject;
                BuiltObjectModel builtObjectModel = new BuiltObjectModel(
                        appUserModel.jsonObject, null, false, false, true);


                builtUser.ownerEmailId = builtObjectModel.ownerEmailId;
                builtUser.ownerUid = builtObjectModel.ownerUid;
                builtUser.owner = builtObjectModel.ownerMap;
                builtUser.builtACLUserObject = builtObjectModel.builtACLInstance;

            }

            if (this.callBackObject != null) {

                // notifyClass gets the token and controller name before the callback, and only
                // when a callback exists.
                notifyClass.getResult(appUserModel.authToken, connection.getController());

                ((BuiltResultCallBack) this.callBackObject).onRequestFinish(
                        BuiltConstant.BuiltResponseType.NETWORK);
            }
        }
    }
}
