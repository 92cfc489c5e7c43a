/*
 * Tests realtime behaviour over the socket the application opens to the local test server. It
 * covers class create, update and delete events delivered as objects, unsubscribing, broadcast
 * messages, subscriptions kept across the reconnect a sign-in causes, presence saving, and the
 * checks that reject calls without an event or a connected socket. Each test waits for the socket
 * to connect, subscribes, and waits until the server's acknowledgement appears in the shared
 * subscribeCallbacks array. It then changes data on the server and runs the main looper until the
 * callbacks arrive.
 */
package com.vellator.built;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.github.nkzawa.socketio.client.Socket;
import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J6, J7 and J8: class events, broadcast and presence over the stand-in's socket, and the
 * subscriptions made again when the socket reconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTest extends StandInTest {

    /** What a subscriber received, in order. */
    static class Events extends BuiltOnEventCallback {
        /**
         * Non-null messages are appended in arrival order, so tests index into this list. The
         * error field holds only the latest call's value, including null.
         */
        final List<Object> received = new ArrayList<Object>();
        volatile BuiltError error;

        @Override
        public void onReceive(Object receivedMessage, BuiltError error) {
            if (receivedMessage != null) {
                received.add(receivedMessage);
            }
            this.error = error;
        }

        /**
         * Casts entry i to BuiltObject, so it only suits event entries; broadcast entries arrive
         * as plain strings.
         */
        String name(int i) throws Exception {
            return ((BuiltObject) received.get(i)).toJSON().getString("name");
        }
    }

    /**
     * Waits until the server acknowledged this application's subscription to the event.
     */
    private void awaitSubscribed(String event) throws InterruptedException {
        await(() -> {
            // subscribeCallbacks is static and shared, and each entry maps application keys to
            // channel arrays. Every test uses a random application key, so entries left by other
            // applications are skipped. The event name is matched in quotes within the array's
            // text.
            for (int i = 0; i < BuiltAppConstants.subscribeCallbacks.length(); i++) {
                JSONArray channels = BuiltAppConstants.subscribeCallbacks.optJSONObject(i).optJSONArray(application.getApplicationKey());
                if (channels != null && channels.toString().contains("\"" + event + "\"")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void classEventsReachTheSubscriberUntilOff() throws Exception {
        await(() -> application.socket.connected());
        // This object is created before subscribing, so its create event is never delivered, yet
        // its later updates are expected to arrive.
        String uncached = (String) server.createObject("person", Map.of("name", "Ann")).get("uid");
        BuiltClass person = application.classWithUid("person");
        Events events = new Events();
        person.on(Built.EventType.CREATE, events);
        person.on(Built.EventType.UPDATE, events);
        person.on(Built.EventType.DELETE, events);
        // Only the last of the three subscriptions is awaited before any data changes.
        awaitSubscribed("delete");

        String uid = (String) server.createObject("person", Map.of("name", "Bob")).get("uid");
        // Each change waits for its event before the next change is made, so indices 0 to 3 map to
        // the create, the update, the update of the earlier object and the delete.
        await(() -> events.received.size() == 1);
        server.updateObject("person", uid, Map.of("name", "Rob"));
        await(() -> events.received.size() == 2);
        server.updateObject("person", uncached, Map.of("name", "Anna"));
        await(() -> events.received.size() == 3);
        server.deleteObject("person", uid);
        await(() -> events.received.size() == 4);
        assertEquals("Bob", events.name(0));
        assertEquals("Rob", events.name(1));
        // The update event carries the object's new version, which is 2 after one update.
        assertEquals(2, ((BuiltObject) events.received.get(1)).getInt("_version"));
        assertEquals("Anna", events.name(2));
        assertEquals(uid, ((BuiltObject) events.received.get(3)).getUid());
        // After the delete event, no _socket entry is left for that uid in the local socket store.
        assertNull(application.socketDBConnector.getJsonObject(application.getApplicationKey(), "person", uid, "_socket"));

        List<BuiltError> offs = new ArrayList<BuiltError>();
        BuiltOffEventCallback off = new BuiltOffEventCallback() {
            @Override
            public void onCompletion(BuiltConstant.BuiltResponseType type, BuiltError error) {
                offs.add(error);
            }
        };
        // The class is unsubscribed twice. The first call completes with a null error and the
        // second reports that nothing is subscribed.
        person.off(Built.EventType.CREATE, off);
        person.off(Built.EventType.CREATE, off);
        // The create made after off must not arrive while updates still do; if it arrived, index 4
        // would hold Cy instead of Ana.
        server.createObject("person", Map.of("name", "Cy"));
        server.updateObject("person", uncached, Map.of("name", "Ana"));
        await(() -> events.received.size() == 5);
        assertNull(offs.get(0));
        assertEquals("Please use subscribe before unsubscribing object.", offs.get(1).getErrorMessage());
        assertEquals("Ana", events.name(4));
    }

    @Test
    public void updateOfAnObjectThatCannotBeFetchedGivesTheFetchError() throws Exception {
        await(() -> application.socket.connected());
        String uid = (String) server.createObject("person", Map.of("name", "Ann")).get("uid");
        List<BuiltError> errors = new ArrayList<BuiltError>();
        application.classWithUid("person").on(Built.EventType.UPDATE, new BuiltOnEventCallback() {
            @Override
            public void onReceive(Object receivedMessage, BuiltError error) {
                errors.add(error);
            }
        });
        awaitSubscribed("update");
        // The delete follows at once, so the object is gone when the update event is handled. The
        // test expects the fetch to fail with 404 and to reach the callback as one error.
        server.updateObject("person", uid, Map.of("name", "Anna"));
        server.deleteObject("person", uid);
        await(() -> errors.size() == 1);

        assertEquals(404, errors.get(0).getErrorCode());
    }

    @Test
    public void broadcastReachesTheClassSubscribers() throws Exception {
        await(() -> application.socket.connected());
        BuiltClass room = application.classWithUid("room");
        Events heard = new Events();
        room.on(Built.EventType.BROADCAST, heard);
        awaitSubscribed("broadcast");
        List<BuiltError> sent = new ArrayList<BuiltError>();
        BuiltBroadCastCallback callback = new BuiltBroadCastCallback() {
            @Override
            public void onCompletion(BuiltConstant.BuiltResponseType type, BuiltError error) {
                sent.add(error);
            }
        };
        // An empty message fails with a message error. Only hello reaches the subscriber, and it
        // arrives as a plain string, not an object.
        room.broadcast("", callback);
        room.broadcast("hello", callback);
        await(() -> sent.size() == 2 && heard.received.size() == 1);

        assertEquals("Please set message.", sent.get(0).getErrorMessage());
        assertNull(sent.get(1));
        assertEquals("hello", heard.received.get(0));
    }

    @Test
    public void signingInReconnectsKeepsTheChannelsAndSavesThePresence() throws Exception {
        await(() -> application.socket.connected());
        BuiltClass person = application.classWithUid("person");
        Events events = new Events();
        person.on(Built.EventType.CREATE, events);
        awaitSubscribed("create");
        AtomicBoolean reconnected = new AtomicBoolean();
        // The listener is registered before signing in, so it catches the connect event of the
        // reconnect that setCurrentUser triggers. idleFor then lets pending work run.
        application.socket.once(Socket.EVENT_CONNECT, args -> reconnected.set(true));
        Map<String, Object> login = server.login("ann@example.com");
        application.setCurrentUser(application.user().configure(new JSONObject(login)));
        await(reconnected::get);
        idleFor(50);

        BuiltPresence presence = application.getCurrentUser().getPresence();
        presence.setEnabled(false);
        AtomicBoolean onMain = new AtomicBoolean();
        // Records whether the save answer arrives on the main looper.
        Done saved = new Done() {
            @Override
            public void onCompletion(BuiltConstant.BuiltResponseType type, BuiltError error) {
                onMain.set(Looper.myLooper() == Looper.getMainLooper());
                super.onCompletion(type, error);
            }
        };
        presence.save(saved);
        await(() -> saved.done);
        // This object is created after the reconnect, so its arrival shows the create subscription
        // outlived the reconnect.
        server.createObject("person", Map.of("name", "Bob"));
        await(() -> events.received.size() == 1);

        assertNull(saved.error);
        assertTrue(onMain.get());
        assertEquals(login.get("uid"), presence.getUserUid());
        assertTrue(presence.getStatus());
        assertNotNull(presence.getLastSeen());
        assertEquals(false, presence.toJSON().getBoolean("enabled"));
        assertEquals("Bob", events.name(0));
    }

    @Test
    public void realtimeCallsAreChecked() throws Exception {
        await(() -> application.socket.connected());
        BuiltClass person = application.classWithUid("person");
        Events events = new Events();
        // A null event fails at once, so the error is read without awaiting.
        person.on(null, events);
        assertEquals("Please provide valid event.", events.error.getErrorMessage());

        // With the socket closed, subscribing and saving presence both fail at once with the
        // realtime message.
        application.socket.close();
        await(() -> !application.socket.connected());
        person.on(Built.EventType.CREATE, events);
        assertEquals("Please enable realtime.", events.error.getErrorMessage());
        Done saved = new Done();
        application.user().getPresence().save(saved);
        assertEquals("Please enable realtime.", saved.error.getErrorMessage());
    }
}
