/*
 * Holds process-wide static state and fills it from the device, the app package and the shared
 * preferences file. setFromSharedPreferences refreshes these fields and leaves notificationDialog
 * untouched. Until it runs, deviceId is null and the retry fields hold the CmnConstants defaults.
 */
package com.pridalor.nm_common_android.model;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.pridalor.mobiledefense.R;

/**
 * Class for the global variables
 * 
 */
public class CmnGlobals {
	public static String deviceId;
	public static String appType="";
	public static String appVersion="";
	public static String appPackage="";
	
	public static boolean activityVisible = false;

	public static  int maxConnectTotalRetryCnt = CmnConstants.defaultMaxConnectTotalRetryCnt;
	public static  int connectRetryWaitSec=CmnConstants.defaultConnectRetryWaitSec;
	public static int maxConnectAllowRetryWithoutCancelCnt=CmnConstants.defaultMaxConnectAllowRetryWithoutCancelCnt;

	public static boolean pictureForTestApp = false;
	
	public static Dialog notificationDialog = null;
	
	public static void setFromSharedPreferences(Context context)
	{
		// Both flags are reset on every call, so calling this again mid-session clears them.
		activityVisible = false;
		pictureForTestApp = false;
		
		deviceId = Settings.Secure.getString(context.getContentResolver(),
        		   Settings.Secure.ANDROID_ID); 
		
		appType = context.getString(R.string.app_type);
		
		try
		{
			// If the package lookup throws, appVersion keeps its previous value, which is ""
			// before the first successful call.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = pInfo.versionName;
		}
		catch (Exception e)
		{
		}
		
		try
		{
			appPackage = context.getPackageName();
		}
		catch (Exception e)
		{
		}
				
	    SharedPreferences settings = context.getSharedPreferences(CmnConstants.SharedPreferencesName, Context.MODE_PRIVATE);
	    
	    // Each getInt returns the given CmnConstants default when its key has never been saved.
	    if (settings != null)
	    {
	    	maxConnectAllowRetryWithoutCancelCnt = settings.getInt(CmnConstants.SharedPreferencesMaxConnectAllowRetryWithoutCancelCnt,CmnConstants.defaultMaxConnectAllowRetryWithoutCancelCnt);
	    	maxConnectTotalRetryCnt = settings.getInt(CmnConstants.SharedPreferencesMaxConnectTotalRetryCnt,CmnConstants.defaultMaxConnectTotalRetryCnt);
	    	connectRetryWaitSec = settings.getInt(CmnConstants.SharedPreferencesConnectRetryWaitSec,CmnConstants.defaultConnectRetryWaitSec);
	    }
	}	
}
