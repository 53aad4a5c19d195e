/*
 * Drives the forgot-login screen through AppHarness and the local server it starts. Each test
 * starts the app, taps "Press to set up" and then "Forgot Login", gives an e-mail by typing or
 * from the address book, and presses Continue. It then checks the alert text and which screen the
 * fragment area holds afterwards.
 */
package com.pridalor.mobiledefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class ForgotLoginTest extends AppHarness {
	MainActivity openForgotLogin() {
		MainActivity activity = startApp();
		click(activity, "Press to set up");
		click(activity, "Forgot Login");
		return activity;
	}

	/**
	 * Reads the field the screen fills, whether from typing or from a picked contact.
	 */
	String email(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.EditTextForgotEmail)).getText().toString();
	}

	@Test
	public void knownEmailIsAnsweredAndScreenCloses() throws Exception {
		MainActivity activity = openForgotLogin();
		// The leading space and capital letters must not stop the match; the reply names the
		// address trimmed and in lower case.
		type(activity, R.id.EditTextForgotEmail, " Alice@Example.com");
		click(activity, "Continue");
		assertEquals("Your login details were sent to alice@example.com.", alertMessage());
		dismissAlert();
		// After the alert is dismissed the forgot screen has been popped and the login screen is
		// back in backgroundLL.
		assertTrue(screen(activity) instanceof UserLoginScreen);
		assertEquals(1, layoutListeners(activity)); // the login screen's alone
	}

	@Test
	public void checksEmailAndKeepsScreenOnRefusal() {
		MainActivity activity = openForgotLogin();
		// The refusals come in order: empty field, an address with no ending after the domain,
		// then an address no account uses; none of them closes the screen.
		click(activity, "Continue");
		assertEquals("E-mail Address is required.", alertMessage());
		dismissAlert();
		type(activity, R.id.EditTextForgotEmail, "alice@example");
		click(activity, "Continue");
		assertEquals("E-mail Address is invalid.", alertMessage());
		dismissAlert();
		type(activity, R.id.EditTextForgotEmail, "nobody@example.com");
		click(activity, "Continue");
		assertEquals("No account uses nobody@example.com.", alertMessage());
		dismissAlert();
		assertTrue(screen(activity) instanceof UserForgotLoginScreen);
	}

	@Test
	public void contactFillsEmailThroughChooserWhenItHasSeveral() {
		MainActivity activity = openForgotLogin();
		click(activity, "Address Book");
		pickContact(activity, FakeContacts.contact("Alice Smith", new Object[0][], "alice@example.com"));
		assertEquals("alice@example.com", email(activity));

		click(activity, "Address Book");
		// With two addresses the picker does not fill the field but opens a chooser, so the field
		// keeps its earlier value until a row is tapped.
		pickContact(activity, FakeContacts.contact("Alice Smith", new Object[0][], "a@work.example", "alice@example.com"));
		assertEquals("alice@example.com", email(activity));
		chooseInDialog("a@work.example");
		assertEquals("a@work.example", email(activity));
	}
}
