package com.vellator.built.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.vellator.built.BuiltApplication;
import com.vellator.built.BuiltError;
import com.vellator.built.BuiltImageDownloadCallback;
import com.vellator.built.BuiltUpload;
import com.vellator.built.BuiltUser;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.vellator.built.utilities.BuiltConstant;
import com.vellator.built.utilities.RawAppUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class BuiltImageView extends ImageView {
	
	/**Tag*/
	private final String TAG = "BuiltImageView";
	
	/**Context of built image view*/
	private Context context;
	
	/**progress*/
	private ProgressBar progressbar = null;
	
	/**Progess dialog*/
	private Dialog dialog = null;
	
	/**instance of aquery*/
	private AQuery aquery; 
	
	/**instance of {@link BitmapAjaxCallback}*/
	private BitmapAjaxCallback builtAjaxCallback;
	
	/** header group*/
	private WeakHashMap<String, Object> headerGroup_local;
	
	/** application used to look up the current user*/
	private BuiltApplication application;
	
	/**call back call to check*/
	private boolean isCallCanceled = false;
	
	/**Call back call to check*/
	private boolean isCallbackCalled = false;
	
	/**store image url */
	private String urlString;
	/**
	 * hash map with store all {@link ImageOption}.
	 */
	private HashMap<String, Object> displayImageOption = new HashMap<String, Object>();
	
	/**
	 * Mandatory construuctor for the {@link ImageView} class.
	 * @param context
	 * @see #BuiltImageView(Context, AttributeSet).
	 * @see #BuiltImageView(Context, AttributeSet, int).
	 */
	public BuiltImageView(Context context){
		super(context);
		// In the layout editor the header map stays null; removeHeader checks for that, but
		// setHeader would still fail on put.
		if(isInEditMode()){ return ;}
		this.headerGroup_local = new WeakHashMap<String, Object>();
	}
	
	/**
	 * Mandatory construuctor for the {@link ImageView} class.
	 * @param context
	 * @param attrs
	 */
	public BuiltImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(isInEditMode()){ return ;}
		this.headerGroup_local = new WeakHashMap<String, Object>();
	 }
	
	/**
	 * Mandatory construuctor for the {@link ImageView} class.
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public BuiltImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(isInEditMode()){ return ;}
		this.headerGroup_local = new WeakHashMap<String, Object>();
	 }
	
	
	/**
	 * Sets the application
	 *
	 * @param application the new application
	 */
	public void setApplication(Context context, BuiltApplication application) {
		this.application = application;
		this.context = context;
	}
	
	
	/**
	 * Set header key-value pair in header group
	 *
	 * @param key  the key of the header
	 * @param value the value of the header
	 */
	public void setHeader(String key, String value) {

		// Empty keys or values are ignored; an existing value for the key is replaced.
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
			removeHeader(key);
			headerGroup_local.put(key , value);
		}

	}
	
	/**
	 * Removes the header
	 *
	 * @param key   the key of the header
	 */
	protected void removeHeader(String key) {
		if (headerGroup_local != null && !TextUtils.isEmpty(key) && headerGroup_local.containsKey(key)) {

			headerGroup_local.remove(key);
		}
	}
	/**
	 * set Image url from {@link BuiltUpload}.
	 * 
	 * @param activity must not null. 
	 * @param builtUpload must not null.
	 * @param callback - must not null.
	 */
	public void setBuiltUpload(Activity activity,BuiltUpload builtUpload, final BuiltImageDownloadCallback callback){
		// With a null callback nothing happens at all, not even a log entry.
		if(callback != null){
			if(builtUpload != null){
				urlString = builtUpload.getUploadUrl();
				if(!TextUtils.isEmpty(urlString)){
					downloadImage(activity,urlString,callback);
				} else {
					this.throwExeception(callback, "File path is invalid.", BuiltError.BuiltResponseType.UNKNOWN);
				}
			} else {
				this.throwExeception(callback, "BuiltUpload object is null.", BuiltError.BuiltResponseType.UNKNOWN);
			}
		}
	}

	/**
	 * This method used to downloads image from server or return bitmap from
	 * memory cache if image is already downloaded
	 * 
	 * @param {@link Activity}.
	 * @param {@link BuiltUpload}.
	 * @param {@link BuiltImageDownloadCallback}.
	 */
	public void setBuiltFile(Activity activity, BuiltUpload fileObject, BuiltImageDownloadCallback imageDownloadCallback) {

		// With no callback the request is silently skipped, since there would be nowhere to report
		// a result.
		if (imageDownloadCallback != null) {
			if (fileObject != null) {
				urlString = fileObject.getUploadUrl();

				if (!TextUtils.isEmpty(urlString))
					downloadImage(activity, urlString, imageDownloadCallback);
				else
					throwExeception(imageDownloadCallback, "File path is invalid.", BuiltError.BuiltResponseType.UNKNOWN);

			} else
				throwExeception(imageDownloadCallback, "FileObject object is null.", BuiltError.BuiltResponseType.UNKNOWN);
		}
	}

    /**
     * set Image view with network image path.
     * 
     * @param activity must not null. 
     * @param url must not null.
     * @param callback - must not null.
     */
    public void setUrl(Activity activity,String url,final BuiltImageDownloadCallback callback){
        // A null callback goes to throwExeception, which skips a null callback, so the error is
        // only logged.
        if (callback != null) {
            if (!TextUtils.isEmpty(url)) {
                this.urlString = url;
                this.downloadImage(activity,urlString, callback);
            } else{
                throwExeception(callback, "File path is invalid.", BuiltError.BuiltResponseType.UNKNOWN);
            }
        } else {
            throwExeception(callback, "BuiltUpload object is null.", BuiltError.BuiltResponseType.UNKNOWN);
        }
    }
	
	/**
	 * Sets the image resource path 
	 * 
	 * @param imageSource int value
	 */
	public void showImageOnFail(int imageSource){
		// Only positive resource ids are stored, so 0 or negative leaves any earlier fallback in
		// place.
		if(imageSource > 0) {
			displayImageOption.put(ImageOption.FailUriImage.toString().trim(), imageSource);
		}
	}
	/**
	 * Clear image view cach;
	 */
	public void clearCache(){
		BitmapAjaxCallback.clearCache();
	}
	
	/**
	 * Disables internal file caching. It enabled by default.
	 */
	public void disableFileCache(){
		// Options persist on this view and apply to every later download until the view is
		// recreated.
		displayImageOption.put(ImageOption.FileCache.toString().trim(), false);	
	}
	
	/**
	 * Disables internal memory caching. It enabled by default.
	 */
	public void disableMemoryCache(){
		displayImageOption.put(ImageOption.MemoryCache.toString().trim(), false);	
	}
	
	/**
	 * Use a indeterminate progress bar while image load.
	 * 
	 * @param progressbar instance of {@link ProgressBar}
	 */
	public void showProgressOnLoading(ProgressBar progressbar){
		if(progressbar != null){
			this.progressbar = progressbar;
			displayImageOption.put(ImageOption.Progress.toString().trim(), progressbar);
		}
	}
	
	/**
	 * Show a progess dialog while image 
	 * 
	 * @param dialog instance of {@link ProgressDialog}
	 */
	public void showProgressOnLoading(ProgressDialog dialog){
		if(dialog != null){
			this.dialog = dialog;
			displayImageOption.put(ImageOption.ProgressDialog.toString().trim(), dialog);
		}
	}
	

	/**
	 * This method used to show progress dialog during the downloading image.
	 * 
	 * @param {@link Dialog}.
	 */
	public void showProgressOnLoading(Dialog progressDialog) {
		if (progressDialog != null) {
			dialog = progressDialog;
			displayImageOption.put(ImageOption.ProgressDialog.toString().trim(), progressDialog);
		}
	}


	/**
	 * Show round image view.
	 * @param radius must be in integer.
	 */
	public void setRoundedImageView(int radius){
		if(radius > 0) {
			displayImageOption.put(ImageOption.RoundedCorner.toString().trim(), radius);
		}
	}
	
	/**
	 * Cancel all request regarding response.
	 */
	public void cancelRequest(){
		// The flag is set even with no request in flight; the next download clears it when it
		// starts, so only a request cancelled while in flight goes unreported.
		isCallCanceled = true;
		if(builtAjaxCallback != null){
			builtAjaxCallback.abort();	
		}
	}
	
	/**
	 * Set the image with of the image view need to display.
	 * 
	 * @param targetWidth must be in integer.
	 */
	public void setTargetedWidth(int targetWidth){
		if(targetWidth > 0){
			displayImageOption.put(ImageOption.TargetWidth.toString().trim(), targetWidth);
		}
	}
	
	/**
	 * Set the animation in image view.
	 * @param animation - animation resource
	 */
	public void setAnimation(int animation){
		displayImageOption.put(ImageOption.Animation.toString().trim(), animation);
	}
	
	/**
	 * Get cached image;
	 * 
	 * @return instance of  {@link Bitmap}
	 */
	public Bitmap getCachedImage(){
		// aquery is only created by downloadImage, so before any download there is no cached image.
		return aquery != null ? aquery.getCachedImage(urlString) : null;
	}
	
	/**
	 * Get bitmap url in string
	 * 
	 * @return {@link String}
	 */
	public String getUrl(){
		return urlString;
	}
	
	/**
	 * 
	 * @param callback must be not null.
	 * @param activity
	 * @param url
	 */
	private void downloadImage(Activity activity, String url,final BuiltImageDownloadCallback callback){
		
		// All failures go to callback.onCompletion with a null bitmap and a BuiltError; nothing is
		// thrown to the caller.
		if(activity != null){
			try{
				aquery = new AQuery(activity);
				isCallCanceled = false;

				boolean isFileCacheEnable = true;
				boolean isMemoryCacheEnable = true;
			
				final BuiltConstant.BuiltResponseType builtResponseType;
				// The response type is fixed before the request starts: CACHE if a bitmap for this
				// url is already cached, else NETWORK. The value is captured by the callback and
				// reported on completion.
				if(aquery.getCachedImage(url)!= null){
						builtResponseType = BuiltConstant.BuiltResponseType.CACHE;
				} else {
						builtResponseType = BuiltConstant.BuiltResponseType.NETWORK;
				}
				builtAjaxCallback = new BitmapAjaxCallback() {
					@Override
					protected void showProgress(boolean show) {
						// Once any callback has fired on this view, the flag stays true and later
						// downloads never show library progress; nothing resets it.
						if(isCallbackCalled){
							super.showProgress(false);	
						} else {
							super.showProgress(true);
						}
					}
					@Override
					protected void callback(String url, ImageView iv,Bitmap bm, AjaxStatus status) {
						super.callback(url, iv, bm, status);	
						isCallbackCalled = true;
						if(progressbar != null){
							progressbar.setVisibility(View.GONE);
						}
						if(dialog != null){
							dialog.dismiss();
						}
						// Reports success only when a bitmap arrived, no error is set and the
						// request was not cancelled; if none of the branches match (no bitmap, no
						// error, not cancelled), the caller's callback is never invoked.
						if(bm != null && status.getError() == null && !isCallCanceled){
							callback.onCompletion(builtResponseType, bm, null);
						}else if(status.getError() == null && isCallCanceled){
							// A cancelled request that finishes without error resets the flag
							// here, so the next download can report normally; the caller hears
							// nothing for the cancelled one.
							isCallCanceled = false;
							RawAppUtils.showLog(TAG, "-------------------call cancelled---|");
						}else if(status.getMessage() != null && status.getMessage().equalsIgnoreCase("transform error")){
							throwExeception(callback, "Response cannot convert to bitmap please recheck parameters.",BuiltError.BuiltResponseType.NETWORK);
						}else if (status.getError() != null) {
							throwExeception(callback,status.getError(),BuiltError.BuiltResponseType.NETWORK);
						}
					}
					
					@Override
					public BitmapAjaxCallback fallback(int resId) {
						return super.fallback(resId);
					}
					
			    };
				
				// Options are applied in HashMap order, which is unspecified; each option sets an
				// independent property on the callback, so order does not change the result.
				if(displayImageOption != null && displayImageOption.size()> 0){
					Set<String> keys = displayImageOption.keySet();
					Iterator<String> iterator = keys.iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						// valueOf works because every key was stored as an ImageOption name; a key
						// that is not a constant name would throw IllegalArgumentException, which
						// the outer catch turns into an error callback.
						switch (ImageOption.valueOf(key)) {
						case FailUriImage:
							builtAjaxCallback.fallback((Integer) displayImageOption.get(ImageOption.FailUriImage.toString().trim()));	
							break;
							
						case MemoryCache:
							isMemoryCacheEnable = (Boolean) displayImageOption.get(ImageOption.MemoryCache.toString().trim());
							break;
							
						case FileCache:
							isFileCacheEnable = (Boolean) displayImageOption.get(ImageOption.FileCache.toString().trim());
							break;
							
						case Progress:
							// progressbar is non-null here because the Progress key is only stored
							// together with a non-null bar.
							if(!progressbar.isShown()){
								progressbar.setVisibility(View.VISIBLE);
							}
							builtAjaxCallback.progress(progressbar);	
							break;
							
						case ProgressDialog:
							if(!dialog.isShowing()){
								dialog.show();
							}
							builtAjaxCallback.progress(dialog);
							break;
						
						case RoundedCorner:
							builtAjaxCallback.round((Integer) displayImageOption.get(ImageOption.RoundedCorner.toString().trim()));
							break;
							
						case TargetWidth:
							builtAjaxCallback.targetWidth((Integer) displayImageOption.get(ImageOption.TargetWidth.toString().trim()));	
							break;
							
						case Animation:
							builtAjaxCallback.animation((Integer) displayImageOption.get(ImageOption.Animation.toString().trim()));
							break;
							
						default:
							break;
						}
					}
				}
				
				final String access_token = "access_token";
				// getHeaders may add the current user's access token to the header map, so the
				// first call has side effects; the second call only reads it back.
				if (getHeaders(headerGroup_local).containsKey(access_token)) {
					builtAjaxCallback.header("access_token",
							(String) getHeaders(headerGroup_local).get(access_token));
				}
				// Cache flags default to true and are only turned off when disableFileCache or
				// disableMemoryCache stored false.
				builtAjaxCallback.url(url);
				builtAjaxCallback.memCache(isMemoryCacheEnable);
				builtAjaxCallback.fileCache(isFileCacheEnable);
				aquery.id(this).image(builtAjaxCallback);	
			} catch (Exception e) {
				throwExeception(callback,e.toString(),BuiltError.BuiltResponseType.UNKNOWN);
			}
			
		} else {
			throwExeception(callback, "Activity instance can not be null.",BuiltError.BuiltResponseType.UNKNOWN);
		}
	}
	
	
	/**
	 * throw exception if we failed to perform any operation.
	 * @param callback
	 * @param errorMessage
	 * @param status
	 */
	
	private void throwExeception(final BuiltImageDownloadCallback callback,String errorMessage,BuiltError.BuiltResponseType status){
		// Converts the BuiltError response type to the matching BuiltConstant type; an unmapped
		// value leaves the type null.
		BuiltError error = new BuiltError();
		error.setErrorMessage(errorMessage);
		error.setResponseType(status);
		RawAppUtils.errorLog(TAG, errorMessage);
		BuiltConstant.BuiltResponseType type = null;
		
		switch (status) {
		case NETWORK:
			type = BuiltConstant.BuiltResponseType.NETWORK;
			break;
		case CACHE: 
			type = BuiltConstant.BuiltResponseType.CACHE;
			break;
		case UNKNOWN: 
			type = BuiltConstant.BuiltResponseType.UNKNOWN;
			break;
		default:
			break;
		}
		if(callback != null){
			callback.onCompletion(type, null, error);
		}
	}
	
	/**
	 * Gets the headers
	 *
	 * @param headerGroup_local the header group local
	 * @return the headers
	 */
	private WeakHashMap<String, Object> getHeaders(
			WeakHashMap<String, Object> headerGroup_local) {

		BuiltUser builtCurrentUser = null;
		try {

			// Throws NullPointerException if setApplication was never called; that is caught and
			// logged, and the map is returned without a token.
			builtCurrentUser = application.getCurrentUser();
			// A token set explicitly through setHeader takes priority over the current user's
			// token.
			if (headerGroup_local != null && !headerGroup_local.containsKey("access_token") && builtCurrentUser != null)
				headerGroup_local.put("access_token",builtCurrentUser.getAccessToken());
		} catch (Exception e) {
			RawAppUtils.showLog(TAG, "----------------------"+TAG+"||"+e.toString());
		}

		return headerGroup_local;
	}
	
	/**
	 * Enum Displayimage option;
	 */
	private static enum ImageOption{
		FailUriImage,TargetWidth,MemoryCache,FileCache,Progress,ProgressDialog,RoundedCorner,Animation
	}
}
