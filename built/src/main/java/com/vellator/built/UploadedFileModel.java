/*
 * Copies an upload's uid, name, content type, size, URL, tags and ACL out of its JSON, reading
 * either the object itself or the one nested under "upload".
 */
package com.vellator.built;

import org.json.JSONObject;

/**
 * Reads one upload's JSON: the upload itself, or an answer that holds it under "upload".
 */
class UploadedFileModel {

    String uploadedUid;
    String fileName;
    String contentType;
    String fileSize;
    String uploadUrl;
    String[] tags;
    JSONObject json;
    BuiltACL builtACLInstance;

    UploadedFileModel(JSONObject uploadJSON, boolean isUpload) {
        // When isUpload is false and the answer has no "upload" object, json is null and every
        // field stays null.
        json = isUpload ? uploadJSON : uploadJSON.optJSONObject("upload");
        if (json == null) {
            return;
        }
        uploadedUid = json.optString("uid", null);
        fileName = json.optString("filename", null);
        contentType = json.optString("content_type", null);
        fileSize = json.optString("file_size", null);
        uploadUrl = json.optString("url", null);
        tags = BuiltObjectModel.toStrings(json.optJSONArray("tags"));
        builtACLInstance = BuiltACL.setAcl(json.optJSONObject("ACL"));
    }
}
