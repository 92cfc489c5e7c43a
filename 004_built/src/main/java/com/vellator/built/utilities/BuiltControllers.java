package com.vellator.built.utilities;

/**
 * Controller names that select how a request is handled and how its response is routed.
 * VolleyCustomRequest compares them without regard to case, so two names differing only in case
 * would be treated as the same.
 */
public class BuiltControllers {

	public final static String GETCLASS = "getClass";
	public final static String GETOBJECT = "getObject";
	public final static String CREATEOBJECT = "createObject";
	public final static String DELETEOBJECT = "deleteObject";
	public final static String DELETEALLOBJECT = "deleteAllObject";
	public final static String UPDATEOBJECT = "updateObject";
	/* User Controllers */

	public final static String REGISTER = "Register";

	public final static String GETUSERS = "getUsers";
	public final static String GETUSER = "getUser";
	public final static String UPDATEUSERINFO = "UpdateUserInfo";
	public final static String DELETEAPPLICATIONUSER = "deleteApplicationUser";

	public final static String CHECKAPPLICATIONUSERPROFILE = "checkApplicationUserProfile";
	public final static String ACTIVATEUSERUSINGACTIVATIONCODE = "activateUserUsingActivationCode";
	public final static String REFRESH_ACCESS_TOKEN = "refreshAccessToken";

	public final static String FETCHUESRUIDFOREMAIL = "fetchUserUidForEmail";
	public final static String FETCHUESRUIDFORTIBBR = "fetchUserUidFortibbr";
	public final static String FETCHUESRUIDFORFACEBOOK = "fetchUserUidForfacebook";

	/**
	 * Login in two steps: the first response fills the user's SSO model, and the second fills the
	 * user's tokens and profile.
	 */
	public final static String SSO_LOGIN = "SSOLogin";
	public final static String SSO_LOGIN_TOKEN = "SSOLoginToken";

	public final static String LOGIN = "Login";
	public final static String LOGOUT = "Logout";

	public final static String QUERYOBJECT = "getBuiltQueryObject";

	public final static String FETCHTAGS = "getAllTags";

	/* Installation Controllers */

	public final static String CREATEINSTALLATION = "createInstallation";
	public final static String UPDATEINSTALLATION = "updateInstallation";
	public final static String DELETEINSTALLATION = "deleteInstallation";

	public final static String SUBSCRIBEINSTALLATIONDATA = "subscribeInstallationdata";
	public final static String UNSUBSCRIBEINSTALLATIONDATA = "unsubscribeInstallationdata";

	public final static String BUILTDELTA = "BuiltDelta";
	public final static String FORGOTPASSWORD = "forgotPassword";

	/* role Controllers */
	public final static String CREATEROLE = "createRole";
	public final static String GETROLES = "getRoles";
	public final static String GETROLE = "getRole";
	public final static String DELETEROLE = "deleteRole";
	public final static String UPDATEROLE = "updateRole";
	public final static String CREATEUSERROLE = "createUserRole";

	public final static String UPDATEUSERROLE = "updateUserRole";
	public final static String FETCHUSERROLE = "fetchUserRole";
	public final static String DELETEUSERROLE = "deleteUserRole";
	
	public final static String TRIGGEREVENT = "triggerEvent";
	public final static String TRIGGERUSERMATIX = "triggerUserMetrics";

	/* application Controllers */
	public final static String APPLICATIONSETTINGS = "applicationSettings";
	public final static String APPLICATIONSCHEMA = "applicationSchema";
	public final static String APPLICATIONLASTSCHEMA = "applicationLastSchema";

	/* File Fetch Controllers */

	public final static String GETUPLOADEDFILE = "getUploadedFile";
	public final static String GETAllUPLOADEDFILE = "getAllUploadedFile";
	public final static String GETAllUPLOADEDIMAGEFILE = "getAllUploadedImageFile";
	public final static String GETALLUPLOADEDVIDEOFILE = "getAllUploadedVideoFile";
	public final static String DELETEUPLOADEDFILE = "deleteUploadedFile";
	public final static String UPDATEUPLOADEDFILE = "updateUploadedFile";
	
	/* Notification and Cloud Call Controllers */
	public final static String SENDBROADCASTNOTIFICATION = "sendNotification";
	/**
	 * Responses for this controller go to a BuiltExtensionCallback along with the raw response
	 * JSON.
	 */
	public final static String CLOUDCALL = "sendCloudCall";

	public static final String SUBSCRIBE = "subscribe";
	public static final String UNSUBSCRIBE = "unsubscribe";
	public static final String BROADCAST = "broadcast";
	public static final String PRESENCE = "presence";

}
