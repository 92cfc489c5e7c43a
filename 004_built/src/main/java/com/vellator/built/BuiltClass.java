package com.vellator.built;

import android.text.TextUtils;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;
import com.vellator.built.utilities.RawAppUtils;

import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * The BuiltClass allows you to manages classes and their schema on Built.io Backend. To create and manage Built.io Backend
 * classes, you must have classUid.
 * 
 */
public class BuiltClass {

	private static final String TAG = "BuiltClass";
	private String classUid = null;
	private BuiltApplication application;
	protected WeakHashMap<String, Object> headerGroup_local;
    protected WeakHashMap<String, Object> headerGroup_class;
	
	protected BuiltClass(String classUid) {
		// A null classUid stays null; object(), query() and fetchSchema() still run, and
		// fetchSchema then reports "Set class uid first." through the callback.
		this.classUid = classUid != null ? classUid : null;
		headerGroup_class = new WeakHashMap<String, Object>();
		headerGroup_local = new WeakHashMap<String, Object>();
	}
	
	/**
	 * Gets the class UID that uniquely identifies the current class. 
	 *
	 * @return Returns classUid.
	 */
	public String getClassUid() {
		return this.classUid;
	}

	/**
	 * Sets the BuiltApplication object to be used by every other internal components of the SDK.
	 *
	 * @param application The BuiltApplication object.
	 */
	protected void setBuiltApplication(BuiltApplication application){
		this.application = application;
	}

    /**
     * This method is used to set the local headers.
     *
     * @param key   The key of the local header.
     * @param value The value of the local header.
     *
     * @see BuiltClass#removeHeader(String)
     * @see BuiltObject#setHeader(String, String)
     * @see BuiltQuery#setHeader(String, String)
     */
    public void setHeader(String key, String value) {
		if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
			// This clears the key only from the class-level group, never from the local one, so a
			// class header with the same name cannot reach requests built afterwards.
			this.removeHeader(key);
			headerGroup_local.put(key, value);
		}
    }

	/**
	 * This method defines a class header that can be used to remove any class level header that has been already set. 
	 *
	 * @param key   The key of the class header.
	 * 
	 * @see BuiltClass#setHeader(String, String)
	 * @see BuiltObject#setHeader(String, String)
	 * @see BuiltQuery#setHeader(String, String)
	 */
    public void removeHeader(String key) {
		if(headerGroup_class != null && !TextUtils.isEmpty(key) && headerGroup_class.containsKey(key)) {
			headerGroup_class.remove(key);
		}
    }
    
    /**
	 * The object method is used to access or create content that belongs to a specific object.
	 * 
	 * @return The object in BuiltObject object for current class.
	 * 
	 * @see BuiltClass#query()
	 * @see BuiltClass#BuiltClass(String)
	 */
	public BuiltObject object(){
		BuiltObject builtObject = new BuiltObject(classUid);
		// Each BuiltObject gets a fresh merged map from getHeaders, so later header changes on
		// this class do not alter objects already created.
		builtObject.headerGroup_app = getHeaders(this.headerGroup_local);
		builtObject.setBuiltApplication(application);
		builtObject.setBuiltClass(this);
		return builtObject;
	}
	
	/**
	 * The object method is used to access or create content that belongs to a specific object.
	 * 
	 * @param ObjectUid The object uid, you want to access in BuiltObject object for current class.
	 * @return The object in BuiltObject object for current class.
	 * 
	 * @see BuiltClass#query()
	 * @see BuiltClass#BuiltClass(String)
	 */
	public BuiltObject object(String ObjectUid){
		BuiltObject builtObject = new BuiltObject(classUid);
		builtObject.headerGroup_app = getHeaders(this.headerGroup_local);
		builtObject.setUid(ObjectUid);
		builtObject.setBuiltApplication(application);
		builtObject.setBuiltClass(this);
		return builtObject;
	}
	
	
	/**
	 * The query method is used to start a chain, or group of chains, of query conditions for the current class.
	 * 
	 * @return The query in BuiltQuery object for current class.
	 * 
	 * @see BuiltClass#object()
	 */
	public BuiltQuery query(){
		BuiltQuery builtQuery = new BuiltQuery(classUid);
		builtQuery.headerGroup_app = getHeaders(this.headerGroup_local);
		builtQuery.setBuiltApplication(application);
		builtQuery.setBuiltClass(this);
		return builtQuery;
	}

	/**
	 * Retrieves information about this BuiltClass object. This method requests the schema of this class. 
	 *
	 * @param callback  The result of this method returned through a BuiltFetchSchemaCallback object.
	 *
	 * @return This BuiltClass object.
	 * 
	 * @see BuiltFetchSchemaCallback
	 */
	public BuiltClass fetchSchema(BuiltFetchSchemaCallback callback) {
		getClassForUid(callback);
		return this;
	}
	
	/**
	 * Cancels an already set request of Built.io Backend class.
	 * 
	 */
	public void cancelRequest() {
		BuiltAppConstants.cancelledCallController.add(BuiltAppConstants.callController.BUILTCLASS.toString());
		if(Built.requestQueue != null){
			Built.requestQueue.cancelAll(BuiltAppConstants.callController.BUILTCLASS.toString());
		}
	}
	
	/**
	 * Both the empty-uid branch and any exception, such as a null application, report the same
	 * message with UNKNOWN response type, and nothing is reported if the callback is null.
	 */
	private void getClassForUid(BuiltFetchSchemaCallback callBackObject) {
		try {
			
			if (!TextUtils.isEmpty(classUid)) {

				String URL = "/"+application.VERSION+"/classes/" + classUid;
				JSONObject mainJson = new JSONObject();
				
				mainJson.put("_method",
						BuiltAppConstants.RequestMethod.GET.toString());

				new BuiltCallBackgroundTask(BuiltClass.this, application,
						"getClass", URL, this.getHeaders(this.headerGroup_local), mainJson,
						null,
                        BuiltAppConstants.callController.BUILTCLASS.toString(),
                        false,
						BuiltAppConstants.RequestMethod.GET.toString(), callBackObject);
				
				RawAppUtils.methodLog(TAG, BuiltAppConstants.RequestMethod.GET.toString());
				RawAppUtils.urlLog(TAG, URL);
			} else {
				BuiltError error = new BuiltError();
				error.setErrorMessage("Set class uid first.");
				error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
				RawAppUtils.errorLog(TAG, "Set class uid first.");
				
				if(callBackObject != null){
					callBackObject.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
				}
			}
				
		} catch (Exception e) {
			BuiltError error = new BuiltError();
			error.setErrorMessage("Set class uid first.");
			error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
			RawAppUtils.errorLog(TAG, "Set class uid first.");
			
			if(callBackObject != null){
				callBackObject.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
			}
		}
	}

	/**
	 * Builds the request headers from the class-level group plus the given local group. On a key
	 * clash the local value wins, because it is written last.
	 */
	protected WeakHashMap<String, Object> getHeaders(WeakHashMap<String, Object> local_headerGroup){
		WeakHashMap<String, Object> mainHeaderGroup = new WeakHashMap<String, Object>();
		WeakHashMap<String, Object> endHeaderGroup = new WeakHashMap<String, Object>();
		// This rebinds to the live class map rather than copying it, so the put and remove below
		// change headerGroup_class itself.
		mainHeaderGroup = this.headerGroup_class;
		
		// The current user's token is added only when the class map has no access_token yet. Once
		// added it stays for later calls, even if the current user changes.
		if(mainHeaderGroup != null && !mainHeaderGroup.containsKey("access_token")){
			BuiltUser builtUser = application.getCurrentUser();
			if(builtUser != null && builtUser.getAccessToken() != null){
				mainHeaderGroup.put("access_token", builtUser.getAccessToken());
			}
		}
		
		if(local_headerGroup != null){
			
			if(mainHeaderGroup != null && mainHeaderGroup.size() > 0){
				for (Map.Entry<String, Object> entry : mainHeaderGroup.entrySet()) {
		        	
					String key = entry.getKey();
		        	
		        	// A local access_token takes precedence: the class copy is removed for good,
		        	// not only left out of this result.
		        	if(key.equalsIgnoreCase("access_token")){
		        		if(local_headerGroup.containsKey("access_token")){
		        			mainHeaderGroup.remove("access_token");
		        		} else {
		        			endHeaderGroup.put(key, entry.getValue());
						}
		        	} else {
		        		endHeaderGroup.put(key, entry.getValue());
					}
		        	
				}
			}
	
	        for (Map.Entry<String, Object> entry : local_headerGroup.entrySet()) {
				
				String key = entry.getKey();
				
				if(endHeaderGroup.containsKey(key)){
					endHeaderGroup.remove(key);
				}
				
				endHeaderGroup.put(key, entry.getValue());
			}
	        return endHeaderGroup;
		} else {
			// With a null local group the caller gets the class map itself, so changes to it
			// affect this class.
			return mainHeaderGroup;
		}
	}
	
}
