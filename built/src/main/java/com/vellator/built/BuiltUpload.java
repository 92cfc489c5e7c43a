package com.vellator.built;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;
import com.vellator.built.utilities.RawAppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represent interaction with bulit.io Media File object and also
 * fetch media file objects from built.io
 *
 * @see INotifyUploadDone
 */
public class BuiltUpload implements INotifyUploadDone {

    private static final String TAG = "BuiltUpload";

    /**
     * hold the uid of media file upload parameter.
     */
    protected String uploadUid = null;

    /**
     * hold the content type of media file upload parameter.
     */
    protected String contentType = null;

    /**
     * hold the file size of media file upload parameter.
     */
    protected String fileSize = null;
    
    /**
     * hold the file name of media file upload parameter.
     */
    protected String fileName = null;

    /**
     * hold the upload url of media file upload parameter.
     */
    protected String uploadUrl = null;

    /**
     * hold the media file path of media file upload parameters.
     */
    protected String mediaFilePath = null;

    /**
     * hold the JSONArray which contains list of tag.
     */
    protected JSONArray tagsArray = null;

    /**
     * hold the object of {@link BuiltACL}.
     */
    protected BuiltACL builtACLUserObject = null;

    HashMap<String, Object> downloadAddition = new HashMap<String, Object>();

    AjaxCallback<File> ajaxFileCallback = null;

    AjaxCallback<Bitmap> ajaxImageCallback = null;

    protected WeakHashMap<String, Object> headerGroup_app;

    protected WeakHashMap<String, Object> headerGroup_local;

    protected String applicationKey_local;
    private String applicationUid_local;
    private String URL;
    /**
     * hold the JSONObject of main.
     */
    private JSONObject mainJson;
    /**
     * hold the errorFilterName of main.
     */
    private String errorFilterName = null;
    /**
     * hold the errorMesage of main.
     */
    private String errorMesage = null;
    /**
     * hold the boolean if json is proper.
     */
    private boolean isJsonProper = true;


    private boolean isCallForUpload = false;
    /**
     * hold the boolean if fetch call is called.
     */
    private boolean isCallToFetch = false;
    /**
     * hold the boolean if download call is called.
     */
    private boolean isCallToDownload = false;

    /**
     * hold the count of {@link BuiltUpload}.
     */
    private int totalUploadCount = 0, counter = 0;


    /*********************************
     * Listener Variable ********
     *********************************/

    /**
     * hold the callback of {@link BuiltResultCallBack}.
     */
    private BuiltResultCallBack builtUploadResultCallback;

    /**
     * hold the object of JSONObject.
     */
    protected JSONObject json = null;
    protected int totalCount = 0;
    protected int count = 0;

    /**
     * hold the instance of Built Application.
     */
    BuiltApplication application = null;

    protected BuiltUpload() {
        headerGroup_app = new WeakHashMap<String, Object>();
        headerGroup_local = new WeakHashMap<String, Object>();
        mainJson = new JSONObject();
    }

    protected void setBuiltApplication(BuiltApplication builtApplication) {
        application = builtApplication;
    }
    
    /**
     * This method is used to configure file object with given json object.
     *
     * @param builtFileObjectJSON json in which Built file Object information store.
     * @return Object of current {@link BuiltUpload}.
     * @see JSONObject
     */
    public BuiltUpload configure(JSONObject builtFileObjectJSON) {
    	UploadedFileModel fileModel = null;
    	// The presence of an "upload" key selects how UploadedFileModel reads the JSON, through
    	// its second argument.
    	if (builtFileObjectJSON.has("upload")) {
    		fileModel = new UploadedFileModel(builtFileObjectJSON, false);
		}
    	else {
    		fileModel = new UploadedFileModel(builtFileObjectJSON, true);
		}
        contentType = fileModel.contentType;
        fileSize = fileModel.fileSize;
        uploadUrl = fileModel.uploadUrl;
        fileName = fileModel.fileName;
        json = fileModel.json;
        uploadUid = fileModel.uploadedUid;
        // setTags appends, so configuring an object that already has tags keeps the old ones and
        // adds the new ones.
        setTags(fileModel.tags);
        return this;
    }

    /**
     * This method is used to configure application object with given application key and application uid.
     *
     */
    protected void setApplication(String applicationKey, String applicationUid) {
        // These values become local headers, so every later request from this object carries them.
        applicationKey_local = applicationKey;
        applicationUid_local = applicationUid;
        setHeader("application_uid", applicationUid_local);
        setHeader("application_api_key", applicationKey_local);
    }
    public void setHeader(String key, String value) {
        // An empty key or value is ignored. To drop a header, use removeHeader.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            removeHeader(key);
            headerGroup_local.put(key, value);

        }
    }

    public void removeHeader(String key) {
        if (headerGroup_local != null) {
            if (!TextUtils.isEmpty(key) && headerGroup_local.containsKey(key)) {
                headerGroup_local.remove(key);
            }
        }
    }
    /**
     * Set the uid of network call and it is helpful in fetching exact media file in fetch method.
     *
     * @param uid the uid of network call.
     */
    protected void setUid(String uid) {
        // An empty uid is ignored and the previous uid stays in place.
        if (!TextUtils.isEmpty(uid)) {
            uploadUid = uid;
        }
    }

    /*********************************
     * Definition of Media File Upload Method ********
     **********************************/
    public void setFile(String strMediaFile){
    	// An empty path is ignored and the earlier path, if any, is kept.
    	if (!TextUtils.isEmpty(strMediaFile)) {
            mediaFilePath = strMediaFile;
        }		
	}
    /**
     * This method is used to add the tag to the media file upload call.
     *
     * @param tags String array that contains either single or multiple tags.
     * @return object of {@link BuiltUpload} containing new tags.
     */
    public BuiltUpload setTags(String[] tags) {
        // Tags build up across calls until save or fetch replaces the array.
        if (tagsArray == null) {
            tagsArray = new JSONArray();
        }
        if (tags != null) {
            for (String tag : tags) {
                tagsArray.put(tag);
            }
        }
        return this;
    }

    /**
     * This method returns the String array which contains the list of
     * tag that is associated with {@link BuiltUpload}.
     *
     * @return the tags array associated with object of {@link BuiltUpload}.
     */
    public String[] getTags() {
        // With no tags, this returns an empty array, never null.
        if (tagsArray != null) {
            String[] tags = new String[tagsArray.length()];
            for (int count = 0; count < tags.length; count++) {
                tags[count] = tagsArray.optString(count);
            }
            return tags;
        }
        return new String[0];
    }

    /*********************************
     * Definition of Getter Method ********
     *********************************/


    public String getUploadUid() {
        return uploadUid;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getFileName() {
        return fileName;
    }
    
    public String getUploadUrl() {
        return uploadUrl;
    }


    public BuiltACL getACL() {
        // Reads the ACL from the JSON set by configure or a fetch, or null before either. It does
        // not return the value passed to setACL.
        return json != null ? BuiltACL.setAcl(json.optJSONObject("ACL")) : null;
    }

    /**
     * This method sets the ACL object in Media File.
     *
     * @param builtACL ACL reference.
     * @return Reference of {@link BuiltUpload}.
     */
    public BuiltUpload setACL(BuiltACL builtACL) {
        this.builtACLUserObject = builtACL;
        return this;
    }
    
    /*********************************
     * Definition of Query Filter Method ********
     *********************************/


    /**
     * This method is used to instruct the query to skip documents in
     * response.
     *
     * @param skip number defines number of documents to skip in query
     *             response.
     * @return reference to object of {@link BuiltUpload} class.
     */
    public BuiltUpload skip(int skip) {
        // A failure here does not throw. It marks the query JSON as invalid, and the next
        // fetchAll, fetchImages or fetchVideos reports it.
        try {
            mainJson.put("skip", skip);
        } catch (Exception e) {
        	throwExeceptionWithMessage("skip", e);
        }
        return this;
    }

    /**
     * This method is used to instruct the query to limits the number
     * documents in response.
     *
     * @param limit defines the number of documents in response.
     * @return reference to object of {@link BuiltUpload} class.
     */
    public BuiltUpload limit(int limit) {
        try {
            mainJson.put("limit", limit);
        } catch (Exception e) {
        	throwExeceptionWithMessage("limit", e);
        }
        return this;
    }

    /**
     * This method is used to include the count of fetch objects in the response.
     *
     * @return object of {@link BuiltUpload} containing include count parameter in JSON.
     */
    public BuiltUpload includeCount() {
        try {
            // Sent as a boolean, while count() below sends the string "true".
            mainJson.put("include_count", true);
        } catch (Exception e) {
        	throwExeceptionWithMessage("includeCount", e);
        }
        return this;
    }

    /**
     * This method is used to count the total number of fetched objects associated from the class.
     * and include count parameter store in JSON.
     *
     * @return object of {@link BuiltUpload} containing count parameter in JSON.
     */
    public BuiltUpload count() {
        try {
            // Sent as the string "true", not a boolean.
            mainJson.put("count", "true");
        } catch (Exception e) {
        	throwExeceptionWithMessage("count", e);
        }
        return this;
    }

    public void disableFileCache(){
    	// Read in downloadWithUrl. If this key is absent, file caching stays on.
    	downloadAddition.put("FileCache", false);
    }

    public void disableMemoryCache(){
    	// Read in downloadWithUrl. If this key is absent, memory caching stays on.
    	downloadAddition.put("MemoryCache", false);
    }
    
    public BuiltUpload save(BuiltUploadCallback builtUploadCallback){
    	BuiltError error = new BuiltError();
        error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
        
        try {
            
            // With no file path set, the upload runs without a local file check. With a path, a
            // missing file fails at once and nothing is sent.
            if (mediaFilePath!=null) {
            	isCallForUpload = true;
            	File file = new File(mediaFilePath);
    			if(!file.exists()){
    				if (builtUploadCallback != null) {
    					BuiltError errorFile = new BuiltError();
    					errorFile.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
    					errorFile.setErrorMessage("File path is invalid.");
    					RawAppUtils.errorLog(TAG, "File path is invalid.");
    					builtUploadCallback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, errorFile);
    				}
    				// Returns before any task is created, so no cancel state or task list is
    				// touched.
    				return this;
    			}
			}
            
            UploadAsync uploadFile = new UploadAsync();

            if (tagsArray != null && tagsArray.length() > 0) {
                uploadFile.tagsArray = tagsArray;
            }
            if (builtACLUserObject != null) {
                uploadFile.builtACLUserObject = builtACLUserObject;
            }

            uploadFile.headerGroup_app = headerGroup_local;
            uploadFile.application = application;

            // Content-Type is reset on every save so a header set earlier cannot override the JSON
            // body type sent with the upload.
            removeHeader("Content-Type");
            headerGroup_local.put("Content-Type", "application/json");
            // The request goes ahead only if the merged headers hold the application key. Otherwise
            // the caller is told to set up the application first.
            if (getHeaders(headerGroup_local) != null && getHeaders(headerGroup_local).containsKey("application_api_key")) {

                // A known uploadUid turns the save into an update of that file. Without one, a new
                // upload is created.
                if (uploadUid != null) {
                	uploadFile.isUpdatedCall = true;
                    uploadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "upload[upload]", null, uploadUid, this, getHeaders(headerGroup_local), builtUploadCallback);
                    // Update tasks are tracked in this static list so cancelRequest can reach
                    // their requests. New uploads go to a separate list.
                    BuiltAppConstants.updateUploadAsyncInstanceList.add(uploadFile);

                } else {
                    uploadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "upload[upload]", null, "TEST", this, getHeaders(headerGroup_local), builtUploadCallback);
                    BuiltAppConstants.uploadAsyncInstanceList.add(uploadFile);
                }

            } else {
                error.setErrorMessage("You must called Built.application()first");
                if (builtUploadCallback != null) {
                	builtUploadCallback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
                }
            }

            // The task already holds the old array, so swapping in a new one keeps these tags for
            // this call and starts the next save with none.
            if (tagsArray != null) {
                tagsArray = new JSONArray();
            }

        } catch (Exception e) {
            error.setErrorMessage(e.toString());
            if (builtUploadCallback != null) {
            	builtUploadCallback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
            }
        }
        return this;
    }

    private void addFile(String key, BuiltUpload file) {
        if (!TextUtils.isEmpty(key) && file != null) {
        }
    }

    /**
	 * This method is used to download the image of file upload.
	 * 
	 * @param imageDownloadCallback
	 * @see BuiltImageDownloadCallback
	 **/
	public void downloadImage(Activity activity,final BuiltImageDownloadCallback imageDownloadCallback) {
		// With a null callback, nothing is downloaded and no error is reported.
		if (imageDownloadCallback != null) {
			if (activity != null) {

				if (!TextUtils.isEmpty(getUploadUrl())) {

					// Set before the request so the callback will deliver the result.
					// cancelRequest clears it to make the result be ignored.
					isCallToDownload = true;
					String url = getUploadUrl();

					downloadWithUrl(url, activity, "downloadImage",
							imageDownloadCallback, null);

				} else {
					throwDownloadExeception(null, imageDownloadCallback,
							"BuiltUpload object is null.",
							BuiltConstant.BuiltResponseType.UNKNOWN);
				}
			} else {
				throwDownloadExeception(null, imageDownloadCallback,
						"Activity instance can not be null.",
						BuiltConstant.BuiltResponseType.UNKNOWN);
			}
		}
	}

    /**
	 * This method is used to download the file of file upload.
	 * 
	 * @param builtUploadDownloadCallback
	 * @see BuiltUploadDownloadCallback
	 **/
	public void downloadFile(Activity activity,BuiltUploadDownloadCallback builtUploadDownloadCallback) {
		// With a null callback, nothing is downloaded and no error is reported.
		if (builtUploadDownloadCallback != null) {
			if (activity != null) {

				if (!TextUtils.isEmpty(getUploadUrl())) {

					isCallToDownload = true;
					String url = getUploadUrl();

					downloadWithUrl(url, activity, "downloadFile", null,
							builtUploadDownloadCallback);

				} else {
					throwDownloadExeception(builtUploadDownloadCallback, null,
							"BuiltUpload object is null.",
							BuiltConstant.BuiltResponseType.UNKNOWN);
				}

			} else {
				throwDownloadExeception(builtUploadDownloadCallback, null,
						"Activity instance can not be null.",
						BuiltConstant.BuiltResponseType.UNKNOWN);
			}
		}

	}
    
    /**
     * This method is used to delete the media file associated with the UID from built.io server.
     *
     * @param callback callback from the result has parsed and return to user.
     * @return {@link BuiltUpload} contain file uploaded JSON info.
     * @see BuiltUpload
     */
    public BuiltUpload destroy(BuiltResultCallBack callback) {

        // A uid is required because it forms the last path segment of the request URL.
        if (uploadUid == null) {
            if (callback != null) {
                BuiltError error = new BuiltError();
                error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
                error.setErrorMessage("Set media file upload uid first.");
                callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
            }
        } else {
            try {
                isCallToFetch = true;
                URL = "/" + application.VERSION + "/uploads/" + uploadUid;
                // Uses a fresh JSON, so skip, limit and count set on this object are not sent with
                // the delete.
                JSONObject mainJson = new JSONObject();
                mainJson.put("_method", BuiltAppConstants.RequestMethod.DELETE.toString());
                // Unlike fetch, delete checks that headers exist before sending.
                if (getHeaders(headerGroup_local).size() > 0) {
                    new BuiltCallBackgroundTask(this, application, "deleteUploadedFile", URL, getHeaders(headerGroup_local), mainJson, null, BuiltAppConstants.callController.BUILTFILE.toString(), BuiltAppConstants.RequestMethod.DELETE.toString(), callback);
                } else {
                	throwExeception(callback, "You must called Built.application()first");
                }
                RawAppUtils.methodLog(TAG, BuiltAppConstants.RequestMethod.DELETE.toString());
                RawAppUtils.urlLog(TAG, URL);
            } catch (Exception e) {
            	throwExeception(callback, e.toString());
            }
        }
        return this;
    }


    /**
     * This method is used to fetch the media file associated with the UID from built.io server.
     *
     * @param callback callback from the result has parsed and return to user.
     * @return {@link BuiltUpload} contain file uploaded JSON info.
     * @see BuiltUpload
     */
    public BuiltUpload fetch(BuiltResultCallBack callback) {

        if (uploadUid == null) {
            if (callback != null) {
                BuiltError error = new BuiltError();
                error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
                error.setErrorMessage("Set media file upload uid first.");
                callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
            }
        } else {
            try {
                isCallToFetch = true;
                URL = "/" + application.VERSION + "/uploads/" + uploadUid;
                // Uses a fresh JSON, so query filters set on this object do not apply to a single
                // fetch.
                JSONObject mainJson = new JSONObject();
                mainJson.put("_method", BuiltAppConstants.RequestMethod.GET.toString());
                new BuiltCallBackgroundTask(this, application, "getUploadedFile", URL, getHeaders(headerGroup_local), mainJson, null, BuiltAppConstants.callController.BUILTFILE.toString(), BuiltAppConstants.RequestMethod.GET.toString(), callback);
                RawAppUtils.methodLog(TAG, BuiltAppConstants.RequestMethod.GET.toString());
                RawAppUtils.urlLog(TAG, URL);
                // Tags collected before a fetch are dropped once the request is queued.
                if (tagsArray != null) {
                    tagsArray = new JSONArray();
                }

            } catch (Exception e) {
                throwExeception(callback, e.toString());
            }
        }
        return this;
    }



    /**
     * This method is use to fetch all the media files of Built.io server.
     *
     * @param callback callback from the result has parsed and return to user.
     * @return {@link BuiltUpload} contain media file objects.
     * @see BuiltUpload
     */
    public BuiltUpload fetchAll(
            BuiltUploadsResultCallback callback) {

        try {
            isCallToFetch = true;
            // This is false after any filter method failed to write to mainJson. The errors map
            // then holds that method's name and message.
            if (isJsonProper) {
                URL = "/" + application.VERSION + "/uploads";
                // mainJson is shared with fetchImages and fetchVideos, so skip, limit and count
                // set once apply to each of these calls.
                mainJson.put("_method", BuiltAppConstants.RequestMethod.GET.toString());
                new BuiltCallBackgroundTask(this, application, "getAllUploadedFile", URL, getHeaders(headerGroup_local), mainJson, null, BuiltAppConstants.callController.BUILTFILE.toString(), BuiltAppConstants.RequestMethod.GET.toString(), callback);
                RawAppUtils.methodLog(TAG, BuiltAppConstants.RequestMethod.GET.toString());
                RawAppUtils.urlLog(TAG, URL);

            } else {
                BuiltError error = new BuiltError();
                HashMap<String, Object> errorHashMap = new HashMap<String, Object>();
                errorHashMap.put(errorFilterName, errorMesage);
                error.setErrors(errorHashMap);
                error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
                error.setErrorMessage("Please provide valid JSON.");
                RawAppUtils.errorLog(TAG, "Please provide valid JSON.");
                if (callback != null) {
                    callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
                }
            }
        } catch (Exception e) {
            throwExeception(callback, e.toString());
        }
        return this;
    }


    /**
     * This method is use to fetch all the image files of Built.io server.
     *
     * @param callback callback from the result has parsed and return to user.
     * @return {@link BuiltUpload} contain image file objects.
     * @see BuiltUpload
     */
    public BuiltUpload fetchImages(
            BuiltUploadsResultCallback callback) {

        try {
            isCallToFetch = true;
            if (isJsonProper) {
                URL = "/" + application.VERSION + "/uploads/images";
                mainJson.put("_method", BuiltAppConstants.RequestMethod.GET.toString());
                new BuiltCallBackgroundTask(this, application, "getAllUploadedImageFile", URL, getHeaders(headerGroup_local), mainJson, null, BuiltAppConstants.callController.BUILTFILE.toString(), BuiltAppConstants.RequestMethod.GET.toString(), callback);
                RawAppUtils.methodLog(TAG, BuiltAppConstants.RequestMethod.GET.toString());
                RawAppUtils.urlLog(TAG, URL);

            } else {
                BuiltError error = new BuiltError();
                HashMap<String, Object> errorHashMap = new HashMap<String, Object>();
                errorHashMap.put(errorFilterName, errorMesage);
                error.setErrors(errorHashMap);
                error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
                error.setErrorMessage("Please provide valid JSON.");
                RawAppUtils.errorLog(TAG, "Please provide valid JSON.");
                if (callback != null) {
                    callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
                }
            }
        } catch (Exception e) {
            throwExeception(callback, e.toString());
        }
        return this;
    }

    /**
     * This method is use to fetch all the video files of Built.io server.
     *
     * @param callback callback from the result has parsed and return to user.
     * @return {@link BuiltUpload} contain video file objects.
     * @see BuiltUpload
     */
    public BuiltUpload fetchVideos(
            BuiltUploadsResultCallback callback) {

        try {
            isCallToFetch = true;
            if (isJsonProper) {
                URL = "/" + application.VERSION + "/uploads/videos";
                mainJson.put("_method", BuiltAppConstants.RequestMethod.GET.toString());
                new BuiltCallBackgroundTask(this, application, "getAllUploadedVideoFile", URL, getHeaders(headerGroup_local), mainJson, null, BuiltAppConstants.callController.BUILTFILE.toString(), BuiltAppConstants.RequestMethod.GET.toString(), callback);
                RawAppUtils.methodLog(TAG, BuiltAppConstants.RequestMethod.GET.toString());
                RawAppUtils.urlLog(TAG, URL);

            } else {
                BuiltError error = new BuiltError();
                HashMap<String, Object> errorHashMap = new HashMap<String, Object>();
                errorHashMap.put(errorFilterName, errorMesage);
                error.setErrors(errorHashMap);
                error.setErrorMessage("Please provide valid JSON.");
                error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
                RawAppUtils.errorLog(TAG, "Please provide valid JSON.");
                if (callback != null) {
                    callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
                }
            }
        } catch (Exception e) {
            throwExeception(callback, e.toString());
        }
        return this;
    }

    /**
     * This method is use to fetch all the Tags in the media file of Built.io server.
     *
     * @param callback callback from the result has parsed and return to user.
     * @see BuiltTagsCallback
     */
    public void fetchAllTags(BuiltTagsCallback callback) {

        try {

            URL = "/" + application.VERSION + "/uploads/tags";
            // Uses its own JSON, so query filters are not sent with the tags request.
            JSONObject mainJson = new JSONObject();
            mainJson.put("_method", BuiltAppConstants.RequestMethod.GET.toString());
            new BuiltCallBackgroundTask(this, application, "getAllTags", URL, getHeaders(headerGroup_local), mainJson, null, BuiltAppConstants.callController.BUILTFILE.toString(), BuiltAppConstants.RequestMethod.GET.toString(), callback);
            RawAppUtils.methodLog(TAG, BuiltAppConstants.RequestMethod.GET.toString());
            RawAppUtils.urlLog(TAG, URL);

        } catch (Exception e) {
            BuiltError error = new BuiltError();
            error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
            error.setErrorMessage(e.toString());
            if (callback != null) {
                callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
            }
        }
    }

    private int getTotalCount() {
        return totalCount;
    }

    public int getCount() {
        return count;
    }

    /**
     * This method returns the JSONObject of {@link BuiltUpload}.
     */
    public JSONObject toJSON() {
        return json;
    }


    /**
     * This method is used to cancel the currently running upload, fetch and download calls.
     */
    public void cancelRequest() {

        RawAppUtils.showLog(TAG, "--isCallForUpload|" + isCallForUpload);

        // The cancel flag is static, so it affects every upload that checks it, not only this
        // object's.
        if (isCallForUpload) {
        	isCallForUpload = false;
        	BuiltAppConstants.cancelMediaFileUploadNetworkCalls = true;
        	// The tasks of new uploads are walked with those of updates; both lists are then emptied.
        	BuiltAppConstants.updateUploadAsyncInstanceList.addAll(BuiltAppConstants.uploadAsyncInstanceList);
        	BuiltAppConstants.uploadAsyncInstanceList.clear();
        	final int size = BuiltAppConstants.updateUploadAsyncInstanceList.size();
        	if(size > 0){
        		ArrayList<Object> object = BuiltAppConstants.updateUploadAsyncInstanceList;
        		for (int count = 0; count < size; count++) {
        			if(((UploadAsync)object.get(count)).request != null){
        				((UploadAsync)object.get(count)).request.cancelCall();
        			}
        		}
        		
        		BuiltAppConstants.updateUploadAsyncInstanceList.clear();
        	}
        }
        if(isCallToFetch){
        	isCallToFetch = false;
        	// Fetch-type calls are cancelled by controller tag, which affects all BUILTFILE
        	// requests in the shared queue.
        	BuiltAppConstants.cancelledCallController.add(BuiltAppConstants.callController.BUILTFILE.toString());
        	if (Built.requestQueue != null) {
        		Built.requestQueue.cancelAll(BuiltAppConstants.callController.BUILTFILE.toString());
        	}
        }
        if(isCallToDownload){
        	isCallToDownload = false;
        	// Aborting alone may still produce a callback. The cleared isCallToDownload flag makes
        	// that callback log and return.
        	if (ajaxFileCallback != null) {
        		ajaxFileCallback.abort();
			}
        	if (ajaxImageCallback != null) {
        		ajaxImageCallback.abort();
			}
        }
    }

    /*********************************
     * Definition of Interface Method ********
     *********************************/


    @Override
    public void getResult(String key, BuiltUpload builtFileObject) {
        // Each upload result is counted, and only the result that reaches totalUploadCount reaches
        // the final branch.
        counter++;
        if (!BuiltAppConstants.cancelMediaFileUploadNetworkCalls) {
        }
        if (counter == totalUploadCount) {
            if (!BuiltAppConstants.cancelMediaFileUploadNetworkCalls) {
                if (builtUploadResultCallback != null) {
                }
            } else {
                BuiltAppConstants.cancelMediaFileUploadNetworkCalls = true;
            }
        }
    }


    /**************************************
     * Defining private Utility method  ForMediaUpload ********
     **************************************/

    /**
     * This method is used to create the {@link BuiltUpload} something similar to object
     * that is passed as a parameter.
     *
     * @param object object of {@link BuiltUpload} contained fileMediaObject json.
     */
    private void createBuiltUploadForSubscribe(BuiltUpload object) {

        // Copies fields by reference, and the JSON object is shared with the source. Tags are
        // added to any existing ones.
        contentType = object.contentType;
        fileSize = object.fileSize;
        uploadUrl = object.uploadUrl;
        fileName = object.fileName;
        json = object.json;
        uploadUid = object.uploadUid;
        setTags(object.getTags());
    }
    
    private void throwExeception(final ResultCallBack callback,final String strMessage){
    	BuiltError error = new BuiltError();
        error.setErrorMessage(strMessage);
        error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
        RawAppUtils.errorLog(TAG, strMessage);
        if (callback != null) {
            // Only these two callback types are notified. Any other type only gets the error
            // logged.
            if (callback instanceof BuiltUploadResultCallback) {
            	callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
            } else if(callback instanceof BuiltResultCallBack){
            	callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
            }
        }
    }
    private void throwExeceptionWithMessage(final String methodName,final Exception e){
        // Records only the latest failing filter. isJsonProper stays false until this object is
        // recreated.
        isJsonProper = false;
        errorFilterName = methodName;
        errorMesage = e.toString();
        RawAppUtils.showLog(TAG, "---------" + methodName + "|" + e);
        RawAppUtils.errorLog(TAG, errorMesage);
    }
    
    private void throwDownloadExeception(final BuiltUploadDownloadCallback builtUploadDownloadCallback ,final BuiltImageDownloadCallback imageDownloadCallback,final String strMessage, BuiltConstant.BuiltResponseType responseType){
    	BuiltError error = new BuiltError();
        error.setErrorMessage(strMessage);
        // The error object always carries NETWORK, while the callback receives the responseType
        // argument.
        error.setResponseType(BuiltError.BuiltResponseType.NETWORK);
        RawAppUtils.errorLog(TAG, strMessage);
        
        if(builtUploadDownloadCallback != null){
        	builtUploadDownloadCallback.onRequestFail(responseType, error);
        }
        
        if(imageDownloadCallback != null){
        	imageDownloadCallback.onRequestFail(responseType, error);
        }
    }
    
    private void downloadWithUrl(String urlToDownload,Activity activity, final String binaryType, final BuiltImageDownloadCallback imageDownloadCallback, final BuiltUploadDownloadCallback builtUploadDownloadCallback){
    	boolean fileCache = true;
    	boolean memoryCache = true;
    	// Cache flags default to on and change only through disableFileCache or
    	// disableMemoryCache.
    	if(downloadAddition.containsKey("FileCache")){
    		fileCache = (Boolean)downloadAddition.get("FileCache");
    	}
    	if(downloadAddition.containsKey("MemoryCache")){
    		memoryCache = (Boolean)downloadAddition.get("MemoryCache");
    	}

    	if(binaryType.equalsIgnoreCase("downloadImage")){

    		AQuery aquery = new AQuery(activity);

    		BuiltConstant.BuiltResponseType responseTypeValue = BuiltConstant.BuiltResponseType.NETWORK;

    		try {

    			// CACHE or NETWORK is decided before the request, from whether the URL is already
    			// in the image cache.
    			if (aquery.getCachedImage(urlToDownload) !=null) {
    				responseTypeValue = BuiltConstant.BuiltResponseType.CACHE;
    			}

    			final BuiltConstant.BuiltResponseType responseType = responseTypeValue;
    			ajaxImageCallback = new AjaxCallback<Bitmap>(){

    				@Override
    				public void callback(String url, Bitmap object,
    						AjaxStatus status) {

    					super.callback(url, object, status);
    					// A result is delivered only while the download is still active. After
    					// cancelRequest, a successful response is just logged.
    					if(object != null && status.getError() == null && isCallToDownload){
    						imageDownloadCallback.onRequestFinish(responseType, object);
    					} else if(status.getError() == null && !isCallToDownload){
    						isCallToDownload = false;
    						RawAppUtils.showLog(TAG, "-------------------call cancelled---|");
    					}else if(status.getMessage() != null && status.getMessage().equalsIgnoreCase("transform error")){
    						throwDownloadExeception(null, imageDownloadCallback, "Response cannot convert to bitmap please recheck parameters.",responseType);
    					}else if(status.getError() != null){
    						throwDownloadExeception(null, imageDownloadCallback, status.getError(),responseType);
    					}
    				}

    			};

    			// apply the file and memory cache settings
    			ajaxImageCallback.memCache(memoryCache);
    			ajaxImageCallback.fileCache(fileCache);

    			// Only the access_token header is forwarded on downloads. Other headers are not
    			// sent.
    			if (getHeaders(headerGroup_local).containsKey("access_token")) {
    				ajaxImageCallback.header("access_token",(String) getHeaders(headerGroup_local).get("access_token"));
    			}

    			aquery.ajax(urlToDownload, Bitmap.class, ajaxImageCallback);
    		} catch (Exception e) {
    			throwDownloadExeception(null, imageDownloadCallback, e.toString(),BuiltConstant.BuiltResponseType.UNKNOWN);
    		}

    	}else if(binaryType.equalsIgnoreCase("downloadFile")){

    		AQuery aquery = new AQuery(activity);

    		BuiltConstant.BuiltResponseType responseTypeValue = BuiltConstant.BuiltResponseType.NETWORK;

    		try {

    			// The same image cache lookup is used for file downloads to pick CACHE or NETWORK.
    			if (aquery.getCachedImage(urlToDownload) !=null) {
    				responseTypeValue = BuiltConstant.BuiltResponseType.CACHE;
    			}

    			final BuiltConstant.BuiltResponseType responseType = responseTypeValue;
    			ajaxFileCallback = new AjaxCallback<File>(){

    				@Override
    				public void callback(String url, File object,
    						AjaxStatus status) {

    					super.callback(url, object, status);
    					// A result is delivered only while the download is still active. After
    					// cancelRequest, a successful response is just logged.
    					if(object != null && status.getError() == null && isCallToDownload){
    						builtUploadDownloadCallback.onRequestFinish(responseType, object);
    					} else if(status.getError() == null && !isCallToDownload){
    						isCallToDownload = false;
    						RawAppUtils.showLog(TAG, "-------------------call cancelled---|");
    					}else if(status.getMessage() != null && status.getMessage().equalsIgnoreCase("transform error")){
    						throwDownloadExeception(builtUploadDownloadCallback, null,"Response cannot convert to file please recheck parameters.",responseType);
    					}else if(status.getError() != null){
    						throwDownloadExeception(builtUploadDownloadCallback, null,status.getError(),responseType);
    					}
    				}

    			};

    			// apply the file and memory cache settings
    			ajaxFileCallback.memCache(memoryCache);
    			ajaxFileCallback.fileCache(fileCache);

    			if (getHeaders(headerGroup_local).containsKey("access_token")) {
    				ajaxFileCallback.header("access_token",(String) getHeaders(headerGroup_local).get("access_token"));
    			}

    			aquery.ajax(urlToDownload, File.class, ajaxFileCallback);
    		} catch (Exception e) {
    			throwDownloadExeception(builtUploadDownloadCallback, null, e.toString(),BuiltConstant.BuiltResponseType.UNKNOWN);
    		}

    	}
    }
    
    /**
     * Merges the application headers with the given map, and entries from the map win on a shared
     * key. For example, app {access_token:A, x:1} and map {access_token:B, y:2} give {x:1,
     * access_token:B, y:2}. This also changes headerGroup_app itself: the current user's token may
     * be added to it, and its access_token is removed when the map has one. With a null map,
     * headerGroup_app itself is returned, not a copy.
     */
    protected WeakHashMap<String, Object> getHeaders(final WeakHashMap<String, Object> map) {
        WeakHashMap<String, Object> appHeaders = new WeakHashMap<String, Object>();
        WeakHashMap<String, Object> mergedHeaders = new WeakHashMap<String, Object>();

        // The two maps created above are replaced or filled here, so every caller gets a fresh
        // mergedHeaders unless map is null.
        appHeaders = headerGroup_app;

        if (appHeaders != null) {
            // The current user's token is put anew on each call, and dropped when no user is signed
            // in, so a change of user reaches the next request.
            appHeaders.remove("access_token");
            BuiltUser user = application.getCurrentUser();
            if (user != null) {
                if (user.getAccessToken() != null) {
                    appHeaders.put("access_token", user.getAccessToken());
                }
            }
        }
        if (map != null) {
            if (appHeaders != null && appHeaders.size() > 0) {
                // App headers are copied first so the second loop can overwrite them with the
                // local values.
                Iterator iterator_first = appHeaders.entrySet().iterator();
                while (iterator_first.hasNext()) {
                    Map.Entry mapEntry_first = (Map.Entry) iterator_first.next();
                    String keyValue_first = (String) mapEntry_first.getKey();
                    if (keyValue_first.equalsIgnoreCase("access_token")) {
                        if (map.containsKey("access_token")) {
                            // the local access token takes precedence over the application one
                            iterator_first.remove();
                        } else {
                            mergedHeaders.put(keyValue_first, mapEntry_first.getValue());
                        }
                    } else {
                        mergedHeaders.put(keyValue_first, mapEntry_first.getValue());
                    }
                }
            }
            Iterator iterator_second = map.entrySet().iterator();
            while (iterator_second.hasNext()) {
                Map.Entry mapEntry_second = (Map.Entry) iterator_second.next();
                String keyValue_second = (String) mapEntry_second.getKey();
                // Remove-then-put makes the local value replace any app value under the same key.
                if (mergedHeaders.containsKey(keyValue_second)) {
                    mergedHeaders.remove(keyValue_second);
                }
                mergedHeaders.put(keyValue_second, mapEntry_second.getValue());
            }
            return mergedHeaders;
        } else {
            return appHeaders;
        }
    }

    protected void clearAll() {

        contentType = null;
        fileSize = null;
        uploadUrl = null;
        tagsArray = null;
        uploadUid = null;
        mediaFilePath = null;
        builtACLUserObject = null;
        applicationKey_local = null;
        applicationUid_local = null;

        // An empty object, not null, so toJSON and getACL have an object to read after clearing.
        json = new JSONObject();

        // Clears local headers, including the application key and uid, so requests need
        // setApplication again.
        headerGroup_local.clear();
        
        isCallForUpload = false;
        // Leaves the fetch flag set, so the next cancelRequest also cancels queued BUILTFILE
        // calls.
        isCallToFetch = true;
    }
}
