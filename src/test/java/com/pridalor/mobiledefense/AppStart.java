package com.pridalor.mobiledefense;

import org.junit.Test;

/**
 * The README's start command: starts the app under Robolectric, as Android would, and prints
 * the screen it shows.
 */
public class AppStart extends AppHarness {
	@Test
	public void start() {
		MainActivity activity = startApp();
		System.out.print(describe(activity.getWindow().getDecorView(), new StringBuilder(), ""));
	}
}
