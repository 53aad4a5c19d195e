/*
 * Checks Lib's helpers and a few model classes directly under Robolectric, on a plain Activity
 * instead of AppHarness, so no server runs. Each test feeds known inputs and traces the result,
 * covering Base64 ranges, e-mail shapes, entity decoding, location choice, UTC formatting,
 * dialogs, contact reading, ImageInfo bytes, Globals preferences, comparators and the helper
 * spinner adapter.
 */
package com.pridalor.mobiledefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.text.format.Time;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pridalor.nm_common_android.model.AlertItem;
import com.pridalor.nm_common_android.model.AlertItemComparator;
import com.pridalor.nm_common_android.model.HelperItem;
import com.pridalor.nm_common_android.model.HelperItemComparator;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LibTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own activity.
	 */
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void encodeBase64TakesTheRangeAsOneLine() {
		// Offset 2 with length 4 encodes only "abcd".
		assertEquals("YWJjZA==", Lib.EncodeBase64("xxabcdyy".getBytes(), 2, 4));
		assertEquals("YWJj", Lib.EncodeBase64("abc".getBytes(), 0, 3));
		byte[] long100 = new byte[100];
		// 100 bytes make 34 groups of three, the last padded, which gives 34 × 4 = 136 characters,
		// all on one line.
		assertEquals(136, Lib.EncodeBase64(long100, 0, 100).length());
		assertFalse(Lib.EncodeBase64(long100, 0, 100).contains("\n"));
	}

	@Test
	public void emailNeedsNameDomainAndEnding() {
		assertTrue(Lib.IsEmailValid("a@b.co"));
		assertTrue(Lib.IsEmailValid("a@bcd.e"));
		for (String bad : new String[] { "@b.com", "a@b.c", "a@b..com", "a@.com", "ab.com", "a@bcdef" })
			assertFalse(bad, Lib.IsEmailValid(bad));
	}

	@Test
	public void responseBodyUsesCharsetOrLatin1() throws Exception {
		StringEntity utf8 = new StringEntity("h\u00e9llo", ContentType.create("text/plain", StandardCharsets.UTF_8));
		// The charset comes from the entity's Content-Type parameter.
		assertEquals("UTF-8", Lib.GetContentCharSet(utf8));
		assertEquals("h\u00e9llo", Lib.GetResponseBody(utf8));
		// With no charset given, the bytes are read as Latin-1, so 0xe9 comes back as é.
		ByteArrayEntity latin1 = new ByteArrayEntity(new byte[] { 'h', (byte) 0xe9 });
		latin1.setContentType("text/plain");
		assertNull(Lib.GetContentCharSet(latin1));
		assertEquals("h\u00e9", Lib.GetResponseBody(latin1));
		// An entity with no content yields an empty string, not null.
		assertEquals("", Lib.GetResponseBody(new BasicHttpEntity()));
		// A null entity must throw IllegalArgumentException; the AssertionError is reached only if
		// nothing is thrown.
		try {
			Lib.GetContentCharSet(null);
			throw new AssertionError();
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * The longitude is fixed, so only the provider, latitude, time and accuracy vary between the
	 * fixes.
	 */
	static Location fix(String provider, double latitude, long time, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(8.5);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void betterLocationRules() {
		long now = 10_000_000L;
		Location best = fix("gps", 47.12341, now, 50);
		assertTrue(Lib.isBetterLocation(best, null));
		// The new fix is ten minutes newer and more accurate, but its latitude differs only in the
		// fifth decimal, so it is still refused.
		assertFalse("same cell", Lib.isBetterLocation(fix("gps", 47.12349, now + 600_000, 5), best));
		// 180 s newer wins even at accuracy 900, and 180 s older loses even at accuracy 5; time
		// decides first at that distance.
		assertTrue("much newer", Lib.isBetterLocation(fix("gps", 47.2, now + 180_000, 900), best));
		assertFalse("much older", Lib.isBetterLocation(fix("gps", 47.2, now - 180_000, 5), best));
		// Within 60 s, a tighter accuracy (20 against 50) wins even for an older fix.
		assertTrue("more accurate", Lib.isBetterLocation(fix("gps", 47.2, now - 60_000, 20), best));
		// A newer fix from the same provider is accepted 100 worse than the best (150 against 50)
		// but refused 250 worse, and refused from another provider.
		assertTrue("newer, same provider", Lib.isBetterLocation(fix("gps", 47.2, now + 60_000, 150), best));
		assertFalse("newer, far less accurate", Lib.isBetterLocation(fix("gps", 47.2, now + 60_000, 300), best));
		assertFalse("newer, other provider", Lib.isBetterLocation(fix("network", 47.2, now + 60_000, 150), best));
		// Two null providers count as the same provider, while null against a name does not.
		assertTrue(Lib.isSameProvider(null, null));
		assertFalse(Lib.isSameProvider(null, "gps"));
	}

	@Test
	public void formatUtcTimeWhateverTheZone() {
		Time time = new Time("America/New_York");
		// The arguments are second, minute, hour, day, month (0-based) and year, so this is 9:30
		// in New York in January, and five hours later in UTC.
		time.set(0, 30, 9, 5, 0, 2026);
		assertEquals("2026-01-05 14:30:00", Lib.formatUTCTime(time));
	}

	@Test
	public void messageBoxAndListDialog() {
		Lib.MessageBox(activity, "Saved.", null);
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved.", shadowOf(box).getMessage().toString());
		// The button only posts the dismissal, so the main looper must run before the dialog
		// reports that it is closed.
		box.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(box.isShowing());

		Lib.ShowListDialog(activity, null, Arrays.asList("one", "two"), null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.listView);
		// The list carries its dialog as its tag.
		assertSame(dialog, list.getTag());
		assertEquals("two", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txt)).getText().toString());
		// With a null title the title view is hidden as INVISIBLE, so it still keeps its space.
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.radioListDialogTitleTV).getVisibility());
	}

	@Test
	public void personFromPickedContact() {
		// A null intent gives null, not an exception.
		assertNull(Lib.getPersonFromIntent(null, activity));
		Person person = Lib.getPersonFromIntent(new Intent().setData(FakeContacts.contact("Mary Ann Lee",
				new Object[][] { { 2, "555 01 23" } }, "mary@example.com")), activity);
		// The display name is split at the first space: the first word is the first name and the
		// rest is the last name.
		assertEquals("Mary", person.getFirstName());
		assertEquals("Ann Lee", person.getLastName());
		// Spaces are stripped from the number, and type 2 is labeled Mobile.
		assertEquals("5550123", person.telephones.get(0).number);
		assertEquals("Mobile", person.telephones.get(0).description);
		assertEquals(Arrays.asList("mary@example.com"), person.eMails);

		// With several rows the last name wins and the numbers and addresses add up.
		person = Lib.getPersonFromIntent(new Intent().setData(FakeContacts.contactRows(new String[] { "M. Lee", "Mary Lee" },
				new Object[][] { { 1, "5550100" } }, "mary@example.com")), activity);
		assertEquals("Mary Lee", person.name);
		// The provider answers every phone and e-mail query with the same rows, so with two name
		// rows the one number and the one address are each read twice.
		assertEquals(2, person.telephones.size());
		assertEquals(2, person.eMails.size());
	}

	@Test
	public void imageInfoRoundTripAndRefusals() throws Exception {
		Time time = new Time(Time.TIMEZONE_UTC);
		time.set(1_700_000_000_000L);
		// The image is seven bytes long, with sequence 4.
		byte[] bytes = new ImageInfo(new byte[] { 9, 8, 7, 6, 5, 4, 3 }, time, 4).serializeToByteArray();
		ImageInfo back = ImageInfo.ByteArrayToImageInfo(bytes);
		assertEquals(4, back.sequence);
		// The time survives to the millisecond.
		assertEquals(1_700_000_000_000L, back.DateTimeUTC.toMillis(false));
		assertTrue(Arrays.equals(new byte[] { 9, 8, 7, 6, 5, 4, 3 }, back.Image));

		// This finds the image's four-byte length prefix (0,0,0,7, followed by the first image
		// byte 9) and sets its top three bytes to 0xff.
		for (int i = 0; i + 4 < bytes.length; i++) {
			if (bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 0 && bytes[i + 3] == 7 && bytes[i + 4] == 9) {
				bytes[i] = bytes[i + 1] = bytes[i + 2] = (byte) 0xff; // a length of -249
				break;
			}
		}
		// A negative length, input that is too short and a well-formed object of another type are
		// each answered with null instead of an exception.
		assertNull(ImageInfo.ByteArrayToImageInfo(bytes));
		assertNull(ImageInfo.ByteArrayToImageInfo(new byte[] { 1, 2, 3 }));
		ByteArrayOutputStream other = new ByteArrayOutputStream();
		new ObjectOutputStream(other).writeObject(new ArrayList<String>());
		assertNull(ImageInfo.ByteArrayToImageInfo(other.toByteArray()));
	}

	@Test
	public void globalsFirstTimeFlagsAndStoredLists() {
		// On fresh preferences every first-time flag reads true and footerPercent starts at 0.1.
		Globals.init(activity);
		assertTrue(Globals.firstMyAlerts);
		assertEquals(0.1f, Globals.footerPercent, 0.0001f);
		// Setting one first-time flag persists it, and leaves the others as they were.
		Globals.setFirstMyAlerts(activity);
		Globals.init(activity);
		assertFalse(Globals.firstMyAlerts);
		assertTrue(Globals.firstTestApp);

		Globals.setSharedPreferencesArrayList(activity, "helperCountries", new ArrayList<String>(Arrays.asList("a", "b", "c")));
		// The second write replaces the whole stored list, not just its first entries.
		Globals.setSharedPreferencesArrayList(activity, "helperCountries", new ArrayList<String>(Arrays.asList("x")));
		ArrayList<String> read = new ArrayList<String>(Arrays.asList("stale"));
		// Reading clears the destination list first, so "stale" is dropped.
		Globals.getSharedPreferencesArrayList(activity, "helperCountries", read);
		assertEquals(Arrays.asList("x"), read);
	}

	@Test
	public void comparatorsAndSpinnerAdapter() {
		AlertItem older = new AlertItem();
		older.createDate = Calendar.getInstance();
		AlertItem newer = new AlertItem();
		newer.createDate = (Calendar) older.createDate.clone();
		newer.createDate.add(Calendar.MINUTE, 1);
		ArrayList<AlertItem> alerts = new ArrayList<AlertItem>(Arrays.asList(older, newer));
		alerts.sort(new AlertItemComparator());
		// AlertItemComparator puts the newer date first.
		assertSame(newer, alerts.get(0));

		HelperItem second = new HelperItem();
		second.sequence = 1;
		ArrayList<HelperItem> helpers = new ArrayList<HelperItem>(Arrays.asList(second, new HelperItem()));
		helpers.sort(new HelperItemComparator());
		// A default HelperItem sorts before one with sequence 1.
		assertSame(second, helpers.get(1));

		// The editor's blank country is added to the list it was given.
		ArrayList<String> countries = new ArrayList<String>(Arrays.asList("Canada"));
		ArrayAdapter<String> adapter = new HelperArrayAdapter(activity, R.layout.listhelperspinnertv, countries);
		adapter.add("");
		assertEquals(2, countries.size());
		// The row text is set in R.id.txt even with a null parent.
		assertEquals("Canada", ((TextView) adapter.getView(0, null, null).findViewById(R.id.txt)).getText().toString());
	}
}
