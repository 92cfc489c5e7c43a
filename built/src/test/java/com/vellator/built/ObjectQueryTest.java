/*
 * Checks, against a local test server, that an object fetched by uid exposes its typed fields. It
 * also checks that class queries honour skip, limit, owner inclusion, draft counting and delta
 * timestamps, that the current user's token and class headers decide authorization, and that
 * server error messages reach callbacks. Each test seeds data through the server, fires requests
 * whose answers come back through callbacks, and then runs the main looper with await until each
 * callback has marked itself done.
 */
package com.vellator.built;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J5 and J16: one object fetched by its uid, and queries run on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectQueryTest extends StandInTest {

    /**
     * Returns at once with an unfinished Results, so callers must await its done flag before they
     * read result or error. It is static and package-visible so that other test classes can reuse
     * it.
     */
    static Results exec(BuiltQuery query) {
        Results results = new Results();
        query.exec(results);
        return results;
    }

    @Test
    public void fetchesAnObjectByItsUid() throws Exception {
        String uid = (String) server.createObject("books", Map.of("title", "Dune", "pages", 412, "price", 9.5, "tags", List.of("sf"))).get("uid");
        BuiltObject book = application.classWithUid("books").object(uid);
        Done done = new Done();
        book.fetchInBackground(done);
        await(() -> done.done);

        assertNull(done.error);
        assertEquals("Dune", book.toJSON().getString("title"));
        assertEquals(412, book.getInt("pages"));
        assertEquals(9.5, book.getNumber("price").doubleValue(), 0);
        assertEquals(List.of("sf"), book.tags);
        assertEquals(uid, application.classWithUid("books").object().configure(book.toJSON()).getUid());
    }

    @Test
    public void queriesPageCountAndReadOwnersDraftsAndDeltas() throws Exception {
        Map<String, Object> ann = server.addUser("ann@example.com", "ann", "Ann", "Lee");
        // Trace of the seeded notes: a has n=1 and is later updated to 5, b is a draft, c is owned
        // by the added user, and d is later deleted. The value since is a's creation time.
        Map<String, Object> a = server.createObject("notes", Map.of("n", 1));
        server.createObject("notes", Map.of("n", 2, "published", false));
        String c = (String) server.createObject("notes", Map.of("n", 3, "app_user_object_uid", ann.get("uid"))).get("uid");
        String d = (String) server.createObject("notes", Map.of("n", 4)).get("uid");
        server.updateObject("notes", (String) a.get("uid"), new HashMap<String, Object>(Map.of("n", 5)));
        server.deleteObject("notes", d);
        String since = (String) a.get("created_at");
        BuiltClass notes = application.classWithUid("notes");
        // The test expects drafts to be left out by default, which leaves a and c as the published
        // live notes. Skipping one and taking one yields c, whose owner email comes back through
        // includeOwner.
        Results page = exec(notes.query().skip(1).limit(1).includeOwner());
        // With drafts included, the live notes are a, b and c, which gives the count of 3; the
        // deleted d is not counted.
        Results count = exec(notes.query().includeDrafts().count());
        // The test expects c first among the created objects, a among the updated with its new n
        // of 5, d among the deleted flagged isDelete, and three objects in the merged list.
        Results all = exec(notes.query().allDeltaAt(since));
        // Only the updated and deleted deltas are requested, so the created count stays 0.
        Results changed = exec(notes.query().deltaUpdatedAt(since).deltaDeletedAt(since));
        await(() -> page.done && count.done && all.done && changed.done);

        assertEquals(1, page.result.getResultObjects().size());
        assertEquals(c, page.result.getResultObjects().get(0).getUid());
        assertEquals("ann@example.com", page.result.getResultObjects().get(0).ownerEmailId);
        assertEquals(3, count.result.getCount());
        assertEquals(c, all.result.createdAt().get(0).getUid());
        assertEquals(a.get("uid"), all.result.updatedAt().get(0).getUid());
        assertEquals(d, all.result.deletedAt().get(0).getUid());
        assertTrue(all.result.deletedAt().get(0).isDelete);
        assertEquals(3, all.result.getResultObjects().size());
        assertEquals(5, all.result.toJSON().getJSONObject("objects").getJSONArray("updated_at").getJSONObject(0).getInt("n"));
        assertEquals(0, changed.result.getCreatedCount());
        assertEquals(1, changed.result.getUpdatedCount());
        assertEquals(1, changed.result.getDeletedCount());
    }

    private static Done fetch(BuiltObject object) throws Exception {
        Done done = new Done();
        object.fetchInBackground(done);
        await(() -> done.done);
        return done;
    }

    @Test
    public void classRequestsSendTheCurrentUsersTokenAndTheHeadersSetOnTheClass() throws Exception {
        String uid = (String) server.createObject("books", Map.of("title", "Dune")).get("uid");
        BuiltClass books = application.classWithUid("books");
        application.setCurrentUser(application.user().configure(new JSONObject().put("access_token", "expired")));
        Done stale = fetch(books.object(uid));
        application.setCurrentUser(application.user().configure(new JSONObject(server.login("ann@example.com"))));
        Done signedIn = fetch(books.object(uid));
        // This runs after a valid sign-in and still expects a 401, so the header set on the class
        // overrides the current user's token. The name is a newly built String and a collection is
        // requested first, so the header must also outlast that.
        books.setHeader(new String("access_token"), "expired");
        System.gc();
        Done header = fetch(books.object(uid));

        assertEquals(401, stale.error.getErrorCode());
        assertNull(signedIn.error);
        assertEquals(401, header.error.getErrorCode());
    }

    @Test
    public void errorsReachTheCallbackWithTheServersMessage() throws Exception {
        // Registering the class makes the fetch fail with the object message. The query's class is
        // unregistered, so it gives 404 Class not found with a null result.
        server.putClass("books", "Books", null);
        Done fetch = new Done();
        application.classWithUid("books").object("bltnone").fetchInBackground(fetch);
        Results query = exec(application.classWithUid("nothing").query());
        await(() -> fetch.done && query.done);

        assertEquals("Object not found.", fetch.error.getErrorMessage());
        assertNull(query.result);
        assertEquals(404, query.error.getErrorCode());
        assertEquals("Class not found.", query.error.getErrorMessage());
    }
}
