/*
 * Turns a JSON payload of application users into a list of BuiltUser objects.
 * BuiltApplicationUserModel parses each element of the payload's "objects" array. Its fields are
 * then copied onto a new BuiltUser, which is appended to usersList in array order.
 */
package com.vellator.built;

import com.vellator.built.utilities.RawAppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuiltApplicationUsersModel {
	protected JSONObject jsonObject =null;
	protected ArrayList<BuiltUser> usersList = new ArrayList<BuiltUser>();
	
	BuiltApplicationUsersModel(JSONObject jsonObject,boolean isCacheObject){
		try{
			if (isCacheObject) {
				// Cached payloads hold the data under a "response" key, so that inner object is
				// unwrapped; a non-cached payload is used as given.
				this.jsonObject = (jsonObject.opt("response") == null ? null : jsonObject.optJSONObject("response"));
			} else {
				this.jsonObject = jsonObject;
			}
			JSONArray userObjectsArray = (this.jsonObject.opt("objects")==null ? null : this.jsonObject.optJSONArray("objects"));
			
			int count = userObjectsArray.length();

			for (int i = 0; i < count; i++) {
				BuiltApplicationUserModel applicationUserModelObject = new BuiltApplicationUserModel(userObjectsArray.optJSONObject(i), null);
				BuiltUser builtUserObject = new BuiltUser();
				
				builtUserObject.json = applicationUserModelObject.mainJsonObject;
				builtUserObject.authToken = applicationUserModelObject.authToken;
				builtUserObject.userName = applicationUserModelObject.userName;
				builtUserObject.firstName = applicationUserModelObject.firstName;
				builtUserObject.lastName = applicationUserModelObject.lastName;
				builtUserObject.email = applicationUserModelObject.email;
				// Unlike the other copied fields, the uid is set through a setter.
				builtUserObject.setUserUid(applicationUserModelObject.userUid);
				builtUserObject.googleAuthData = applicationUserModelObject.googleAuthData;
				
				usersList.add(builtUserObject);
			}
		}catch(Exception e){
			// Any exception is logged, and usersList keeps the users added before it.
			RawAppUtils.showLog("RoleModel","-------------------rolemodel parsing catch block|"+e);
			RawAppUtils.errorLog("RoleModel",e.toString());
		}
	}
}
