package com.vellator.built.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.vellator.built.Built;
import com.vellator.built.BuiltError;
import com.vellator.built.BuiltFile;
import com.vellator.built.BuiltImageDownloadCallback;
import com.vellator.built.androidquery.AQuery;
import com.vellator.built.androidquery.callback.AjaxStatus;
import com.vellator.built.androidquery.callback.BitmapAjaxCallback;
import com.vellator.built.utilities.RawAppUtils;

import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.message.HeaderGroup;

/**
 * This class can be used to perform image operations like to get image from
 * server, image caching, set placeholder image, rounded corner etc. on that
 * image.
 * 
 */
public class BuiltImageView extends ImageView {

	private enum ImageOption {
		FailUriImage, TargetWidth, MemoryCache, FileCache, Progress, ProgressDialog, RoundedCorner, Animation
	};

	private final String TAG="BuiltImageView";
	private AQuery aquery;
	private BitmapAjaxCallback builtAjaxCallback;
	private HeaderGroup headerGroup_local;
	private String urlString;
	private HashMap<String, Object> displayImageOption = new HashMap<String, Object>();
	private ProgressBar progressbar = null;
	private Dialog dialog = null;
	private boolean isCallCanceled = false;
	private boolean isCallbackCalled=false;

	/**
	 * To initialize built image view
	 * 
	 * @param context
	 *            {@link Context}
	 */
	public BuiltImageView(Context context) {
		super(context);
		// Skipped in the layout editor; everywhere else headerGroup_local is never null, which
		// getHeaders relies on.
		if (!isInEditMode()) {
			headerGroup_local = new HeaderGroup();
		}
	}

	/**
	 * To initialize built image view
	 * 
	 * @param context
	 *            {@link Context}.
	 * @param attrs
	 *            {@link AttributeSet}
	 */
	public BuiltImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			headerGroup_local = new HeaderGroup();
		}
	}

	/**
	 * To initialize built image view
	 * 
	 * @param context
	 *            {@link Context}.
	 * @param attrs
	 *            {@link AttributeSet}
	 * @param defStyle
	 *            Style
	 */
	public BuiltImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			headerGroup_local = new HeaderGroup();
		}
	}

	/**
	 * This method used to downloads image from server or return bitmap from
	 * memory cache if image is already downloaded
	 * 
	 * @param {@link Activity}.
	 * @param {@link BuiltFile}.
	 * @param {@link BuiltImageDownloadCallback}.
	 */
	public void setBuiltFile(Activity activity, BuiltFile fileObject, BuiltImageDownloadCallback imageDownloadCallback) {

		// With no callback the request is silently skipped, since there would be nowhere to report
		// a result.
		if (imageDownloadCallback != null) {
			if (fileObject != null) {
				urlString = fileObject.getUploadUrl();

				if (!TextUtils.isEmpty(urlString))
					downloadImage(activity, urlString, imageDownloadCallback);
				else
					throwExeception(imageDownloadCallback, "File path is invalid.", BuiltError.ResponseType.UNKNOWN);

			} else
				throwExeception(imageDownloadCallback, "FileObject object is null.", BuiltError.ResponseType.UNKNOWN);
		}
	}

	/**
	 * This method used to set drawable image resource to imageview when image
	 * can not download from server as failure image.
	 * 
	 * @param imageSource
	 *            {@link Integer}
	 */
	public void showImageOnFail(int imageSource) {
		// Zero and negative values are ignored, so a previously set fallback image remains in
		// place.
		if (imageSource > 0)
			displayImageOption.put(ImageOption.FailUriImage.toString().trim(), imageSource);
	}

	/**
	 * delete all the cache data
	 * 
	 */
	public void clearCache() {
		BitmapAjaxCallback.clearCache();
	}

	/**
	 * This method used to disable local file cache.
	 * 
	 */
	public void disableFileCache() {
		displayImageOption.put(ImageOption.FileCache.toString().trim(), false);
	}

	/**
	 * This method used to disable local memory cache.
	 * 
	 */
	public void disableMemoryCache() {
		displayImageOption.put(ImageOption.MemoryCache.toString().trim(), false);
	}

	/**
	 * This method used to show progress bar during the downloading image.
	 * 
	 * @param {@link ProgressBar}.
	 */
	public void showProgressOnLoading(ProgressBar progressBar) {
		if (progressBar != null) {
			progressbar = progressBar;
			displayImageOption.put(ImageOption.Progress.toString().trim(), progressBar);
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
	 * This method used to set rounded corner to the image view.
	 * 
	 * @param {@link Integer}.
	 */
	public void setRoundedImageView(int cornerSize) {
		if (cornerSize > 0)
			displayImageOption.put(ImageOption.RoundedCorner.toString().trim(), cornerSize);
	}

	/**
	 * This method used to cancel pending request to server.
	 */
	public void cancelRequest() {
		// The flag makes the next callback that arrives without an error be swallowed instead of
		// reported, then it resets.
		isCallCanceled = true;
		if (builtAjaxCallback != null)
			builtAjaxCallback.abort();
	}

	/**
	 * This method used to set targetted width of an image.
	 * 
	 * @param {@link Integer}.
	 */
	public void setTargetedWidth(int width) {
		if (width > 0)
			displayImageOption.put(ImageOption.TargetWidth.toString().trim(), width);
	}

	/**
	 * This method used to set animation to an image.
	 * 
	 * @param {@link Integer}.
	 */
	public void setAnimation(int animation) {
		displayImageOption.put(ImageOption.Animation.toString().trim(), animation);
	}

	/**
	 * This method used to get cache of an image.
	 * 
	 * @return {@link Bitmap}.
	 */
	public Bitmap getCachedImage() {
		// Throws NullPointerException if no download has started, because aquery is only created
		// in downloadImage.
		return aquery.getCachedImage(urlString);
	}

	/**
	 * This method used to get url of an Image.
	 * 
	 * @return {@link String}.
	 */
	public String getUrl() {
		return urlString;
	}

	/* Downloads an image. */
	private void downloadImage(Activity actvity, String url, final BuiltImageDownloadCallback callback) {

		if (actvity != null) {
			try {
				aquery = new AQuery(actvity);
				boolean isFileCacheEnable = true;
				boolean isMemoryCacheEnable = true;
				builtAjaxCallback = new BitmapAjaxCallback() {

					@Override
					protected void showProgress(boolean animate) {
						// Once a result has arrived, later progress requests hide the indicator
						// instead of showing it.
						if(isCallbackCalled)
							super.showProgress(false);
						else
							super.showProgress(true);
					}
					
					@Override
					protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						super.callback(url, iv, bm, status);
						
						isCallbackCalled=true;
						
						if (progressbar != null)
							progressbar.setVisibility(View.GONE);
						if (dialog != null)
							dialog.dismiss();

						// Success is reported only when a bitmap arrived, there is no error and
						// the request was not cancelled.
						if (bm != null && status.getError() == null && !isCallCanceled) {
							callback.onImageDownloadComplete(bm);
						} else if (status.getError() == null && isCallCanceled) {
							isCallCanceled = false;
							RawAppUtils.showLog(TAG, "-------------------call cancelled---|");

						} else if (status.getMessage().toString().equalsIgnoreCase("transform error"))
							throwExeception(callback, "Response cannot convert to bitmap please recheck parameters.",
									BuiltError.ResponseType.NETWORK);
						else
							throwExeception(callback, status.getError().toString(), BuiltError.ResponseType.NETWORK);
					}

					@Override
					public BitmapAjaxCallback fallback(int placeholder) {
						return super.fallback(placeholder);
					}

				};

				/* Setting extra parameters */
				if (displayImageOption != null && displayImageOption.size() > 0)
					for (String object : displayImageOption.keySet()) {
						// Keys are stored as enum names, so valueOf maps them back; each option is
						// applied to the new callback before the request starts.
						switch (ImageOption.valueOf(object)) {
						case FailUriImage:
							builtAjaxCallback.fallback((Integer) displayImageOption.get(ImageOption.FailUriImage
									.toString().trim()));
							break;

						case TargetWidth:
							builtAjaxCallback.targetWidth((Integer) displayImageOption.get(ImageOption.TargetWidth
									.toString().trim()));
							break;

						case MemoryCache:
							isMemoryCacheEnable = (Boolean) displayImageOption.get(ImageOption.MemoryCache.toString()
									.trim());
							break;

						case FileCache:
							isFileCacheEnable = (Boolean) displayImageOption.get(ImageOption.FileCache.toString()
									.trim());
							break;

						case Progress:
							// The bar and dialog are shown right away because loading begins as
							// soon as image() is called below.
							if (!progressbar.isShown())
								progressbar.setVisibility(View.VISIBLE);
							builtAjaxCallback.progress(progressbar);
							break;

						case ProgressDialog:
							if (!dialog.isShowing())
								dialog.show();
							builtAjaxCallback.progress(dialog);
							break;

						case RoundedCorner:
							builtAjaxCallback.round((Integer) displayImageOption.get(ImageOption.RoundedCorner
									.toString().trim()));
							break;

						case Animation:
							builtAjaxCallback.animation((Integer) displayImageOption.get(ImageOption.Animation
									.toString().trim()));
							break;
						}
					}

				// Only an "authtoken" header from the merged set is forwarded to the image
				// request; other headers are not sent.
				if (getHeaders(headerGroup_local).containsHeader("authtoken"))
					builtAjaxCallback.header(getHeaders(headerGroup_local).getCondensedHeader("authtoken").getName(),
							getHeaders(headerGroup_local).getCondensedHeader("authtoken").getValue());

				builtAjaxCallback.url(url);
				builtAjaxCallback.memCache(isMemoryCacheEnable);
				builtAjaxCallback.fileCache(isFileCacheEnable);

				// Binding to this view starts the download; caching flags must be set before this
				// call.
				aquery.id(this).image(builtAjaxCallback);

			} catch (Exception exception) {
				throwExeception(callback, exception.toString(), BuiltError.ResponseType.UNKNOWN);
			}
		} else
			throwExeception(callback, "Activity instance can not be null.", BuiltError.ResponseType.UNKNOWN);
	}

	/* For failure case. */
	private void throwExeception(BuiltImageDownloadCallback builtImageDownloadCallback, String message,
			BuiltError.ResponseType status) {
		BuiltError error = new BuiltError();
		error.setErrorMessage(message);
		error.setResponseType(status);
		RawAppUtils.errorLog(TAG, message);
		if (builtImageDownloadCallback != null)
			builtImageDownloadCallback.onImageDownloadFail(error);
	}

	/**
	 * Returns global headers merged with the local group. A global "authtoken" is kept only while
	 * the local group lacks either application_uid or application_api_key, and local headers
	 * replace global ones of the same name. With local null the global group is returned as is,
	 * possibly null.
	 */
	private HeaderGroup getHeaders(HeaderGroup local) {
		HeaderGroup mainHeaderGroup = new HeaderGroup();
		HeaderGroup endHeaderGroup = new HeaderGroup();

		mainHeaderGroup = Built.headerGroup;
		if (local != null) {

			if (mainHeaderGroup != null && mainHeaderGroup.getAllHeaders().length > 0) {
				int countMainHeader = mainHeaderGroup.getAllHeaders().length;
				for (int i = 0; i < countMainHeader; i++) {
					if (mainHeaderGroup.getAllHeaders()[i].getName().equalsIgnoreCase("authtoken")) {
						if (!local.containsHeader("application_uid") || !local.containsHeader("application_api_key"))
							endHeaderGroup.addHeader(mainHeaderGroup.getAllHeaders()[i]);
					} else {
						endHeaderGroup.addHeader(mainHeaderGroup.getAllHeaders()[i]);
					}
					RawAppUtils.headerLog(TAG, mainHeaderGroup.getAllHeaders()[i] + "");
				}
			}

			int countLocalHeader = local.getAllHeaders().length;
			for (int j = 0; j < countLocalHeader; j++) {
				if (endHeaderGroup.containsHeader(local.getAllHeaders()[j].getName())) {
					// The header to remove is looked up in headerGroup_local rather than
					// endHeaderGroup, so the local header object, not the global one, is passed to
					// removeHeader.
					Header commonHeader = headerGroup_local.getCondensedHeader(local.getAllHeaders()[j].getName());
					endHeaderGroup.removeHeader(commonHeader);
				}
				endHeaderGroup.addHeader(local.getAllHeaders()[j]);
				RawAppUtils.headerLog(TAG, local.getAllHeaders()[j] + "");
			}

			return endHeaderGroup;
		}
		return mainHeaderGroup;
	}
}
