package com.pridalor.nm_common_android.model.message;

import android.content.Context;

import com.pridalor.nm_common_android.model.CmnConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for one alert (8, or 30 when fetched in the background); markAsRead has the server count
 * it as read.
 */
public class RetrieveAlertMessage {
	public static void send(Context context, int alertId, boolean markAsRead, boolean inBackground) {
		JSONObject msg = new MessageWrapper().create();
		try {
			msg.put("AlertId", alertId);
			msg.put("MarkAsRead", markAsRead ? 1 : 0);
		} catch (JSONException e) {
		}
		MessageWrapper.send(context, inBackground ? CmnConstants.MsgTypeRetrieveAlertBackground : CmnConstants.MsgTypeRetrieveAlert, msg);
	}
}
