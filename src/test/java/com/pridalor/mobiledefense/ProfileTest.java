/*
 * Tests the profile form. It is filled from the profile the server keeps, and keeps typed values
 * when the app leaves and returns. Required and matching fields are checked before sending, and a
 * refusal shows the server's text. field finds a form row by its label and takes the row's third
 * child as the value view. storedValue reads one named value from the profile array that
 * serverUser returns.
 */
package com.pridalor.mobiledefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pridalor.nm_common_android.OnOneClickListener;

import org.json.JSONArray;
import org.junit.Test;

public class ProfileTest extends AppHarness {
	/** The value view in the form row whose label is prompt. */
	static View field(MainActivity activity, String prompt) {
		// Each row is taken to be a ViewGroup whose child at index 2 holds the value. An unknown
		// label makes viewWithText return null, and this line then throws.
		return ((ViewGroup) viewWithText(activity.getWindow().getDecorView(), prompt).getParent()).getChildAt(2);
	}

	static String storedValue(JSONArray fields, String name) throws Exception {
		// A linear search by Name; it returns null when absent, so a missing field fails an assert
		// instead of throwing.
		for (int i = 0; i < fields.length(); i++) {
			if (fields.getJSONObject(i).getString("Name").equals(name))
				return fields.getJSONObject(i).getString("Value");
		}
		return null;
	}

	@Test
	public void showsStoredValuesAndSavesChange() throws Exception {
		MainActivity activity = openFromMenu("My Profile");
		rebuildScreen(activity); // the form is built again with the view
		assertEquals("Alice", ((EditText) field(activity, "First Name")).getText().toString());
		assertEquals("New York", ((Spinner) field(activity, "State")).getSelectedItem());
		assertEquals("2013-05-02", ((TextView) field(activity, "Member Since")).getText().toString());
		// The exact class check rules out EditText, a TextView subclass, so this field cannot be
		// edited.
		assertTrue(field(activity, "Member Since").getClass() == TextView.class);

		// The form stays as typed when the app comes back, and Save sends what it shows.
		((EditText) field(activity, "Zip Code")).setText("73301");
		leaveAndComeBack();
		((Spinner) field(activity, "State")).setSelection(2);
		// Save sends the spinner item at index 2, stored as Texas below; the bottom menu must be
		// visible again after saving.
		click(activity, "Save");
		assertEquals("Your profile is saved.", dialogMessage());
		assertEquals(View.VISIBLE, MainActivity.bottomMenuRL.getVisibility());
		JSONArray stored = serverUser("alice").getJSONArray("Profile");
		assertEquals("73301", storedValue(stored, "ZipCode"));
		assertEquals("Texas", storedValue(stored, "State"));

		clickInDialog("OK");
		Thread.sleep(OnOneClickListener.minClickDelayMs); // a menu item takes one press in that time
		click(activity, "My Profile");
		// Reopening shows the saved zip code, so the form reloads what was stored.
		assertEquals("73301", ((EditText) field(activity, "Zip Code")).getText().toString());
	}

	@Test
	public void secondFormReplyLeavesTheShownFormToSave() throws Exception {
		MainActivity activity = logIn("alice", "alice-pw");
		click(activity, "Continue");
		viewWithText(activity.getWindow().getDecorView(), "My Profile").performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the form is asked for
		leaveAndComeBack(); // and asked for again before it comes
		pressAndSlideOff(activity.getWindow().getDecorView(), "Cancel");
		((EditText) field(activity, "Zip Code")).setText("73301");
		click(activity, "Save");
		// The zip typed into the form now shown is what reaches the server, despite the second
		// reply.
		assertEquals("73301", storedValue(serverUser("alice").getJSONArray("Profile"), "ZipCode"));
	}

	@Test
	public void saveChecksRequiredAndMatchingFieldsFirst() throws Exception {
		MainActivity activity = openFromMenu("My Profile");
		((EditText) field(activity, "First Name")).setText("");
		// An empty first name is reported before the password pair is looked at.
		click(activity, "Save");
		assertEquals("First Name is required.", dialogMessage());
		clickInDialog("OK");

		((EditText) field(activity, "First Name")).setText("Alicia");
		((EditText) field(activity, "New Password")).setText("s3cret");
		waitSeconds(1); // the save button takes one press a second
		click(activity, "Save");
		// A new password without its confirmation is refused.
		assertEquals("Confirm Password is required.", dialogMessage());
		clickInDialog("OK");

		((EditText) field(activity, "Confirm Password")).setText("s3cret!");
		waitSeconds(1);
		click(activity, "Save");
		assertEquals("New Password and Confirm Password are not equal.", dialogMessage());
		// None of the refused saves reached the server, so the stored first name is unchanged.
		assertEquals("Alice", storedValue(serverUser("alice").getJSONArray("Profile"), "FirstName"));
	}

	@Test
	public void refusedSaveShowsServerText() throws Exception {
		MainActivity activity = openFromMenu("My Profile");
		// With a token the server does not know, the save is refused; the server's text is shown
		// as is and the profile view stays.
		Globals.UserToken = "stale";
		click(activity, "Save");
		assertEquals("Your session has ended. Please log in again.", dialogMessage());
		assertTrue(screen(activity) instanceof ProfileView);
	}
}
