package com.vellator.built;

import android.graphics.Bitmap;

import com.vellator.built.utilities.BuiltConstant;

/**
 * It notified when image is successfully downloaded or an error occurred while 
 * downloading image
 * 
 *
 */
abstract public class BuiltImageDownloadCallback {

	/**
	 * Invoked when download complete.
	 * 
	 * @param imageBitmap
	 * 				the downloaded image
	 */
	abstract public void onSuccess(Bitmap imageBitmap);

	/**
	 * Invoked when download fails or any error thrown .
	 * @param error  
	 * 				the error that occurred
	 */
	abstract public void onError(BuiltError error);

	/**
	 * Invoked when image download complete or failed.
	 */
	abstract public void onAlways();

	/**
	 * It will be called when image is downloaded.
	 * @param imageBitmap  
	 * 				the downloaded image
	 */
	public void onImageDownloadComplete(Bitmap imageBitmap) {
		// Success handling runs first, then onAlways, which fires on both outcomes.
		this.onSuccess(imageBitmap);
		this.onAlways();
	}

	/**
	 * It will be called when image download fails
	 * @param error  
	 * 				the error that occurred
	 */
	public void onImageDownloadFail(BuiltError error) {
		// onAlways also follows onError, so cleanup placed there runs once whether the download
		// succeeds or fails.
		this.onError(error);
		this.onAlways();
	}

	/**
	 * Invoked when the download is complete or has failed, with where the image came from; it
	 * hands on to {@link #onImageDownloadComplete} or {@link #onImageDownloadFail}.
	 */
	public void onCompletion(BuiltConstant.BuiltResponseType type, Bitmap imageBitmap, BuiltError error) {
		if (error == null) {
			onImageDownloadComplete(imageBitmap);
		} else {
			onImageDownloadFail(error);
		}
	}

	void onRequestFinish(BuiltConstant.BuiltResponseType type, Bitmap imageBitmap) {
		onCompletion(type, imageBitmap, null);
	}

	void onRequestFail(BuiltConstant.BuiltResponseType type, BuiltError error) {
		onCompletion(type, null, error);
	}
}
