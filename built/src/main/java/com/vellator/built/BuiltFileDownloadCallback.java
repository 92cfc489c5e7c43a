package com.vellator.built;

import java.io.File;

/**
 * It notified when file is successfully downloaded or an error occurred while 
 * downloading file
 * 
 */
abstract public class BuiltFileDownloadCallback {

    /**
     * Invoked when download complete.
     */
    abstract public void onSuccess(File file);

    /**
     * Invoked when download failed or any error thrown .
     */
    abstract public void onError(BuiltError error);

    /**
     * Invoked when file download complete or failed.
     */
    abstract public void onAlways();

    /**
     * It will be called when file is downloaded.
     * @param file  
     * 				the downloaded file
     */
    public void onFileDownloadComplete(File file) {
        // onSuccess always runs before onAlways, so onAlways can rely on success handling having
        // finished.
        this.onSuccess(file);
        this.onAlways();
    }

    /**
     * It will be called when file download fails.
     * @param error  
     * 				the error that occurred
     */
    public void onFileDownloadFail(BuiltError error) {
        // onAlways runs after onError on failure too, making it the one hook called on either
        // outcome.
        this.onError(error);
        this.onAlways();
    }
}
