package com.vellator.built.utilities;

/**
 * Controller names that select how a request is handled and how its response is routed.
 * VolleyCustomRequest compares them without regard to case, so two names differing only in case
 * would be treated as the same.
 */
public class BuiltControllers {

	/** Controller for get schema */
	public final static String GETCLASS = "getClass";
	/** Controller for get single object */
	public final static String GETOBJECT = "getObject";
	/** Controller for creating object */
	public final static String CREATEOBJECT = "createObject";
	/** Controller for deleting single object */
	public final static String DELETEOBJECT = "deleteObject";
	/** Controller for deleting all objects */
	public final static String DELETEALLOBJECT = "deleteAllObject";
	/** Controller for updating object */
	public final static String UPDATEOBJECT = "updateObject";
	/* User Controllers */

	/** Controller for registering application user */
	public final static String REGISTER = "Register";

	/** Controller for getting all application user */
	public final static String GETUSERS = "getUsers";
	public final static String GETUSER = "getUser";
	/** Controller for updating logged in user info */
	public final static String UPDATEUSERINFO = "UpdateUserInfo";
	/** Controller for deleting particular application user */
	public final static String DELETEAPPLICATIONUSER = "deleteApplicationUser";

	/** Controller for Checking User profile */
	public final static String CHECKAPPLICATIONUSERPROFILE = "checkApplicationUserProfile";
	/** Controller for activating user using activation_code */
	public final static String ACTIVATEUSERUSINGACTIVATIONCODE = "activateUserUsingActivationCode";
	public final static String REFRESH_ACCESS_TOKEN = "refreshAccessToken";

	/** Controller for fetching user_uid for email */
	public final static String FETCHUESRUIDFOREMAIL = "fetchUserUidForEmail";
	/** Controller for fetching user_uid for tibbr */
	public final static String FETCHUESRUIDFORTIBBR = "fetchUserUidFortibbr";
	/** Controller for fetching user_uid for facebook */
	public final static String FETCHUESRUIDFORFACEBOOK = "fetchUserUidForfacebook";

	/**
	 * Login in two steps: the first response fills the user's SSO model, and the second fills the
	 * user's tokens and profile.
	 */
	public final static String SSO_LOGIN = "SSOLogin";
	public final static String SSO_LOGIN_TOKEN = "SSOLoginToken";

	/** Controller for User Login */
	public final static String LOGIN = "Login";
	/** Controller for User Logout */
	public final static String LOGOUT = "Logout";

	/** Controller For Query */
	public final static String QUERYOBJECT = "getBuiltQueryObject";

	/** Getting All tags */
	public final static String FETCHTAGS = "getAllTags";

	/* Installation Controllers */

	/** Controller for Creating Installation */
	public final static String CREATEINSTALLATION = "createInstallation";
	/** Controller for Updating Installation */
	public final static String UPDATEINSTALLATION = "updateInstallation";
	/** Controller for Deleting Installation */
	public final static String DELETEINSTALLATION = "deleteInstallation";

	/** Controller for Subscribing Installation Data */
	public final static String SUBSCRIBEINSTALLATIONDATA = "subscribeInstallationdata";
	/** Controller for Unsubscribing Installation Data */
	public final static String UNSUBSCRIBEINSTALLATIONDATA = "unsubscribeInstallationdata";

	/** Controller for Built delta */
	public final static String BUILTDELTA = "BuiltDelta";
	/** Controller for reset password */
	public final static String FORGOTPASSWORD = "forgotPassword";

	/* role Controllers */
	/** Controller for create Role */
	public final static String CREATEROLE = "createRole";
	/** Controller for get all Roles */
	public final static String GETROLES = "getRoles";
	/** Controller for get a single role */
	public final static String GETROLE = "getRole";
	/** Controller for delete a single role */
	public final static String DELETEROLE = "deleteRole";
	/** Controller for update a single role */
	public final static String UPDATEROLE = "updateRole";
	public final static String CREATEUSERROLE = "createUserRole";

	public final static String UPDATEUSERROLE = "updateUserRole";
	public final static String FETCHUSERROLE = "fetchUserRole";
	public final static String DELETEUSERROLE = "deleteUserRole";
	
	/** Controller for Trigger Event */
	public final static String TRIGGEREVENT = "triggerEvent";
	public final static String TRIGGERUSERMATIX = "triggerUserMetrics";

	/* application Controllers */
	/** Controller for Application Settings */
	public final static String APPLICATIONSETTINGS = "applicationSettings";
	public final static String APPLICATIONSCHEMA = "applicationSchema";
	public final static String APPLICATIONLASTSCHEMA = "applicationLastSchema";

	/* File Fetch Controllers */

	/** Controller for get Uploaded file */
	public final static String GETUPLOADEDFILE = "getUploadedFile";
	/** Controller for get All Uploaded file*/
	public final static String GETAllUPLOADEDFILE = "getAllUploadedFile";
	/** Controller for get All Uploaded Image file*/
	public final static String GETAllUPLOADEDIMAGEFILE = "getAllUploadedImageFile";
	/** Controller for get All Uploaded Video file */
	public final static String GETALLUPLOADEDVIDEOFILE = "getAllUploadedVideoFile";
	/** Controller for delete Uploaded file*/
	public final static String DELETEUPLOADEDFILE = "deleteUploadedFile";
	/** Controller for Update Uploaded file*/
	public final static String UPDATEUPLOADEDFILE = "updateUploadedFile";
	
	/* Notification and Cloud Call Controllers */
	/** Controller for Broadcast notification */
	public final static String SENDBROADCASTNOTIFICATION = "sendNotification";
	/**
	 * Responses for this controller go to a BuiltExtensionCallback along with the raw response
	 * JSON.
	 */
	/** controller for Req built cloud Call */
	public final static String CLOUDCALL = "sendCloudCall";

	public static final String SUBSCRIBE = "subscribe";
	public static final String UNSUBSCRIBE = "unsubscribe";
	public static final String BROADCAST = "broadcast";
	public static final String PRESENCE = "presence";

}
