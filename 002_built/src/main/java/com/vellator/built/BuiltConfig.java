package com.vellator.built;

import android.text.TextUtils;

import com.vellator.built.utilities.BuiltAppConstants;

import java.io.Serializable;

/**
 * Holds the host, scheme, port and API version used to build request URLs; defaults point at the
 * hosted service over HTTPS on port 443.
 */
public class BuiltConfig implements Serializable {

    protected String URLSCHEMA = "https://";
    protected String URL = "api.built.io";
    protected String URLREALTIME = "realtime.built.io";
    protected int PORT = 443;
    protected String VERSION = "v2";

    /**
     * Derived once from PORT at construction, so it only follows later port changes made through
     * setRealTimePort.
     */
    protected String PORT_REALTIME = ":" + PORT;
    protected String URLREALTIME_SCHEMA = "https://";

    protected boolean isOffline = false;
    protected boolean isUserMetricsEnable = false;

    public void setURL(String hostName, boolean isSSL) {
        if (isSSL) {
            URLSCHEMA = BuiltAppConstants.URLSCHEMA_HTTPS;
        } else {
            URLSCHEMA = BuiltAppConstants.URLSCHEMA_HTTP;
        }
        // The host name is stored as given, with no scheme prefix; the scheme lives separately in
        // URLSCHEMA.
        URL = hostName;
    }

    public void setRealTimeURL(String hostName, boolean isSSL) {
        if (isSSL) {
            URLREALTIME_SCHEMA = BuiltAppConstants.URLSCHEMA_HTTPS;
        } else {
            URLREALTIME_SCHEMA = BuiltAppConstants.URLSCHEMA_HTTP;
        }
        URLREALTIME = hostName;
    }

    public String getURL() {
        return URL;
    }

    public String getRealTimeURL() {
        return URLREALTIME;
    }

    public int getRealTimePort() {
        return PORT;
    }

    /**
     * Updates both PORT and PORT_REALTIME so the two stay in step, e.g. 8080 gives ":8080".
     */
    public void setRealTimePort(int mPORT) {
        PORT = mPORT;
        PORT_REALTIME = ":" + PORT;
    }

    public String getVersion() {
        return VERSION;
    }

    /**
     * A null or empty version is ignored and the previous value, "v2" by default, is kept.
     */
    public void setVersion(String mVERSION) {
        if (!TextUtils.isEmpty(mVERSION))
            this.VERSION = mVERSION;
    }

    public void enableUserMetrics() {
        this.isUserMetricsEnable = true;
    }

    public void offline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    protected boolean isUserMetricsEnable() {
        return isUserMetricsEnable;
    }
}
