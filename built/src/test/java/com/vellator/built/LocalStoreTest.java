/*
 * Checks the offline side with offline support on. Query results from the server are hooked into
 * the local database and answered from it once the server stops. LocalDBResultProcessor applies
 * query rules and resolves references over stored rows without any request. Sync pulls each
 * class's created, updated and deleted objects into the store. Helpers store raw rows, build a
 * processor over the book rows and drive a sync to its synced status.
 */
package com.vellator.built;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vellator.built.utilities.BuiltConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J16 and J19: query results hooked in the local store and answered from it, the rules of the
 * local answer, and classes synced into the local store.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest extends StandInTest {

    @Override
    protected void configure(BuiltConfig config) {
        // With offline support every query result is hooked into the local store; without it
        // unhook throws, as the second test checks.
        config.offline(true);
    }

    static Results exec(BuiltQuery query) throws Exception {
        Results answer = new Results();
        query.exec(answer);
        await(() -> answer.done);
        return answer;
    }

    static String uids(BuiltQueryResult result) {
        StringBuilder uids = new StringBuilder();
        // Uids joined by spaces in result order, so two answers compare equal only with the same
        // objects in the same order.
        for (BuiltObject object : result.getResultObjects()) uids.append(object.getUid()).append(' ');
        return uids.toString();
    }

    @Test
    public void queryIsAnsweredFromTheLocalStoreWhileTheBackEndIsDown() throws Exception {
        for (int n = 1; n <= 3; n++) server.createObject("book", Map.of("n", n));
        BuiltClass book = application.classWithUid("book");
        String all = uids(exec(book.query()).result);
        String page = uids(exec(book.query().skip(1).limit(1)).result);
        // The list, the page and the count are each hooked under their own query, so each must be
        // found again offline.
        int count = exec(book.query().count()).result.getCount();
        server.stop();

        Results cached = exec(book.query());
        assertEquals(BuiltQueryResult.ResponseType.CACHE, cached.result.getResponseType());
        assertEquals(all, uids(cached.result));
        assertEquals(page, uids(exec(book.query().skip(1).limit(1)).result));
        assertEquals(count, exec(book.query().count()).result.getCount());
        // After unhooking, the same query has no stored answer and fails.
        cached.result.unhook();
        assertEquals("Response not found in offline.", exec(book.query()).error.getErrorMessage());
    }

    @Test
    public void unhookNeedsOfflineSupportAndAHookName() throws Exception {
        server.createObject("book", Map.of("n", 1));
        try {
            exec(application.classWithUid("book").query()).result.unhook("");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Please enter valid hook name", e.getMessage());
        }
        BuiltConfig online = new BuiltConfig();
        online.setURL("127.0.0.1:" + server.restPort(), false);
        // An application with a plain config has no offline support, so unhook refuses.
        BuiltApplication app = Built.application(RuntimeEnvironment.getApplication(), "key-" + UUID.randomUUID(), online);
        try {
            exec(app.classWithUid("book").query()).result.unhook();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Please enable offline support by adding hooks to object", e.getMessage());
        }
    }

    private void store(String classUid, String... objects) throws Exception {
        for (String object : objects) {
            JSONObject json = new JSONObject(object);
            // The class uid is repeated as the name that getBulkJsonObject later reads the rows
            // back under; the trailing "1" is passed through as given.
            application.localDatabase.insertJson(application.getApplicationKey(), classUid, json.getString("uid"), json.toString(), classUid, "1");
        }
    }

    /** The local answer to a query JSON, as the loader hands it to the processor. */
    private LocalDBResultProcessor processor(String query) throws Exception {
        // Reads every stored book row under "book" and hands them, with the query JSON, to the
        // processor; the two nulls and the query are passed as given.
        return new LocalDBResultProcessor(application, application.localDatabase.getBulkJsonObject(application.getApplicationKey(), "book", "book"),
                new JSONObject(query), null, null, application.classWithUid("book").query());
    }

    @Test
    public void localAnswerKeepsTheQueryRules() throws Exception {
        store("author", "{uid:'u1',name:'Ann'}", "{uid:'u2',name:'Bob'}");
        // Stored order is c, a, b, d; d is unpublished, and c's name holds a line break and c has
        // no tags.
        store("book", "{uid:'c',n:3,name:'Gamma\\nbe',tags:[],author:['u1'],published:true}",
                "{uid:'a',n:1,name:'Alpha',tags:['x'],author:['u1'],published:true}",
                "{uid:'b',n:2,name:'beta',tags:['y'],author:['u2'],published:true}",
                "{uid:'d',n:4,name:'delta',tags:['x','z'],author:[],published:false}");
        // Each row pairs a query JSON with the uids it must yield, in order. Without a sort the
        // stored order c, a, b stands, as "ca" for $in shows, and d appears only where
        // include_draft is set. Sorting on name ignores case: descending gives Gamma, beta, Alpha,
        // so skipping one leaves "ba". $options 'm' lets ^be match after the line break in c's
        // name. $select finds u1 for Ann, so c and a match.
        String[][] table = {
                {"{query:{n:{$lt:3}}}", "ab"},
                {"{query:{n:{$in:[1,3]}}}", "ca"},
                {"{query:{n:{$nin:[1,3]}}}", "b"},
                {"{query:{tags:{$nin:['x']}}}", "cb"},
                {"{query:{$or:[{n:1},{name:'beta'}]}}", "ab"},
                {"{query:{$and:[{n:{$gt:1}},{tags:'y'}]}}", "b"},
                {"{query:{name:{$regex:'^be',$options:'m'}}}", "cb"},
                {"{query:{name:{$regex:'^a',$options:'i'}}}", "a"},
                {"{asc:'n',skip:1,limit:2}", "bc"},
                {"{desc:'name',skip:1,limit:2}", "ba"},
                {"{tags:'y,z'}", "b"},
                {"{tags:'z',include_draft:true}", "d"},
                {"{query:{author:{$select:{query:{name:'Ann'},class_uid:'author',key:'uid'}}}}", "ca"},
        };
        for (String[] row : table) {
            StringBuilder uids = new StringBuilder();
            for (Object object : processor(row[0]).fetchOfflineResults()) uids.append(((BuiltObject) object).getUid());
            assertEquals(row[0], row[1], uids.toString());
        }
        // With count set the processor also keeps the match count: n above 1 gives b and c, with d
        // left out as unpublished.
        LocalDBResultProcessor counted = processor("{query:{n:{$gt:1}},count:true}");
        counted.fetchOfflineResults();
        assertEquals(2, counted.getCount());
    }

    /** The local answer's record of the given uid, as JSON. */
    private JSONObject answer(String query, String uid) throws Exception {
        for (Object object : processor(query).fetchOfflineResults()) {
            if (((BuiltObject) object).getUid().equals(uid)) return ((BuiltObject) object).toJSON();
        }
        return null;
    }

    @Test
    public void localAnswerResolvesAndFiltersReferences() throws Exception {
        store("author", "{uid:'u1',name:'Ann',age:30}", "{uid:'u2',name:'Bob',age:40}");
        store("book", "{uid:'a',name:'Alpha',published:true,group:{sub:{author:['u1']}},list:[{inner:[{author:['u1']}]},{inner:[{author:['u2']}]}]}",
                "{uid:'b',name:'Beta',published:true}");
        // include turns the author uids under group.sub into the stored author rows, and only for
        // that path keeps just their name, so age is gone.
        JSONObject author = answer("{include:['group.sub.author'],only:{'group.sub.author':['name']}}", "a")
                .getJSONObject("group").getJSONObject("sub").getJSONArray("author").getJSONObject(0);
        assertEquals("Ann", author.getString("name"));
        assertFalse(author.has("age"));
        // A path through arrays resolves every element, so each entry of list gets its own author.
        JSONObject list = answer("{include:['list.inner.author']}", "a");
        assertEquals("Ann", list.getJSONArray("list").getJSONObject(0).getJSONArray("inner").getJSONObject(0).getJSONArray("author").getJSONObject(0).getString("name"));
        assertEquals("Bob", list.getJSONArray("list").getJSONObject(1).getJSONArray("inner").getJSONObject(0).getJSONArray("author").getJSONObject(0).getString("name"));
        // except under BASE drops name from the books themselves; the only entry for author does
        // not bring it back.
        for (Object object : processor("{except:{BASE:['name']},only:{author:['name']}}").fetchOfflineResults()) {
            assertFalse(((BuiltObject) object).toJSON().has("name"));
        }
    }

    /** What the sync callbacks were told. */
    static class Sync extends BuiltAppSyncCallback {
        /**
         * Both lists are guarded by this object's lock, which last also takes, since await reads
         * them while callbacks may still be adding.
         */
        final List<BuiltSyncResult> app = new ArrayList<BuiltSyncResult>();
        final List<Object> classes = new ArrayList<Object>();

        @Override
        public synchronized void onCompletion(BuiltSyncResult syncResult) {
            app.add(syncResult);
        }

        final BuiltClassSyncCallback perClass = new BuiltClassSyncCallback() {
            @Override
            public void onCompletion(BuiltSyncResult syncResult, BuiltError error) {
                synchronized (Sync.this) {
                    // Each class report adds two entries, "name status" and then the error, so
                    // classes alternates strings and errors.
                    classes.add(syncResult.getClassName() + " " + syncResult.getStatus());
                    classes.add(error);
                }
            }
        };

        synchronized BuiltSyncResult last() {
            return app.isEmpty() ? null : app.get(app.size() - 1);
        }
    }

    private Sync sync() throws Exception {
        Sync sync = new Sync();
        // With "note" in the second array, a note created between syncs is kept out of the report,
        // while book is reported.
        application.sync(null, new String[] {"note"}, sync, sync.perClass);
        await(() -> sync.last() != null && sync.last().getStatus() == BuiltSyncResult.BuiltSyncStatus.BuiltSyncStatusSynced);
        return sync;
    }

    private static String uid(HashMap<String, Object> changes, String list) {
        return ((List<BuiltObject>) changes.get(list)).get(0).getUid();
    }

    @Test
    public void secondSyncReportsEachClassesChangesAndStoresThem() throws Exception {
        String kept = (String) server.createObject("book", Map.of("n", 1)).get("uid");
        String gone = (String) server.createObject("book", Map.of("n", 2)).get("uid");
        server.createObject("note", Map.of("n", 3));
        exec(application.classWithUid("book").query());
        Thread.sleep(1000); // the times a sync keeps have whole seconds
        sync();
        String added = (String) server.createObject("book", Map.of("n", 4)).get("uid");
        server.updateObject("book", kept, Map.of("n", 5));
        server.deleteObject("book", gone);
        server.createObject("note", Map.of("n", 6));
        // Between the two syncs one book is added, one updated and one deleted, so the second
        // sync's book result holds one uid in each list.
        Sync sync = sync();

        HashMap<String, HashMap<String, Object>> result = (HashMap<String, HashMap<String, Object>>) sync.last().getResult();
        assertEquals(added, uid(result.get("book"), "created"));
        assertEquals(kept, uid(result.get("book"), "updated"));
        assertEquals(gone, uid(result.get("book"), "deleted"));
        assertFalse(result.containsKey("note"));
        assertEquals(BuiltSyncResult.BuiltSyncStatus.BuiltSyncStatusSyncingInProgress, sync.app.get(0).getStatus());
        assertTrue(sync.classes.containsAll(List.of("book BuiltSyncStatusSyncing", "book BuiltSyncStatusSynced")));
        JSONObject[] stored = application.localDatabase.getBulkJsonObject(application.getApplicationKey(), "book", "book");
        // The store now holds the added and the updated book, n 4 and 5, and no longer the deleted
        // one.
        assertEquals(Set.of(4, 5), Set.of(stored[0].getInt("n"), stored[1].getInt("n")));
        server.stop();
        Results cached = exec(application.classWithUid("book").query());
        assertEquals(BuiltQueryResult.ResponseType.CACHE, cached.result.getResponseType());
        // With the server stopped, the hooked query answers from the synced store, so the added
        // book appears though the query itself never fetched it.
        assertEquals(Set.of(added, kept), Set.of(uids(cached.result).split(" ")));
    }

    @Test
    public void syncAsksEachClassForChangesSinceItsOwnLastSync() throws Exception {
        server.createObject("book", Map.of("n", 1));
        String note = (String) server.createObject("note", Map.of("n", 2)).get("uid");
        Thread.sleep(1000); // the times a sync keeps have whole seconds
        Sync first = new Sync();
        // The first sync covers only book, so book's last sync time moves on while note has none.
        application.sync(new String[] {"book"}, null, first, first.perClass);
        await(() -> first.last() != null && first.last().getStatus() == BuiltSyncResult.BuiltSyncStatus.BuiltSyncStatusSynced);
        Sync sync = new Sync();
        application.sync(new String[] {"book", "note"}, null, sync, sync.perClass);
        await(() -> sync.last() != null && sync.last().getStatus() == BuiltSyncResult.BuiltSyncStatus.BuiltSyncStatusSynced);

        HashMap<String, HashMap<String, Object>> result = (HashMap<String, HashMap<String, Object>>) sync.last().getResult();
        // Book has nothing new since its own sync, so its created list is empty, while note,
        // synced for the first time, reports the note made before either sync.
        assertTrue(((List<BuiltObject>) result.get("book").get("created")).isEmpty());
        assertEquals(note, uid(result.get("note"), "created"));
    }

    @Test
    public void bulkStoreCallsReportTheirOutcomeAndEndTheirTransaction() throws Exception {
        String key = application.getApplicationKey();
        BuiltObject a = application.classWithUid("book").object().configure(new JSONObject("{uid:'a',_version:1}"));
        BuiltObject unversioned = application.classWithUid("book").object().configure(new JSONObject("{uid:'b'}"));
        // One object without _version among them makes insertBulckJson return false.
        assertFalse(application.localDatabase.insertBulckJson(key, "book", List.of(a, unversioned), "book"));
        store("book", "{uid:'a',_version:1}");
        assertTrue(application.localDatabase.replaceBulkHook(key, "book", new ArrayList<BuiltObject>(List.of(a))));

        ArrayList<BuiltObject> unsaved = new ArrayList<BuiltObject>(List.of(application.classWithUid("book").object()));
        // A new object with no uid is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> application.localDatabase.bulkInsertHook(key, "book", unsaved));
        // Storing and reading still work after the thrown call, so it did not leave its
        // transaction open.
        application.localDatabase.insertJson(key, "book", "c", "{uid:'c'}", "book", "1");
        assertNotNull(application.localDatabase.getBulkJsonObject(key, "book", "book"));
    }

    @Test
    public void failedLastActivitiesReachTheStartAndEverySyncCallback() throws Exception {
        server.stop();
        Sync sync = new Sync();
        BuiltError[] started = new BuiltError[1];
        // With the server stopped, fetching last activities fails, and the same error goes to
        // start's callback, the app-level report and one class report.
        new BuiltSync(application, -100, -100, null, null, null, sync, sync.perClass).start(new BuiltResultCallBack() {
            @Override
            public void onCompletion(BuiltConstant.BuiltResponseType responseType, BuiltError error) {
                started[0] = error;
            }
        });
        await(() -> started[0] != null);

        assertEquals(started[0].getErrorMessage(), sync.last().getError().getErrorMessage());
        // The class report reads "null null" and then the error, since no class was reached.
        assertEquals(List.of("null null", started[0]), sync.classes);
    }
}
