/*
 * Checks cloud function calls through execute and extension calls through executeFunction or a
 * full URL. Each test looks at what reaches the callback: the server's JSON, or its error code,
 * message and errors. A missing name or URL is refused before any request, and cancelled calls
 * stay silent. Answer records one completion, and each test awaits its done flag before inspecting
 * the fields.
 */
package com.vellator.built;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vellator.built.utilities.BuiltConstant;
import com.vellator.built.utilities.BuiltSharedPrefrence;

import java.util.HashMap;
import java.util.WeakHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J2, J3, J17 and J18: cloud functions and extension calls against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest extends StandInTest {

    /** What one call answered. */
    static class Answer extends BuiltExtensionCallback {
        /**
         * Written last in onCompletion, so a test that sees it true also sees the other fields.
         */
        volatile boolean done;
        BuiltConstant.BuiltResponseType type;
        JSONObject json;
        BuiltError error;

        @Override
        public void onCompletion(BuiltConstant.BuiltResponseType type, Object object, BuiltError error) {
            this.type = type;
            // Each answer in these tests is a JSON object or null, so the cast holds.
            this.json = (JSONObject) object;
            this.error = error;
            done = true;
        }
    }

    @Test
    public void runsACloudFunctionWithAndWithoutABody() throws Exception {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("a", 2);
        body.put("b", 5);
        Answer sum = new Answer();
        // The sum function adds a and b, so 2 and 5 come back as 7; echo, called with no body,
        // answers an empty object.
        application.extension().execute("sum", body, sum);
        Answer echo = new Answer();
        application.extension().execute("echo", echo);
        await(() -> sum.done && echo.done);

        assertEquals(7, sum.json.getInt("sum"));
        assertEquals(BuiltConstant.BuiltResponseType.NETWORK, sum.type);
        assertEquals(0, echo.json.length());
    }

    @Test
    public void serverErrorReachesTheCallbackWithItsCodeAndMessage() throws Exception {
        Answer answer = new Answer();
        application.extension().execute("missing", answer);
        await(() -> answer.done);

        assertNull(answer.json);
        assertEquals(404, answer.error.getErrorCode());
        assertEquals("Function not found.", answer.error.getErrorMessage());
        // getErrors gives the server's errors object as a map keyed by field.
        assertEquals("missing", answer.error.getErrors().get("function"));
    }

    @Test
    public void emptyFunctionNameIsRefused() throws Exception {
        Answer answer = new Answer();
        application.extension().execute("", answer);

        // done is already true with no await: the empty name is refused before any request, with
        // UNKNOWN as the response type.
        assertTrue(answer.done);
        assertEquals("Set cloud logic id first.", answer.error.getErrorMessage());
        assertEquals(BuiltConstant.BuiltResponseType.UNKNOWN, answer.type);
        assertEquals(BuiltError.BuiltResponseType.UNKNOWN, answer.error.getResponseType());
    }

    @Test
    public void extensionFunctionGetsMethodHeadersParametersAndBody() throws Exception {
        // The stored registration id is sent as the device_id header, as the last assertion
        // checks.
        BuiltSharedPrefrence.setRegistrationId(RuntimeEnvironment.getApplication(), "device-42");
        BuiltExtension extension = application.extension();
        extension.setExtensionKey("shop");
        extension.setRequestMethod(BuiltExtension.RequestMethod.PUT);
        WeakHashMap<String, Object> headers = new WeakHashMap<String, Object>();
        headers.put("x_trace", "t1");
        extension.setRequestHeader(headers);
        // The JSON object form sets the body and the map form below sets the parameters, so the
        // echo shows "pen" under body and page under parameters.
        extension.setRequestParameter(new JSONObject().put("item", "pen"));
        WeakHashMap<String, Object> parameters = new WeakHashMap<String, Object>();
        parameters.put("page", "2");
        extension.setRequestParameter(parameters);
        extension.setRequestURL("/order");
        Answer answer = new Answer();
        extension.executeFunction(answer);
        await(() -> answer.done);

        assertEquals("PUT", answer.json.getString("method"));
        assertEquals("shop", answer.json.getString("key"));
        assertEquals("/order", answer.json.getString("path"));
        // The parameter was sent as the string "2"; getInt reads it back as 2.
        assertEquals(2, answer.json.getJSONObject("parameters").getInt("page"));
        assertEquals("pen", answer.json.getJSONObject("body").getString("item"));
        assertEquals("t1", answer.json.getJSONObject("headers").getString("x_trace"));
        assertEquals("device-42", answer.json.getJSONObject("headers").getString("device_id"));
    }

    @Test
    public void extensionCallGoesToTheUrlAsGiven() throws Exception {
        BuiltExtension extension = application.extension();
        extension.setRequestMethod(BuiltExtension.RequestMethod.GET);
        // A full URL is used as given, so the path "/ping" comes from the URL and no extension key
        // is set.
        extension.setRequestURL("http://127.0.0.1:" + server.restPort() + "/v2/extensions/tools/functions/ping");
        Answer answer = new Answer();
        extension.execute(answer);
        await(() -> answer.done);

        assertEquals("GET", answer.json.getString("method"));
        assertEquals("/ping", answer.json.getString("path"));
    }

    @Test
    public void extensionWithoutMethodIsSentAsGetAndABadHeaderFails() throws Exception {
        BuiltExtension extension = application.extension();
        extension.setRequestURL("/ping");
        Answer answer = new Answer();
        extension.executeFunction(answer);
        await(() -> answer.done);
        WeakHashMap<String, Object> headers = new WeakHashMap<String, Object>();
        // A non-string header value makes the call fail, and the ClassCastException's text ends up
        // in the error message.
        headers.put("x_count", 5);
        extension.setRequestHeader(headers);
        Answer failed = new Answer();
        extension.executeFunction(failed);
        await(() -> failed.done);

        assertEquals("GET", answer.json.getString("method"));
        assertNull(failed.json);
        assertTrue(failed.error.getErrorMessage().contains("ClassCastException"));
    }

    @Test
    public void textErrorCodeKeepsTheStatusMessageAndErrors() throws Exception {
        Answer answer = new Answer();
        // Calls the failure handler directly: with a text error_code the HTTP status 422 becomes
        // the code, while message and errors come from the body.
        new VolleyCustomRequest((BuiltUser) null, application).onRequestFailed(new JSONObject().put("error_code", "invalid")
                .put("error_message", "Bad input.").put("errors", new JSONObject().put("name", "missing")), 422, answer);

        assertEquals(422, answer.error.getErrorCode());
        assertEquals("Bad input.", answer.error.getErrorMessage());
        assertEquals("missing", answer.error.getErrors().get("name"));
    }

    @Test
    public void extensionWithoutUrlIsRefused() {
        Answer answer = new Answer();
        application.extension().execute(answer);

        assertEquals("Please set url first.", answer.error.getErrorMessage());
    }

    @Test
    public void cancelledCallsCallNothingBack() throws Exception {
        Answer cancelled = new Answer();
        application.extension().execute("echo", cancelled);
        // Both cancelRequest and the static cancelCall stop calls already sent, so neither
        // callback runs during the second of idling.
        application.extension().cancelRequest();
        Answer marked = new Answer();
        application.extension().execute("echo", marked);
        BuiltExtension.cancelCall();
        idleFor(1000);

        assertFalse(cancelled.done);
        assertFalse(marked.done);
        Answer after = new Answer();
        // A call made after cancelling is still answered, so the cancellation does not carry over.
        application.extension().execute("echo", after);
        await(() -> after.done);
    }
}
