package com.vellator.built;

import android.text.TextUtils;

import com.vellator.built.utilities.BuiltConstant;
import com.vellator.built.utilities.RawAppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built Presence is class to define presence of an user.
 * <p/>
 */
public class BuiltPresence {

    /**
     * Presence is enabled by default, and save sends this flag on every call.
     */
    protected boolean isEnable = true;
    protected boolean privacyType = false;
    protected boolean isOnline = false;
    protected Calendar lastSeenCalendar;
    protected String userUid;
    protected ArrayList<String> whiteList = new ArrayList<String>();
    protected ArrayList<String> requestsList = new ArrayList<String>();
    protected HashMap<Object, Object> stateHashMap = new HashMap<Object, Object>();
    /**
     * Pending state sent on save; setCustomProperties and setStatusMessage write here, while
     * getters read stateHashMap instead, so set values are not visible through the getters.
     */
    JSONObject stateJson = new JSONObject();
    protected BuiltApplication builtApplication;
    JSONObject jsonObject = null;

    protected BuiltPresence() {

    }

    /**
     * To set presence whitelist in array.
     *
     * @param list add to whitelist.
     */
    protected void addInWhiteList(String[] list) {

        if (list != null && list.length > 0) {
            for (int i = 0; i < list.length; i++) {
                this.whiteList.add(list[i]);
            }
        }
    }

    /**
     * To set presence whitelist using ArrayList.
     *
     * @param list add to whitelist.
     */
    protected void addInWhiteList(ArrayList<BuiltUser> list) {

        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if ((list.get(i) != null) && (list.get(i).getUserUid() != null)) {
                    this.whiteList.add(list.get(i).getUserUid());
                }
            }
        }
    }

    /**
     * To remove presence whitelist using UserID.
     *
     * @param uid remove from whitelist.
     */
    protected void removeFromWhiteList(String uid) {

        if (!TextUtils.isEmpty(uid)) {
            if ((this.whiteList != null) && (this.whiteList.size() > 0)) {
                if (this.whiteList.contains(uid)) {
                    this.whiteList.remove(uid);
                }
            }
        }
    }

    /**
     * To remove presence whitelist using UserID.
     *
     * @param user remove from whitelist.
     */
    protected void removeFromWhiteList(BuiltUser user) {

        if (user != null) {
            String uid = user.getUserUid();
            if (!TextUtils.isEmpty(uid)) {
                if ((this.whiteList != null) && (this.whiteList.size() > 0)) {
                    if (this.whiteList.contains(uid)) {
                        this.whiteList.remove(uid);
                    }
                }
            }
        }
    }

    /**
     * To get presence user id.
     *
     * @returns User Uid.
     */
    public String getUserUid() {
        return userUid;
    }

    /**
     * To get custom state properties.
     *
     * @returns custom state properties.
     */
    protected HashMap<Object, Object> getCustomProperties() {
        return stateHashMap;
    }

    /**
     * To set JSON data for custom state.
     *
     * @param hashMap to set values.
     */
    protected void setCustomProperties(HashMap<String, Object> hashMap) {

        try {

            if (hashMap != null && hashMap.size() > 0) {

                for (String key : hashMap.keySet()) {
                    // Existing keys are overwritten and keys absent from the map are kept, so
                    // state accumulates across calls.
                    stateJson.put(key, hashMap.get(key));
                }

            }
        } catch (Exception e) {
            RawAppUtils.showLog("BuiltPresence", "---------parsing error catch block|" + e);
        }
    }


    /**
     * To get status message for presence.
     *
     * @returns status message.
     */
    protected String getStatusMessage() {

        // A key present with a null value would throw here.
        if (stateHashMap.containsKey("message")) {
            return stateHashMap.get("message").toString();
        }

        return null;
    }

    /**
     * To set status message for presence.
     *
     * @param message to set status message.
     */
    protected void setStatusMessage(String message) {

        try {
            stateJson.put("message", message);
        } catch (Exception e) {
            RawAppUtils.showLog("BuiltPresence", "---------parsing error catch block|" + e);
        }

    }

    /**
     * To get last seen date object.
     *
     * @returns Calendar date.
     */
    public Calendar getLastSeen() {
        return lastSeenCalendar;
    }

    /**
     * To get online / offline status.
     *
     * @returns true (online) / false (offline).
     */
    public boolean getStatus() {
        return isOnline;
    }

    /**
     * To check privacy type.
     *
     * @returns true (public) / false (private).
     */
    protected boolean isPublic() {
        return privacyType;
    }

    /**
     * To set privacy type.
     *
     * @param privacyType to set privacy type.
     */
    protected void setPublic(boolean privacyType) {
        this.privacyType = privacyType;
    }

    /**
     * To check presence connection is enabled.
     * <p/>
     * true (enable) / false (disable).
     */
    public boolean isEnabled() {
        return isEnable;
    }

    /**
     * To set presence connection enabled.
     *
     * @param isEnable to set enabled connection true (enabled) / false (disabled).
     */
    public void setEnabled(boolean isEnable) {
        // Takes effect on the server only on the next save.
        this.isEnable = isEnable;
    }


    /**
     * To get requests array list.
     *
     * @returns users requests list in array.
     */
    protected ArrayList<String> getRequests() {
        return requestsList;
    }

    /**
     * To get whitelist array list.
     *
     * @returns users whitelist array.
     */
    protected ArrayList<String> getWhiteListUsers() {
        return whiteList;
    }

    /**
     * To get Presence data in JSONObject.
     *
     * @returns users data in json.
     */
    public JSONObject toJSON() {
        // Null until filled elsewhere; this class never assigns it.
        return jsonObject;

    }

    /**
     * To accept requests in presence envent.
     */
    protected void acceptRequests() {

        // Moves all pending requests into the whitelist and empties the list; duplicates already
        // in the whitelist are added again.
        if (requestsList != null && requestsList.size() > 0) {

            if (whiteList == null) {
                whiteList = new ArrayList<String>();
            }

            for (int i = 0; i < requestsList.size(); i++) {
                whiteList.add(requestsList.get(i));
            }
            requestsList.clear();
        }

    }

    /**
     * To save presence data on server.
     *
     */
    public void save(final BuiltResultCallBack builtResultCallBack) {

        // Same connected-socket precondition as the class realtime calls; otherwise the callback
        // gets "Please enable realtime.".
        if (builtApplication.isSocketEnabled && builtApplication.socket != null && builtApplication.socket.connected()) {
            try {

                JSONObject mainJsonObject = new JSONObject();
                JSONArray userJsonArray = new JSONArray();

                // size() is never negative, so an empty whitelist is still sent as an empty array,
                // replacing any list on the server.
                if (whiteList != null && whiteList.size() >= 0) {

                    for (int i = 0; i < whiteList.size(); i++) {
                        userJsonArray.put(whiteList.get(i));
                    }


                    mainJsonObject.put("whitelist", userJsonArray);
                }

                // Likewise the state object is always sent, even when empty.
                if (stateJson != null && stateJson.length() >= 0) {
                    mainJsonObject.put("state", stateJson);
                }

                mainJsonObject.put("enabled", isEnable);

                new BuiltRealTimeBackgroundTask(this, builtApplication, "presence", mainJsonObject, "setPresence", null, builtResultCallBack);
            } catch (Exception e) {
                // A build failure is only logged; the callback is not invoked in that case.
                RawAppUtils.showLog("BuiltPresence", "---------parsing error catch block|" + e);
            }
        } else {
            BuiltError error = new BuiltError();
            error.setErrorMessage("Please enable realtime.");
            error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
            if (builtResultCallBack != null) {
                builtResultCallBack.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
            }

        }
    }


}
