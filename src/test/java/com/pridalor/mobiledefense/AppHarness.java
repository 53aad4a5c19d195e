package com.pridalor.mobiledefense;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import com.pridalor.nm_common_android.model.CmnGlobals;
import com.pridalor.nm_common_android.util.CmnLib;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app under Robolectric against a fresh stand-in server (stubs/server.py) for each test,
 * doing the host's part: the main looper, the background threads, the windows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	static final int PORT = 8642;
	Process server;
	PausedExecutorService background;
	ActivityController<MainActivity> app;

	@Before
	public void startServer() throws Exception {
		server = new ProcessBuilder("python3", "stubs/server.py", "--port", String.valueOf(PORT))
				.directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", PORT)) {
				break;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void stopServer() throws Exception {
		// The app closes, so that its receivers leave the shared broadcast manager.
		if (app != null)
			app.pause().stop().destroy();
		// The app's static state outlives a test, as it outlives a screen in one process.
		CmnLib.RemoveProgress();
		CmnGlobals.notificationDialog = null;
		Globals.needToPopUserMessageScreen = false;
		HttpUtil.errorRetryCnt = 0;
		HttpUtil.pendingCancel = false;
		server.destroy();
		server.waitFor();
		background.shutdownNow();
	}

	/** Starts the app the way Android does: the application, then the launcher activity. */
	MainActivity startApp() {
		app = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		return app.get();
	}

	/** The app goes to the background and comes back, as when the user switches away. */
	void leaveAndComeBack() {
		app.pause().stop().restart().start().resume();
		settle();
	}

	/** Runs the queued background tasks and the main looper until neither has work left. */
	void settle() {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (background.runAll() == 0) {
				shadowOf(Looper.getMainLooper()).idle();
				if (background.runAll() == 0)
					return;
			}
		}
	}

	void waitSeconds(double seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
		settle();
	}

	/** The user's record on the stand-in server. */
	JSONObject serverUser(String userName) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + PORT + "/state").openConnection();
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in).useDelimiter("\\A")) {
			JSONArray users = new JSONArray(scanner.next());
			for (int i = 0; i < users.length(); i++) {
				if (users.getJSONObject(i).getString("UserName").equals(userName))
					return users.getJSONObject(i);
			}
		}
		return null;
	}

	/** The visible view under root whose text is text, or null. */
	static View viewWithText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE)
			return null;
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
			return root;
		if (root instanceof ViewGroup) {
			for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) {
				View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Taps the visible view showing text, or the nearest of its parents that takes taps. */
	void click(View root, String text) {
		View view = viewWithText(root, text);
		if (view == null)
			throw new AssertionError("no visible \"" + text + "\" in\n" + describe(root, new StringBuilder(), ""));
		if (!view.hasOnClickListeners() && view.isClickable()) {
			// A button that acts on touch events rather than clicks.
			long now = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		} else {
			while (!view.hasOnClickListeners() && view.getParent() instanceof View)
				view = (View) view.getParent();
			view.performClick();
		}
		settle();
	}

	/** Presses the visible view showing text, then slides off it and lets go, which is no tap. */
	void pressAndSlideOff(View root, String text) {
		View view = viewWithText(root, text);
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, -100, -100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, -100, -100, 0));
		settle();
	}

	/** Another screen takes the place of the one shown and goes again, so its view is made anew. */
	void rebuildScreen(MainActivity activity) {
		CmnLib.addFragment(screen(activity), new Fragment(), null);
		settle();
		activity.getSupportFragmentManager().popBackStack();
		settle();
	}

	void click(Activity activity, String text) {
		click(activity.getWindow().getDecorView(), text);
	}

	/** Taps the row of a list under root whose item reads text, or null when none does. */
	static ListView tapListItem(View root, String text) {
		if (root instanceof ListView) {
			ListView list = (ListView) root;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
					list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
					return list;
				}
			}
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ListView found = tapListItem(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Picks the row reading text in the list dialog shown last. */
	void chooseInDialog(String text) {
		if (tapListItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) == null)
			throw new AssertionError("no \"" + text + "\" to choose");
		settle();
	}

	/** Taps a button of the dialog shown last. */
	void clickInDialog(String text) {
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** The message of the AlertDialog shown last, or null when none is showing. */
	static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	void dismissAlert() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		settle();
	}

	/** Answers the contact picker that the screen started with the contact at uri. */
	void pickContact(Activity activity, Uri uri) {
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		settle();
	}

	Fragment screen(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.backgroundLL);
	}

	/** Logs in as alice, who has helpers, and opens the main menu's item. */
	MainActivity openFromMenu(String item) {
		MainActivity activity = logIn("alice", "alice-pw");
		click(activity, "Continue");
		click(activity, item);
		return activity;
	}

	/** Logs in from the welcome screen as a new user would. */
	MainActivity logIn(String userName, String password) {
		MainActivity activity = startApp();
		click(activity, "Press to set up");
		type(activity, R.id.EditTextUserName, userName);
		type(activity, R.id.EditTextPassword, password);
		click(activity, "Continue");
		return activity;
	}

	/** The text of the dialog shown last, with its title and message. */
	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing())
			return null;
		return describe(dialog.getWindow().getDecorView(), new StringBuilder(), "").toString();
	}

	/** The message of the app's own dialog shown last (CmnLib's general dialog). */
	static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.generalDialogMsgTV);
		return message == null ? null : message.getText().toString();
	}

	/** How many layout listeners the window holds: the keyboard watchers of the screens in it. */
	static int layoutListeners(Activity activity) throws Exception {
		Field listeners = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
		listeners.setAccessible(true);
		Object array = listeners.get(activity.getWindow().getDecorView().getViewTreeObserver());
		if (array == null)
			return 0;
		Method size = array.getClass().getDeclaredMethod("size");
		size.setAccessible(true);
		return (Integer) size.invoke(array);
	}

	/** The text of the progress view shown last. */
	static String progressText() {
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.progressBarTV);
	}

	/** Each visible view under view as an indented line with its type, id and text. */
	static StringBuilder describe(View view, StringBuilder out, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return out;
		out.append(indent).append(view.getClass().getSimpleName());
		if (view.getId() >= 0x01000000) {
			try {
				out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (Exception e) {
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(" \"").append(((TextView) view).getText()).append('"');
		out.append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), out, indent + "  ");
		}
		return out;
	}
}
