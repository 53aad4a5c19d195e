/*
 * Unit tests for the shared UI and utility helpers, run on a bare activity. They cover dialogs
 * with one, two or no buttons, the single kept notification dialog, and the progress view with its
 * retry forms. They also cover list and date formatting, the one-click and one-touch guards,
 * custom button backgrounds and settings loaded from preferences. tearDown resets the default time
 * zone, the progress view, the kept dialog and the pending-cancel flag, since these are static and
 * would carry into the next test.
 */
package com.pridalor.nm_common_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pridalor.mobiledefense.HttpUtil;
import com.pridalor.mobiledefense.R;
import com.pridalor.nm_common_android.model.CmnConstants;
import com.pridalor.nm_common_android.model.CmnGlobals;
import com.pridalor.nm_common_android.model.Types.ProgressViewType;
import com.pridalor.nm_common_android.util.CmnLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CmnLibTest {
	/**
	 * A plain platform activity, fully set up, hosts every dialog; no app activity is involved.
	 */
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Names of listeners made by press, in the order they fire.
	 */
	final ArrayList<String> pressed = new ArrayList<String>();
	final TimeZone zone = TimeZone.getDefault();

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		CmnLib.RemoveProgress();
		CmnGlobals.notificationDialog = null;
		HttpUtil.pendingCancel = false;
	}

	View.OnClickListener press(final String name) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				pressed.add(name);
			}
		};
	}

	/**
	 * True when the view with that id in the dialog is visible; this tells which button layout was
	 * chosen.
	 */
	static boolean shows(Dialog dialog, int id) {
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void alertDialogButtonForms() {
		// With one button, only the single button shows, and pressing it closes the dialog.
		CmnLib.ShowSimpleAlertDialog(activity, "Done.");
		Dialog one = ShadowDialog.getLatestDialog();
		assertTrue(shows(one, R.id.generalDialogB));
		assertFalse(shows(one, R.id.twoBtnsLL));
		one.findViewById(R.id.generalDialogB).performClick();
		assertFalse(one.isShowing());

		// With two labels the single button hides. B1 runs its listener, and B2, with a null
		// listener, still closes the dialog.
		Dialog two = CmnLib.ShowAlertDialog(activity, "Title", "Sure?", "Yes", "No", press("yes"), null);
		assertFalse(shows(two, R.id.generalDialogB));
		assertEquals("Title", ((TextView) two.findViewById(R.id.generalDialogTitleTV)).getText().toString());
		two.findViewById(R.id.generalDialogB1).performClick();
		assertEquals(Arrays.asList("yes"), pressed);
		two.findViewById(R.id.generalDialogB2).performClick();
		assertFalse(two.isShowing());

		// With no labels neither button layout shows.
		Dialog none = CmnLib.ShowAlertDialog(activity, null, "Wait", null, null, null, null);
		assertFalse(shows(none, R.id.generalDialogB));
		assertFalse(shows(none, R.id.twoBtnsLL));
	}

	@Test
	public void notificationDialogIsKeptAndOnlyItsMessageChanges() {
		CmnLib.ShowNotificationAlertDialog(activity, "App", "first", "Close", "View", press("close"), press("view"));
		Dialog kept = CmnGlobals.notificationDialog;
		// A second call while one is kept reuses it: only the message changes, and the buttons
		// keep their first labels.
		CmnLib.ShowNotificationAlertDialog(activity, "Other", "second", "A", "B", null, null);
		assertSame(kept, CmnGlobals.notificationDialog);
		assertEquals("second", ((TextView) kept.findViewById(R.id.generalDialogMsgTV)).getText().toString());
		assertEquals("Close", ((Button) kept.findViewById(R.id.generalDialogB1)).getText().toString());
	}

	static String progressText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.progressBarTV)).getText().toString();
	}

	@Test
	public void progressTypesAndRetries() {
		// Plain progress reports UNKNOWN; a retry call while it is up only changes the text and
		// keeps that type.
		CmnLib.ShowProgress(activity);
		assertEquals(ProgressViewType.PROGRESS_UNKNOWN, CmnLib.getProgressType());
		CmnLib.ShowProgressRetry1(activity, ProgressViewType.PROGRESS_RETRY1);
		assertEquals("Retrying. Please wait...", progressText());
		assertEquals(ProgressViewType.PROGRESS_UNKNOWN, CmnLib.getProgressType());
		CmnLib.RemoveProgress();
		assertEquals(ProgressViewType.PROGRESS_NONE, CmnLib.getProgressType());

		// After removal the type is NONE, and a fresh retry call sets RETRY1.
		CmnLib.ShowProgressRetry1(activity, ProgressViewType.PROGRESS_RETRY1);
		assertEquals(ProgressViewType.PROGRESS_RETRY1, CmnLib.getProgressType());
		// The second retry form adds Cancel; pressing it sets HttpUtil.pendingCancel and closes
		// the view.
		CmnLib.ShowProgressRetry2(activity, ProgressViewType.PROGRESS_RETRY2);
		Dialog progress = ShadowDialog.getLatestDialog();
		Button cancel = (Button) progress.findViewById(R.id.progressBarBtn);
		assertEquals("Cancel", cancel.getText().toString());
		cancel.performClick();
		assertTrue(HttpUtil.pendingCancel);
		assertFalse(progress.isShowing());
	}

	@Test
	public void listsAndDates() throws Exception {
		// Each element becomes its string form, JSON null included as "null". getIndex returns the
		// first match, and -1 when absent.
		assertEquals(Arrays.asList("1", "a", "null"), CmnLib.convert(new JSONArray("[1, \"a\", null]")));
		assertEquals(1, CmnLib.getIndex(new ArrayList<String>(Arrays.asList("a", "b", "b")), "b"));
		assertEquals(-1, CmnLib.getIndex(new ArrayList<String>(Arrays.asList("a")), "c"));
		// An empty list gives "", two items are joined by "or", and longer lists use commas with
		// "or" before the last.
		assertEquals("", CmnLib.formatToCommaString(new ArrayList<String>()));
		assertEquals("a or b", CmnLib.formatToCommaString(new ArrayList<String>(Arrays.asList("a", "b"))));
		assertEquals("a, b or c", CmnLib.formatToCommaString(new ArrayList<String>(Arrays.asList("a", "b", "c"))));

		// At GMT+2 the stored 14:30 prints as 4:30 PM, so the input is read as UTC. Parsing that
		// back gives hour 16, and printing it again gives the same string.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		String printable = CmnLib.DateTimeStringToLocalPrintable("2026-03-01 14:30");
		assertEquals("March 1, 2026 4:30 PM", printable);
		Calendar back = CmnLib.StringToDate(printable);
		assertEquals(16, back.get(Calendar.HOUR_OF_DAY));
		assertEquals(printable, CmnLib.DateTimeToLocalPrintable(back.getTime()));
		long before = System.currentTimeMillis();
		// An unparsable string gives about the current time instead of null or an exception.
		assertTrue(CmnLib.StringToDate("not a date").getTimeInMillis() >= before);
	}

	@Test
	public void oneClickAndOneTouchWindows() {
		// Counters for clicks, touch downs and touch ups.
		final int[] calls = new int[3];
		OnOneClickListener click = new OnOneClickListener() {
			public void onOneClick(View v) {
				calls[0]++;
			}
		};
		// Two clicks with no pause: only the first passes the guard.
		click.onClick(null);
		click.onClick(null);
		assertEquals(1, calls[0]);

		OnOneTouchListener touch = new OnOneTouchListener() {
			public boolean onOneTouchDown(View v, MotionEvent event) {
				calls[1]++;
				return true;
			}

			public boolean onOneTouchUp(View v, MotionEvent event) {
				calls[2]++;
				return true;
			}
		};
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
		// Down and up both pass. The second down still runs its handler and returns true, but the
		// up after it is dropped and returns false. A move is not handled.
		assertTrue(touch.onTouch(null, down));
		assertTrue(touch.onTouch(null, up));
		assertTrue(touch.onTouch(null, down));
		assertFalse(touch.onTouch(null, up));
		assertFalse(touch.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0)));
		assertEquals(2, calls[1]);
		assertEquals(1, calls[2]);
	}

	@Test
	public void customButtonsPickTheirColour() {
		// Without attributes the purple shape is used, and with an attribute set the purple
		// selector. Setting either colour attribute to false picks the second-colour selector.
		assertEquals(R.drawable.custombuttonshapemainpurple, shadowOf(new CustomButton(activity).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.custombuttonselectormainpurple, shadowOf(new CustomButton(activity,
				Robolectric.buildAttributeSet().build()).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.custombuttonselectorsecondcolor, shadowOf(new CustomButton(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.secondColor, "false").build()).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.custombuttonselectorsecondcolor, shadowOf(new CustomButton(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.mainColor, "false").build()).getBackground()).getCreatedFromResId());
		// The app's own CustomButton of the same name uses red drawables and white text.
		com.pridalor.mobiledefense.CustomButton red = new com.pridalor.mobiledefense.CustomButton(activity, Robolectric.buildAttributeSet().build());
		assertEquals(R.drawable.custombuttonselectormainred, shadowOf(red.getBackground()).getCreatedFromResId());
		assertEquals(0xffffffff, red.getCurrentTextColor());
		assertEquals(R.drawable.custombuttonshapemainred,
				shadowOf(new com.pridalor.mobiledefense.CustomButton(activity).getBackground()).getCreatedFromResId());
	}

	@Test
	public void settingsFromPreferencesFallBackToDefaults() {
		CmnGlobals.activityVisible = true;
		// Loading resets the visible flag to false and falls back to default retry values when
		// keys are absent.
		CmnGlobals.setFromSharedPreferences(activity);
		assertFalse(CmnGlobals.activityVisible);
		assertEquals(CmnConstants.defaultMaxConnectTotalRetryCnt, CmnGlobals.maxConnectTotalRetryCnt);
		assertEquals("MobileDefense", CmnGlobals.appType);
		// A stored wait overrides its default, while the other keys keep theirs.
		activity.getSharedPreferences("Preferences", 0).edit().putInt(CmnConstants.SharedPreferencesConnectRetryWaitSec, 7).commit();
		CmnGlobals.setFromSharedPreferences(activity);
		assertEquals(7, CmnGlobals.connectRetryWaitSec);
		assertEquals(CmnConstants.defaultMaxConnectAllowRetryWithoutCancelCnt, CmnGlobals.maxConnectAllowRetryWithoutCancelCnt);
	}
}
