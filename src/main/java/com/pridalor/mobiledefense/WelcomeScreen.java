/*
 * Builds the welcome view in code on top of the inflated welcomescreen layout. It adds a square
 * setup image button, centred vertically, and a caption row directly below it to backgroundLL,
 * sizing both from the display height that Lib.getDisplayHeight returns. The button and the
 * caption share one listener. That listener drops the top back-stack entry, if there is one, then
 * puts the login screen into the backgroundLL container as a new back-stack entry.
 */
package com.pridalor.mobiledefense;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridalor.nm_common_android.ExtFragment;

/**
 * Welcome screen that leads the user to the login screen.
 * 
 */
public class WelcomeScreen extends ExtFragment {

	View parentView;

	/**
	 * Shared by the image button and the caption row, so a tap on either opens the same login
	 * screen.
	 */
	private View.OnClickListener buttonListener = new View.OnClickListener() { 

		/**
		 * Handle the setup button events by opening the login screen
		 * 
		 */
		@Override
		public void onClick(View v) {

			// Any exception while popping is swallowed, so the login transaction below still runs.
			try{
				// Only the top entry is removed, and only when one exists.
				if (getActivity().getSupportFragmentManager().getBackStackEntryCount() >= 1 )
					getActivity().getSupportFragmentManager().popBackStack();
			}catch (Exception e) {}

			Fragment newFragment = new UserLoginScreen();
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

			transaction.replace(R.id.backgroundLL, newFragment);
			// Recording the replace under this name lets the Back key undo it and restore the
			// previous fragment.
			transaction.addToBackStack("UserLoginScreen");
			transaction.commit();

		}
	};

	/**
	 * Setup the view for the welcome screen
	 * 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		parentView = inflater.inflate(R.layout.welcomescreen, container, false);

		RelativeLayout backgroundLL = (RelativeLayout)parentView.findViewById(R.id.backgroundLL);
		Lib.addHeaderFooterAndFooter(getActivity(), backgroundLL, true);
		Lib.addDiamongPlate(getActivity(), backgroundLL, false);

		int relativeDisplayHeight = Lib.getDisplayHeight(getActivity());



		// Side of the square button area is 40% of the display height, e.g. 400 for a height of
		// 1000.
		int ll_size = (int) Math.round(relativeDisplayHeight*0.4);

		// Layout holding the setup button, centred vertically on the screen.
		RelativeLayout ll =  new RelativeLayout(getActivity());


	    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ll_size, ll_size);
	    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    // Equal top and bottom margins centre the square vertically: (1000 - 400) / 2 = 300 on a
	    // 1000-high display.
	    layoutParams.setMargins(0,(relativeDisplayHeight - ll_size )/2,0,(relativeDisplayHeight - ll_size )/2);	  
	    ll.setLayoutParams(layoutParams);

		ImageButton iBtn = new ImageButton(getActivity());
		iBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iBtn.setImageResource(R.drawable.app_button_setup);
		RelativeLayout.LayoutParams layoutParamsBtn = new RelativeLayout.LayoutParams(ll_size,ll_size);
		iBtn.setLayoutParams(layoutParamsBtn);
		iBtn.setBackgroundColor(Color.TRANSPARENT);
		iBtn.setOnClickListener(buttonListener);
		
	    ll.addView(iBtn);
	    ll.setBackgroundColor(Color.TRANSPARENT);

		backgroundLL.addView(ll);
		
		// Offset of the square's bottom edge from the top, 300 + 400 = 700 in the example, used as
		// the caption's top margin so the text starts right under the button.
		int previousbottomMargin = (relativeDisplayHeight - ll_size )/2 + ll_size ;

		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "arial.ttf");
		
		RelativeLayout ll2 = new RelativeLayout(getActivity());
    	RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams2.setMargins(0,previousbottomMargin,0,0);
		ll2.setLayoutParams(layoutParams2);


		TextView tV = new TextView(getActivity());
		tV.setTypeface(font, Typeface.BOLD);
		tV.setTextSize(30.5f);
		tV.setTextColor(Color.WHITE);
		String pressSetupStr = getResources().getString(R.string.pressToSetupStr);
	
		tV.setText(pressSetupStr);
		tV.setGravity(Gravity.CENTER_HORIZONTAL);
		tV.setBackgroundColor(Color.TRANSPARENT);
		tV.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		ll2.addView(tV);
		ll2.setBackgroundColor(Color.TRANSPARENT);
		ll2.setClickable(true);
		// The caption row gets the same listener, so the text acts as part of the button.
		ll2.setOnClickListener(buttonListener);
		backgroundLL.addView(ll2);
		return parentView;
	}
}
