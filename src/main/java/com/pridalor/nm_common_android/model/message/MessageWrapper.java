package com.pridalor.nm_common_android.model.message;

import android.content.Context;

import com.pridalor.mobiledefense.Constants;
import com.pridalor.mobiledefense.Globals;
import com.pridalor.nm_common_android.model.CmnGlobals;
import com.pridalor.nm_common_android.model.Types;
import com.pridalor.nm_common_android.task.SendMessageTask;
import com.pridalor.nm_common_android.util.CmnLib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The envelope of the messages to the server: what every request carries, and the reply object
 * that SendMessageTask reads.
 */
public class MessageWrapper {

	/**
	 * A new request holding the session token, the device id and the app's version, edition and
	 * device type.
	 */
	public JSONObject create() {
		JSONObject msg = new JSONObject();
		try {
			msg.put("UserToken", Globals.UserToken);
			msg.put("DeviceID", CmnGlobals.deviceId);
			msg.put("AppVersion", Constants.AppVersion);
			msg.put("AppEdition", Constants.AppEdition);
			msg.put("DeviceType", Constants.DeviceType);
		} catch (JSONException e) {
		}
		return msg;
	}

	/**
	 * The reply is a plain object, so it is read as it came.
	 */
	public static JSONObject getResponseObj(JSONObject reply) {
		return reply;
	}

	/**
	 * Sends msg as the given type in the background, with the progress view when the type shows
	 * one; the screen that gets the reply removes it.
	 */
	public static void send(Context context, int type, JSONObject msg) {
		try {
			msg.put("Type", type);
		} catch (JSONException e) {
		}
		if (SendMessageTask.showProgressForMessage(type))
			CmnLib.ShowProgress(context);
		new SendMessageTask(context, type, msg, Types.SuccessStatus.SUCCESS).execute();
	}
}
