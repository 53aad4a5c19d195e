/*
 * Checks the first screen. Without saved setup, the welcome fragment fills the background with
 * only the setup button, and the device id goes to the crash reporter. With a saved first helper,
 * the menu is cut to the stored item limit.
 */
package com.pridalor.mobiledefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppHarness {
	@Test
	public void newUserSeesWelcomeScreen() {
		MainActivity activity = startApp();
		View screen = activity.getWindow().getDecorView();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.backgroundLL) instanceof WelcomeScreen);
		assertNotNull(viewWithText(screen, "Press to set up"));
		assertNull(viewWithText(screen, "My Helpers"));
		// The reported device id is the secure Android id.
		assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID),
				ACRA.getErrorReporter().getCustomData("DeviceID"));
	}

	@Test
	public void setUpUserSeesMenuCutToItsLimit() {
		// commit writes at once, before startApp reads the values; a limit of 2 keeps the first
		// two menu items.
		RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0).edit()
				.putBoolean("hasFirstHelper", true).putInt("LimitMenuItems", 2).commit();
		View screen = startApp().getWindow().getDecorView();
		assertNull(viewWithText(screen, "Press to set up"));
		assertNotNull(viewWithText(screen, "My Helpers"));
		assertNotNull(viewWithText(screen, "My Alerts"));
		assertNull(viewWithText(screen, "My Profile"));
	}
}
