/*
 * Checks the expiry text AlertListAdapter builds for dates at several distances from the current
 * time, each made by shifting now with fromNow.
 */
package com.pridalor.nm_common_android.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertListAdapterTest {
	/**
	 * The adapter needs a live Activity, so Robolectric builds and sets one up.
	 */
	final AlertListAdapter adapter = new AlertListAdapter(Robolectric.buildActivity(Activity.class).setup().get(), new AlertListView());

	/**
	 * A negative amount moves the date into the past, as the minus-five-minute case uses.
	 */
	static Calendar fromNow(int field, int amount) {
		Calendar date = Calendar.getInstance();
		date.add(field, amount);
		return date;
	}

	@Test
	public void expiryTextByDistance() {
		assertEquals("", adapter.getExpiredString(fromNow(Calendar.MINUTE, -5)));
		for (int days : new int[] { 10, 367 }) { // a later year counts its days too
			Calendar later = fromNow(Calendar.DAY_OF_YEAR, days);
			assertEquals("Expires on " + String.format("%02d-%d-%d.", later.get(Calendar.MONTH) + 1,
					later.get(Calendar.DAY_OF_MONTH), later.get(Calendar.YEAR)), adapter.getExpiredString(later));
		}
		assertEquals("Expires in 3 days.", adapter.getExpiredString(fromNow(Calendar.HOUR, 72)));
		assertEquals("Expires in 1 day.", adapter.getExpiredString(fromNow(Calendar.HOUR, 24)));
		// Within the same day it counts hours, then minutes; past midnight it counts a day.
		Calendar soon = fromNow(Calendar.SECOND, 150);
		// Adding 150 seconds near midnight can land on the next day of the year, so the expected
		// text is chosen at run time; a same-day result expects whole minutes, 2 for 150 seconds.
		boolean sameDay = soon.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		assertEquals(sameDay ? "Expires in 2 minutes." : "Expires in 1 day.", adapter.getExpiredString(soon));
	}
}
