/*
 * Checks the analytics queue, where events are stored per application key and a key's rows go to
 * the server together and are then deleted. The configuration turns user metrics on for the shared
 * application. Each test queues rows either directly through add or through trackEvent. It then
 * compares the server's recorded batches with the adapter's per-key counts.
 */
package com.vellator.built;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J20: analytics events queued in SQLite and sent in batches.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends StandInTest {

    @Override
    protected void configure(BuiltConfig config) {
        // Without user metrics trackEvent records nothing, as the third test shows with an
        // application built from a plain config.
        config.enableUserMetrics();
    }

    private void add(String appKey, String eventId, int n) throws Exception {
        // Writes one row straight into the queue, skipping trackEvent, with the properties,
        // headers carrying the key and an os property; the last argument 0 is passed through as
        // given.
        application.analyticsDBAdapter.addJSON(application, null, appKey, eventId, new JSONObject().put("n", n),
                new JSONObject().put("application_api_key", appKey), new JSONObject().put("os", "android"), 0);
    }

    @Test
    public void fullBatchIsSentInOneRequestAndCleaned() throws Exception {
        String key = application.getApplicationKey();
        AnalyticsDBAdapter adapter = application.analyticsDBAdapter;
        // With a batch size of 3, the three tracked events for this key fill one batch, while the
        // row under "other-key" is counted apart and must not be sent with them.
        adapter.setBatchSize(3);
        add("other-key", "open", 0);
        application.analytics().trackEvent("open", new JSONObject().put("n", 1));
        application.analytics().trackEvent("open", new JSONObject().put("n", 2));
        application.analytics().trackEvent("buy", new JSONObject().put("n", 3));
        // The key's count dropping to 0 shows its rows were sent and deleted.
        await(() -> adapter.getEventsCount(key) == 0);

        assertEquals(1, server.analyticsBatches().size());
        Map<String, Object> batch = server.analyticsBatches().get(0);
        assertEquals(key, ((Map<?, ?>) batch.get("headers")).get("application_api_key"));
        JSONObject body = new JSONObject((Map<?, ?>) batch.get("body"));
        assertEquals(2, body.getJSONObject("events").getJSONArray("open").length());
        assertEquals(3, body.getJSONObject("events").getJSONArray("buy").getJSONObject(0).getInt("n"));
        // No super properties were set, so the batch carries an empty object for them.
        assertEquals(0, body.getJSONObject("super_properties").length());
        assertEquals(1, adapter.getEventsCount("other-key"));
    }

    @Test
    public void allQueuedEventsAreGroupedUnderTheirOwnAppKey() throws Exception {
        add("key-a", "open", 1);
        add("key-b", "buy", 2);
        // getAllEvents groups rows by their key, each group with its own headers and an events
        // object keyed by event id.
        JSONObject all = application.analyticsDBAdapter.getAllEvents(application, null, true);

        assertEquals("key-a", all.getJSONObject("key-a").getJSONObject("headers").getString("application_api_key"));
        assertEquals("[\"open\"]", all.getJSONObject("key-a").getJSONObject("events").names().toString());
        assertEquals("key-b", all.getJSONObject("key-b").getJSONObject("headers").getString("application_api_key"));
        assertEquals(2, all.getJSONObject("key-b").getJSONObject("events").getJSONArray("buy").getJSONObject(0).getInt("n"));
    }

    @Test
    public void withUserMetricsOffNothingIsRecorded() throws Exception {
        BuiltConfig off = new BuiltConfig();
        off.setURL("127.0.0.1:" + server.restPort(), false);
        // A random key gives an application whose queue starts empty.
        BuiltApplication app = Built.application(RuntimeEnvironment.getApplication(), "key-" + UUID.randomUUID(), off);
        app.analytics().trackEvent("open", new JSONObject().put("n", 1));
        idleFor(300);

        assertEquals(0, application.analyticsDBAdapter.getEventsCount(app.getApplicationKey()));
        assertEquals(0, server.analyticsBatches().size());
    }

    @Test
    public void eventsBelowTheBatchSizeStayQueuedWithTheirHost() throws Exception {
        String key = application.getApplicationKey();
        add(key, "open", 1);
        add(key, "open", 2);
        // Gives a send time to happen, so the zero batch count below means none was made.
        idleFor(300);

        assertEquals(0, server.analyticsBatches().size());
        assertEquals(2, application.analyticsDBAdapter.getEventsCount(key));
        // Each row keeps the host and scheme it was queued with; "isSSL" holds the scheme string,
        // not a boolean.
        JSONObject config = application.analyticsDBAdapter.getEventConfig(key, 0).getJSONObject(key);
        assertEquals("127.0.0.1:" + server.restPort(), config.getString("host"));
        assertEquals("http://", config.getString("isSSL"));
        // Cleaning another key leaves this key's two rows in place.
        application.analyticsDBAdapter.cleanTable("other-key", 0);
        assertEquals(2, application.analyticsDBAdapter.getEventsCount(key));
    }
}
