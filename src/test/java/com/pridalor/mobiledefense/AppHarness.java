package com.pridalor.mobiledefense;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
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
		server.destroy();
		server.waitFor();
		background.shutdownNow();
	}

	/** Starts the app the way Android does: the application, then the launcher activity. */
	MainActivity startApp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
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

	void click(View root, String text) {
		View view = viewWithText(root, text);
		if (view == null)
			throw new AssertionError("no visible \"" + text + "\"");
		view.performClick();
		settle();
	}

	/** The text of the dialog shown last, with its title and message. */
	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing())
			return null;
		return describe(dialog.getWindow().getDecorView(), new StringBuilder(), "").toString();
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
