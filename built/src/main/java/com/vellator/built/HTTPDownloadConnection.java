/*
 * Downloads a file over HTTP or HTTPS on a background thread, saves it to a folder and reports
 * either the saved path or an error to the request model. doInBackground expects five arguments by
 * position: URL string, request method, header map, optional JSON body and a request-info key.
 * That key is looked up in the shared BuiltAppConstants.cancelledCallController set before
 * connecting and again after the download, and a match is removed from the set and turns the call
 * into a failure. doInBackground leaves its outcome in isSucess, responseJSON and statusCode,
 * which onPostExecute reads to call either onRequestFinished or onRequestFailed.
 */
package com.vellator.built;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.RawAppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class HTTPDownloadConnection extends AsyncTask<Object, Integer, Boolean> {

    private static String TAG = "HTTPConnectionSync";
    /**
     * Milliseconds, used for both the connect timeout and the read timeout, so 30000 means 30
     * seconds each.
     */
    private static int TIME_OUT_PERIOD = 30 * 1000;
    private IRequestModelHTTP request;
    private HTTPConnection connection;
    private JSONObject responseJSON;
    private ResultCallBack resultCallBack;
    protected boolean isSucess = false;
    private HttpURLConnection urlConnection;
    private BufferedInputStream inputStream;
    /**
     * Stays 0 when getResponseCode is never reached, for example on an early cancel or an
     * exception before connecting, so onRequestFailed then receives 0.
     */
    private int statusCode;
    /**
     * Joined to the file name with no separator in between, so it must end with one: "/sdcard/dl/"
     * plus "a.xlsx" gives "/sdcard/dl/a.xlsx".
     */
    private String folderPath = null;
    private String newFilePath = null;

    /**
     * The resultCall argument is handed on to onRequestFailed.
     */
    public HTTPDownloadConnection(HTTPConnection connection, IRequestModelHTTP request, String path, ResultCallBack resultCall) {
        this.request = request;
        this.connection = connection;
        this.folderPath = path;
        this.resultCallBack = resultCall;
    }

    @Override
    protected Boolean doInBackground(Object... objects) {

        // These casts sit outside the try, so wrong argument types or order are not turned into an
        // error response.
        String urlString = (String) objects[0];
        BuiltAppConstants.RequestMethod method = (BuiltAppConstants.RequestMethod) objects[1];
        HashMap<String, String> requestHeaders = (HashMap<String, String>) objects[2];
        JSONObject mainJsonObj = (JSONObject) objects[3];
        String requestInfo = (String) objects[4];

        try {
            // Only spaces are escaped: "my file.xlsx" becomes "my%20file.xlsx", and other
            // characters pass through unchanged.
            String url = urlString.replaceAll(" ", "%20");
            // This is a process-wide system property, so it also affects other HttpURLConnection
            // users in the app.
            System.setProperty("http.keepAlive", "false");
            URL URLLink = new URL(url);
            if (URLLink.getProtocol().contains("https")) {
                urlConnection = (HttpsURLConnection) URLLink.openConnection();
                // Input and output are enabled here only on the https branch, and only for methods
                // other than GET.
                if (method != BuiltAppConstants.RequestMethod.GET) {
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                }
            } else {
                urlConnection = (HttpURLConnection) URLLink.openConnection();
            }

            // Adding header
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // Set after the caller's headers, so it replaces any Content-Type the map supplied.
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod(method.toString());
            urlConnection.setConnectTimeout(TIME_OUT_PERIOD);
            urlConnection.setReadTimeout(TIME_OUT_PERIOD);

            // A body is written only for POST with a non-null JSON object, and it must be written
            // before connect and getResponseCode.
            if (method == BuiltAppConstants.RequestMethod.POST && (mainJsonObj != null)) {
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(mainJsonObj.toString());
                wr.flush();
                wr.close();
            }

            // A request-info key already in the cancel set means the request is never sent, and
            // isSucess stays false.
            if (BuiltAppConstants.cancelledCallController.contains(requestInfo)) {
                RawAppUtils.showLog(TAG, "-------------------call cancelled---requestInfo|" + requestInfo);
                BuiltAppConstants.cancelledCallController.remove(requestInfo);
            } else {
                urlConnection.connect();
                // Read the response
                statusCode = urlConnection.getResponseCode();

                // Only 200, 201 and 202 count as success; any other code reads the error stream
                // instead.
                if (statusCode == HttpURLConnection.HTTP_ACCEPTED || statusCode == HttpURLConnection.HTTP_CREATED || statusCode == HttpURLConnection.HTTP_OK) {


                    // This is -1 when the server sends no length, and the progress step below
                    // checks for that.
                    int fileLength = urlConnection.getContentLength();

                    // Given attachment; filename="report.xlsx", the split yields
                    // "\"report.xlsx\"", the quotes are removed and getName keeps "report.xlsx". A
                    // value of "../x.xlsx" reduces to "x.xlsx". Without the header the name is
                    // "temp" plus a random UUID plus ".xlsx".
                    String content = urlConnection.getHeaderField("content-disposition");
                    String[] strings = content != null ? content.split("filename=") : null;
                    String fileName = "temp" + UUID.randomUUID() + ".xlsx";
                    if (strings != null && strings.length > 1) {
                        String headerName = new File(strings[1].replace("\"", "")).getName();
                        if (!headerName.isEmpty() && !headerName.equals(".") && !headerName.equals("..")) {
                            fileName = headerName;
                        }
                    }

                    System.out.println("objects = [" + urlConnection.getHeaderField("content-disposition") + "]");
                    System.out.println("objects = [" + fileName + "]");

                    inputStream = new BufferedInputStream(urlConnection.getInputStream());

                    FileOutputStream output = null;
                    if (!TextUtils.isEmpty(folderPath)) {
                        newFilePath = folderPath + fileName;
                        output = new FileOutputStream(folderPath + fileName);
                    } else {
                        // mkdir creates only the last folder level and its result is not checked.
                        // If the folder cannot be made, the FileOutputStream call throws and the
                        // catch reports the error.
                        File folder = new File("/storage/emulated/0/" + "Backend");

                        if (!folder.exists()) {
                            folder.mkdir();
                        }
                        newFilePath = folder.getPath() + "/" + fileName;
                        output = new FileOutputStream(folder.getPath() + "/" + fileName);
                    }

                    byte data[] = new byte[4096];
                    // A long keeps total*100 from overflowing on large files. With fileLength
                    // 10000, the first 4096-byte read publishes 40.
                    long total = 0;
                    int count;
                    while ((count = inputStream.read(data)) != -1) {


                        // On cancel the task returns null, so onCancelled runs instead of
                        // onPostExecute; the partly written file is closed and removed.
                        if (isCancelled()) {
                            inputStream.close();
                            output.close();
                            new File(newFilePath).delete();
                            return null;
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                            publishProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    inputStream.close();


                    // A cancel requested while downloading is only seen here: the file stays on
                    // disk, but the call is reported as failed.
                    if (!BuiltAppConstants.cancelledCallController.contains(requestInfo)) {
                        isSucess = true;
                        try {
                            responseJSON = new JSONObject();
                            responseJSON.put("file_path",newFilePath);
                        } catch (Exception e) {
                        }
                    } else {
                        isSucess = false;
                        RawAppUtils.showLog(TAG, "-------------------call cancelled---requestInfo|" + requestInfo);
                        BuiltAppConstants.cancelledCallController.remove(requestInfo);
                    }
                } else {
                    isSucess = false;
                    // The error body is read line by line without newlines and parsed as JSON. A
                    // body that is not JSON throws, and the catch replaces responseJSON with an
                    // error_message entry.
                    inputStream = new BufferedInputStream(urlConnection.getErrorStream());
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                    StringBuilder responseData = new StringBuilder();
                    String line;

                    while ((line = bufferedReader.readLine()) != null) {
                        responseData.append(line);
                    }
                    bufferedReader.close();

                    if (responseData != null) {
                        responseJSON = new JSONObject(responseData.toString());
                    }

                    if (BuiltAppConstants.cancelledCallController.contains(requestInfo)) {
                        RawAppUtils.showLog(TAG, "-------------------call cancelled---requestInfo|" + requestInfo);
                        BuiltAppConstants.cancelledCallController.remove(requestInfo);
                    }
                }

            }
        } catch (Exception error) {
            error.printStackTrace();
            try {
                isSucess = false;
                responseJSON = new JSONObject();
                // The exception object itself is stored under "error_message".
                responseJSON.put("error_message", error);
            } catch (Exception e) {
                RawAppUtils.showLog(TAG, "-------------------ERROR|" + e.toString());
            }
        } finally {
            // The connection is released on every path, including the early null return on cancel.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return isSucess;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        // Only the superclass is called, so published progress reaches no listener in this class.
        super.onProgressUpdate(values);

    }

    @Override
    protected void onPostExecute(Boolean isSucess) {
        super.onPostExecute(isSucess);
        // A true value sends the JSON holding "file_path" to the connection. Otherwise the failure
        // goes out with whatever responseJSON holds, which is null if the call was skipped before
        // connecting.
        if (isSucess) {
            connection.setResponse(responseJSON);
            request.onRequestFinished(connection);
        } else {
            request.onRequestFailed(responseJSON, statusCode, resultCallBack);
        }
    }
}
