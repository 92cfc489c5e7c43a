package com.vellator.built;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltControllers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * A user of the application: its profile and the tokens it signed in with.
 */
public class BuiltUser implements INotifyClass {

    protected BuiltApplication application;
    /**
     * A WeakHashMap may drop an entry once nothing else holds its key strongly.
     */
    protected WeakHashMap<String, Object> headerGroup_local = new WeakHashMap<String, Object>();
    protected JSONObject json;
    protected JSONObject resultJson;
    protected String authToken;
    protected String refreshToken;
    protected String userName;
    protected String firstName;
    protected String lastName;
    protected String email;
    protected Object googleAuthData;
    protected String ownerEmailId;
    protected String ownerUid;
    protected HashMap<String, Object> owner;
    protected BuiltACL builtACLUserObject;
    protected BuiltSSOModel ssoModel;
    private String userUid;
    private final ArrayList<String> tags = new ArrayList<String>();

    public BuiltUser() {
    }

    /**
     * Must run before ssoLogin or ssoLoginWithToken, which build their URL from the application
     * and throw without one.
     */
    protected void setBuiltApplication(BuiltApplication application) {
        this.application = application;
        // Copies the application's headers as they are now; headers added to the application later
        // do not reach this user.
        headerGroup_local.putAll(application.headerGroup_app);
    }

    /**
     * Fills this user from its JSON.
     */
    public BuiltUser configure(JSONObject json) throws Exception {
        BuiltApplicationUserModel model = new BuiltApplicationUserModel(json, null, null);
        this.json = model.userJsonObject;
        resultJson = model.jsonObject;
        // A JSON without a token keeps the current access token, while the refresh token and the
        // profile fields are overwritten, even with null.
        authToken = model.authToken != null ? model.authToken : authToken;
        refreshToken = model.refreshToken;
        userName = model.userName;
        firstName = model.firstName;
        lastName = model.lastName;
        email = model.email;
        userUid = model.userUid;
        googleAuthData = model.googleAuthData;
        // The tag list is not cleared here; setTags adds to the tags already held.
        setTags(model.tags);
        return this;
    }

    public JSONObject toJSON() {
        return json;
    }

    public String getAccessToken() {
        return authToken;
    }

    public String getUserUid() {
        return userUid;
    }

    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    /**
     * @return the presence of this user, the application's logged-in user, to save over the
     *         application's socket.
     */
    public BuiltPresence getPresence() {
        BuiltPresence presence = new BuiltPresence();
        presence.builtApplication = application;
        return presence;
    }

    /**
     * Adds tags to this user.
     */
    public void setTags(String[] tags) {
        BuiltObjectModel.addNew(this.tags, tags);
    }

    /**
     * First step of single sign-on: fetches the application's sign-on settings (the identity
     * provider's entity id and the redirects) into this user. The callback gets no token.
     */
    public void ssoLogin(BuiltFetchTokenCallback callback) {
        new VolleyCustomRequest(this, application).setParams(ssoURL(""), BuiltControllers.SSO_LOGIN, headerGroup_local, null, null,
                null, null, null, BuiltAppConstants.RequestMethod.GET, callback);
    }

    /**
     * Second step of single sign-on: exchanges the identity provider's one-time token for this
     * user's tokens and profile; the user becomes the application's current user.
     *
     * @param ssoToken the token the identity provider handed out after the first step.
     */
    public void ssoLoginWithToken(String ssoToken, BuiltResultCallBack callback) throws Exception {
        JSONObject mainJson = new JSONObject();
        // ssoModel must be filled before this call, or a NullPointerException is thrown before any
        // request goes out.
        mainJson.put("entity_id", ssoModel.entity_id);
        mainJson.put("sso_token", ssoToken);
        new VolleyCustomRequest(this, application).setParams(ssoURL("/token"), BuiltControllers.SSO_LOGIN_TOKEN, headerGroup_local, null, null,
                null, mainJson, null, BuiltAppConstants.RequestMethod.POST, callback);
    }

    private String ssoURL(String path) {
        // With path "/token" this gives <schema><url>/<version>/application/users/sso/token; an
        // empty path ends it at /sso.
        return application.URLSCHEMA + application.URL + "/" + application.VERSION + "/application/users/sso" + path;
    }

    /**
     * A sign-in answered with a token: this user becomes the application's current user.
     */
    @Override
    public void getResult(String authToken, String controller) {
        // The token is stored even without an application, but only with one does this user become
        // the current user.
        this.authToken = authToken;
        if (application != null) {
            application.setCurrentUser(this);
        }
    }
}
