package com.vellator.built;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vellator.built.utilities.BuiltConstant;
import com.vellator.stubs.BackendStandIn;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the back end's stand-in on free loopback ports for each test, and the application
 * pointed at it, as Built.application makes it.
 */
public abstract class StandInTest {

    protected BackendStandIn server;
    protected BuiltConfig config;
    protected BuiltApplication application;

    /** How a request without a result ended. */
    static class Done extends BuiltResultCallBack {
        /**
         * error is written before the volatile done, so a reader that sees done true also sees
         * error.
         */
        volatile boolean done;
        BuiltError error;

        @Override
        public void onCompletion(BuiltConstant.BuiltResponseType type, BuiltError error) {
            this.error = error;
            done = true;
        }
    }

    /** What one query answered. */
    static class Results extends QueryResultsCallBack {
        volatile boolean done;
        BuiltQueryResult result;
        BuiltError error;

        @Override
        public void onCompletion(BuiltConstant.BuiltResponseType type, BuiltQueryResult result, BuiltError error) {
            // Written before done for the same reason as in Done.
            this.result = result;
            this.error = error;
            done = true;
        }
    }

    @Before
    public void startStandIn() throws Exception {
        // Port 0 lets each server pick a free port; the chosen ones are read back below.
        server = new BackendStandIn(0, 0);
        server.start();
        config = new BuiltConfig();
        config.setURL("127.0.0.1:" + server.restPort(), false);
        config.setRealTimeURL("127.0.0.1", false);
        config.setRealTimePort(server.realtimePort());
        // Subclasses change the config here, before Built.application reads it.
        configure(config);
        // Built.application returns the same application for a key it has seen, so a fresh key per
        // test gives a fresh one.
        application = Built.application(RuntimeEnvironment.getApplication(), "key-" + UUID.randomUUID(), config);
    }

    /**
     * Sets the config's options before the application starts.
     */
    protected void configure(BuiltConfig config) {
    }

    @After
    public void stopStandIn() {
        application.socket.close();
        server.stop();
    }

    /**
     * Runs the main looper, where answers arrive, until done holds (10 s at most).
     */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Each pass runs the queued main-looper work, then sleeps 5 ms so background threads can
        // post more.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Checked once more after the loop, so a missed deadline fails with this message.
        assertTrue("no answer in time", done.getAsBoolean());
    }

    /**
     * Runs the main looper for the given time, for answers that must not come.
     */
    protected static void idleFor(long millis) throws InterruptedException {
        // Unlike await, this never ends early and asserts nothing.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
