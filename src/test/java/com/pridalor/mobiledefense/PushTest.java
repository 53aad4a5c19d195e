/*
 * Simulates push messages. fromGcm broadcasts an intent tagged with the package as category, then
 * builds and runs the intent service the receiver started. Tests check that a registration id
 * reaches the server and is resent at the next login. When the app is in front, an alert shows one
 * notification dialog whose View button opens it. When another app is in front, an alert posts a
 * notification whose intent opens it. appInFront sets the running task the service sees, to choose
 * between these cases.
 */
package com.pridalor.mobiledefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.pridalor.nm_common_android.model.CmnGlobals;
import com.pridalor.nm_common_android.view.AlertListView;
import com.pridalor.nm_common_android.view.WebPageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppHarness {
	final Application application = RuntimeEnvironment.getApplication();
	final List<Integer> received = new ArrayList<Integer>();

	/** GCM delivers an intent to the receiver that the manifest declares; the host runs the service it starts. */
	void fromGcm(Intent intent) {
		application.sendBroadcast(intent.addCategory(application.getPackageName()));
		settle();
		// Robolectric does not run a started service by itself, so the test builds the requested
		// one and calls handleIntent.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(application).getNextStartedService()).create().handleIntent();
		settle();
	}

	void pushAlert(String alertId, String unreadCount, String text) {
		// All three extras go as strings; the alert id is later read back as an int from the
		// notification's intent.
		fromGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("AlertId", alertId)
				.putExtra("UnreadCount", unreadCount).putExtra("Text", text));
	}

	/** What the host tells about the app's task: in front, or behind another app. */
	void appInFront(boolean inFront) {
		// Only the top activity differs: the app's own main activity when in front, another
		// package's component when behind.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(application, MainActivity.class);
		task.topActivity = inFront ? task.baseActivity : new ComponentName("com.example.other", "Other");
		shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	String registrationOnServer(String userName) throws Exception {
		// Polls up to 50 times at 100 ms, about five seconds, while the stored id is still empty.
		for (int i = 0; i < 50 && serverUser(userName).getString("RegistrationId").isEmpty(); i++)
			Thread.sleep(100); // it is sent on a thread of its own
		return serverUser(userName).getString("RegistrationId");
	}

	@Test
	public void registrationIdReachesServerAndIsSentAgainAtNextLogin() throws Exception {
		logIn("alice", "alice-pw");
		// The id travels under registration_id; after it the service marks itself registered.
		fromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
		assertEquals("reg-42", registrationOnServer("alice"));
		assertTrue(GCMIntentService.isRegistered);

		// A second user's login, with no new registration intent, must send the kept id for that
		// user too.
		logIn("newbie", "newbie-pw");
		assertEquals("reg-42", registrationOnServer("newbie"));
	}

	@Test
	public void alertInFrontShowsDialogOnceAndViewOpensIt() throws Exception {
		MainActivity activity = openFromMenu("My Alerts");
		AlertListView alerts = AlertsTest.alerts(activity);
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getIntExtra("msgType", -1));
			}
		}, new IntentFilter("messageReceiveIntent"));
		appInFront(true);
		pushAlert("104", "2", "Power outage");
		// An unread count of 2 reads as "2 additional unread alerts" in the dialog, and a receive
		// broadcast of type 30 goes out.
		assertEquals("Power outage\n\n(You have 2 additional unread alerts)", dialogMessage());
		assertTrue(received.contains(30));

		// The alert, deleted before, was not in the list: it joins it as it opens.
		clickInDialog("View");
		// View clears the kept notification dialog and opens the alert in a web page view.
		assertNull(CmnGlobals.notificationDialog);
		assertTrue(screen(activity) instanceof WebPageView);
		assertTrue(AlertsTest.titles(alerts).contains("Power outage"));

		// A repeat push for the same alert with no unread count brings no dialog back.
		pushAlert("104", "0", "Power outage");
		assertNull(CmnGlobals.notificationDialog);
	}

	@Test
	public void alertBehindPostsNotificationThatOpensIt() throws Exception {
		MainActivity activity = logIn("alice", "alice-pw");
		click(activity, "Continue");
		// Another app is on top, so the alert goes to a notification instead of a dialog.
		appInFront(false);
		pushAlert("105", "1", "Water main repair");
		NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(1);
		// With a count of 1 the text uses the singular "alert".
		assertEquals("Water main repair (You have 1 additional unread alert)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The pending intent's saved intent is what the system would deliver; passing it to
		// onNewIntent acts as the tap on the notification.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(105, opened.getIntExtra("AlertId", 0));
		activity.onNewIntent(opened);
		settle();
		assertTrue(screen(activity) instanceof WebPageView);
	}
}
