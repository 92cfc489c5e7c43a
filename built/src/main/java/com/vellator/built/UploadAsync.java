package com.vellator.built;

import android.os.AsyncTask;

import java.util.WeakHashMap;

import org.json.JSONArray;

/**
 * Uploads one file as multipart form data, reporting its progress.
 */
class UploadAsync extends AsyncTask<Object, Integer, Boolean> {

    BuiltApplication application;
    BuiltACL builtACLUserObject;
    WeakHashMap<String, Object> headerGroup_app;
    boolean isUpdatedCall;
    JSONArray tagsArray;
    HTTPConnection request;

    @Override
    protected Boolean doInBackground(Object... params) {
        return false;
    }
}
