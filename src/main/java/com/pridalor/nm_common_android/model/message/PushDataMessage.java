package com.pridalor.nm_common_android.model.message;

import android.content.Context;

import com.pridalor.nm_common_android.model.CmnConstants;
import com.pridalor.nm_common_android.model.Types;
import com.pridalor.nm_common_android.task.SendMessageTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the device's push registration id (6) to the server.
 */
public class PushDataMessage {
	/**
	 * Sends on a new thread, since it may be called on the main thread, through SendMessageTask's
	 * synchronous mode. extra is not used; the callers pass null.
	 */
	public static void sendFromThread(final Context context, String registrationId, JSONObject extra) {
		final JSONObject msg = new MessageWrapper().create();
		try {
			msg.put("Type", CmnConstants.MsgTypePushData);
			msg.put("RegistrationId", registrationId);
		} catch (JSONException e) {
		}
		new Thread(new Runnable() {
			public void run() {
				new SendMessageTask(context, CmnConstants.MsgTypePushData, msg, Types.SuccessStatus.SUCCESS, true);
			}
		}).start();
	}
}
