package com.vellator.built.utilities;

/**
 * Holds string keys naming each controller action. These are compile-time constants, so Java
 * copies their values into the classes that use them, and changing a value means recompiling those
 * classes too.
 */
public class BuiltControllers {

    public final static String GETCLASS = "getClass";
    public final static String GETOBJECT = "getObject";
    public final static String CREATEOBJECT = "createObject";
    public final static String DELETEOBJECT = "deleteObject";
    public final static String DELETEALLOBJECT = "deleteAllObject";
    public final static String UPDATEOBJECT = "updateObject";
    /**
     * The capitalized values here and at Login and Logout differ in case from the rest. Keep the
     * exact case when editing, because a String compared with equals treats "Register" and
     * "register" as different.
     */
    public final static String REGISTER = "Register";
    public final static String UPDATEUSERINFO = "UpdateUserInfo";
    public final static String DELETEAPPLICATIONUSER = "deleteApplicationUser";
    public final static String CHECKAPPLICATIONUSERPROFILE = "checkApplicationUserProfile";
    public final static String ACTIVATEUSERUSINGACTIVATIONCODE = "activateUserUsingActivationCode";
    public final static String FETCHUESRUIDFOREMAIL = "fetchUserUidForEmail";
    public final static String FETCHUESRUIDFORTIBBR = "fetchUserUidFortibbr";
    public final static String FETCHUESRUIDFORFACEBOOK = "fetchUserUidForfacebook";
    public final static String LOGIN = "Login";
    public final static String LOGOUT = "Logout";
    /**
     * The value is not the constant's name lower-cased. Keep the value as it is when renaming the
     * constant.
     */
    public final static String QUERYOBJECT = "getBuiltQueryObject";
    public final static String FETCHTAGS = "getAllTags";
    public final static String CREATEINSTALLATION = "createInstallation";
    public final static String UPDATEINSTALLATION = "updateInstallation";
    public final static String DELETEINSTALLATION = "deleteInstallation";
    public final static String SUBSCRIBEINSTALLATIONDATA = "subscribeInstallationdata";
    public final static String UNSUBSCRIBEINSTALLATIONDATA = "unsubscribeInstallationdata";
    public final static String BUILTDELTA = "BuiltDelta";
    public final static String FORGOTPASSWORD = "forgotPassword";
    public final static String CREATEROLE = "createRole";
    public final static String GETROLES = "getRoles";
    public final static String DELETEROLE = "deleteRole";
    public final static String UPDATEROLE = "updateRole";
    public final static String TRIGGEREVENT = "triggerEvent";
    public final static String APPLICATIONSETTINGS = "applicationSettings";
    public final static String GETUPLOADEDFILE = "getUploadedFile";
    public final static String GETAllUPLOADEDFILE = "getAllUploadedFile";
    public final static String GETAllUPLOADEDIMAGEFILE = "getAllUploadedImageFile";
    public final static String GETALLUPLOADEDVIDEOFILE = "getAllUploadedVideoFile";
    public final static String DELETEUPLOADEDFILE = "deleteUploadedFile";
    public final static String UPDATEUPLOADEDFILE = "updateUploadedFile";
    /**
     * The constant name says broadcast but the value is "sendNotification".
     */
    public final static String SENDBROADCASTNOTIFICATION = "sendNotification";
    public final static String CLOUDCALL = "sendCloudCall";
}
