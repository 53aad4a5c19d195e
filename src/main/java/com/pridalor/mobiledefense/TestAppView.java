/*
 * A fragment screen that builds its layout in code, lets the user start an app test and plays the
 * test's reply back as a timed series of progress messages. Pressing the test button sends a
 * TestAppMessage and hides the button. Replies arrive as local broadcasts on
 * "messageReceiveIntent", are parsed to JSON in onMsgReceive and passed to handleMsg. A failed
 * status shows an error dialog. A successful test reply starts appTestShowProgress at sequence 1,
 * which steps through the "Messages" array by its "Sequence" numbers using delayed Handler posts.
 * The last step opens pictures through the activity, shows its text and pops this screen through
 * popView, which the home button also uses.
 */
package com.pridalor.mobiledefense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridalor.nm_common_android.ExtFragment;
import com.pridalor.nm_common_android.OnOneTouchListener;
import com.pridalor.nm_common_android.model.CmnConstants;
import com.pridalor.nm_common_android.model.CmnGlobals;
import com.pridalor.nm_common_android.model.message.TestAppMessage;
import com.pridalor.nm_common_android.util.CmnLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestAppView extends ExtFragment {
	
	View parentView;
	Typeface font;
	/**
	 * The middle content area is the view that slides in on creation and slides out in backBtnCB,
	 * so it must be assigned before either runs.
	 */
	RelativeLayout relativeLayoutMiddle;
	/**
	 * Hidden while a test runs; shown again when a reply has a non-1 status or when
	 * appTestShowProgress ends for any reason.
	 */
	ImageButton testIB;
	
    /**
     * Handles both alert-retrieval and test replies; for alert retrieval, handleMsg acts only on a
     * failed status.
     */
    private BroadcastReceiver onMsgReceive=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			
			int msgType = intent.getIntExtra("msgType", -1);
			if ((msgType == CmnConstants.MsgTypeRetrieveAlert) ||
				(msgType == CmnConstants.MobileShieldMsgTypeTestApp)) {					// Start App Test
				
				// A missing msgMsg extra is skipped; text that isn't valid JSON, or any exception
				// from handleMsg, is caught here and dropped without feedback.
				try{
				    String jsonStr = intent.getStringExtra("msgMsg");
			    	if (jsonStr != null){
						JSONObject jsonObj = new JSONObject(jsonStr);
						handleMsg(msgType, jsonObj);
			    	}
				} catch(Exception ex){};
			}
		}
    };

    /**
     * Registered and unregistered along with the other receivers, but takes no action on its
     * broadcast.
     */
    private BroadcastReceiver onMsgProgress=new BroadcastReceiver(){
		@Override
		public void onReceive(Context arg0, Intent arg1) {
		}
    };

    private BroadcastReceiver onMsgError=new BroadcastReceiver(){
		@Override
		public void onReceive(Context arg0, Intent arg1) {
		}
    };

    ImageView topInfoIV;
	MainActivity mainActivity; 
    /**
     * Stores the activity ahead of onCreateView, which assigns mainActivity again from
     * getActivity() in either case.
     */
    public TestAppView(MainActivity mainActivityArg){
    	
    	mainActivity = mainActivityArg; 
    }

    /**
     * The one the framework uses when it makes the screen again; onCreateView then takes the
     * activity.
     */
    public TestAppView(){
    }
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		// Re-reading the host here lets the no-argument constructor work; the cast fails unless
		// the host is a MainActivity, which appTestShowProgress relies on.
		mainActivity = (MainActivity) getActivity();
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		parentView = inflater.inflate(R.layout.testappview, container, false);

		font = Typeface.createFromAsset(getActivity().getAssets(), "arial.ttf");

	    RelativeLayout backgroundLL = (RelativeLayout)parentView.findViewById(R.id.backgroundLL);
	    int width = Lib.getDisplayWidth(getActivity());
	    int height = Lib.getDisplayHeight(getActivity());
	    
	    // An empty click listener still makes the background clickable, so taps on it are consumed
	    // instead of passing to views beneath.
	    backgroundLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
	    
	    int headerHeight = Lib.getHeaderHeight(getActivity());
		RelativeLayout relativeLayoutTop = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, headerHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeLayoutTop.setLayoutParams(params);
		
		ImageView topBackgroundIV = new ImageView(getActivity());
		topBackgroundIV.setScaleType(ImageView.ScaleType.FIT_XY);
		topBackgroundIV.setImageResource(R.drawable.background_top);
		params = new RelativeLayout.LayoutParams(width, headerHeight);
		topBackgroundIV.setLayoutParams(params);
		topBackgroundIV.setId(3325);
		relativeLayoutTop.addView(topBackgroundIV);

		backgroundLL.addView(relativeLayoutTop);
		
		topInfoIV = new ImageView(getActivity());
		topInfoIV.setScaleType(ImageView.ScaleType.FIT_XY);
		topInfoIV.setImageResource(R.drawable.app_button_info);
		// The icon side is 40% of the header height; with a 100 px header it is 40 px, and a top
		// margin of 50 - 20 = 30 px centres it vertically.
		int imageSide = (int)(headerHeight - (headerHeight * 0.6));
		params = new RelativeLayout.LayoutParams(imageSide, imageSide);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.setMargins(0, (headerHeight/2) - (imageSide/2), Lib.convertDpToPixel(getActivity(), 5f), 0);
		topInfoIV.setLayoutParams(params);

		relativeLayoutTop.addView(topInfoIV);
		
		// The info dialog opens on the finger lift through onOneTouchUp; the down handler only
		// returns true.
		topInfoIV.setOnTouchListener(new OnOneTouchListener(){
			@Override
			public boolean onOneTouchDown(View v, MotionEvent event) {
		        return true; 
		    }
	
		    @Override
		    public boolean onOneTouchUp(View v, MotionEvent event) {
		    		displayInfoMsg();
		        return true; 
		    }
		});

		// The middle area gets what is left of the display after header, footer and status bar,
		// e.g. 1920 - 150 - 150 - 75 = 1545 px. Its top margin, not a layout rule, places it below
		// the header.
		int middleHeight = Lib.getDisplayHeight(getActivity())- Lib.getHeaderHeight(getActivity()) - Lib.getFooterHeight(getActivity()) - CmnLib.getStatusBarHeight(getActivity());
		relativeLayoutMiddle = new RelativeLayout(getActivity());
		params = new RelativeLayout.LayoutParams(width, middleHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.setMargins(0, Lib.getHeaderHeight(getActivity()), 0, 0);
		relativeLayoutMiddle.setLayoutParams(params);
		relativeLayoutMiddle.setBackgroundResource(R.drawable.diamondplate);
		backgroundLL.addView(relativeLayoutMiddle);

		int topToolbarHeight = Lib.getTopToolbarHeight(getActivity());
		RelativeLayout relativeLayoutTopToolbar = new RelativeLayout(getActivity());
		params = new RelativeLayout.LayoutParams(width, topToolbarHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeLayoutTopToolbar.setLayoutParams(params);

		View topToolbarBackgroundV = new View(getActivity());
		topToolbarBackgroundV.setBackgroundColor(getResources().getColor(R.color.appDefaultColor));
		// The toolbar strip reuses the width × topToolbarHeight params and is drawn at the top of
		// the middle area, behind the home button.
		topToolbarBackgroundV.setLayoutParams(params);
		relativeLayoutMiddle.addView(topToolbarBackgroundV);

		RelativeLayout relativeLayoutTopToolbarTV = new RelativeLayout(getActivity());
		params = new RelativeLayout.LayoutParams(Lib.convertDpToPixel(getActivity(), 90f), topToolbarHeight - Lib.convertDpToPixel(getActivity(), 10f));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.setMargins(Lib.convertDpToPixel(getActivity(), 5f), Lib.convertDpToPixel(getActivity(), 5f), 0, 0);
		relativeLayoutTopToolbarTV.setLayoutParams(params);
		
		Button backB = new Button(getActivity());
		// The home button takes the 90 dp wide params: inset 5 dp from the top and left and 10 dp
		// shorter than the toolbar, so it sits inside the strip.
		backB.setLayoutParams(params);
		backB.setGravity(Gravity.CENTER);
		backB.setPadding(0,-2, 0, 0);
		backB.setTypeface(font, Typeface.NORMAL);
		backB.setTextSize(12f);
		backB.setTextColor(Color.WHITE);
		backB.setBackgroundResource(R.drawable.button_selector);
		backB.setText(getActivity().getResources().getString(R.string.homeStr));
		relativeLayoutMiddle.addView(backB);
		backB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Passing true slides the middle area out before the fragment is popped.
            	backBtnCB(true);
            }
        });

		int footerHeight = Lib.getFooterHeight(getActivity());
		RelativeLayout relativeLayoutBottom = new RelativeLayout(getActivity());
		params = new RelativeLayout.LayoutParams(width, footerHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayoutBottom.setLayoutParams(params);
		
		ImageView bottomBackgroundIV = new ImageView(getActivity());
		bottomBackgroundIV.setScaleType(ImageView.ScaleType.FIT_XY);
		bottomBackgroundIV.setImageResource(R.drawable.background_bottom);
		bottomBackgroundIV.setLayoutParams(params);
		backgroundLL.addView(bottomBackgroundIV);

		Lib.addHeaderFooterAndFooter(getActivity(), backgroundLL, true);
		
		LinearLayout btsLL = new LinearLayout(getActivity());
		btsLL.setOrientation(LinearLayout.VERTICAL);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		btsLL.setLayoutParams(params);
		btsLL.setBackgroundColor(Color.TRANSPARENT);
		relativeLayoutMiddle.addView(btsLL);
		
		// The test button's size comes from the display height: 30% tall and 1.49 times as wide,
		// so a 1000 px display gives 300 × 447 px.
		int buttonHeight = (int)Math.round(height * 0.30);
		testIB = new ImageButton(getActivity());
		testIB.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		testIB.setImageResource(R.drawable.test_button_selector);
		params = new RelativeLayout.LayoutParams(Math.round(buttonHeight * 1.49f), buttonHeight); 
		params.setMargins(0, 5, 0, 0);
		testIB.setLayoutParams(params);
		testIB.setBackgroundColor(Color.TRANSPARENT);
		btsLL.addView(testIB);
		testIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	startTestApp();
            }
        });

		params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The info text spans the full width and starts two thirds of the way down the display
		// (667 px on a 1000 px display), outside the sliding middle area.
		params.setMargins(0, (int)(0.667 * height), 0, 0);
		infoTV = new TextView(getActivity());
		infoTV.setGravity(Gravity.CENTER);
		infoTV.setPadding(0, -2, 0, 0);
		infoTV.setTypeface(font, Typeface.NORMAL);
		infoTV.setTextSize(22f);
		infoTV.setText(getActivity().getResources().getString(R.string.testStr));
		infoTV.setTextColor(Color.WHITE);
		infoTV.setBackgroundColor(Color.TRANSPARENT);
		infoTV.setLayoutParams(params);
		infoTV.setVisibility(TextView.INVISIBLE);
		
		backgroundLL.addView(infoTV);

	    // These receivers are unregistered in onDestroyView. Any new registration here needs a
	    // matching unregister there.
	    IntentFilter iff1=new IntentFilter("messageReceiveIntent");
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMsgReceive,iff1);
	    
	    IntentFilter iff2=new IntentFilter("messageProgressIntent");
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMsgProgress,iff2);
	    IntentFilter iff3=new IntentFilter("messageErrorIntent");
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMsgError,iff3);

	    // Slide from right
		TranslateAnimation animation = new TranslateAnimation(width, 0, 0, 0); // new TranslateAnimation(fromXDelta,toXDelta, fromYDelta, toYDelta)
		// Once the 500 ms slide finishes, the info text, which does not move with the middle area,
		// is made visible.
		animation.setAnimationListener(new Animation.AnimationListener() {
	        @Override
	        public void onAnimationEnd(Animation arg0) {
	        	infoTV.setVisibility(TextView.VISIBLE);
	        }
	        @Override
	        public void onAnimationRepeat(Animation arg0) {
	        }
	        @Override
	        public void onAnimationStart(Animation arg0) {
	        }
	    });
		animation.setDuration(500);
		relativeLayoutMiddle.startAnimation(animation);
     
        return parentView;
	}
	
	TextView infoTV;
	
	@Override
	public void onDestroyView(){
		
	    super.onDestroyView();
	    // Every receiver registered in onCreateView is removed here, so a recreated view never has
	    // two copies listening.
	    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgReceive);    
	    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgProgress);    
	    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgError);    
	}
	
	@Override
	public void onResume(){
		
		super.onResume();

		// display info dialog 
		if (Globals.firstTestApp){
			// While Globals.firstTestApp is set, each resume shows the dialog and then calls
			// Globals.setFirstTestApp with the activity.
			displayInfoMsg();
			Globals.setFirstTestApp(getActivity());
		}
	}

    /**
     * With animation true, the middle area slides one display width to the right over 500 ms and
     * the pop waits for the end listener; with false, the pop happens at once. The Boolean is
     * unboxed, so null throws.
     */
    public void backBtnCB(Boolean animation) {

    	int width = Lib.getDisplayWidth(getActivity());
    	// Hidden first because infoTV is outside the middle area and would stay on screen during
    	// the slide.
    	infoTV.setVisibility(TextView.INVISIBLE);
    	
		if (animation) {
			// Slide to right
			TranslateAnimation animation1 = new TranslateAnimation(0, width, 0, 0); // new TranslateAnimation(fromXDelta,toXDelta, fromYDelta, toYDelta)
			animation1.setDuration(500);
			relativeLayoutMiddle.startAnimation(animation1);
			// The listener can be attached after startAnimation because the animation only begins
			// on the next drawn frame.
			animation1.setAnimationListener(new Animation.AnimationListener() {
		        @Override
		        public void onAnimationEnd(Animation arg0) {
		        	popView();
		        }
		        @Override
		        public void onAnimationRepeat(Animation arg0) {
		        }
		        @Override
		        public void onAnimationStart(Animation arg0) {
		        }
		    });
		} else {
			popView();
		}
    }

    void popView(){
    	
        try{
        	// Pops only when at least one entry exists. Any exception, such as getActivity()
        	// returning null once the fragment is detached, is ignored.
        	if (getActivity().getSupportFragmentManager().getBackStackEntryCount() >= 1) 
        		getActivity().getSupportFragmentManager().popBackStack();
        } catch (Exception e) { }
    }

    void displayInfoMsg(){
    	
    	CmnLib.ShowSimpleLeftJustifyAlertDialog(getActivity(), Globals.firstTimeTestAppTitleMsg,  Globals.firstTimeTestAppMsg);
    }
    
    void startTestApp(){
    	
    	// handleMsg acts on replies of type MobileShieldMsgTypeTestApp that arrive through
    	// onMsgReceive.
    	TestAppMessage.send(getActivity());
    	// The test button stays hidden while the test runs and is shown again when it ends or
    	// fails.
    	testIB.setVisibility(ImageButton.INVISIBLE);
    }

    /*
     * Shows the message with the given "Sequence" number for its "Second" delay,
     * then moves on to the next one; a message without a delay ends the test.
     */
    void appTestShowProgress(final int sequenceNumArg, final JSONArray messages) {

    	// Without its messages, or the next of them, the test stops here and can be started again.
    	if (messages == null) {
    		CmnLib.RemoveProgress();
    		testIB.setVisibility(ImageButton.VISIBLE);
    		return;
    	}

    	// Sequence numbers start at 1 from handleMsg and rise by one per step, so a gap in the
    	// numbering ends the test at that point.
    	JSONObject jsonObj = getJSONObjectWithSequence(sequenceNumArg, messages);
    	if (jsonObj == null) {
    		CmnLib.RemoveProgress();
    		testIB.setVisibility(ImageButton.VISIBLE);
    		return;
    	}
    	
		double seconds = 0.0;
		// A missing or non-numeric Second leaves 0, which makes this the final message; a missing
		// Text leaves an empty string.
		try { seconds = jsonObj.getDouble("Second"); } catch (Exception ex) { }
		String text = "";
		try { text = jsonObj.getString("Text"); } catch (Exception ex) { }
		
		// Example: with [{Sequence 1, Second 2, Text A}, {Sequence 2, Second 0, Text B}], A shows
		// for 2000 ms, then B ends the test with the pictures screen and an alert reading B.
		if (seconds > 0.0){
			CmnLib.ShowProgress(getActivity(), text, R.color.white);
			// The Handler binds to the current thread's Looper, so each next step runs on that
			// thread; a Second of 1.5 becomes a 1500 ms delay.
			Handler handler=new Handler();
			handler.postDelayed(new Runnable() { 
					public void run() {
				
						appTestShowProgress(sequenceNumArg+1, messages);
					  }
			}, (long)(1000 * seconds));
		}
		else {
			// remove
			CmnLib.RemoveProgress();
			// launch Pictures 
			CmnGlobals.pictureForTestApp = true;
			mainActivity.startPictures(9);
			// display info message 
			CmnLib.ShowSimpleAlertDialog(getActivity(), text); 
	    	testIB.setVisibility(ImageButton.VISIBLE);
	    	// The screen is popped at once, without the slide-out, after the alert has been
	    	// requested.
	    	backBtnCB(false);
			return;
		}
    }

    /**
     * A linear scan that returns the first entry whose integer Sequence equals the argument.
     * Entries that aren't objects or lack a numeric Sequence are skipped. Null means no match or
     * an empty array.
     */
    JSONObject getJSONObjectWithSequence(int sequenceNumArg, JSONArray messages){
    	
		for (int ii=0; ii < messages.length(); ++ii){
			
			try {
				JSONObject jsonObject = messages.getJSONObject(ii);
				int messageSeqNum = jsonObject.getInt("Sequence");
				if (messageSeqNum == sequenceNumArg)
					return jsonObject;
			} catch (Exception ex) {}
		}
		return null;
    }
    
    /**
     * Handle received message 
     */
    private void handleMsg(int msgType, JSONObject responseObj) {

    	if (responseObj != null) {

    		try {

    			// A missing or non-integer Status throws JSONException and leads to the generic
    			// error dialog below; the test button and progress view are left as they are.
    			int status = responseObj.getInt("Status");
    			String text = null;
        		try { text = responseObj.getString("Text"); } catch (JSONException e) { }

    			if (status != 1) {  // not successful 
    				
    				// The progress view that the request showed would otherwise stay up, and the
    				// test can be started again.
    				CmnLib.RemoveProgress();
    				testIB.setVisibility(ImageButton.VISIBLE);
    				// The reply's own Text is preferred as the error body, with the string
    				// resource as the fallback.
    				String msgStr = text != null ? text : getString(R.string.networkErrorMsg); 
    				CmnLib.ShowSimpleAlertDialog(getActivity(), getString(R.string.networkErrorMsgTitle), msgStr, getString(R.string.okLbl));
    			}
    			else {

    				// Successful replies of the alert-retrieval type end here with no action.
    				if (msgType == CmnConstants.MobileShieldMsgTypeTestApp){
    					
    					// get messages 
    		    		JSONArray messages = null;
    		    		// A missing Messages array passes null on, which appTestShowProgress
    		    		// treats as an immediate end.
    		    		try { messages = responseObj.getJSONArray("Messages"); } catch (JSONException e) { }
    					appTestShowProgress(1, messages);
    				}
    			}

            } catch (JSONException e) {
    		    CmnLib.ShowSimpleAlertDialog(getActivity(), getString(R.string.networkErrorMsgTitle), getString(R.string.networkErrorMsg), getString(R.string.okLbl));
            }
    	}
    }

}
