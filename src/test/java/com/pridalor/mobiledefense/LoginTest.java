/*
 * Drives the login flow through the app harness. A user with helpers sees a welcome message, then
 * the menu. A new user must accept the license first. Empty or wrong fields raise alerts, and a
 * reply arriving after the screen is rebuilt is dropped. The forgot button keeps the trimmed user
 * name. Each test starts the app, acts on views found by text or id, and checks the shown screen,
 * the globals and the preferences stored under "Preferences".
 */
package com.pridalor.mobiledefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;

public class LoginTest extends AppHarness {
	@Test
	public void userWithHelpersLogsInToMessageThenMenu() throws Exception {
		MainActivity activity = logIn("alice", "alice-pw");
		assertTrue(screen(activity) instanceof UserMessageScreen);
		assertNotNull(viewWithText(activity.getWindow().getDecorView(), "Welcome, alice."));
		// The login fills this global from its reply; the test expects exactly these four
		// countries in this order.
		assertEquals(Arrays.asList("Canada", "Mexico", "United Kingdom", "United States"), Globals.helperCountries);
		SharedPreferences settings = activity.getSharedPreferences("Preferences", 0);
		// Helper time zones are stored one key per index; this checks the entry with suffix _3.
		assertEquals("Pacific", settings.getString("helperTimeZones_3", null));
		assertEquals("My Helpers", settings.getString("firstTimeMyHelpersTitleMsg", null));

		click(activity, "Continue");
		assertEquals(0, layoutListeners(activity)); // the login screen's went with it
		assertNotNull(viewWithText(activity.getWindow().getDecorView(), "My Helpers"));
		// After Continue the member id and the user token are in preferences, where a later start
		// can read them.
		assertEquals("1001", settings.getString("PridaLorMemberId", null));
		// The stored token must equal the one held in the global.
		assertEquals(Globals.UserToken, settings.getString("UserToken", null));

		// The next start opens on the menu.
		app.pause().stop().destroy();
		// A fresh activity after the first is destroyed shows that the logged-in state carries
		// over.
		MainActivity again = startApp();
		assertNotNull(viewWithText(again.getWindow().getDecorView(), "My Alerts"));
	}

	@Test
	public void newUserAgreesToLicenseThenGetsFirstHelper() {
		// Unlike the first test, this user has no helpers yet.
		MainActivity activity = logIn("newbie", "newbie-pw");
		TextView license = (TextView) activity.findViewById(R.id.TextViewLicense);
		assertTrue(license.getText().toString().startsWith("END USER LICENSE AGREEMENT"));
		click(activity, "I Agree");
		assertNotNull(viewWithText(activity.getWindow().getDecorView(), "Welcome, newbie."));
		click(activity, "Continue");
		// After the license and the welcome message, this user goes straight to the helper view
		// rather than the menu, with the flag to pop the message screen still set.
		assertTrue(screen(activity) instanceof HelperView);
		assertTrue(Globals.needToPopUserMessageScreen);
	}

	/**
	 * The checks run in order: user name first, then password. Only with both filled does the
	 * server's reply decide, and a refusal leaves the login screen in place.
	 */
	@Test
	public void checksEmptyFieldsAndShowsRefusal() {
		MainActivity activity = startApp();
		click(activity, "Press to set up");
		click(activity, "Continue");
		assertEquals("Username is required.", alertMessage());
		dismissAlert();
		type(activity, R.id.EditTextUserName, "alice");
		click(activity, "Continue");
		assertEquals("Password is required.", alertMessage());
		dismissAlert();
		type(activity, R.id.EditTextPassword, "wrong");
		click(activity, "Continue");
		assertEquals("The user name or password is not right.", alertMessage());
		assertTrue(screen(activity) instanceof UserLoginScreen);
	}

	@Test
	public void replyAfterTheScreenIsMadeAgainIsDropped() {
		MainActivity activity = startApp();
		click(activity, "Press to set up");
		type(activity, R.id.EditTextUserName, "alice");
		type(activity, R.id.EditTextPassword, "alice-pw");
		// The button is pressed directly, so the reply is still pending when the activity is
		// recreated.
		activity.findViewById(R.id.ButtonContinue).performClick();
		app.recreate();
		settle(); // the reply comes to the screen that is gone
		assertFalse(screen(app.get()) instanceof UserMessageScreen);
	}

	@Test
	public void forgotButtonKeepsNameForNextTime() {
		MainActivity activity = startApp();
		click(activity, "Press to set up");
		// Spaces are typed around the name on purpose; the kept value comes back trimmed.
		type(activity, R.id.EditTextUserName, " alice ");
		click(activity, "Forgot Login");
		assertTrue(screen(activity) instanceof UserForgotLoginScreen);
		// A second start reads the kept name, so it survives beyond the forgot screen.
		MainActivity nextTime = startApp();
		click(nextTime, "Press to set up");
		assertEquals("alice", ((TextView) nextTime.findViewById(R.id.EditTextUserName)).getText().toString());
	}
}
