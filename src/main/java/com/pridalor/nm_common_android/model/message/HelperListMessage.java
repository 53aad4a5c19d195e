package com.pridalor.nm_common_android.model.message;

import android.content.Context;

import com.pridalor.nm_common_android.model.CmnConstants;

/**
 * Asks for the user's helpers and the limits that apply to them (505).
 */
public class HelperListMessage {
	public static void send(Context context) {
		MessageWrapper.send(context, CmnConstants.MobileShieldMsgTypeHelperList, new MessageWrapper().create());
	}
}
