package com.pridalor.nm_common_android.model.message;

import android.content.Context;

import com.pridalor.nm_common_android.model.AlertItem;
import com.pridalor.nm_common_android.model.CmnConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for a page of alerts (19), the newest ones or those older than olderThan, deleted ones
 * only with includeDeleted.
 */
public class AlertListMessage {
	public static void send(Context context, AlertItem olderThan, boolean includeDeleted) {
		JSONObject msg = new MessageWrapper().create();
		try {
			if (olderThan != null)
				msg.put("OldestAlertId", olderThan.alertId);
			msg.put("IncludeDeleted", includeDeleted ? 1 : 0);
		} catch (JSONException e) {
		}
		MessageWrapper.send(context, CmnConstants.MsgTypeAlertList, msg);
	}
}
