/*
 * Exercises alice's helper list and editor, reached through openFromMenu, and the first-helper
 * path of a new user who logs in. rows and tapRow work on the list of the HelperListView in
 * backgroundLL, reading and tapping rows as the user sees them. After a save or delete, several
 * tests read the server's record through serverUser to prove the change reached it and not only
 * the screen.
 */
package com.pridalor.mobiledefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.pridalor.nm_common_android.model.HelperItem;

import org.junit.Test;

public class HelpersTest extends AppHarness {
	/**
	 * Builds each row's view through the adapter with no recycled view, so rows that are off
	 * screen count too; it throws ClassCastException if the shown screen is not a HelperListView.
	 */
	static List<String> rows(MainActivity activity) {
		ListView list = ((HelperListView) activity.getSupportFragmentManager().findFragmentById(R.id.backgroundLL)).getListView();
		ListAdapter adapter = list.getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.helperListTitleTV)).getText().toString());
		return titles;
	}

	@Test
	public void listsHelpersPaddedWithAddRows() {
		MainActivity activity = openFromMenu("My Helpers");
		assertTrue(dialogText().contains("Helpers are the people who are told"));
		// Alice has two helpers, and the list is padded here to five rows with "Add a helper"
		// rows.
		assertEquals(Arrays.asList("Ann Lee", "Bob Ray", "Add a helper", "Add a helper", "Add a helper"), rows(activity));
		// Sliding off Home must not count as a tap, so the list stays on screen.
		pressAndSlideOff(activity.getWindow().getDecorView(), "Home");
		assertTrue(screen(activity) instanceof HelperListView);
		leaveAndComeBack(); // asks for the list again
		// Only entries with a nonzero helperId are counted, so after the reload exactly two real
		// helpers must be back.
		int helpers = 0;
		for (HelperItem helper : ((HelperListView) screen(activity)).helperList)
			helpers += helper.helperId != 0 ? 1 : 0;
		assertEquals(2, helpers);
	}

	/**
	 * Taps like a user would, passing the position as both the position and the row id.
	 */
	void tapRow(MainActivity activity, int position) {
		ListView list = ((HelperListView) activity.getSupportFragmentManager().findFragmentById(R.id.backgroundLL)).getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		settle();
	}

	@Test
	public void addsHelperThroughEditor() throws Exception {
		MainActivity activity = openFromMenu("My Helpers");
		// Row 2 is the first "Add a helper" row, which opens an empty editor; sliding off Cancel
		// must leave the editor open.
		tapRow(activity, 2);
		pressAndSlideOff(activity.getWindow().getDecorView(), "Cancel");
		assertTrue(screen(activity) instanceof HelperView);
		type(activity, R.id.firstNameETId, "Cara");
		type(activity, R.id.lastNameETId, "Diaz");
		type(activity, R.id.emailETId, "cara@example.com");
		click(activity, "Save");
		// describe puts each text in quotes, so the part after the first quote is the first text
		// shown, here the confirmation.
		assertEquals("Cara Diaz is saved as your helper.", dialogText().trim().split("\"")[1]);
		assertEquals(Arrays.asList("Ann Lee", "Bob Ray", "Cara Diaz", "Add a helper", "Add a helper"), rows(activity));
		// The test never picks a country, so this is the country the editor sends by default.
		assertEquals("United States", serverUser("alice").getJSONArray("Helpers").getJSONObject(2).getString("Country"));
	}

	@Test
	public void editorNamesEveryProblemInOneAlertAndCountsOnlyOtherHelpers() throws Exception {
		MainActivity activity = openFromMenu("My Helpers");
		// The empty editor turns on both a text message and an auto call, while Ann and Bob
		// already use texts and Bob already uses the call.
		tapRow(activity, 2);
		((ToggleButton) activity.findViewById(R.id.textMsgTBId)).setChecked(true);
		((ToggleButton) activity.findViewById(R.id.autoCallTBId)).setChecked(true);
		click(activity, "Save");
		// Every problem goes into one message, with each sentence followed by a space, including
		// the last.
		assertEquals("First Name is required. Last Name is required. E-mail is required. Telephone is required. "
				+ "Text Messages are only allowed for up to 2 Helpers. You must remove the Text Message from Helper Ann Lee or Bob Ray. "
				+ "Auto Calls are only allowed for up to 1 Helpers. You must remove the Auto Call from Helper Bob Ray. ",
				dialogMessage());
		// A refused save sends nothing, so the server still holds two helpers.
		assertEquals(2, serverUser("alice").getJSONArray("Helpers").length());
		clickInDialog("OK");
		click(activity, "Cancel");

		// Ann's time zone is not in the list: it shows blank and is refused.
		tapRow(activity, 0);
		// A stored zone that the spinner lacks shows as the blank entry.
		assertEquals("", ((Spinner) activity.findViewById(R.id.timeZoneSId)).getSelectedItem());
		waitSeconds(1); // the save button takes one press a second
		click(activity, "Save");
		assertEquals("Time Zone is required. ", dialogMessage());
		clickInDialog("OK");
		click(activity, "Cancel");

		// Bob's own text message and call do not count against him.
		tapRow(activity, 1);
		type(activity, R.id.lastNameETId, "Rayburn");
		click(activity, "Save");
		// The edited helper keeps its row and the padding rows stay in place.
		assertEquals(Arrays.asList("Ann Lee", "Bob Rayburn", "Add a helper", "Add a helper", "Add a helper"), rows(activity));
		assertEquals("Rayburn", serverUser("alice").getJSONArray("Helpers").getJSONObject(1).getString("LastName"));
	}

	@Test
	public void deletesHelperAfterAsking() throws Exception {
		MainActivity activity = openFromMenu("My Helpers");
		ListView list = ((HelperListView) screen(activity)).getListView();
		// The long-press listener is called directly, with a null view and position 0, which is
		// Ann.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals("Are you sure you want to delete \"Ann Lee\"?", dialogMessage());
		clickInDialog("Yes");
		// Ann's place becomes an "Add a helper" row instead of the rows below moving up, so Bob
		// stays at position 1.
		assertEquals(Arrays.asList("Add a helper", "Bob Ray", "Add a helper", "Add a helper", "Add a helper"), rows(activity));
		assertEquals(1, serverUser("alice").getJSONArray("Helpers").length());
	}

	@Test
	public void contactFillsNamesThenOffersNumbersAndEmails() {
		MainActivity activity = openFromMenu("My Helpers");
		tapRow(activity, 3);
		click(activity, "Address Book");
		// The contact has a mobile number (type 2), a work fax (type 4) and two addresses. The
		// editor fills the names from the display name, then opens a chooser for the numbers and
		// after that one for the addresses.
		pickContact(activity, FakeContacts.contact("Carl Jones", new Object[][] { { 2, "555 0103" }, { 4, "555 0104" } },
				"carl@example.com", "carl@work.example"));
		assertEquals("Carl", text(activity, R.id.firstNameETId));
		assertEquals("Jones", text(activity, R.id.lastNameETId));
		// The row shows the kind of number before the number, and the number has its space
		// removed.
		chooseInDialog("Work Fax 5550104");
		assertEquals("5550104", text(activity, R.id.telephoneETId));
		// Once a number is chosen, the e-mail chooser is the latest dialog.
		chooseInDialog("carl@work.example");
		assertEquals("carl@work.example", text(activity, R.id.emailETId));
	}

	@Test
	public void firstHelperFromLoginLeavesMainMenu() throws Exception {
		MainActivity activity = logIn("newbie", "newbie-pw");
		click(activity, "I Agree");
		click(activity, "Continue");
		waitSeconds(1); // the editor shows after its delay
		type(activity, R.id.firstNameETId, "Dana");
		type(activity, R.id.lastNameETId, "Fox");
		type(activity, R.id.emailETId, "dana@example.com");
		click(activity, "Save");
		// Saving the first helper empties the back stack and backgroundLL and shows the bottom
		// menu again.
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals(null, screen(activity));
		assertEquals(View.VISIBLE, MainActivity.bottomMenuRL.getVisibility());
		assertEquals("Dana", serverUser("newbie").getJSONArray("Helpers").getJSONObject(0).getString("FirstName"));
	}
}
