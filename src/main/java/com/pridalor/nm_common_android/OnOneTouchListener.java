package com.pridalor.nm_common_android;

import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

/**
 * Listener to prevent the user for touch too many times with a time frame.
 * 
 */
public abstract class OnOneTouchListener implements View.OnTouchListener {

	/**
	 * The same instance throttles every view it is attached to.
	 */
	public static final int minClickDelayMs = 2000;
	Calendar clickTime = Calendar.getInstance();

	/**
	 * Listener to prevent screen from touching too many times.
	 * 
	 */
	public OnOneTouchListener() {
		// Starts the last touch 4000 ms in the past, so the first ACTION_UP always passes.
		clickTime.setTimeInMillis(Calendar.getInstance().getTimeInMillis() - 2 * minClickDelayMs);
	}

	/**
	 * Listener for screen touches.
	 * 
	 * @param v
	 * 		  The view user touches
	 * @param event
	 * 		  The event of the touches
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean returnValue = false;
		// ACTION_DOWN is always forwarded; only ACTION_UP is throttled.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {			
			returnValue=onOneTouchDown(v, event);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// An ACTION_UP within 2000 ms of the last accepted one is dropped and returns false;
			// dropped events don't move the window.
			if (Calendar.getInstance().getTimeInMillis() > clickTime.getTimeInMillis() + minClickDelayMs) {
				clickTime = Calendar.getInstance();
				returnValue=onOneTouchUp(v, event);
			}
		}
		// False for every other action, so the view treats those events as not consumed.
		return returnValue;
	}

	/**
	 * Click action for when touch is detected.
	 * 
	 * @param v
	 * 		  The view user touches
	 * @param event
	 * 		  The event of the touches
	 */
	public abstract boolean onOneTouchDown(View v, MotionEvent event);
	
	/**
	 * Action for touch event.
	 * 
	 * @param v
	 * 		  The view user touches
	 * @param event
	 * 		  The event of the touches
	 */
	public abstract boolean onOneTouchUp(View v, MotionEvent event);
}
