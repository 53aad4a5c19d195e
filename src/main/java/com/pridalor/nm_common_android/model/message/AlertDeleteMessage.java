/*
 * Builds the common request with the single AlertId and hands it to MessageWrapper.send, which
 * adds the type and sends it in the background.
 */
package com.pridalor.nm_common_android.model.message;

import android.content.Context;

import com.pridalor.nm_common_android.model.CmnConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to delete one alert (20).
 */
public class AlertDeleteMessage {
	public static void send(Context context, int alertId) {
		JSONObject msg = new MessageWrapper().create();
		try {
			msg.put("AlertId", alertId);
		} catch (JSONException e) {
		}
		MessageWrapper.send(context, CmnConstants.MsgTypeAlertDelete, msg);
	}
}
