package com.vellator.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.vellator.built.Built;
import com.vellator.built.BuiltApplication;
import com.vellator.built.BuiltBroadCastCallback;
import com.vellator.built.BuiltConfig;
import com.vellator.built.BuiltError;
import com.vellator.built.BuiltExtensionCallback;
import com.vellator.built.BuiltFetchSchemaCallback;
import com.vellator.built.BuiltOnEventCallback;
import com.vellator.built.BuiltQueryResult;
import com.vellator.built.BuiltUpload;
import com.vellator.built.BuiltUploadCallback;
import com.vellator.built.BuiltUploadDownloadCallback;
import com.vellator.built.QueryResultsCallBack;
import com.vellator.built.utilities.BuiltConstant;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: an application pointed at the stand-in (started on its own, see the
 * README) runs a few jobs one after another and prints what each returned. Robolectric is its
 * Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Empty means the current job has not answered yet. It is cleared after each step so that the
     * next job starts from empty.
     */
    private final StringBuilder step = new StringBuilder();

    /** Runs the main looper, where the library's answers arrive, until a step has printed. */
    private void waitForStep() throws InterruptedException {
        // Each step gets up to 15 seconds. If no answer arrives, "no answer" is printed and the
        // run goes on to the next job.
        long end = System.currentTimeMillis() + 15000;
        while (step.length() == 0 && System.currentTimeMillis() < end) {
            // Callbacks are delivered on the main looper, which only runs here when it is idled
            // explicitly.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(step.length() == 0 ? "no answer" : step);
        step.setLength(0);
    }

    private void print(String job, Object result, BuiltError error) {
        step.append(job).append(": ").append(error == null ? result : "error " + error.getErrorMessage());
    }

    @Test
    public void run() throws Exception {
        BuiltConfig config = new BuiltConfig();
        // These are the same property names and defaults, 8080 and 8081, that BackendStandIn.main
        // reads, so both sides agree on the ports when nothing is set.
        config.setURL("127.0.0.1:" + System.getProperty("standin.rest.port", "8080"), false);
        config.setRealTimeURL("127.0.0.1", false);
        config.setRealTimePort(Integer.parseInt(System.getProperty("standin.realtime.port", "8081")));
        BuiltApplication application = Built.application(RuntimeEnvironment.getApplication(), "example-key", config);

        HashMap<String, Object> numbers = new HashMap<String, Object>();
        numbers.put("a", 20);
        numbers.put("b", 22);
        // With BackendStandIn's sum function, 20 and 22 add up to 42.0. That value is whole, so
        // the answer is sum 42 as an integer rather than a decimal.
        application.extension().execute("sum", numbers, new BuiltExtensionCallback() {
            @Override
            public void onCompletion(BuiltConstant.BuiltResponseType type, Object result, BuiltError error) {
                print("cloud function sum(20, 22)", result, error);
            }
        });
        waitForStep();

        application.classWithUid("person").fetchSchema(new BuiltFetchSchemaCallback() {
            @Override
            public void onCompletion(BuiltConstant.BuiltResponseType type, Object schema, BuiltError error) {
                print("schema of class person", schema, error);
            }
        });
        waitForStep();

        application.classWithUid("person").query().limit(2).exec(new QueryResultsCallBack() {
            @Override
            public void onCompletion(BuiltConstant.BuiltResponseType type, BuiltQueryResult result, BuiltError error) {
                print("query on person, limit 2", result == null ? null : result.toJSON(), error);
            }
        });
        waitForStep();

        File file = File.createTempFile("hello", ".txt");
        Files.write(file.toPath(), "hello from the example".getBytes(StandardCharsets.UTF_8));
        final BuiltUpload upload = application.upload();
        upload.setFile(file.getPath());
        // The download below needs the uid and URL that this save fills in, so waitForStep must
        // finish first.
        upload.save(new BuiltUploadCallback() {
            @Override
            public void onCompletion(BuiltConstant.BuiltResponseType type, BuiltError error) {
                print("upload of " + file.getName(), upload.toJSON(), error);
            }

            @Override
            public void onProgress(int percent) {
            }
        });
        waitForStep();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        upload.downloadFile(activity, new BuiltUploadDownloadCallback() {
            @Override
            public void onCompletion(BuiltConstant.BuiltResponseType type, File downloaded, BuiltError error) {
                try {
                    print("download of the upload", error != null ? null : new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8), error);
                } catch (Exception e) {
                    print("download of the upload", e, null);
                }
            }
        });
        waitForStep();

        final boolean[] subscribed = {false};
        long end = System.currentTimeMillis() + 10000;
        // Each pass first assumes success. An error delivered while the looper idles resets the
        // flag and leads to another subscribe, for up to 10 seconds. A pass in which no callback
        // arrives ends the loop.
        while (!subscribed[0] && System.currentTimeMillis() < end) {
            subscribed[0] = true;
            application.classWithUid("person").on(Built.EventType.BROADCAST, new BuiltOnEventCallback() {
                @Override
                public void onReceive(Object message, BuiltError error) {
                    if (error != null) {
                        subscribed[0] = false;
                    } else {
                        print("subscriber of person received the broadcast", message, null);
                    }
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The completion is printed directly rather than through step. What waitForStep waits for
        // is the subscriber above receiving this same broadcast.
        application.classWithUid("person").broadcast("hello, subscribers", new BuiltBroadCastCallback() {
            @Override
            public void onCompletion(BuiltConstant.BuiltResponseType type, BuiltError error) {
                System.out.println("broadcast sent: " + (error == null ? "ok" : "error " + error.getErrorMessage()));
            }
        });
        waitForStep();
    }
}
