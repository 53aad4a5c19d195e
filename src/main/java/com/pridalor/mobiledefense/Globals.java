/*
 * Holds app-wide settings as static fields loaded from the private "Preferences"
 * shared-preferences file. init must run before the fields are read: it sets each first-visit
 * flag, copies the stored ids, token, counters, lists and messages, and reads the footer height
 * percentage from resources. Each setFirst method writes "0" under its key and clears the flag, so
 * that first-time state stays off after a restart. Lists are stored as a size key plus one string
 * key per index; setSharedPreferencesArrayList writes them and getSharedPreferencesArrayList reads
 * them back.
 */
package com.pridalor.mobiledefense;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;

import java.util.ArrayList;

public class Globals {
	/**
	 * Holds its empty default until init copies the stored value.
	 */
	public static String UserToken = "";
	public static boolean hasFirstHelper = false;
	public static String pridaLorMemberId = "";
	public static String pridaLorSignature = "";
	public static int limitMenuItems = 0;
	public static boolean firstMyHelpers = false;
	public static boolean firstMyHelper = false;
	public static boolean firstMyAlerts = false;
	public static boolean firstTestApp = false;
	/**
	 * Stays 0 until init reads the footer resource.
	 */
	public static float footerPercent;
	public static boolean needToPopUserMessageScreen = false;
	/**
	 * Null until init builds it, so reading it before init fails.
	 */
	public static ArrayList<String> helperCountries;
	public static String helperDefaultCountry;
	public static ArrayList<String> helperTimeZones;
	public static String helperDefaultTimeZone;
	public static String firstTimeMyHelpersMsg;
	public static String firstTimeMyAlertsMsg;
	public static String firstTimeTestAppMsg;
	public static String firstTimeMyHelpersTitleMsg;
	public static String firstTimeMyAlertsTitleMsg;
	public static String firstTimeTestAppTitleMsg;
	public static String firstTimeHelperTitleMsg;
	public static String firstTimeHelperMsg;
	
	public static void init(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		
        String tempVal = settings.getString("FirstMyHelpers", "");
        // An absent or empty value means the screen was never visited; any non-empty value, such
        // as the "0" written by setFirstMyHelpers, turns the flag off.
        if (tempVal.equals("")) {
        	firstMyHelpers = true;
        }
        else {
        	firstMyHelpers = false;
        }

        tempVal = settings.getString("FirstMyHelper", "");
        if (tempVal.equals("")) {
        	firstMyHelper = true;
        }
        else {
        	firstMyHelper = false;
        }

        tempVal = settings.getString("FirstMyAlerts", "");
        if (tempVal.equals("")) {
        	firstMyAlerts = true;
        }
        else {
        	firstMyAlerts = false;
        }
        
        tempVal = settings.getString("FirstTestApp", "");
        if (tempVal.equals("")) {
        	firstTestApp = true;
        }
        else {
        	firstTestApp = false;
        }

        limitMenuItems = settings.getInt("LimitMenuItems", 0);
   
        pridaLorMemberId = settings.getString("PridaLorMemberId", "");
        pridaLorSignature = settings.getString("PridaLorSignature", "");
        
        UserToken = settings.getString("UserToken", "");

        limitMenuItems = settings.getInt("LimitMenuItems", 0);
        
        hasFirstHelper = settings.getBoolean("hasFirstHelper", false);

        helperCountries = new ArrayList<String>();
        // The freshly created list is filled in place by the helper below.
        getSharedPreferencesArrayList(context, "helperCountries", helperCountries);
        helperDefaultCountry = settings.getString("helperDefaultCountry", "");
	    helperTimeZones = new ArrayList<String>();
	    getSharedPreferencesArrayList(context, "helperTimeZones", helperTimeZones);
        helperDefaultTimeZone = settings.getString("helperDefaultTimeZone", "");
        firstTimeMyHelpersMsg = settings.getString("firstTimeMyHelpersMsg", "");
        firstTimeMyAlertsMsg = settings.getString("firstTimeMyAlertsMsg", "");
        firstTimeTestAppMsg = settings.getString("firstTimeTestAppMsg", "");
	    firstTimeMyHelpersTitleMsg = settings.getString("firstTimeMyHelpersTitleMsg", "");
	    firstTimeMyAlertsTitleMsg = settings.getString("firstTimeMyAlertsTitleMsg", "");
	    firstTimeTestAppTitleMsg = settings.getString("firstTimeTestAppTitleMsg", "");
	    firstTimeHelperTitleMsg = settings.getString("firstTimeHelperTitleMsg", "");
	    firstTimeHelperMsg = settings.getString("firstTimeHelperMsg", "");

        TypedValue footerValue = new TypedValue();
        // Passing true resolves references to their final value; getFloat expects the resource to
        // be a float.
        context.getResources().getValue(R.vals.footerHeightPercent, footerValue, true);
        footerPercent = footerValue.getFloat();        
	}
	
	public static void setFirstMyHelpers(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("FirstMyHelpers", "0");
        // commit writes synchronously, so the key is on disk before the in-memory flag is cleared.
        editor.commit();
        firstMyHelpers = false;
	}

	public static void setFirstMyHelper(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("FirstMyHelper", "0");
        editor.commit();
        firstMyHelper = false;
	}

	public static void setFirstMyAlerts(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("FirstMyAlerts", "0");
        editor.commit();
        firstMyAlerts = false;
	}

	public static void setFirstTestApp(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("FirstTestApp", "0");
        editor.commit();
        firstTestApp = false;
	}

    /**
     * Worked example: with key "helperCountries" and helperCountries_size 2, it reads
     * helperCountries_0 and helperCountries_1; a missing entry adds null, and a missing size
     * yields an empty list because result is cleared first.
     */
    public static void getSharedPreferencesArrayList(Context context, String key, ArrayList<String> result) {
        SharedPreferences settings = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        result.clear();
        int size = settings.getInt(key + "_size", 0);
        for(int i=0;i<size;i++) {
            result.add(settings.getString(key + "_" + i, null));
        }
    }
    
	/**
	 * Writing 3 values and later 2 leaves the old _2 key in the file, but readers stop at the
	 * stored size, so it is never read.
	 */
	public static void setSharedPreferencesArrayList(Context context, String key, ArrayList<String> values) {
	    SharedPreferences settings = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt(key + "_size", values.size()); 

	    for(int i=0;i<values.size();i++) {
	        editor.remove(key + "_" + i);
	        editor.putString(key + "_" + i, values.get(i)); 
	    }
	    editor.commit();     
	}
}
