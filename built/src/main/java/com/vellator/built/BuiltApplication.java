package com.vellator.built;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;
import com.vellator.built.utilities.BuiltSharedPrefrence;
import com.vellator.built.utilities.RawAppUtils;

import java.util.Iterator;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An application on the back end, as {@link Built#application} starts it: where its back end is,
 * its api key, its local stores and realtime socket. It hands out the SDK's objects.
 */
public class BuiltApplication {

    protected String URLSCHEMA;
    protected String URL;
    protected String VERSION;
    protected String URLREALTIME_SCHEMA;
    protected String URLREALTIME;
    protected String PORT_REALTIME;
    protected BuiltConfig config;

    /**
     * Headers sent with every request of this application; they hold its api key.
     */
    protected WeakHashMap<String, Object> headerGroup_local = new WeakHashMap<String, Object>();
    /**
     * Its keys are string literals, which stay strongly reachable, so this WeakHashMap does not
     * drop the api key entry.
     */
    protected WeakHashMap<String, Object> headerGroup_app = new WeakHashMap<String, Object>();

    protected boolean isOfflineSupportEnable;
    /**
     * Null unless offline support is on in the config.
     */
    protected LocalDBAdapter localDatabase;
    protected SocketDBAdapter socketDBConnector;
    protected SyncDBAdapter syncDBAdapter;
    protected AnalyticsDBAdapter analyticsDBAdapter;
    /**
     * Created while this object is still being constructed; BuiltAnalytics only stores the
     * reference.
     */
    private final BuiltAnalytics analytics = new BuiltAnalytics(this);

    protected boolean isSocketEnabled;
    protected Socket socket;
    /**
     * The socket's own connection options; its handshake query carries the api key and the
     * current user's access token.
     */
    private final IO.Options socketOptions = new IO.Options();

    private final String applicationKey;
    private BuiltUser currentUser;

    BuiltApplication(Context context, String applicationKey, BuiltConfig config) throws Exception {
        this.applicationKey = applicationKey;
        this.config = config;
        URLSCHEMA = config.URLSCHEMA;
        URL = config.URL;
        VERSION = config.VERSION;
        URLREALTIME_SCHEMA = config.URLREALTIME_SCHEMA;
        URLREALTIME = config.URLREALTIME;
        PORT_REALTIME = config.PORT_REALTIME;
        headerGroup_local.put("application_api_key", applicationKey);
        headerGroup_app.put("application_api_key", applicationKey);

        isOfflineSupportEnable = config.isOffline;
        if (isOfflineSupportEnable) {
            localDatabase = new LocalDBAdapter(context);
        }
        socketDBConnector = new SocketDBAdapter(context);
        syncDBAdapter = new SyncDBAdapter(context);
        if (config.isUserMetricsEnable()) {
            BuiltSharedPrefrence.setUserMetrics(context, true);
            // Without user metrics this stays null, and trackEvent records nothing.
            analyticsDBAdapter = new AnalyticsDBAdapter(context);
        }

        // The realtime flavour of the SDK connects its socket from the start.
        isSocketEnabled = BuildConfig.FLAVOR.equals("realtime");
        if (isSocketEnabled) {
            // forceNew gives this application's socket its own connection instead of one shared
            // with other sockets to the same address.
            socketOptions.forceNew = true;
            // The schema, host and port are joined with nothing between them.
            socket = IO.socket(URLREALTIME_SCHEMA + URLREALTIME + PORT_REALTIME, socketOptions);
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Socket listeners run on the socket's own thread; posting moves the
                    // resubscription to the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            subscribeAgain();
                        }
                    });
                }
            });
            // Connects only after the connect listener is registered, so the first connect also
            // resubscribes.
            connectSocket();
        }
    }

    /**
     * Connects the socket anew, its handshake carrying the api key and the current user's access
     * token.
     */
    private void connectSocket() {
        String accessToken = currentUser != null ? currentUser.getAccessToken() : null;
        socketOptions.query = "application_api_key=" + applicationKey + (accessToken != null ? "&access_token=" + accessToken : "");
        // Disconnecting first makes connect start a new handshake with the new query, even when
        // the socket is already connected.
        socket.disconnect();
        socket.connect();
    }

    /**
     * The server forgets a socket's channels when it disconnects: on every connect, this
     * application's channels are taken out of the registry and subscribed again, callback by
     * callback, through the reconnect task, which stores them back once the server acknowledges.
     */
    private void subscribeAgain() {
        try {
            for (int i = 0; i < BuiltAppConstants.subscribeCallbacks.length(); i++) {
                JSONObject applicationJson = BuiltAppConstants.subscribeCallbacks.optJSONObject(i);
                JSONArray channels = applicationJson != null ? applicationJson.optJSONArray(applicationKey) : null;
                if (channels != null) {
                    // The list is emptied before resubscribing, so channels stored back on
                    // acknowledgement are not listed twice; the old list stays in channels.
                    applicationJson.put(applicationKey, new JSONArray());
                    for (int j = 0; j < channels.length(); j++) {
                        JSONObject channelJson = channels.getJSONObject(j);
                        // Each entry has a single key, the channel name; its value maps event
                        // names to arrays of callbacks.
                        String channel = channelJson.keys().next();
                        Iterator<String> events = channelJson.getJSONObject(channel).keys();
                        while (events.hasNext()) {
                            String event = events.next();
                            JSONArray callbacks = channelJson.getJSONObject(channel).getJSONArray(event);
                            for (int k = 0; k < callbacks.length(); k++) {
                                new BuiltRealTimeBackgroundTask(this, true, "subscribe", new JSONObject().put("channel", channel), channel,
                                        Built.EventType.valueOf(event.toUpperCase(Locale.ENGLISH)), true, (ResultCallBack) callbacks.get(k));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            RawAppUtils.showLog("BuiltApplication", e.toString());
        }
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    /**
     * @return the user signed in to this application, or null.
     */
    public BuiltUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Makes the user current; a connected socket connects again to speak for it.
     */
    void setCurrentUser(BuiltUser user) {
        currentUser = user;
        // The socket is null outside the realtime flavour, so setting a user then only records it.
        if (socket != null) {
            connectSocket();
        }
    }

    /**
     * @param classUid uid of a class of this application.
     * @return the class, for its schema, objects, queries and realtime events.
     */
    public BuiltClass classWithUid(String classUid) {
        BuiltClass builtClass = new BuiltClass(classUid);
        // The class gets its own copy of the headers, so its changes do not reach the application.
        builtClass.headerGroup_class.putAll(headerGroup_app);
        builtClass.setBuiltApplication(this);
        return builtClass;
    }

    /**
     * @return a new upload of this application.
     */
    public BuiltUpload upload() {
        BuiltUpload upload = new BuiltUpload();
        upload.setBuiltApplication(this);
        upload.setApplication(applicationKey, null);
        return upload;
    }

    /**
     * @return a new user of this application.
     */
    public BuiltUser user() {
        BuiltUser user = new BuiltUser();
        user.setBuiltApplication(this);
        return user;
    }

    /**
     * @param name name of the role.
     * @return a new role of this application with that name, for its users and roles.
     */
    public BuiltRole role(String name) {
        BuiltRole role = BuiltRole.createRoleWithName(name);
        // The role and the extension each get a copy of the application headers for the same
        // reason.
        role.headerGroup_app = new WeakHashMap<String, Object>(headerGroup_app);
        role.setBuiltApplication(this);
        return role;
    }

    /**
     * @return the analytics through which this application's events are recorded.
     */
    public BuiltAnalytics analytics() {
        return analytics;
    }

    /**
     * @return the extension through which cloud functions and extension functions are called.
     */
    public BuiltExtension extension() {
        BuiltExtension extension = new BuiltExtension();
        extension.headerGroup_app = new WeakHashMap<String, Object>(headerGroup_app);
        extension.setBuiltApplication(this);
        return extension;
    }

    /**
     * Syncs the classes of this application with the back end: the objects created, updated and
     * deleted since each class's last sync are fetched and, with offline support on, written into
     * the local store.
     *
     * @param onlyClassUids     the classes to sync, or null for all of them.
     * @param exceptClassUids   the classes to leave out, or null.
     * @param appSyncCallback   told as the application's sync goes on and ends, with every class's result.
     * @param classSyncCallback told as each class is syncing and synced, or failed.
     */
    public void sync(String[] onlyClassUids, String[] exceptClassUids, BuiltAppSyncCallback appSyncCallback,
                     BuiltClassSyncCallback classSyncCallback) {
        final BuiltSync builtSync = new BuiltSync(this, -100, -100, null, onlyClassUids, exceptClassUids, appSyncCallback, classSyncCallback);
        builtSync.start(new BuiltResultCallBack() {
            @Override
            public void onCompletion(BuiltConstant.BuiltResponseType responseType, BuiltError error) {
                // If start fails the sync is not executed, and the error is not passed on from
                // here.
                if (error == null) {
                    builtSync.execute();
                }
            }
        });
    }

    /**
     * Fetches the time of the last change of each class; the callback gets a
     * HashMap&lt;String, Object&gt; of class uid to time.
     */
    void fetchLastActivities(BuiltFetchSchemaCallback callback) {
        try {
            JSONObject mainJson = new JSONObject();
            mainJson.put("_method", BuiltAppConstants.RequestMethod.GET.toString());
            new BuiltCallBackgroundTask(this, this, "applicationLastSchema", "/" + VERSION + "/classes", headerGroup_app, mainJson, null,
                    BuiltAppConstants.callController.BUILTCLASS.toString(), BuiltAppConstants.RequestMethod.GET.toString(), callback);
        } catch (Exception e) {
            // A failure while building the request reaches the callback as UNKNOWN instead of
            // being thrown.
            BuiltError error = new BuiltError();
            error.setErrorMessage(e.toString());
            error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
            callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
        }
    }
}
