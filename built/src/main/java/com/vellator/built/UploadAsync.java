/*
 * Sends one file to the uploads endpoint as a multipart/form-data body on a background thread,
 * then hands the server's JSON to the UI thread. doInBackground writes the optional tags and ACL
 * fields, the file part and the closing boundary, summing their sizes first so the connection can
 * stream a fixed length. A 2xx status decides whether onPostExecute configures the BuiltUpload or
 * builds a BuiltError. The HttpURLConnection is stored in request so its cancelCall can disconnect
 * the transfer, and the static cancel flag silences progress and results.
 */
package com.vellator.built;

import android.os.AsyncTask;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;
import com.vellator.built.utilities.RawAppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads one file as multipart form data, reporting its progress. The arguments of
 * executeOnExecutor are the file's field name, an unused value, the upload uid, the
 * {@link BuiltUpload}, the headers and the {@link BuiltUploadCallback}. After
 * {@link BuiltUpload#cancelRequest()} nothing is called back.
 */
class UploadAsync extends AsyncTask<Object, Integer, Boolean> {

    private static final String TAG = "UploadAsync";
    private static final String LINE_END = "\r\n";

    /**
     * application, builtACLUserObject, isUpdatedCall and tagsArray are read in doInBackground, so
     * they must be set before the task is executed.
     */
    BuiltApplication application;
    BuiltACL builtACLUserObject;
    WeakHashMap<String, Object> headerGroup_app;
    boolean isUpdatedCall;
    JSONArray tagsArray;
    HTTPConnection request = new HTTPConnection();

    private BuiltUpload builtUpload;
    private BuiltUploadCallback callback;
    private JSONObject responseJSON;
    /**
     * Stays 0 when the upload fails before any response code is read.
     */
    private int statusCode;

    @Override
    protected void onPreExecute() {
        // A new upload is not held back by a cancel of earlier ones.
        BuiltAppConstants.cancelMediaFileUploadNetworkCalls = false;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        String fieldName = (String) params[0];
        // Used only when isUpdatedCall, as the last URL segment.
        String uid = (String) params[2];
        builtUpload = (BuiltUpload) params[3];
        WeakHashMap<String, Object> headers = (WeakHashMap<String, Object>) params[4];
        callback = (BuiltUploadCallback) params[5];
        try {
            // A random hex boundary is unlikely to occur inside the file or field values.
            String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
            ByteArrayOutputStream fields = new ByteArrayOutputStream();
            if (tagsArray != null) {
                fields.write(formField(boundary, "upload[tags]", tagsArray.toString()));
            }
            if (builtACLUserObject != null && builtACLUserObject.toJSON() != null) {
                fields.write(formField(boundary, "upload[ACL]", builtACLUserObject.toJSON().toString()));
            }
            File file = builtUpload.mediaFilePath == null ? null : new File(builtUpload.mediaFilePath);
            byte[] fileHead = new byte[0];
            if (file != null) {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                fileHead = ("--" + boundary + LINE_END + "Content-Disposition: form-data; name=\"" + fieldName
                        + "\"; filename=\"" + file.getName() + "\"" + LINE_END + "Content-Type: "
                        + (type == null ? "application/octet-stream" : type) + LINE_END + LINE_END).getBytes("UTF-8");
            }
            // With no file the last field already ends in CRLF, so the closing delimiter gets no
            // leading line break.
            byte[] fileEnd = ((file != null ? LINE_END : "") + "--" + boundary + "--" + LINE_END).getBytes("UTF-8");
            // Example: fields 200, head 150, file 10000 and end 50 bytes give total 10400.
            long total = fields.size() + fileHead.length + (file != null ? file.length() : 0) + fileEnd.length;

            String url = application.URLSCHEMA + application.URL + "/" + application.VERSION + "/uploads" + (isUpdatedCall ? "/" + uid : "");
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // Stored before connecting, so cancelCall can disconnect even while the body is still
            // being written.
            request.urlConnection = urlConnection;
            urlConnection.setRequestMethod(isUpdatedCall ? BuiltAppConstants.RequestMethod.PUT.toString() : BuiltAppConstants.RequestMethod.POST.toString());
            urlConnection.setDoOutput(true);
            // Fixed-length mode needs the exact byte count; if the bytes written differ from
            // total, the write or close fails.
            urlConnection.setFixedLengthStreamingMode(total);
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                // The caller's Content-Type is skipped because the multipart type must carry this
                // body's boundary.
                if (!entry.getKey().equalsIgnoreCase("Content-Type")) {
                    urlConnection.setRequestProperty(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Progress counts every byte of the body, so it reaches 100 once the body is sent.
            OutputStream output = urlConnection.getOutputStream();
            output.write(fields.toByteArray());
            output.write(fileHead);
            // Starting from the bytes already written keeps the percentage relative to the whole
            // body.
            long sent = fields.size() + fileHead.length;
            if (file != null) {
                InputStream input = new FileInputStream(file);
                byte[] data = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    sent += count;
                    // Long arithmetic avoids overflow on large files, and the division floors:
                    // with total 10400, 4446 bytes sent reports 42 and 10350 reports 99.
                    publishProgress((int) (sent * 100 / total));
                }
                input.close();
            }
            output.write(fileEnd);
            output.close();
            // The last chunk leaves the end delimiter unsent and the floor keeps the value below
            // 100, so 100 is published only after the full body.
            publishProgress(100);

            statusCode = urlConnection.getResponseCode();
            boolean isSuccess = statusCode >= 200 && statusCode < 300;
            // Non-2xx answers are read from the error stream, which may be null; readAll then
            // returns an empty string.
            String answer = readAll(isSuccess ? urlConnection.getInputStream() : urlConnection.getErrorStream());
            // An empty body becomes an empty object; a body that is not JSON throws and is handled
            // below as a failure.
            responseJSON = answer.trim().isEmpty() ? new JSONObject() : new JSONObject(answer);
            return isSuccess;
        } catch (Exception e) {
            RawAppUtils.errorLog(TAG, e.toString());
            responseJSON = new JSONObject();
            try {
                responseJSON.put("error_message", e.toString());
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    /**
     * @return one plain form field of the multipart body.
     */
    private static byte[] formField(String boundary, String name, String value) throws Exception {
        return ("--" + boundary + LINE_END + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
                + LINE_END + value + LINE_END).getBytes("UTF-8");
    }

    private static String readAll(InputStream input) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (input != null) {
            byte[] data = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                bytes.write(data, 0, count);
            }
            input.close();
        }
        // The answer bytes are decoded as UTF-8.
        return bytes.toString("UTF-8");
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread; progress is dropped once the cancel flag is set.
        if (callback != null && !BuiltAppConstants.cancelMediaFileUploadNetworkCalls) {
            callback.onPublishProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        // A cancelled upload also leaves builtUpload unconfigured.
        if (BuiltAppConstants.cancelMediaFileUploadNetworkCalls) {
            RawAppUtils.showLog(TAG, "-------------------call cancelled---|");
            return;
        }
        if (isSuccess) {
            builtUpload.configure(responseJSON);
            if (callback != null) {
                callback.onRequestFinish(BuiltConstant.BuiltResponseType.NETWORK);
            }
        } else if (callback != null) {
            BuiltError error = Built.generateBuiltError(responseJSON);
            // When the parsed error carries code 0, the HTTP status replaces it, and that stays 0
            // if no response code was ever read.
            if (error.getErrorCode() == 0) {
                error.setErrorCode(statusCode);
            }
            callback.onRequestFail(BuiltConstant.BuiltResponseType.NETWORK, error);
        }
    }
}
