package com.pridalor.mobiledefense;

import com.pridalor.nm_common_android.model.CmnConstants;

/**
 * Values that identify this app to the server in every request.
 */
public class Constants {
	public static final String AppVersion = "1.0";
	public static final String AppEdition = "Standard";
	public static final String DeviceType = CmnConstants.DeviceType;
}
