package com.vellator.built;

/**
 * Reports the outcome of a file upload as a status string together with the resulting BuiltUpload.
 */
interface INotifyUploadDone {
	public void getResult(String status, BuiltUpload builtUpload);
}
