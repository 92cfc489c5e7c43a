/*
 * Persists SDK settings (a flush interval, a uuid string, a user-metrics flag and a registration
 * id) as key/value pairs in one private shared preferences file. Each accessor reopens that file
 * through get. Setters commit with apply, so later getters in the process see the value at once
 * while the disk write runs in the background. Getters return a fixed default when a key was never
 * stored.
 */
package com.vellator.built.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class BuiltSharedPrefrence {

	/**
	 * Returns the SDK's private shared preferences file.
	 * 
	 * @param context the context
	 */
	public static SharedPreferences get(Context context) {
		// Every accessor passes this same name, so all keys live in one file, and MODE_PRIVATE
		// keeps it to this app.
		return context.getSharedPreferences("BUILT_IO", Context.MODE_PRIVATE);
	}

	public static void setFlushInterval(Context context, long flushInterval) {
		SharedPreferences pref = BuiltSharedPrefrence.get(context);
		SharedPreferences.Editor edit = pref.edit();

		edit.putLong("flushInterval", flushInterval);

		edit.apply();

	}

	public static long getFlushInterval(Context context) {
		SharedPreferences pref = BuiltSharedPrefrence.get(context);

		// Returns 60000 until setFlushInterval has stored a value.
		long flushInterval = pref.getLong("flushInterval", 60000);

		return flushInterval;

	}

	public static void setUUID(Context context, String uuid) {
		SharedPreferences pref = BuiltSharedPrefrence.get(context);
		SharedPreferences.Editor edit = pref.edit();

		edit.putString("uuid", uuid);

		edit.apply();

	}

	public static String getUUID(Context context) {
		SharedPreferences pref = BuiltSharedPrefrence.get(context);

		// Null until setUUID has run, so callers must handle a null result.
		String uuid = pref.getString("uuid", null);

		return uuid;

	}

	public static void setUserMetrics(Context context, boolean isUserMetrics) {
		SharedPreferences pref = BuiltSharedPrefrence.get(context);
		SharedPreferences.Editor edit = pref.edit();

		edit.putBoolean("UserMetrics", isUserMetrics);

		edit.apply();

	}

	public static boolean getUserMetrics(Context context) {
		SharedPreferences pref = BuiltSharedPrefrence.get(context);

		// Metrics stay off (false) unless setUserMetrics stored true.
		boolean userMetrics = pref.getBoolean("UserMetrics", false);

		return userMetrics;

	}

	public static void setRegistrationId(Context context, String regid) {
		SharedPreferences pref = BuiltSharedPrefrence.get(context);
		SharedPreferences.Editor edit = pref.edit();

		edit.putString("deviceID", regid);

		edit.apply();

	}
	
	public static String getRegistrationId(Context context) {
		SharedPreferences pref = BuiltSharedPrefrence.get(context);

		// Stored under the key "deviceID" by setRegistrationId, and null before that call.
		String deviceID = pref.getString("deviceID", null);

		return deviceID;

	}

}
