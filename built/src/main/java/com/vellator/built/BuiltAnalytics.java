package com.vellator.built;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;
import com.vellator.built.utilities.BuiltControllers;

import java.util.Iterator;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Records the analytics events of an application and sends the events it has queued.
 */
public class BuiltAnalytics {

    private final BuiltApplication application;

    BuiltAnalytics(BuiltApplication application) {
        this.application = application;
    }

    /**
     * Queues an event with the application's headers, to be sent with the batch it fills; with
     * user metrics off nothing is recorded.
     *
     * @param eventUid   uid of the event.
     * @param properties the event's properties.
     */
    public void trackEvent(String eventUid, JSONObject properties) {
        // The adapter is null when user metrics are off, and then the event is dropped.
        if (application.analyticsDBAdapter != null) {
            application.analyticsDBAdapter.addJSON(application, this, application.getApplicationKey(), eventUid, properties,
                    new JSONObject(application.headerGroup_app), new JSONObject(), 0);
        }
    }

    /**
     * Sends the queued events of an application key in one request, with their headers and super
     * properties, to the host they were queued for; once the back end has them, their rows are
     * cleaned from the queue.
     */
    static void triggerPendingEvent(BuiltApplication application, final String applicationKey, boolean isAll) throws Exception {
        final AnalyticsDBAdapter adapter = application.analyticsDBAdapter;
        // A null result or no rows for the key throws here, so nothing is sent and the exception
        // goes to the caller.
        JSONObject events = adapter.getAllEvents(application, applicationKey, isAll).getJSONObject(applicationKey);
        // Only config rows queued with realtime flag 0 are read, matching what trackEvent records.
        JSONObject config = adapter.getEventConfig(applicationKey, 0).getJSONObject(applicationKey);

        WeakHashMap<String, Object> headers = new WeakHashMap<String, Object>();
        JSONObject eventHeaders = events.getJSONObject("headers");
        Iterator<String> keys = eventHeaders.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            headers.put(key, eventHeaders.getString(key));
        }
        JSONObject body = new JSONObject();
        body.put("events", events.getJSONObject("events"));
        body.put("super_properties", events.getJSONObject("super_properties"));

        // No separator is added between the protocol and the host, so the stored protocol must
        // carry its own.
        String url = config.getString("isSSL") + config.getString("host") + "/" + application.VERSION + "/events/trigger";
        new BuiltCallBackgroundTask(application, application, BuiltControllers.TRIGGEREVENT, url, headers, body, null,
                BuiltControllers.TRIGGEREVENT, BuiltAppConstants.RequestMethod.POST.toString(), new BuiltResultCallBack() {
            @Override
            public void onCompletion(BuiltConstant.BuiltResponseType responseType, BuiltError error) {
                if (error == null) {
                    // Removes every queued event of the key and its flag-0 config rows. On an
                    // error the rows stay for the next batch.
                    adapter.cleanTable(applicationKey, 0);
                }
            }
        });
    }
}
