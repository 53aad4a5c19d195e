package com.pridalor.nm_common_android.model.message;

import android.content.Context;

import com.pridalor.nm_common_android.model.CmnConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the profile (504): fields holds one {Name: value} object per changed field.
 */
public class ProfileModifyMessage {
	public static void send(Context context, JSONArray fields) {
		JSONObject msg = new MessageWrapper().create();
		try {
			msg.put("Fields", fields);
		} catch (JSONException e) {
		}
		MessageWrapper.send(context, CmnConstants.MobileShieldMsgTypeProfileModify, msg);
	}
}
