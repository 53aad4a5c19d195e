package com.pridalor.nm_common_android.model.message;

import android.content.Context;

import com.pridalor.nm_common_android.model.CmnConstants;

/**
 * Asks for the fields of the user's profile (503).
 */
public class ProfileMessage {
	public static void send(Context context) {
		MessageWrapper.send(context, CmnConstants.MobileShieldMsgTypeProfileFields, new MessageWrapper().create());
	}
}
