/*
 * Builds a list of BuiltRole objects from a JSON payload. RoleModel parses each element of the
 * payload's "objects" array, and the resulting role is appended to roleList in array order.
 */
package com.vellator.built;

import com.vellator.built.utilities.RawAppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RolesModel {
	protected JSONObject jsonObject =null;
	protected ArrayList<BuiltRole> roleList = new ArrayList<BuiltRole>();

	RolesModel(JSONObject jsonObject, boolean isCacheObject) {
		try{
			if (isCacheObject) {
				// Cached payloads nest the data under "response".
				this.jsonObject = (jsonObject.opt("response") == null ? null : jsonObject.optJSONObject("response"));
			} else {
				this.jsonObject = jsonObject;
			}

			JSONArray roleObjectsArray = (this.jsonObject.opt("objects")==null ? null : this.jsonObject.optJSONArray("objects"));

			int count = roleObjectsArray.length();

			for (int i = 0; i < count; i++) {
				RoleModel roleObject = new RoleModel(roleObjectsArray.optJSONObject(i), true);
				roleList.add(roleObject.builtRoleObjectInstance);
			}
		}catch(Exception e){
			// On any exception, it is logged and roleList keeps the roles already added.
			RawAppUtils.showLog("RoleModel","-------------------rolemodel parsing catch block|"+e);
			RawAppUtils.errorLog("RoleModel",e.toString());
		}
	}
}
