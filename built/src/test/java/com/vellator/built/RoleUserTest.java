/*
 * Tests roles and users against the local test server. It covers roles built from query results,
 * pending additions and removals held in push and pull arrays until a save, input checks, and
 * single sign-on in two steps: a settings fetch and a token exchange. It also checks that
 * extension calls, role saves and upload listings made through objects created before a sign-in
 * use the token that is current when each request runs. Results come back through callbacks that
 * the tests await on the main looper.
 */
package com.vellator.built;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;
import com.vellator.stubs.BackendStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J15 and J21: roles and users read from the back end, roles saved to it, and single sign-on.
 */
@RunWith(RobolectricTestRunner.class)
public class RoleUserTest extends StandInTest {

    /** What the first sign-on step answered. */
    static class Settings extends BuiltFetchTokenCallback {
        /**
         * Only marks that the settings step answered. The token and error are ignored, and tests
         * read the fetched settings from the user instead.
         */
        volatile boolean done;

        @Override
        public void onCompletion(BuiltConstant.BuiltResponseType type, String accessToken, BuiltError error) {
            done = true;
        }
    }

    /**
     * A user after the first sign-on step.
     */
    private BuiltUser settingsFetched() throws InterruptedException {
        BuiltUser user = application.user();
        Settings settings = new Settings();
        // This is the first sign-on step; once it answers, the user's ssoModel holds the server's
        // entity id.
        user.ssoLogin(settings);
        await(() -> settings.done);
        return user;
    }

    @Test
    public void roleFromTheBackEndKnowsItsUsersAndRoles() throws Exception {
        String ann = (String) server.addUser("ann@example.com", "ann", "Ann", "Lee").get("uid");
        // The role is stored as an object of the role class, holding one user uid and one role
        // uid.
        server.createObject(BuiltAppConstants.ROLL_CLASSUID, Map.of("name", "editors", "users", List.of(ann), "roles", List.of("bltadmins")));
        Results roles = ObjectQueryTest.exec(application.classWithUid(BuiltAppConstants.ROLL_CLASSUID).query());
        Results users = ObjectQueryTest.exec(application.classWithUid(BackendStandIn.USERS).query());
        await(() -> roles.done && users.done);

        // A role configured from the raw result JSON and the role returned by getRoles both see
        // the user and role lists.
        BuiltRole role = application.role("editors").configure(roles.result.getResultObjects().get(0).toJSON());
        assertArrayEquals(new String[] {ann}, role.getUsers());
        assertArrayEquals(new String[] {"bltadmins"}, role.getRoles());
        assertTrue(role.hasUser(ann) && role.hasRole("bltadmins"));
        assertEquals(1, roles.result.getRoles().size());
        BuiltRole listed = roles.result.getRoles().get(0);
        assertEquals("editors", listed.getRoleName());
        assertTrue(listed.hasUser(ann));
        List<BuiltUser> people = users.result.getUsers();
        assertEquals(1, people.size());
        assertEquals("ann@example.com", people.get(0).email);
        // Adding objects queues their uids in the push arrays, and removing queues them in the
        // pull arrays; the same user uid can sit in both.
        role.addUsers(new ArrayList<BuiltUser>(people));
        role.addRoles(new ArrayList<BuiltRole>(List.of(listed)));
        role.removeUser(ann);
        role.removeRoles(new String[] {"bltadmins"});
        assertEquals(ann, role.usersJsonArrayPUSH.get(0));
        assertEquals(listed.getUid(), role.rolesJsonArrayPUSH.get(0));
        assertEquals(ann, role.usersJsonArrayPULL.get(0));
        assertEquals("bltadmins", role.rolesJsonArrayPULL.get(0));
    }

    /**
     * Fails the calling test on any save error.
     */
    private static void save(BuiltObject object) throws Exception {
        Done saved = new Done();
        object.save(saved);
        await(() -> saved.done);
        assertNull(saved.error);
    }

    @Test
    public void savedRoleHoldsWhatTheBackEndHolds() throws Exception {
        String ann = (String) server.addUser("ann@example.com", "ann", "Ann", "Lee").get("uid");
        String bob = (String) server.addUser("bob@example.com", "bob", "Bob", "Ray").get("uid");
        BuiltRole role = application.role("editors");
        role.addUsers(new String[] {ann, bob});
        role.addRoles(new String[] {"bltadmins"});
        // The first save gives the role a uid.
        save(role);
        assertNotNull(role.getUid());
        assertArrayEquals(new String[] {ann, bob}, role.getUsers());
        role.removeUser(bob);
        role.addRoles(new String[] {"bltwriters"});
        // After the second save, the pending user removals and role additions are emptied and the
        // role reflects the server's lists.
        save(role);
        assertTrue(role.hasUser(ann) && !role.hasUser(bob) && role.hasRole("bltwriters"));
        assertEquals(0, role.usersJsonArrayPULL.length() + role.rolesJsonArrayPUSH.length());

        // Reading the role back shows the second user removed and both role uids kept, in the
        // order they were added.
        List<BuiltRole> roles = LocalStoreTest.exec(application.classWithUid(BuiltAppConstants.ROLL_CLASSUID).query()).result.getRoles();
        assertEquals(1, roles.size());
        assertEquals("editors", roles.get(0).getRoleName());
        assertArrayEquals(new String[] {ann}, roles.get(0).getUsers());
        assertArrayEquals(new String[] {"bltadmins", "bltwriters"}, roles.get(0).getRoles());
    }

    @Test
    public void saveToAClassTheBackEndDoesNotHaveReportsItsError() throws Exception {
        Done saved = new Done();
        application.classWithUid("nothing").object().save(saved);
        await(() -> saved.done);
        assertEquals(404, saved.error.getErrorCode());
        assertEquals("Class not found.", saved.error.getErrorMessage());
    }

    @Test
    public void roleChecksItsInput() throws Exception {
        BuiltRole role = application.role("editors");
        // Null entries are dropped, which leaves one user push and no role push. Queued users are
        // not yet reported by hasUser.
        role.addUsers(new String[] {null, "bltbob"});
        role.addRoles(new String[] {null});
        // A query on a class other than users is ignored and leaves queryJSON null. A users query
        // is kept as the same jsonMain object.
        role.setUsersWithQuery(application.classWithUid("books").query());
        assertEquals(1, role.usersJsonArrayPUSH.length());
        assertEquals(0, role.rolesJsonArrayPUSH.length());
        assertNull(role.queryJSON);
        assertFalse(role.hasUser("bltbob"));
        BuiltQuery users = application.classWithUid(BackendStandIn.USERS).query().limit(2);
        role.setUsersWithQuery(users);
        assertSame(users.jsonMain, role.queryJSON);
        try {
            // Null JSON throws an exception instead of reporting through a callback.
            role.configure(null);
            fail();
        } catch (Exception e) {
            assertEquals("Please provide valid JSON.", e.getMessage());
        }
    }

    @Test
    public void singleSignOnMakesTheCurrentUserWhoseTokenLaterCallsSend() throws Exception {
        BuiltUser user = settingsFetched();
        assertEquals(BackendStandIn.ENTITY_ID, user.ssoModel.entity_id);
        Done signedIn = new Done();
        // The token exchange makes this same user object current and fills its email and refresh
        // token. The extension echo then shows its access token in the request headers.
        user.ssoLoginWithToken(server.issueSsoToken("ann@example.com"), signedIn);
        await(() -> signedIn.done);

        assertNull(signedIn.error);
        assertSame(user, application.getCurrentUser());
        assertEquals("ann@example.com", user.email);
        assertNotNull(user.refreshToken);
        BuiltExtension extension = application.extension();
        extension.setRequestMethod(BuiltExtension.RequestMethod.GET);
        extension.setRequestURL("/me");
        CloudTest.Answer echo = new CloudTest.Answer();
        extension.executeFunction(echo);
        await(() -> echo.done);
        assertEquals(user.getAccessToken(), echo.json.getJSONObject("headers").getString("access_token"));
    }

    @Test
    public void extensionRoleAndUploadUsedBeforeASignInSendTheNewToken() throws Exception {
        // A token the server does not accept is current while the extension, role and upload
        // objects are created.
        application.setCurrentUser(application.user().configure(new JSONObject().put("access_token", "expired")));
        BuiltExtension extension = application.extension();
        extension.setRequestURL("/me");
        BuiltRole role = application.role("editors");
        BuiltUpload upload = application.upload();
        List<Object> answers = new ArrayList<Object>();
        // Pass 0 runs with the bad token and pass 1 after a valid sign-in. Each pass adds the echo
        // JSON, the save error and the upload list, so indices 0 to 2 hold pass 0 and 3 to 5 hold
        // pass 1.
        for (int n = 0; n < 2; n++) {
            if (n == 1) {
                application.setCurrentUser(application.user().configure(new JSONObject(server.login("ann@example.com"))));
            }
            CloudTest.Answer echo = new CloudTest.Answer();
            extension.executeFunction(echo);
            Done saved = new Done();
            role.save(saved);
            UploadTest.Listed listed = new UploadTest.Listed();
            upload.fetchAll(listed);
            await(() -> echo.done && saved.done && listed.done);
            answers.add(echo.json);
            answers.add(saved.error);
            answers.add(listed.uploads);
        }

        // In pass 0 the save fails with 401 and the echo and listing give null. In pass 1 the echo
        // shows the new token, the save succeeds and uploads are listed.
        assertEquals(401, ((BuiltError) answers.get(1)).getErrorCode());
        assertEquals(Arrays.asList(null, null), Arrays.asList(answers.get(0), answers.get(2)));
        assertEquals(application.getCurrentUser().getAccessToken(), ((JSONObject) answers.get(3)).getJSONObject("headers").getString("access_token"));
        assertNull(answers.get(4));
        assertNotNull(answers.get(5));
    }

    @Test
    public void badSignOnTokenSignsNobodyIn() throws Exception {
        BuiltUser user = settingsFetched();
        Done signedIn = new Done();
        // A token the server did not issue fails with 401 and leaves no current user.
        user.ssoLoginWithToken("forged", signedIn);
        await(() -> signedIn.done);

        assertEquals(401, signedIn.error.getErrorCode());
        assertEquals("Invalid SSO token.", signedIn.error.getErrorMessage());
        assertNull(application.getCurrentUser());
    }
}
