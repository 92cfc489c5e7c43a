/*
 * Checks what Built.application builds from a BuiltConfig: the scheme, host, version, real-time
 * host and port end up in the application's fields, and the key goes into the application_api_key
 * header. A second call with the same key and config returns the same instance, and only an
 * offline config leaves localDatabase set. The file also checks that setVersion drops empty and
 * null values. Last, it checks that two SQLite adapters created back to back can each write and
 * read their own table.
 */
package com.vellator.built;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J0 and J1: the application that Built.application starts from a config, and the SQLite helper
 * that its stores share.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationCarriesTheConfig() throws Exception {
        BuiltConfig config = new BuiltConfig();
        config.setURL("127.0.0.1:8090", false);
        config.setRealTimeURL("127.0.0.1", false);
        config.setRealTimePort(8091);
        config.setVersion("v3");
        BuiltApplication application = Built.application(RuntimeEnvironment.getApplication(), "key-start", config);

        assertEquals("http://", application.URLSCHEMA);
        assertEquals("127.0.0.1:8090", application.URL);
        assertEquals("v3", application.VERSION);
        assertEquals("http://", application.URLREALTIME_SCHEMA);
        assertEquals("127.0.0.1", application.URLREALTIME);
        // The real-time port is kept as text with a leading colon, so 8091 becomes ":8091", ready
        // to follow the host.
        assertEquals(":8091", application.PORT_REALTIME);
        assertEquals("key-start", application.headerGroup_local.get("application_api_key"));
        assertEquals("key-start", application.getApplicationKey());
        assertNotNull(Built.requestQueue);
        assertNull(application.localDatabase);
        assertSame(application, Built.application(RuntimeEnvironment.getApplication(), "key-start", config));

        BuiltConfig offline = new BuiltConfig();
        offline.offline(true);
        offline.setRealTimeURL("127.0.0.1", false);
        assertNotNull(Built.application(RuntimeEnvironment.getApplication(), "key-start", offline).localDatabase);
    }

    @Test
    public void emptyVersionIsIgnored() {
        BuiltConfig config = new BuiltConfig();
        config.setVersion("");
        config.setVersion(null);
        // Both calls are ignored, so getVersion still gives the default v2.
        assertEquals("v2", config.getVersion());
    }

    @Test
    public void adaptersMadeOneAfterTheOtherBothGetTheirTables() throws Exception {
        SyncDBAdapter sync = new SyncDBAdapter(RuntimeEnvironment.getApplication());
        LocalDBAdapter local = new LocalDBAdapter(RuntimeEnvironment.getApplication());

        // Both adapters exist before either writes, so each write and read shows that creating the
        // second adapter did not leave the first one's table missing.
        sync.addJSON("key", "person", "2026-01-01T00:00:00.000Z");
        local.insertJson("key", "person", "blt1", "{\"uid\":\"blt1\"}", "hook", "1");

        assertEquals("2026-01-01T00:00:00.000Z", sync.getLastActivity("key", "person"));
        assertEquals("blt1", local.getJsonObject("key", "person", "blt1", "hook").getString("uid"));
    }
}
