/*
 * Exercises message sending against the server run by the harness. Asynchronous sends come back as
 * local broadcasts. A send done inside the constructor returns its reply directly. A stopped
 * server yields retry progress broadcasts and then an error. The setup logs in with a raw request,
 * stores the token in a global, and registers one receiver on three actions. That receiver records
 * each broadcast as action, message type and, for progress, the progress view type. Later tests
 * stop the server behind the menu and check the error dialog, Cancel on the retry view and the
 * HttpUtil retry rules.
 */
package com.pridalor.mobiledefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pridalor.nm_common_android.model.CmnGlobals;
import com.pridalor.nm_common_android.model.Types;
import com.pridalor.nm_common_android.model.message.HelperListMessage;
import com.pridalor.nm_common_android.model.message.MessageWrapper;
import com.pridalor.nm_common_android.task.SendMessageTask;
import com.pridalor.nm_common_android.util.CmnLib;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

public class MessagingTest extends AppHarness {
	final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Each broadcast as one string; tests compare the whole list's toString, so order and count
	 * both matter.
	 */
	final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void logInAndListen() throws Exception {
		// A login request with name and password; the reply's UserToken goes into the global so
		// later messages carry it.
		JSONObject login = new JSONObject().put("Type", 501).put("UserName", "alice").put("Password", "alice-pw");
		Globals.UserToken = HttpUtil.sendMsgJson(login, application.getString(R.string.hostMSStr), "setup.php").getString("UserToken");
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only progress broadcasts get a suffix, so a retry shows as, for example,
				// "messageProgressIntent 505 PROGRESS_RETRY1".
				String progress = intent.hasExtra("msgProgressType")
						? " " + Types.ProgressViewType.of(intent.getIntExtra("msgProgressType", -1)) : "";
				broadcasts.add(intent.getAction() + " " + intent.getIntExtra("msgType", -1) + progress);
			}
		};
		// One receiver on all three actions keeps their relative order in a single list.
		for (String action : new String[] { "messageReceiveIntent", "messageProgressIntent", "messageErrorIntent" })
			LocalBroadcastManager.getInstance(application).registerReceiver(receiver, new IntentFilter(action));
	}

	/**
	 * The constructor form whose last argument is true does the send itself, so the task is never
	 * executed. Its private status and jsonObj fields are read by reflection, and the status must
	 * be SUCCESS.
	 */
	JSONObject sendNow(int type) throws Exception {
		JSONObject msg = new MessageWrapper().create().put("Type", type);
		SendMessageTask task = new SendMessageTask(application, type, msg, Types.SuccessStatus.SUCCESS, true);
		assertEquals(Types.SuccessStatus.SUCCESS, ReflectionHelpers.getField(task, "status"));
		return ReflectionHelpers.getField(task, "jsonObj");
	}

	@Test
	public void messageReachesItsScriptAndReplyComesBackAsBroadcast() throws Exception {
		HelperListMessage.send(application);
		settle();
		// The helper list send yields one receive broadcast of type 505 and no progress.
		assertEquals("[messageReceiveIntent 505]", broadcasts.toString());

		// The synchronous mode keeps the reply and sends no broadcast.
		assertTrue(sendNow(503).has("Fields"));
		assertTrue(sendNow(508).has("Messages"));
		assertTrue(sendNow(19).has("Alerts"));
		assertTrue(sendNow(507).getString("Text").contains("helper"));
		assertEquals("[messageReceiveIntent 505]", broadcasts.toString());

		// Each reply carries the retry settings, which are kept.
		assertEquals(3, CmnGlobals.maxConnectTotalRetryCnt);
		assertEquals(1, CmnGlobals.connectRetryWaitSec);
		assertEquals(2, application.getSharedPreferences("Preferences", 0).getInt("SharedPreferencesMaxConnectAllowRetryWithoutCancelCnt", 0));
	}

	@Test
	public void stoppedServerIsRetriedThenReportedAsError() throws Exception {
		// One successful send first, so the server's retry settings are in place before it stops.
		sendNow(505);
		server.destroy();
		server.waitFor();
		HelperListMessage.send(application);
		settle();
		// Three progress broadcasts, matching the limit of three retries: the first RETRY1 and the
		// others RETRY2, then the error. pendingCancel stays false since no one pressed Cancel.
		assertEquals("[messageProgressIntent 505 PROGRESS_RETRY1, messageProgressIntent 505 PROGRESS_RETRY2, "
				+ "messageProgressIntent 505 PROGRESS_RETRY2, messageErrorIntent 505]", broadcasts.toString());
		assertFalse(HttpUtil.pendingCancel);

		// A push registration is never retried.
		broadcasts.clear();
		// This uses the four-argument constructor and execute(), the asynchronous path; only the
		// error broadcast follows.
		new SendMessageTask(application, 6, new MessageWrapper().create(), Types.SuccessStatus.SUCCESS).execute();
		settle();
		assertEquals("[messageErrorIntent 6]", broadcasts.toString());
	}

	/** Logs in to the main menu, then the server goes away. */
	MainActivity openMenuWithServerStopped() throws Exception {
		MainActivity activity = logIn("alice", "alice-pw");
		click(activity, "Continue");
		sendNow(505); // a reply brings the server's retry settings
		server.destroy();
		server.waitFor();
		return activity;
	}

	@Test
	public void stoppedServerEndsInNetworkErrorWithNoProgressViewLeft() throws Exception {
		MainActivity activity = openMenuWithServerStopped();
		click(activity, "My Helpers");
		// Once the retries run out, the network error message shows and no progress view is left.
		assertEquals(application.getString(R.string.networkErrorMsg), dialogMessage());
		assertEquals(Types.ProgressViewType.PROGRESS_NONE, CmnLib.getProgressType());
	}

	@Test
	public void cancelOnRetryViewEndsRetries() throws Exception {
		MainActivity activity = openMenuWithServerStopped();
		CmnGlobals.maxConnectTotalRetryCnt = 20; // only Cancel ends the retries in time
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // the user can press while it runs
		click(activity, "My Profile");
		// Polling is needed because the send runs on a real pool thread; Cancel appears only once
		// the retry view is up.
		waitFor(() -> viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel") != null);
		assertEquals("Retrying. Please wait...", progressText());
		clickInDialog("Cancel");
		// Cancel cuts the retries short and ends in the same network error as running out.
		waitFor(() -> application.getString(R.string.networkErrorMsg).equals(dialogMessage()));
		assertEquals(Types.ProgressViewType.PROGRESS_NONE, CmnLib.getProgressType());
	}

	/** Runs the main looper while the app works on a real background thread, until done holds. */
	static void waitFor(BooleanSupplier done) throws Exception {
		// Up to 100 rounds of 100 ms, about ten seconds, idling the main looper each round so
		// posted UI work runs. The final assert fails if done still does not hold.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void httpUtilRefusesMissingScriptAndRetryRulesHold() throws Exception {
		try {
			// A script the server lacks must raise the cannot-connect exception instead of
			// returning.
			HttpUtil.sendMsgJson(new JSONObject(), application.getString(R.string.hostStr), "missing.php");
			fail();
		} catch (HttpUtilCannotConnectException e) {
		}
		HttpUtil httpUtil = new HttpUtil();
		CmnGlobals.maxConnectTotalRetryCnt = 0;
		// The retry count is far past any real limit, so only the zero limit allows this retry.
		HttpUtil.errorRetryCnt = 100;
		assertTrue(httpUtil.shouldRetryConnect(505)); // 0 means without limit
		// A cancel beats the unlimited setting and marks the attempt as failed.
		HttpUtil.handleConnectCancel();
		assertFalse(httpUtil.shouldRetryConnect(505));
		assertEquals(Types.SuccessStatus.FAIL, httpUtil.sucessStatus);
	}
}
