package com.vellator.built;

import android.text.TextUtils;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;
import com.vellator.built.utilities.RawAppUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * The function is a self-contained piece of code that executes on demand and is primarily in place to enable developers to delegate all logic to the server.
 * 
 */
public class BuiltExtension {

    private static final String TAG = "BuiltExtension";
    protected BuiltApplication application;
    /**
     * This map is never replaced, so an access_token stored by getHeaders stays for every later
     * execute call on this instance.
     */
    protected WeakHashMap<String, Object> headerGroup_local = new WeakHashMap<String, Object>();

    protected BuiltExtension() {}

    /**
     * Sets the BuiltApplication object to be used by every other internal components of the SDK.
     *
     * @param application The BuiltApplication object.
     */
    protected void setBuiltApplication(BuiltApplication application){
        this.application = application;
    }

    /**
     * Executes built.io backend cloud logic.
     *
     * @param functionName  The name of the function to invoke.
     * @param callback 		The result of this method is returned through the BuiltExtensionCallback object.
     *
     * @see BuiltExtensionCallback
     */
    public void execute(final String functionName, final BuiltExtensionCallback callback) {

        try {

            if (!TextUtils.isEmpty(functionName)) {

                JSONObject mainJson = new JSONObject();

                // functionName is joined into the path as given, for example "/v2/functions/hello"
                // with the default version.
                String URL = "/" + application.VERSION + "/functions/" + functionName;

                RawAppUtils.urlLog(TAG, URL);

                new BuiltCallBackgroundTask("sendCloudCall", application,
                        URL , this.getHeaders(), mainJson, null,
                        BuiltAppConstants.callController.BUILTCLOUD.toString(), BuiltAppConstants.RequestMethod.POST.toString(),callback);

            } else {
                throwExeception(callback, "Set cloud logic id first.");
            }  
        } catch (Exception e) {
            throwExeception (callback,e.toString());
        }
    }

    /**
     * Executes built.io backend cloud logic.
     *
     * @param functionName  The name of the function to invoke.
     * @param body 		The body to define some cloud parameters required by your cloud logic.
     * @param callback 		The result of this method is returned through the BuiltExtensionCallback object.
     */
    public void execute(final String functionName, HashMap<String, Object> body,final BuiltExtensionCallback callback) {

        try {

            if (!TextUtils.isEmpty(functionName)) {

                JSONObject mainJson = new JSONObject();

                // Each body entry becomes a top-level key of the JSON request; a null or empty
                // body sends an empty object.
                if(body != null && body.size() > 0){
                    for (Map.Entry<String, Object> entry : body.entrySet()) {
                        mainJson.put(entry.getKey(), entry.getValue());
                    }
                }

                String URL = "/" + application.VERSION + "/functions/" + functionName;

                new BuiltCallBackgroundTask("sendCloudCall", application,
                        URL, this.getHeaders(), mainJson, null,
                        BuiltAppConstants.callController.BUILTCLOUD.toString(), BuiltAppConstants.RequestMethod.POST.toString(),callback);

                RawAppUtils.urlLog(TAG, URL);

            } else {
                throwExeception(callback, "Set cloud logic id first.");
            }  
        } catch (Exception e) {
            throwExeception (callback,e.toString());
        }
    }

    /**
     * Cancel an already running request.
     * 
     */
    public void cancelRequest() {
        // The BUILTCLOUD tag is recorded as cancelled before queued requests are cancelled, so the
        // tag is marked even when no request queue exists.
        BuiltAppConstants.cancelledCallController.add(BuiltAppConstants.callController.BUILTCLOUD.toString());
        if(Built.requestQueue != null){
            Built.requestQueue.cancelAll(BuiltAppConstants.callController.BUILTCLOUD.toString());
        }
    }

    private WeakHashMap<String, Object> getHeaders(){
        // This rebinds to headerGroup_local rather than copying it, so the token put below
        // persists in it.
        WeakHashMap<String, Object> mainHeaderGroup = this.headerGroup_local;

        if(mainHeaderGroup != null && !mainHeaderGroup.containsKey("access_token")){
            BuiltUser builtUser = application.getCurrentUser();
            if(builtUser != null && builtUser.getAccessToken() != null){
                mainHeaderGroup.put("access_token",builtUser.getAccessToken());    
            }
        }
        return mainHeaderGroup;
    }

    /**
     * Reports the message as an UNKNOWN failure and logs it. Nothing is reported when the callback
     * is null.
     */
    private void throwExeception(final BuiltExtensionCallback callback, String e){
        BuiltError error = new BuiltError();
        error.setErrorMessage(e);
        error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
        RawAppUtils.errorLog(TAG, e);

        if (callback!=null) {
            callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
        }
    }
}
