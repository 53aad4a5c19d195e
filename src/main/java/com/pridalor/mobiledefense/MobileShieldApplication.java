/*
 * Application subclass that reads the device's ANDROID_ID at startup and starts ACRA crash
 * reporting. It can later attach that id to crash reports as custom data.
 */
package com.pridalor.mobiledefense;

import android.app.Application;
import android.provider.Settings;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
        formUri = "http://api.crashreports.example/api/crash-android.php")
public class MobileShieldApplication extends Application 
{
	private static  String deviceId = null;
	
	@Override
    public void onCreate() 
    {
        super.onCreate();
        // Call addCustomVariablesToACRA only after onCreate, once deviceId is set and ACRA is
        // initialised.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
    }
	public static void addCustomVariablesToACRA()
	{
		ACRA.getErrorReporter().putCustomData("DeviceID", deviceId);
	}
}
