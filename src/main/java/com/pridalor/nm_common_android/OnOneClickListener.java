package com.pridalor.nm_common_android;

import android.view.View;

import java.util.Calendar;

/**
 * Listener to prevent the user for clicking too many buttons within a time frame
 * 
 */
public abstract class OnOneClickListener implements View.OnClickListener {
	/**
	 * Each listener instance keeps its own last click time, so buttons sharing one instance are
	 * throttled together.
	 */
	public static final int minClickDelayMs = 2000;
	Calendar clickTime = Calendar.getInstance();

	/**
	 * Listener to prevent button from double clicking.
	 * 
	 */
	public OnOneClickListener() {
		// Starts the last click 4000 ms in the past, so the first click always passes.
		clickTime.setTimeInMillis(Calendar.getInstance().getTimeInMillis() - 2 * minClickDelayMs);
	}

	/**
	 * Listener for button clicks.
	 * 
	 * @param v
	 * 		  The view user clicked
	 */
	public final void onClick(View v) {
		// Clicks within 2000 ms of the last accepted click are dropped and don't reset the window.
		if (Calendar.getInstance().getTimeInMillis() > clickTime.getTimeInMillis() + minClickDelayMs) {
			clickTime = Calendar.getInstance();
			onOneClick(v);
		}
	}

	/**
	 * Click action for buttons.
	 * 
	 * @param v
	 * 		  The view user clicked
	 */
	public abstract void onOneClick(View v);
}
