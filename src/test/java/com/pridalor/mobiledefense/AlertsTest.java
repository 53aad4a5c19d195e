/*
 * Robolectric tests of the alert screens, each opening My Alerts from the main menu through
 * AppHarness helpers and checking the rows shown, the dialogs and the pages loaded. Server-side
 * effects are read back through serverUser, and settle and waitSeconds let replies and timers run
 * before each check.
 */
package com.pridalor.mobiledefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.novoda.imageloader.core.model.ImageTag;
import com.pridalor.nm_common_android.OnOneClickListener;
import com.pridalor.nm_common_android.model.AlertItem;
import com.pridalor.nm_common_android.model.Types;
import com.pridalor.nm_common_android.util.CmnLib;
import com.pridalor.nm_common_android.view.AlertListView;
import com.pridalor.nm_common_android.view.WebPageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AlertsTest extends AppHarness {
	/**
	 * Casts the top fragment in backgroundLL, so it only works while the alert list is the top
	 * screen.
	 */
	static AlertListView alerts(MainActivity activity) {
		return (AlertListView) activity.getSupportFragmentManager().findFragmentById(R.id.backgroundLL);
	}

	/** The titles of the rows shown, "more" for the more-alerts row. */
	static List<String> titles(MainActivity activity) {
		return titles(alerts(activity));
	}

	/**
	 * Reads filteredAlertList, so the result is the rows left after any search or filter.
	 */
	static List<String> titles(AlertListView alerts) {
		List<String> titles = new ArrayList<String>();
		for (AlertItem alert : alerts.filteredAlertList)
			titles.add(alert.moreAlertsItem ? "more" : alert.title);
		return titles;
	}

	void tapRow(MainActivity activity, String title) {
		ListView list = alerts(activity).getListView();
		int position = titles(activity).indexOf(title);
		// Clicks the row with the view the adapter builds for it, then settles so that the request
		// and reply it starts are handled before the caller checks anything.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		settle();
	}

	/**
	 * Gives -1 for an id that is absent, so an assert on it fails instead of throwing.
	 */
	static int status(JSONArray alerts, int alertId) throws Exception {
		for (int i = 0; i < alerts.length(); i++) {
			if (alerts.getJSONObject(i).getInt("AlertId") == alertId)
				return alerts.getJSONObject(i).getInt("Status");
		}
		return -1;
	}

	@Test
	public void listsNewestFirstAndPagesOlderAlerts() throws Exception {
		MainActivity activity = openFromMenu("My Alerts");
		assertTrue(dialogText().contains("Alerts near you are listed here"));
		// Eight alerts, newest first, then the row that asks for more.
		assertEquals(Arrays.asList("Road closed on Main Street", "Storm warning", "Lost dog found", "Water main repair",
				"School closing early", "Suspicious vehicle", "Heat advisory", "Gas leak", "more"), titles(activity));
		ListView list = alerts(activity).getListView();
		android.view.View first = list.getAdapter().getView(0, null, list);
		ImageView thumbnail = (ImageView) first.findViewById(R.id.alertListIconIV);
		assertEquals("http://localhost:8642/thumbs/101.png", ((ImageTag) thumbnail.getTag()).getUrl());
		// Waits up to 50 × 100 ms, 5 s in all, for the loaded thumbnail to replace the placeholder
		// with an image of the width the test expects.
		for (int i = 0; i < 50 && thumbnail.getDrawable().getIntrinsicWidth() != 67; i++) {
			Thread.sleep(100); // the image loader works on its own threads
			settle();
		}
		assertEquals(67, thumbnail.getDrawable().getIntrinsicWidth());
		assertEquals("Expires on 01-15-2099.", text(first, R.id.alertListExpireTV));
		// Only the first 10 characters, the date, are compared; the rest of the text is not
		// checked.
		assertEquals("11-28-2026", text(first, R.id.alertListDateTV).substring(0, 10));

		rebuildScreen(activity); // its view made anew, it still handles each reply once
		// The reply adds two older alerts after the first eight, and the list then ends without a
		// more row.
		tapRow(activity, "more");
		assertEquals(Arrays.asList("Road closed on Main Street", "Storm warning", "Lost dog found", "Water main repair",
				"School closing early", "Suspicious vehicle", "Heat advisory", "Gas leak", "Missing person", "Fire drill"),
				titles(activity));
	}

	@Test
	public void searchAndFiltersNarrowTheList() throws Exception {
		MainActivity activity = openFromMenu("My Alerts");
		EditText search = (EditText) activity.findViewById(R.id.alertsearchListET);
		// The leading space and upper case test that the search ignores both.
		search.setText(" STORM");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(Arrays.asList("Storm warning", "more"), titles(activity));
		// This entry clears the search and brings back all 9 rows.
		activity.findViewById(R.id.alertkeyboardToolbarLeftEntryB).performClick(); // shows with the keyboard
		settle();
		assertEquals(9, titles(activity).size());

		click(activity, "Filter By");
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "New Alerts");
		assertEquals(Arrays.asList("Road closed on Main Street", "Lost dog found", "School closing early", "Heat advisory", "more"),
				titles(activity));

		Thread.sleep(OnOneClickListener.minClickDelayMs); // the button takes one press in that time
		click(activity, "Filter By");
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Deleted Alerts");
		assertEquals(Arrays.asList("Power outage", "Community meeting", "more"), titles(activity));
		leaveAndComeBack(); // asks for the list again, deleted alerts included
		assertEquals(Arrays.asList("Power outage", "Community meeting", "more"), titles(activity));
	}

	@Test
	public void deletesAlertAfterAsking() throws Exception {
		MainActivity activity = openFromMenu("My Alerts");
		ListView list = alerts(activity).getListView();
		// Position 1 is the second row, "Storm warning".
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		assertEquals("Are you sure you want to delete \"Storm warning\"?", dialogMessage());
		clickInDialog("Yes");
		assertEquals("Lost dog found", titles(activity).get(1));
		// Status 2 is DELETED in Types.AlertStatusType, whose order is UNREAD, READ, DELETED.
		assertEquals(2, status(serverUser("alice").getJSONArray("Alerts"), 102));
	}

	@Test
	public void readingAlertOpensItsPageAndLinksAct() throws Exception {
		MainActivity activity = openFromMenu("My Alerts");
		tapRow(activity, "Road closed on Main Street");
		assertTrue(screen(activity) instanceof WebPageView);
		WebView page = (WebView) activity.findViewById(R.id.webView);
		assertEquals("http://localhost:8642/alerts/101.html", shadowOf(page).getLastLoadedUrl());
		// Status 1 is READ: opening the alert asked the server to mark it as read.
		assertEquals(1, status(serverUser("alice").getJSONArray("Alerts"), 101));

		// A pridalor:ExternalBrowserUrl: link opens a viewer on the address that follows the
		// prefix.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "pridalor:ExternalBrowserUrl:http://example.com/map");
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("http://example.com/map", viewer.getDataString());

		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "pridalor:Menu");
		settle();
		assertTrue(screen(activity) instanceof AlertListView);

		tapRow(activity, "Storm warning");
		page = (WebView) activity.findViewById(R.id.webView);
		// GotoAlertList pops the page, leaving one back-stack entry, the alert list.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "pridalor:GotoAlertList");
		settle();
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue(screen(activity) instanceof AlertListView);
	}

	@Test
	public void refusedListShowsTextAndDropsProgress() {
		MainActivity activity = openFromMenu("My Alerts");
		// A token the server does not accept makes it refuse the next list request.
		Globals.UserToken = "stale";
		leaveAndComeBack(); // asks for the list again
		assertEquals("Your session has ended. Please log in again.", dialogMessage());
		assertEquals(Types.ProgressViewType.PROGRESS_NONE, CmnLib.getProgressType());
		// The rows from before the refused request stay.
		assertEquals(9, titles(activity).size());
	}

	@Test
	public void pageThatFailsToLoadIsRetriedThenReported() {
		MainActivity activity = openFromMenu("My Alerts");
		tapRow(activity, "Storm warning");
		WebView page = (WebView) activity.findViewById(R.id.webView);
		// The test turns JavaScript off after each error, so finding it on again a second later
		// shows the page was set up and loaded anew.
		for (int attempt = 0; attempt < 3; attempt++) {
			shadowOf(page).getWebViewClient().onReceivedError(page, -2, "unreachable", shadowOf(page).getLastLoadedUrl());
			page.getSettings().setJavaScriptEnabled(false);
			waitSeconds(1);
			assertTrue("reloaded", page.getSettings().getJavaScriptEnabled());
		}
		assertEquals("http://localhost:8642/alerts/102.html", shadowOf(page).getLastLoadedUrl());
		// A fourth error is reported instead of retried.
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "unreachable", shadowOf(page).getLastLoadedUrl());
		assertEquals("The server could not be reached. Please try again later.", dialogMessage());
	}
}
