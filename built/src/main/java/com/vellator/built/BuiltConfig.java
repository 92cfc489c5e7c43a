package com.vellator.built;

import android.text.TextUtils;

import com.vellator.built.utilities.BuiltAppConstants;

import java.io.Serializable;

/**
 * The BuiltConfig class allows you to set configurable properties of SDK such as 
 * endpoint, version, port etc. This class provide functionality required to set, 
 * and edit the configuration of SDK.
 * 
 */
public class BuiltConfig implements Serializable{
	
	protected String URLSCHEMA = "https://";
	protected String URL = "api.built.io";
	protected String URLREALTIME = "realtime.built.io";
	protected int PORT = 443;
	protected String VERSION = "v2";
	/**
	 * This is built from PORT once, at field initialisation. Writing PORT any other way than
	 * setRealTimePort leaves this field stale.
	 */
	protected String PORT_REALTIME = ":"+PORT;
	protected String URLREALTIME_SCHEMA = "https://";
	protected boolean isOffline = false;
	protected boolean isUserMetricsEnable = false;
	protected boolean isPersist = true;
	
	/**
	 * To set Built.io Backend URL and security.
	 *
	 * @param hostName  The value of required host name.
	 * @param isSSL  	True if host has secure connection, false otherwise.
	 *
	 * @see BuiltConfig#setRealTimeURL(String, boolean)
	 */
	public void setURL(String hostName, boolean isSSL) {
		// Only the scheme depends on isSSL. PORT is not changed here, so switching to plain HTTP
		// keeps the default 443 unless setRealTimePort is called.
		if(isSSL){
			URLSCHEMA = BuiltAppConstants.URLSCHEMA_HTTPS;
		} else {
			URLSCHEMA = BuiltAppConstants.URLSCHEMA_HTTP;
		}
		// hostName is stored as given, with no empty or null check, unlike setVersion.
		URL = hostName;
	}
	
	
	/**
	 * To set Built.io Backend Real Time URL and security.
	 *
	 * @param hostName  The value of required host name.
	 * @param isSSL  	True if host has secure connection, false otherwise.
	 *
	 * @see BuiltConfig#setURL(String, boolean)
	 */
	public void setRealTimeURL(String hostName, boolean isSSL) {
		if(isSSL){
			URLREALTIME_SCHEMA = BuiltAppConstants.URLSCHEMA_HTTPS;
		} else {
			URLREALTIME_SCHEMA = BuiltAppConstants.URLSCHEMA_HTTP;
		}
		URLREALTIME = hostName;
	}
	
	/**
	 * Gets the Built.io Backend endpoint URL.
	 *
	 * @return The built endpoint URL.
	 */
	public String getURL() {
		return URL;
	}
	
	/**
	 * Gets the Built.io Backend real time endpoint URL.
	 *
	 * @return The built real time endpoint URL.
	 */
	public String getRealTimeURL() {
		return URLREALTIME;
	}
	
	/**
	 * Gets the real time port number.
	 *
	 * @return The real time port number.
	 */
	public int getRealTimePort(){
		// The same PORT field serves as the real-time port; there is no separate port for the main
		// URL.
		return PORT;
	}

	/**
	 * To set the real time port number.
	 *
	 * @param port  The value of required port number.
	 *
	 * @see BuiltConfig#getRealTimePort()
	 */
	public void setRealTimePort(int port){
		PORT = port;
		PORT_REALTIME = ":"+PORT;
	}
	
	/**
	 * Gets the version of the Built.io Backend API.
	 *
	 * @return current version String value
	 */
	public String getVersion() {
		return VERSION;
	}

	/**
	 * Sets the version number of the Built.io Backend API installed in your system. Default value is v2.
	 *
	 * @param version  The version number provided in Built.io Backend account.
	 *
	 */
	public void setVersion(String version) {
		// An empty or null version is ignored, so the previous value, "v2" by default, is kept.
		if(!TextUtils.isEmpty(version)){
			VERSION = version;
		}
	}
	
	/**
	 * Calling this method enable user metrics tracking. 
	 */
	public void enableUserMetrics(){
		isUserMetricsEnable = true;
	}
	
	/**
	 * To enable or disable the offline caching of your SDK.
	 *
	 * @param isOffline  True if caching is required, false otherwise.
	 *
	 */
	public void offline(boolean isOffline){
		this.isOffline = isOffline;
	}
	
	/**
	 * Tells whether user metrics tracking is enabled.
	 *
	 * @return The state of enabling user metrics tracking.
	 * 
	 * @see BuiltConfig#enableUserMetrics()
	 */
	protected boolean isUserMetricsEnable(){
		return isUserMetricsEnable;
	}
	
	/**
	 * Retrieves the functionality which can be used of automatically storing refresh token to access current user when required.
	 *
	 * @return True if refresh token storage is allowed, false otherwise.
	 *
	 * @see BuiltConfig#persistRefreshToken(boolean)
	 */
	protected boolean isPersistRefreshToken(){
		return isPersist;
	}

	/**
	 * If true, stores the refresh token of current user in storage.
	 *
	 * @param isPersist  True to store the refresh token, false otherwise.
	 *
	 * @see BuiltConfig#isPersistRefreshToken()
	 */
	public void persistRefreshToken(boolean isPersist){
		this.isPersist = isPersist;
	}
}
