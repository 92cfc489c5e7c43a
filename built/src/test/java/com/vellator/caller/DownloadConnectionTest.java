/*
 * Runs HTTPDownloadConnection directly from another package, the way outside code would use it.
 * First a real file is uploaded so the server has something to serve. Then two downloads start
 * into a temporary folder: one for the upload's URL and one whose uid does not exist. A success
 * should give onRequestFinished a response that names the saved path. A failure should give
 * onRequestFailed the server's error JSON together with the callback passed to the constructor.
 */
package com.vellator.caller;

import static org.junit.Assert.assertEquals;

import com.vellator.built.BuiltError;
import com.vellator.built.BuiltResultCallBack;
import com.vellator.built.BuiltUpload;
import com.vellator.built.BuiltUploadCallback;
import com.vellator.built.HTTPConnection;
import com.vellator.built.HTTPDownloadConnection;
import com.vellator.built.IRequestModelHTTP;
import com.vellator.built.ResultCallBack;
import com.vellator.built.StandInTest;
import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J22: a download through {@link HTTPDownloadConnection}, from outside the library's package as a
 * caller makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadConnectionTest extends StandInTest {

    @Test
    public void downloadConnectionSavesTheBodyInTheFolder() throws Exception {
        File note = new File(Files.createTempDirectory("up").toFile(), "note.txt");
        Files.write(note.toPath(), "hello".getBytes());
        BuiltUpload upload = application.upload();
        upload.setFile(note.getPath());
        // One-element arrays let the anonymous callbacks record results, because they cannot
        // assign to local variables.
        boolean[] saved = new boolean[1];
        upload.save(new BuiltUploadCallback() {
            @Override
            public void onCompletion(BuiltConstant.BuiltResponseType type, BuiltError error) {
                saved[0] = true;
            }

            @Override
            public void onProgress(int val) {
            }
        });
        await(() -> saved[0]);
        // The folder ends with a separator because the saved path is the folder string followed
        // directly by the file name, as the assertion on file_path shows.
        String folder = Files.createTempDirectory("dl").toFile().getPath() + File.separator;
        // Slot 0 holds the success response, slot 1 the error JSON and slot 2 the callback passed
        // back on failure.
        Object[] got = new Object[3];
        IRequestModelHTTP request = new IRequestModelHTTP() {
            @Override
            public void onRequestFinished(HTTPConnection connection) {
                got[0] = connection.getResponse();
            }

            @Override
            public void onRequestFailed(JSONObject errorJson, int statusCode, ResultCallBack callBackObject) {
                got[1] = errorJson;
                got[2] = callBackObject;
            }
        };
        BuiltResultCallBack callback = new BuiltResultCallBack() {
            @Override
            public void onCompletion(BuiltConstant.BuiltResponseType type, BuiltError error) {
            }
        };
        new HTTPDownloadConnection(new HTTPConnection(), request, folder, callback).execute(upload.getUploadUrl(),
                BuiltAppConstants.RequestMethod.GET, new HashMap<String, String>(), null, "dl");
        // Replacing the uid with "none" in the same URL asks for a file the server does not have,
        // so this download goes to onRequestFailed.
        new HTTPDownloadConnection(new HTTPConnection(), request, folder, callback).execute(upload.getUploadUrl().replace(upload.getUploadUid(), "none"),
                BuiltAppConstants.RequestMethod.GET, new HashMap<String, String>(), null, "dl");
        await(() -> got[0] != null && got[1] != null);

        assertEquals(folder + "note.txt", ((JSONObject) got[0]).getString("file_path"));
        assertEquals("hello", new String(Files.readAllBytes(new File(folder + "note.txt").toPath())));
        assertEquals("File not found.", ((JSONObject) got[1]).getString("error_message"));
        // On failure the connection hands back the very callback object it was built with.
        assertEquals(callback, got[2]);
    }
}
