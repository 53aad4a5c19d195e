package com.pridalor.nm_common_android.model.message;

import android.content.Context;

import com.pridalor.nm_common_android.model.CmnConstants;

/**
 * Starts a test of the app (508); the reply holds the steps to show.
 */
public class TestAppMessage {
	public static void send(Context context) {
		MessageWrapper.send(context, CmnConstants.MobileShieldMsgTypeTestApp, new MessageWrapper().create());
	}
}
