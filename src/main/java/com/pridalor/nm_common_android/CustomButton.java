package com.pridalor.nm_common_android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.pridalor.mobiledefense.R;

/**
 * Custom Button for rounded border buttons.
 * 
 */
public class CustomButton extends Button {

	/**
	 * Constructor to setup the custom button
	 * 
	 * @param context Context of the activity
	 */
	public CustomButton(Context context) {
		// A button created in code always gets the plain main shape, not the selector that the XML
		// constructor picks.
		super(context);

		setBackgroundResource(R.drawable.custombuttonshapemainpurple);
	}

	/**
	 * Constructor to setup the custom button
	 * @param context Context of the activity
	 * @param attrs Attributes defined in the xml
	 */
	public CustomButton(Context context, AttributeSet attrs) {

		super(context, attrs);

		boolean isMain = true;
		// With no CustomButton attributes set, isMain stays true and the main color is used.
		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.CustomButton);
		final int N = a.getIndexCount();
		for (int i = 0; i < N; ++i) {
			int attr = a.getIndex(i);
			// mainColor selects the main color explicitly, secondColor forces the second color
			switch (attr) {
			case R.styleable.CustomButton_mainColor:
				isMain = a.getBoolean(attr, false);
				break;
			// secondColor forces the second color whatever its value; if both attributes appear,
			// the later one wins.
			case R.styleable.CustomButton_secondColor:
				isMain = false;
				break;
			}
		}
		// The TypedArray must not be read after recycle.
		a.recycle();
		if (isMain) {
			setBackgroundResource(R.drawable.custombuttonselectormainpurple);
			setTextColor(getResources().getColor(R.color.appDefaultColorTextColor));
		} else {
			// Both branches use the same text color; only the background differs.
			setBackgroundResource(R.drawable.custombuttonselectorsecondcolor);
			setTextColor(getResources().getColor(R.color.appDefaultColorTextColor));
		}
	}
}
