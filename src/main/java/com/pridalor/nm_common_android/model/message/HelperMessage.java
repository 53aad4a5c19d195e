/*
 * Copies every field of the helper into the common request and sends it through
 * MessageWrapper.send, so the server receives the whole helper, not just the fields that changed.
 */
package com.pridalor.nm_common_android.model.message;

import android.content.Context;

import com.pridalor.nm_common_android.model.CmnConstants;
import com.pridalor.nm_common_android.model.HelperItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves one helper (506); HelperId 0 adds it.
 */
public class HelperMessage {
	public static void send(Context context, HelperItem helper) {
		JSONObject msg = new MessageWrapper().create();
		try {
			msg.put("HelperId", helper.helperId);
			msg.put("FirstName", helper.firstName);
			msg.put("LastName", helper.lastName);
			msg.put("Email", helper.email);
			msg.put("Telephone", helper.telephone);
			msg.put("Country", helper.country);
			msg.put("TimeZone", helper.timeZone);
			// The two flags travel as the strings "1" and "0", while HelperId and Sequence go as
			// numbers.
			msg.put("TextMessage", helper.sendTextMessage ? "1" : "0");
			msg.put("AutoCall", helper.autoCall ? "1" : "0");
			msg.put("Sequence", helper.sequence);
		} catch (JSONException e) {
		}
		MessageWrapper.send(context, CmnConstants.MobileShieldMsgTypeHelper, msg);
	}
}
