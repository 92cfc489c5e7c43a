/*
 * Checks fetching a class schema. A class put on the server comes back as a JSON array of fields,
 * and an unknown class gives the server's 404. An empty uid is refused before any request. A
 * cancelled fetch never calls back, while a later one on the same class is still answered.
 */
package com.vellator.built;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vellator.built.utilities.BuiltConstant;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J4 and J17: a class's schema from the stand-in, its checks and its cancelling.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassSchemaTest extends StandInTest {

    static class Schema extends BuiltFetchSchemaCallback {
        /**
         * Set last in onCompletion and volatile, so once await sees it true the schema and error
         * written before it are visible too.
         */
        volatile boolean done;
        Object schema;
        BuiltError error;

        @Override
        public void onCompletion(BuiltConstant.BuiltResponseType type, Object object, BuiltError error) {
            this.schema = object;
            this.error = error;
            done = true;
        }
    }

    @Test
    public void fetchesTheSchemaOfAClass() throws Exception {
        server.putClass("person", "Person", List.of(Map.of("uid", "name", "data_type", "text")));
        Schema answer = new Schema();
        application.classWithUid("person").fetchSchema(answer);
        await(() -> answer.done);

        assertEquals("name", ((JSONArray) answer.schema).getJSONObject(0).getString("uid"));
    }

    @Test
    public void unknownClassGivesTheServerError() throws Exception {
        Schema answer = new Schema();
        application.classWithUid("nothing").fetchSchema(answer);
        await(() -> answer.done);

        assertEquals(404, answer.error.getErrorCode());
        assertEquals("Class not found.", answer.error.getErrorMessage());
    }

    @Test
    public void emptyClassUidIsRefused() {
        Schema answer = new Schema();
        // No await: the empty uid is refused at once, so the error is set when fetchSchema
        // returns.
        application.classWithUid("").fetchSchema(answer);

        assertEquals("Set class uid first.", answer.error.getErrorMessage());
    }

    @Test
    public void cancelledSchemaRequestCallsNothingBackAndTheNextIsAnswered() throws Exception {
        server.putClass("person", "Person", List.of(Map.of("uid", "name", "data_type", "text")));
        Schema answer = new Schema();
        BuiltClass person = application.classWithUid("person");
        person.fetchSchema(answer);
        person.cancelRequest();
        // Cancelling twice must not throw, and the cancellation must not block the next fetch on
        // the same class.
        person.cancelRequest();
        idleFor(1000);

        assertFalse(answer.done);
        Schema next = new Schema();
        person.fetchSchema(next);
        await(() -> next.done);
    }
}
