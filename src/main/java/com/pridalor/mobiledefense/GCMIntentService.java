/*
 * Receives push messages through the GCM helper service and turns each new alert into either an
 * in-app dialog or a status-bar notification. registerDevice stores the calling activity in a
 * static field, then either requests a registration id or reports an existing one to the server
 * through PushDataMessage; onRegistered reports a freshly issued id the same way. onMessage pulls
 * the alert id, unread count and text out of the intent and hands them to processMessage.
 * processMessage skips ids that alertIds already holds, then shows a dialog if the app is in the
 * foreground and calls sendNotification otherwise.
 */
package com.pridalor.mobiledefense;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.pridalor.nm_common_android.OnOneClickListener;
import com.pridalor.nm_common_android.model.CircularArray;
import com.pridalor.nm_common_android.model.CmnConstants;
import com.pridalor.nm_common_android.model.CmnGlobals;
import com.pridalor.nm_common_android.model.message.MessageWrapper;
import com.pridalor.nm_common_android.model.message.PushDataMessage;
import com.pridalor.nm_common_android.model.message.RetrieveAlertMessage;
import com.pridalor.nm_common_android.util.CmnLib;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Static, so every instance and static caller shares it; true after onRegistered or when
	 * registerDevice finds a stored id, false after any error, unregister or construction.
	 */
	public static boolean isRegistered = false;
	/**
	 * Created lazily by initCircularArray, so processMessage and registerDevice work even before
	 * any service instance exists.
	 */
	private static CircularArray<String> alertIds = null;
	/**
	 * Owner of the foreground dialog and the context for RetrieveAlertMessage; it stays null until
	 * registerDevice has run.
	 */
	static Activity activity = null;
	
	public GCMIntentService(String senderId) {
		super(senderId);
		init();
	}
	
	public GCMIntentService() {
		super("com.pridalor.mobiledefense");
		init();
	}

	/**
	 * Runs on every construction, so creating a service instance clears isRegistered even when a
	 * registration id is already stored.
	 */
	public void init() {
		isRegistered = false;
		initCircularArray();
	}
	 
    /**
     * Called from init, registerDevice and processMessage, so whichever runs first creates the
     * array, sized 100; later calls keep the existing one.
     */
    public static void initCircularArray() {
    	if (alertIds == null) {
    		alertIds = new CircularArray<String>(100);
    	}
	}

	@Override
	protected void onError(Context context, String errorId) {
		isRegistered = false;
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		isRegistered = false;
		// Returning false declines the GCM library's automatic retry of the failed operation.
		return false;
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String alertId = intent.getStringExtra("AlertId");
		int unreadCount = 0;
		try {
			// A missing or non-numeric UnreadCount makes Integer.valueOf throw; the empty catch
			// leaves the count at 0, so no unread suffix is added.
			unreadCount = Integer.valueOf(intent.getStringExtra("UnreadCount"));
		}
		catch (Exception e) {}
		String msg = intent.getStringExtra("Text");
		processMessage(context, alertId, unreadCount, msg);
	}
	
	@Override
	protected void onRegistered(Context context, String regId) {
		isRegistered = true;
		// The new id goes to the server off the calling thread; the third argument is passed as
		// null.
		PushDataMessage.sendFromThread(context, regId, null);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		isRegistered = false;
	}
	
	public static void unregisterDevice(Context context) {
		// Only clears the local registration flag; nothing is sent to GCM
		isRegistered = false;
	}

	public static void registerDevice(final Activity activityArg, final Context context) {
		// Any Throwable from the device or manifest checks, or from registration, is swallowed, so
		// the caller gets no sign of failure.
		try {
			activity = activityArg;
			initCircularArray();
	    	// Make sure the device has the proper dependencies.
	    	GCMRegistrar.checkDevice(context);
	
	    	// Make sure the manifest was properly set
	    	GCMRegistrar.checkManifest(context);
	    	// Get GCM registration id
	       	String regId = GCMRegistrar.getRegistrationId(context);
	       	
	       	// Check if regid already presents
	    	if (regId.equals(""))
	    	{
	    		// Registration is not present, register now with GCM     
	    		GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
	    	}
	    	else
	    	{
				// An id already stored by GCMRegistrar is re-sent to the server on every
				// registerDevice call.
				isRegistered = true;
				PushDataMessage.sendFromThread(context, regId, null);
	    	}
		}
		catch(Throwable t) {
		}
	} 
	
	// Creates the notification for receiver service
	public static void processMessage(final Context context, final String alertId, int unreadCount, String msg) {
		initCircularArray();
		// The id is recorded before the running status is checked, so it counts as seen even when
		// neither branch below runs.
		if (!alertIds.find(alertId)) {
			alertIds.add(alertId);
			CmnLib.AppRunningStatus appRunningStatus = CmnLib.getRunningStatus(context);
			if (appRunningStatus == CmnLib.AppRunningStatus.APP_RUNNING_FOREGROUND) {
				// Worked example: msg "Fire" with unreadCount 2 becomes "Fire", two line breaks,
				// then "(You have 2 additional unread alerts)"; a count of 1 uses the singular
				// "alert".
				if (unreadCount > 0) {
					if (unreadCount == 1) {
						msg = msg + "\n\n(You have " + unreadCount + " additional unread alert)";
					}
					else {
						msg = msg + "\n\n(You have " + unreadCount + " additional unread alerts)";
					}
				}
				final String msgFinal = msg;
				// run in main UI thread
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable(){
				    @Override
				    public void run() {
				    	CmnLib.ShowNotificationAlertDialog(activity, 
						   							   context.getString(R.string.app_name), 
						   							   msgFinal, 
						   							   context.getString(R.string.closeLbl), 
						   							   context.getString(R.string.viewLbl),
						   							   new OnOneClickListener() {
							                       		  @Override
							                       		  public void onOneClick (View v) {
							                       			  // Each button carries its dialog in its view tag;
							                       			  // both handlers cancel it and clear
							                       			  // CmnGlobals.notificationDialog.
							                       			  Dialog dialog = (Dialog)v.getTag();
							                       			  dialog.cancel();
							                       			  CmnGlobals.notificationDialog = null;
							                       		  }
						   							   },
						   							   new OnOneClickListener() {
							                       		  @Override
							                       		  public void onOneClick (View v) {
							                       			  // The alert id is parsed as an integer here, so a
							                       			  // non-numeric id throws when View is tapped.
							                       			  RetrieveAlertMessage.send(activity, Integer.valueOf(alertId), true, false);
							                       			  Dialog dialog = (Dialog)v.getTag();
							                       			  dialog.cancel();
							                       			  CmnGlobals.notificationDialog = null;
							                       		  }
						   							   });
				    	
				    	// ask listeners to refresh their alerts
				    	Intent in = new Intent("messageReceiveIntent");
				  		// This local broadcast is sent right after the dialog is shown, whichever
				  		// button is pressed later, and carries a JSON body with Status 1 and
				  		// RefreshAlerts 1.
				  		in.putExtra("msgType", CmnConstants.MsgTypeRetrieveAlertBackground);
				  		JSONObject jsonObject = new MessageWrapper().create();
				  		try {
							jsonObject.put("Status", 1);
							jsonObject.put("RefreshAlerts", 1);
				  		}
				  		catch(JSONException e) {}
				  		in.putExtra("msgMsg", jsonObject.toString());
				  		LocalBroadcastManager.getInstance(context).sendBroadcast(in);
				    }
				});
			}
	    	else if ((appRunningStatus == CmnLib.AppRunningStatus.APP_RUNNING_BACKGROUND) ||
	    		(appRunningStatus == CmnLib.AppRunningStatus.APP_NOT_RUNNING)) {
				if (unreadCount > 0) {
					if (unreadCount == 1) {
						// For the notification, the unread suffix is joined by a single space
						// instead of blank lines.
						msg = msg + " (You have " + unreadCount + " additional unread alert)";
					}
					else {
						msg = msg + " (You have " + unreadCount + " additional unread alerts)";
					}
				}
		    	// Integer.valueOf throws here for a non-numeric alert id, before any notification
		    	// is built.
		    	sendNotification(context, msg, Integer.valueOf(alertId));
			}
		}
	}

    /**
     * Builds a legacy Notification with sound and auto-cancel that opens the app's launch activity
     * with AlertId in its extras. Every call posts under id 1 with request code 0 and
     * FLAG_UPDATE_CURRENT, so a newer alert replaces the previous notification and its AlertId.
     */
    public static void sendNotification(Context context, String messageText, int alertId) {
    	NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	Notification myNotification = new Notification(
    		R.drawable.icon, 
    		context.getString(R.string.app_name) + " Alert", 
    		System.currentTimeMillis());
    	myNotification.defaults |= Notification.DEFAULT_SOUND;
    	myNotification.flags |= Notification.FLAG_AUTO_CANCEL;

    	String notificationTitle = context.getString(R.string.app_name) + " Alert";
    	Intent newIntent = context.getPackageManager().getLaunchIntentForPackage("com.pridalor.mobiledefense");
    	// A package with no launch intent gets no notification at all.
    	if (newIntent != null) {
    		// NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP
    		// reuses an instance already on top.
    		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    		// pass the alertid to the invoked activity
    		Bundle b = new Bundle();
    		if (b != null) {
    			b.putInt("AlertId", alertId);
    			newIntent.putExtras(b);
    		}

    		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);       
    		myNotification.setLatestEventInfo(context, notificationTitle, messageText, pendingIntent);
    		notificationManager.notify(1, myNotification);
    	}
    } 
}
