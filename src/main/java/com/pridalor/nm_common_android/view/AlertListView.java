/*
 * Shows the user's alerts as a list screen that asks for them through messages and rebuilds its
 * rows from the JSON replies. Replies arrive as local broadcasts and are parsed by handleMsg into
 * the sorted alertList. Each change then runs applyFilter, which copies the rows matching the
 * search text and the chosen status filter into filteredAlertList and refreshes the list adapter.
 * Tapping a row requests more alerts or one alert's details, and a long press confirms and then
 * sends a delete request. onCreateView builds the header, toolbar and footer in code and registers
 * the receivers and a keyboard watcher, and onDestroyView removes them, so the two must stay
 * paired.
 */
package com.pridalor.nm_common_android.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridalor.mobiledefense.Globals;
import com.pridalor.mobiledefense.Lib;
import com.pridalor.mobiledefense.R;
import com.pridalor.nm_common_android.ExtListFragment;
import com.pridalor.nm_common_android.OnOneClickListener;
import com.pridalor.nm_common_android.OnOneTouchListener;
import com.pridalor.nm_common_android.model.AlertItem;
import com.pridalor.nm_common_android.model.AlertItemComparator;
import com.pridalor.nm_common_android.model.CmnConstants;
import com.pridalor.nm_common_android.model.Types;
import com.pridalor.nm_common_android.model.message.AlertDeleteMessage;
import com.pridalor.nm_common_android.model.message.AlertListMessage;
import com.pridalor.nm_common_android.model.message.RetrieveAlertMessage;
import com.pridalor.nm_common_android.util.CmnLib;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.LoaderSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its list state lives in fields, so alertList, the filter choice and firstOnCreateView outlast a
 * view rebuild from the back stack for as long as this fragment instance lives.
 */
public class AlertListView extends ExtListFragment
{
	/**
	 * Holds every alert parsed from replies and is re-sorted with AlertItemComparator after each
	 * change. Searching and filtering never remove entries from it.
	 */
	public ArrayList<AlertItem> alertList = new ArrayList<AlertItem> ();
	/**
	 * Holds the rows currently shown: a copy of alertList that applyFilter clears and rebuilds on
	 * every call, with one extra item flagged moreAlertsItem at the end when moreAlerts is set.
	 */
	public ArrayList<AlertItem> filteredAlertList = new ArrayList<AlertItem> ();
	/**
	 * Set from the MoreAlerts field of each list reply. It is reset to false first, so a reply
	 * without that field hides the more-alerts row.
	 */
	public boolean moreAlerts = false;
	Typeface font;
	Typeface fontBlk;
	RelativeLayout relativeLayoutMiddle;
	ImageView topInfoIV;
	View parentView;
	List<TextView> filterLbls;
	/**
	 * A new loader is created in each onCreateView, with settings that disconnect on every call.
	 */
	public ImageManager imageManager;
	
	//Filter
	Types.AlertFilterType filterByType = Types.AlertFilterType.NEW_AND_READ;
	
	//Soft keyboard
	boolean keyboardIsOpen = false;
	/**
	 * Remembers the last measured keyboard height, so the open branch runs again when the keyboard
	 * changes size while it stays open.
	 */
	int prevKeyboardHeight = 0;
	/**
	 * Kept so that onDestroyView removes the same listener instance that was added.
	 */
	ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
	
	//Animation
	boolean firstOnCreateView = true;

	//Messages
	private BroadcastReceiver onMsgReceive = new BroadcastReceiver() 
	{
       @Override
       public void onReceive(Context context, Intent intent) 
       {
 			// An intent without msgType yields -1, which matches none of the three accepted types,
 			// so the intent is ignored.
 			int msgType = intent.getIntExtra("msgType", -1);
 			// Only list, delete and retrieve replies reach handleMsg; other message types sent on
 			// the same action are dropped.
 			if (msgType == CmnConstants.MsgTypeAlertList || msgType == CmnConstants.MsgTypeAlertDelete || msgType == CmnConstants.MsgTypeRetrieveAlert) 
 			{
	 			try
	 			{
		 			// msgMsg carries the reply as a JSON string. A missing extra is skipped, and
		 			// any parse or handling exception is swallowed by the catch below, which
		 			// leaves the list as it was.
		 			String jsonStr = intent.getStringExtra("msgMsg");
		 			if (jsonStr != null)
		 			{
		 				JSONObject jsonObj = new JSONObject(jsonStr);
		 				
		 				handleMsg(msgType, jsonObj);
		 			}
	 			}
	 			catch (Exception err)
				{
	 			}
 			}
       }
	};

	/**
	 * Registered and unregistered together with the other receivers, but it does nothing with
	 * progress broadcasts.
	 */
	private BroadcastReceiver onMsgProgress = new BroadcastReceiver() 
	{
       @Override
       public void onReceive(Context context, Intent intent) 
       {
       }
	};

	private BroadcastReceiver onMsgError = new BroadcastReceiver() 
	{
       @Override
       public void onReceive(Context context, Intent intent) 
       {
       }
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		// attachToRoot is false because the framework attaches the view that this method returns.
		parentView = inflater.inflate(R.layout.alertlistview, container, false);
		
		//Fonts
		font = Typeface.createFromAsset(getActivity().getAssets(), "arial.ttf");
		// Both typefaces are loaded from assets on every view creation: font for body text and
		// buttons, fontBlk for the toolbar title.
		fontBlk = Typeface.createFromAsset(getActivity().getAssets(), "ariblk.ttf");

		RelativeLayout backgroundLL = (RelativeLayout)parentView.findViewById(R.id.backgroundLL);
		
		//Set the width of display
		int width = Lib.getDisplayWidth(getActivity());
		
		//Disable background buttons
		backgroundLL.setOnClickListener(new View.OnClickListener()
		{
			// An empty listener still makes the layout clickable, so taps land here instead of
			// passing to views behind the fragment.
			@Override
			public void onClick(View v)
			{
			}
		});

		//************ Top RelativeLayout for header *******************************************
		int headerHeight = Lib.getHeaderHeight(getActivity());
		
		RelativeLayout relativeLayoutTop = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, headerHeight);
		// The header is pinned to the top, spanning the full display width at the header height.
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeLayoutTop.setLayoutParams(params);

		ImageView topBackgroundIV = new ImageView(getActivity());
		topBackgroundIV.setScaleType(ImageView.ScaleType.FIT_XY);
		topBackgroundIV.setImageResource(R.drawable.background_top);
		topBackgroundIV.setLayoutParams(new RelativeLayout.LayoutParams(width, headerHeight));
		topBackgroundIV.setId(3325);
		
		relativeLayoutTop.addView(topBackgroundIV);
		backgroundLL.addView(relativeLayoutTop);

		//Top Info image button
		topInfoIV = new ImageView (getActivity());
		topInfoIV.setScaleType(ImageView.ScaleType.FIT_XY);
		topInfoIV.setImageResource(R.drawable.app_button_info);
		
		// The info button is square and 40% of the header height: a 100 px header gives 100 - 60 =
		// 40 px.
		int btnHeight = (int)(headerHeight - (headerHeight * 0.60));
		int btnWidth = btnHeight;
		
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
		params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		// This margin centres the button vertically: with a 100 px header and a 40 px button it is
		// 50 - 20 = 30 px, which leaves 30 px below.
		int topMargin = ((headerHeight / 2) - (btnHeight / 2));
		int rightMargin = Lib.convertDpToPixel(getActivity(), 5);
		params1.setMargins(0, topMargin, rightMargin, 0);
		topInfoIV.setLayoutParams(params1);
		
		relativeLayoutTop.addView(topInfoIV);
		
		//Top Info button listener
		topInfoIV.setOnTouchListener(new OnOneTouchListener()
		{
			// The down event must return true for the up event to arrive; the info dialog opens on
			// release.
			@Override
			public boolean onOneTouchDown(View view, MotionEvent event)
			{
				return true;
			}
			@Override
			public boolean onOneTouchUp(View view, MotionEvent event)
			{
				displayInfoMsg();
				return true;
			}
		});
		
		//**************** Middle Layout and list view *****************************************************
		int middleHeight = Lib.getDisplayHeight(getActivity()) - Lib.getHeaderHeight(getActivity()) - Lib.getFooterHeight(getActivity()) - CmnLib.getStatusBarHeight(getActivity());
		relativeLayoutMiddle = (RelativeLayout)parentView.findViewById(R.id.middleRL);

		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)relativeLayoutMiddle.getLayoutParams();
		// The middle area fills whatever the header, footer and status bar leave: a 1280 px
		// display with a 120 px header, 100 px footer and 50 px status bar gives 1010 px.
		params2.height = middleHeight;
		params2.width = width;
		// The top margin places the middle area directly below the header.
		params2.setMargins(0, Lib.getHeaderHeight(getActivity()), 0, 0);

		int topToolbarHeight = Lib.getTopToolbarHeight(getActivity());
		RelativeLayout relativeLayoutTopToolbar = new RelativeLayout(getActivity());
		relativeLayoutTopToolbar.setId(3326);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width, topToolbarHeight);
		params3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeLayoutTopToolbar.setLayoutParams(params3);

		View topToolbarBackgroundV = new View(getActivity());
		topToolbarBackgroundV.setBackgroundColor(getResources().getColor(R.color.appDefaultColor));
		// The toolbar background reuses params3, so it covers the full width at the toolbar height
		// along the top.
		topToolbarBackgroundV.setLayoutParams(params3);
		
		relativeLayoutMiddle.addView(topToolbarBackgroundV);

		//****  Top Toolbar Home Button
		RelativeLayout relativeLayoutTopToolbarB = new RelativeLayout(getActivity());

		// The Home button is 90 dp wide and 10 dp shorter than the toolbar. With the 5 dp top
		// margin this leaves 5 dp below, which centres it vertically.
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(Lib.convertDpToPixel(getActivity(), 90), topToolbarHeight - Lib.convertDpToPixel(getActivity(), 10));
		params4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params4.setMargins(Lib.convertDpToPixel(getActivity(), 5), Lib.convertDpToPixel(getActivity(), 5), 0, 0);
		relativeLayoutTopToolbarB.setLayoutParams(params4);

		Button backB = new Button(getActivity());
		
		backB.setLayoutParams(params4);
		backB.setGravity(Gravity.CENTER);
		// The negative top padding moves the label up by 2 px.
		backB.setPadding(0, -2, 0, 0);
		backB.setTypeface(font, Typeface.NORMAL);
		backB.setTextSize(12);
		backB.setTextColor(Color.WHITE);
		backB.setBackgroundResource(R.drawable.button_selector);
		backB.setText(getActivity().getResources().getString(R.string.homeStr));

		relativeLayoutMiddle.addView(backB);
		
		backB.setOnClickListener(new View.OnClickListener() 
		{
	        @Override 
	        public void onClick(View view) 
	        {
	        	// The Home button uses the animated path, so the screen slides out before the
	        	// fragment is popped.
	        	backBtnCB(true);
	        }
		});

		//Top Toolbar Title
		RelativeLayout relativeLayoutTopToolbarTV = new RelativeLayout(getActivity());

		// The title spans the whole toolbar width with centred gravity, so it stays centred
		// whatever sits beside it.
		RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(width, topToolbarHeight);
		params5.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeLayoutTopToolbarTV.setLayoutParams(params5);
		
		TextView topToolbarTV = new TextView(getActivity());
		
		topToolbarTV.setGravity(Gravity.CENTER);
		topToolbarTV.setPadding(0, -2, 0, 0);
		topToolbarTV.setTypeface(fontBlk, Typeface.NORMAL);
		topToolbarTV.setTextSize(16);
		topToolbarTV.setText(getActivity().getResources().getString(R.string.myAlertsStr));
		topToolbarTV.setTextColor(Color.WHITE);
		topToolbarTV.setBackgroundColor(Color.TRANSPARENT);
		topToolbarTV.setLayoutParams(params5);

		// The title is added after the Home button and covers it. A TextView with no click
		// listener is not clickable, so presses still reach the button underneath.
		relativeLayoutMiddle.addView(topToolbarTV);
		
		//**** Subomain2 layout for search and filter buttons
		RelativeLayout relativeLayoutTopToolbarS = (RelativeLayout)parentView.findViewById(R.id.alertsubmain2RL);

		RelativeLayout.LayoutParams params6 = (RelativeLayout.LayoutParams)relativeLayoutTopToolbarS.getLayoutParams();
		// Places the search and filter bar directly below the top toolbar.
		params6.setMargins(0, Lib.getTopToolbarHeight(getActivity()), 0, 0);
		
		//**************** RelativeLayout for bottom bar of buttons *****************************************************
		int footerHeight = Lib.getFooterHeight(getActivity());
		
		RelativeLayout relativeLayoutBottom = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(width, footerHeight);
		params7.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayoutBottom.setLayoutParams(params7);

		ImageView bottomBackgroundIV = new ImageView(getActivity());
		bottomBackgroundIV.setScaleType(ImageView.ScaleType.FIT_XY);
		bottomBackgroundIV.setImageResource(R.drawable.background_bottom);
		bottomBackgroundIV.setLayoutParams(params7);
		backgroundLL.addView(bottomBackgroundIV);
		
		Lib.addHeaderFooterAndFooter(getActivity(), backgroundLL, true);
		
		//********************************************************************
		setHasOptionsMenu(true);

		TextView emptyText = (TextView)parentView.findViewById(R.id.emptyListTV);
		emptyText.setTypeface(font, Typeface.NORMAL);
		emptyText.setTextSize(18);
		RelativeLayout.LayoutParams params8 = (RelativeLayout.LayoutParams)emptyText.getLayoutParams();
		// Makes the empty-list label taller by twice the toolbar height.
		params8.height += Lib.getTopToolbarHeight(getActivity()) * 2;

		//Keyboard Toolbar
		Button b = (Button)parentView.findViewById(R.id.alertkeyboardToolbarLeftEntryB);
		// On the keyboard toolbar, the left button cancels the search and the right button runs
		// it.
		b.setOnClickListener(new OnOneClickListener()
		{
			@Override
			public void onOneClick(View v)
			{
				keyboardToolbarSearchCloseCB(v);
			}
		});

		b = (Button)parentView.findViewById(R.id.alertkeyboardToolbarRightEntryB);
		b.setOnClickListener(new OnOneClickListener()
		{
			@Override
			public void onOneClick(View v)
			{
				keyboardToolbarSearchSearchCB(v);
			}
		});

		filterLbls = new ArrayList<TextView>();

		//Default filter image is NEW AND READ lines
		ImageView iv = (ImageView)parentView.findViewById(R.id.alertfilterListIV);
		// This icon matches the default filterByType of NEW_AND_READ, so icon and filter agree at
		// start. performFilter always changes the two together.
		iv.setImageResource(R.drawable.icon_alert_msg_new_unread);

		//Image Manager for loading image from server
        final LoaderSettings settings = new LoaderSettings.SettingsBuilder().withDisconnectOnEveryCall(true).build(getActivity());
		imageManager = new ImageManager(getActivity(), settings);

		// Both the filter icon and the filter button open the same filter dialog.
		iv = (ImageView)parentView.findViewById(R.id.alertfilterListIV);
		iv.setOnClickListener(new OnOneClickListener()
		{
			@Override
			public void onOneClick(View view)
			{
				performFilter();
			}
		});
		
		b = (Button)parentView.findViewById(R.id.alertfilterListB);
		b.setOnClickListener(new OnOneClickListener()
		{
			@Override
			public void onOneClick(View v)
			{
				performFilter();
			}
		});

		EditText et = (EditText)parentView.findViewById(R.id.alertsearchListET);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		    {
		        boolean handled = false;
		        // Only the keyboard's search action runs the search. Other editor actions return
		        // false, so their default handling still takes place.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH)
		        {
		        	performSearch();
		            handled = true;
		        }
		        return handled;
		    }
		});
		   
		//Detect keyboard is open or closed
		backgroundLL.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener()
		{
			public void onGlobalLayout()
			{
				Rect r = new Rect();
				backgroundLL.getWindowVisibleDisplayFrame(r);
				int heightOrig = backgroundLL.getRootView().getHeight();
				// The keyboard height is the root height minus the bottom of the visible frame. A
				// 1920 px root with the frame ending at 1100 gives 820, which counts as open; 50
				// px or less counts as closed.
				int keyboardHeight = heightOrig - r.bottom;
				if (keyboardHeight > 50 && keyboardHeight < heightOrig)
				{
					// Acts only on a change: the first open, or a new height. Repeated layouts at
					// the same height do nothing.
					if (keyboardIsOpen == false || prevKeyboardHeight != keyboardHeight)
					{
						//Keyboard is open
						RelativeLayout rl = (RelativeLayout)parentView.findViewById(R.id.alertkeyboardToolbarSearchRL);
						// While typing, the keyboard toolbar is shown in place of the footer bar.
						rl.setVisibility(View.VISIBLE);
						
						rl = (RelativeLayout)parentView.findViewById(R.id.alertsubMainListView2FooterRL);
						rl.setVisibility(View.INVISIBLE);
						
						// A failure to read or adjust the list view is ignored, so the state flags
						// below are still updated.
						try
						{
							ListView lv = getListView();
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)lv.getLayoutParams();
							// While the keyboard is open, the list keeps its 50 dp top margin and
							// has no bottom margin.
							params.setMargins(0, CmnLib.converDpToPixel(getActivity(), 50), 0, 0);
							lv.setLayoutParams(params);
						}
						catch (Exception err)
						{
						}

						keyboardIsOpen = true;
						prevKeyboardHeight = keyboardHeight;
					}
				}
				else if (keyboardIsOpen)
				{
					//Keyboard is closed
					RelativeLayout rl = (RelativeLayout)parentView.findViewById(R.id.alertkeyboardToolbarSearchRL);
					rl.setVisibility(View.INVISIBLE);

					rl = (RelativeLayout)parentView.findViewById(R.id.alertsubMainListView2FooterRL);
					rl.setVisibility(View.VISIBLE);
					try
					{
						ListView lv = getListView();
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)lv.getLayoutParams();
						// Once the keyboard closes, the footer bar returns and the list gets a 20
						// dp bottom margin above it.
						params.setMargins(0, CmnLib.converDpToPixel(getActivity(), 50), 0, CmnLib.converDpToPixel(getActivity(), 20));
						lv.setLayoutParams(params);
					}
					catch (Exception err)
					{
					}

					keyboardIsOpen = false;
				}
			}
		});

		//Register for incoming messages
        IntentFilter iff = new IntentFilter("messageReceiveIntent");
        // These receivers are unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMsgReceive, iff);

        IntentFilter iff1 = new IntentFilter("messageProgressIntent");
        // Progress and error broadcasts have their own actions and receivers and are registered
        // the same way.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMsgProgress, iff1);

        IntentFilter iff2 = new IntentFilter("messageErrorIntent");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMsgError, iff2);

        //Slide in the view
        if (firstOnCreateView)
        {
			// Slides the middle area in from the right edge, with x moving from the display width
			// to 0 over 500 ms.
			TranslateAnimation anim = new TranslateAnimation(width, 0, 0, 0);
			anim.setDuration(500);
			relativeLayoutMiddle.startAnimation(anim);

			// The slide runs only on the first view creation of this fragment instance, so
			// returning from the back stack shows no animation.
			firstOnCreateView = false;
	    }
       
		return parentView;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
        //Place the list view below the top toolbar and the search bar
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getListView().getLayoutParams();
		// The list's top margin is the toolbar height plus 50 dp for the search bar. An 80 px
		// toolbar, with 50 dp converting to 100 px, gives 180 px.
		params.setMargins(0, Lib.getTopToolbarHeight(getActivity()) + Lib.convertDpToPixel(getActivity(), 50), 0, 0);

		//Set list view callback
		getListView().setOnItemClickListener(
			    new AdapterView.OnItemClickListener() 
		        {
		            @Override
					public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) 
		            {
		            	// Items come from the adapter, so position refers to the rows shown. The
		            	// more-alerts row that applyFilter appends is recognised by its
		            	// moreAlertsItem flag.
		            	ArrayAdapter<AlertItem> adapter = (ArrayAdapter<AlertItem>) parent.getAdapter();
		            	final AlertItem alertItem = adapter.getItem(position);

		            	if (alertItem.moreAlertsItem)
		            	{
		            		boolean includeDeleted = false;
		            		// Deleted alerts are asked for only while the deleted filter is
		            		// active, so the next page matches what is shown.
		            		if (filterByType == Types.AlertFilterType.DELETED)
		            			includeDeleted = true;
		            		
		            		//Send new List message
		            		AlertListMessage.send(getActivity(), getOldestAlertItem(), includeDeleted);
		            	}
		            	else
		            	{
		            		//Send request for additional info on alert
		            		RetrieveAlertMessage.send(getActivity(), alertItem.alertId, true, false);
		            	}
		            }
		        }
		    );

		//Set listener for long click
		getListView().setLongClickable(true);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
		    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, final long id) 
		    {
            	// Captured as final so the dialog's confirm listener, which runs later, deletes
            	// the alert that was pressed.
            	ArrayAdapter<AlertItem> adapter = (ArrayAdapter<AlertItem>) parent.getAdapter();
            	final AlertItem alertItem = adapter.getItem(position);
            	
                View.OnClickListener positiveClickListener = new View.OnClickListener()
        	    {
        	        @Override
    				public void onClick(View v)
        	        {
        	        	//Send delete message
        	        	AlertDeleteMessage.send(getActivity(), alertItem.alertId);
        	        	
        	        	// The clicked view's tag is expected to hold the Dialog; cancelling it
        	        	// closes the confirmation once the delete message has been sent.
        	        	Dialog d = (Dialog)v.getTag();
        	        	d.cancel();
        	        }   
        	    };

        	    // For an alert titled Storm, the message is the confirm label followed by a space
        	    // and "Storm"? in quotes.
        	    String msg = getString(R.string.areYouSureDeleteLbl) + " \"" + alertItem.title + "\"?";
        	    // Passing null for the negative listener leaves the No button without extra
        	    // handling here. Returning true stops the long press from also counting as a
        	    // click.
        	    CmnLib.ShowAlertDialog(getActivity(), getString(R.string.deleteAlertTitleLbl), msg, getString(R.string.yesLbl), getString(R.string.noLbl), positiveClickListener, null);
		     	
		        return true;
		    }
		});
		
    	getListView().setItemsCanFocus(true); 
	}
	@Override
	public void onResume()
	{
		super.onResume();
		
		//Send List message, with the deleted alerts while they are the ones shown
		AlertListMessage.send(getActivity(), null, filterByType == Types.AlertFilterType.DELETED);
		
		if (Globals.firstMyAlerts)
		{
			// The introduction is shown only while Globals.firstMyAlerts is set, and
			// setFirstMyAlerts is called right after showing it.
			displayInfoMsg();
			
			Globals.setFirstMyAlerts(getActivity());
		}
	}
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// The keyboard listener sits on the window, so it goes with the view.
		parentView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
		// Unregistering here matches the registration in onCreateView, so each new view leaves
		// exactly one registration of each receiver.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgReceive);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgProgress);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgError);
	}
    //*******************************************************************************************
	//**** Button Callbacks *********************************************************************
    //*******************************************************************************************
	public void backBtnCB(Boolean animation)
	{
		// The display width is the slide-out distance. The Boolean argument is unboxed, so it must
		// not be null.
		int width = Lib.getDisplayWidth(getActivity());
        if (animation)
        {
    		//Slide out the view
    		TranslateAnimation anim = new TranslateAnimation(0, width, 0, 0);
    		anim.setDuration(500);
    		relativeLayoutMiddle.startAnimation(anim);
    		
    		// popView waits until the 500 ms slide has ended, so the view is not removed while it
    		// is moving.
    		anim.setAnimationListener(new Animation.AnimationListener()
    		{
				public void onAnimationEnd(Animation arg0) 
				{
	    			popView();
				}
				public void onAnimationRepeat(Animation arg0) 
				{
				}
				public void onAnimationStart(Animation arg0) 
				{
				}
    		});
        }
        else
        {
        	popView();
        }
	}
	void popView()
	{
        try
        {
    		// Pops only when at least one back-stack entry exists. Exceptions, including one from
    		// a null activity after detach, are swallowed.
    		if (getActivity().getSupportFragmentManager().getBackStackEntryCount() >= 1)
    			getActivity().getSupportFragmentManager().popBackStack();   
        }
        catch(Exception err)
        {
        }
	}
	void displayInfoMsg()
	{
        CmnLib.ShowSimpleLeftJustifyAlertDialog(getActivity(), Globals.firstTimeMyAlertsTitleMsg, Globals.firstTimeMyAlertsMsg);
	}
    void performSearch()
    {
        // The keyboard is hidden only when the service and a window token are both available.
        // applyFilter reads the search text on its own.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText et = (EditText)parentView.findViewById(R.id.alertsearchListET);
        if (imm != null && et.getWindowToken() != null)           
        	imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

        applyFilter();
    }
    void cancelSearch()
    {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText et = (EditText)parentView.findViewById(R.id.alertsearchListET);
        if (imm != null && et.getWindowToken() != null)           
        	imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

        // Clearing the text makes applyFilter show every alert that passes the current status
        // filter.
        et.setText("");
        
        applyFilter();
    }
    void performFilter()
    {
	    // filterLbls is cleared because each dialog creates new labels. Their positions 0 to 2
	    // match the tags that the touch listener reads.
	    filterLbls.clear();
	    
	    //Filter list
	    String[] itemLbls = { "New & Read Alerts", "New Alerts", "Deleted Alerts" };

	    // These drawables line up with itemLbls by index and are the same icons that the bar shows
	    // for each filter.
	    int[] itemDrawables = { R.drawable.icon_alert_msg_new_unread, R.drawable.icon_alert_msg_new, R.drawable.icon_alert_msg_delete  };

	    //Create dialog
	    final Dialog dialog = new Dialog(getActivity());
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.listsearchbydialog);
	    dialog.setCanceledOnTouchOutside(true); 
	    
	    // A local font is loaded for the dialog and shadows the field of the same name.
	    Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "arial.ttf");

	    TextView tv = (TextView)dialog.findViewById(R.id.listSearchByTitle);
	    tv.setTypeface(font, Typeface.NORMAL);
	    tv.setTextSize(16);
	    tv.setTextColor(Color.WHITE);
	    
		View.OnTouchListener onTouchListener = new OnOneTouchListener()
		{
			@Override
			public boolean onOneTouchDown(View view, MotionEvent event)
			{
				// The tag holds the row index. The size check keeps a stale tag from indexing past
				// the labels of this dialog.
				final int index = ((Integer)view.getTag()).intValue();
				if (filterLbls.size() > index)
				{
					//Change color for down event
					TextView tv = filterLbls.get(index);
					// Tints the label while it is pressed; the up handler turns it white again.
					tv.setTextColor(getResources().getColor(R.color.btnColor));
				}
				
				return true;
			}
			@Override
			public boolean onOneTouchUp(View view, MotionEvent event)
			{
				final int index = ((Integer)view.getTag()).intValue();
				if (filterLbls.size() > index)
				{
					TextView tv = filterLbls.get(index);
					tv.setTextColor(Color.WHITE);
					
					//Set the filter list image
					ImageView iv = (ImageView)parentView.findViewById(R.id.alertfilterListIV);
					
					// Index 0 selects new and read alerts, index 1 new alerts, and index 2 deleted
					// alerts. Only the deleted choice sends a new list request; the other two
					// filter the alerts already held.
					if (index == 0)
					{
						iv.setImageResource(R.drawable.icon_alert_msg_new_unread);

						filterByType = Types.AlertFilterType.NEW_AND_READ;
					}
					else if (index == 1)
					{
						iv.setImageResource(R.drawable.icon_alert_msg_new);

						filterByType = Types.AlertFilterType.NEW;
					}
					else if (index == 2)
					{
						iv.setImageResource(R.drawable.icon_alert_msg_delete);

						filterByType = Types.AlertFilterType.DELETED;

						//Send List message with Include Deleted
						AlertListMessage.send(getActivity(), null, true);
					}
					
					// The dialog is dismissed before the list is rebuilt with the new filter.
					dialog.dismiss();

					applyFilter();
				}
				return true;
			}
		};

	    LinearLayout ll = (LinearLayout)dialog.findViewById(R.id.listSearchByLL);
	    
	    for (int index = 0; index < itemLbls.length; index++)
	    {
	    	//Add rows
			LinearLayout rowLl = new LinearLayout(getActivity());
			rowLl.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams paramsRowLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);   
			paramsRowLL.setMargins(Lib.convertDpToPixel(getActivity(), 10), 0, 0, Lib.convertDpToPixel(getActivity(), 10)); 

			ImageView iv = new ImageView(getActivity());
			iv.setImageResource(itemDrawables[index]);
			// The icon and label in each row share the same tag and listener, so tapping either
			// one selects that row.
			iv.setTag(index);
			iv.setOnTouchListener(onTouchListener);

			rowLl.addView(iv);

			TextView tv1 = new TextView(getActivity());
			filterLbls.add(tv1);
			
			LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);   
			paramsLL.setMargins(Lib.convertDpToPixel(getActivity(), 10), 0, 0, 0); 
			
			tv1.setTypeface(font, Typeface.NORMAL);
			tv1.setTextSize(16);
			tv1.setTextColor(Color.WHITE);
			tv1.setText(itemLbls[index]);
			tv1.setTag(index);
			tv1.setClickable(true);
			tv1.setOnTouchListener(onTouchListener);

			rowLl.addView(tv1, paramsLL);

			ll.addView(rowLl, paramsRowLL);
	    }

	    dialog.show();
    }
    public void applyFilter()
    {
        filteredAlertList.clear();
        
        TextView emptyText = (TextView)parentView.findViewById(R.id.emptyListTV);
        // The empty label is hidden first and shown again at the end only if no rows remain.
        emptyText.setVisibility(View.INVISIBLE);
        
    	//search list
        EditText et = (EditText)parentView.findViewById(R.id.alertsearchListET);
        // The search text is trimmed and upper-cased, and so are the title and text it is compared
        // with. Searching for fire therefore matches a title of Fire Drill.
        String searchText = et.getText().toString().trim().toUpperCase();

        if (searchText.length() > 0)
        {
	        //Find text in title and text fields of AlertItem
        	for (AlertItem alert : alertList)
        	{
        		// The else-if keeps an alert from being added twice when both its title and its
        		// text match.
        		if (alert.title != null && alert.title.toUpperCase().contains(searchText))
        			filteredAlertList.add(alert);
        		else if (alert.text != null && alert.text.toUpperCase().contains(searchText))
        			filteredAlertList.add(alert);
        	}
        }
        else
        {
        	// With empty search text, every alert passes on to the status filter.
        	filteredAlertList.addAll(alertList);
        }

        //Filter list
        ArrayList<AlertItem> removeList = new ArrayList<AlertItem>();
    	for (AlertItem alert : filteredAlertList)
    	{
    		switch (filterByType)
    		{
    			// NEW_AND_READ keeps UNREAD and READ, NEW keeps UNREAD, and DELETED keeps DELETED.
    			// An alert with a null status fails every check and is removed under all three
    			// filters.
    			case NEW_AND_READ:
    				if (alert.status != Types.AlertStatusType.UNREAD && alert.status != Types.AlertStatusType.READ)
    					removeList.add(alert);
    				break;

    			case NEW:
    				if (alert.status != Types.AlertStatusType.UNREAD)
    					removeList.add(alert);
    				break;

    			case DELETED:
    				if (alert.status != Types.AlertStatusType.DELETED)
    					removeList.add(alert);
    				break;
    		}
    	}
    	filteredAlertList.removeAll(removeList);

        //Add More alerts item
        if (moreAlerts)
        {
        	// The placeholder is added after filtering. When nothing matches but more alerts
        	// remain, the list still has one row and the empty label stays hidden.
        	AlertItem moreAlertItem = new AlertItem ();
        	moreAlertItem.moreAlertsItem = true;
        	filteredAlertList.add(moreAlertItem);
        }

    	//Create list view adapter or notify of data set change
    	ArrayAdapter<AlertItem> adapter = (ArrayAdapter<AlertItem>) getListAdapter();
        if (adapter == null)
        {
    		adapter = new AlertListAdapter(getActivity(), this);
    		setListAdapter(adapter);
        }
        else
    		adapter.notifyDataSetChanged();
        
        //Set visible string if no elements
        if (filteredAlertList.size() == 0)
        	emptyText.setVisibility(View.VISIBLE);
    }
    //*******************************************************************************************
	//**** Keyboard Toolbar Button Callbacks ****************************************************
    //*******************************************************************************************
	public void keyboardToolbarSearchSearchCB(View v)
	{
		//Perform search
		performSearch();
	}
	public void keyboardToolbarSearchCloseCB(View v)
	{
		//Cancel search
		cancelSearch();
	}
	/**
	 * Scans for the earliest createDate, and on a tie keeps the item seen first. It expects a
	 * non-empty alertList whose items all have a createDate.
	 */
	public AlertItem getOldestAlertItem()
	{
		AlertItem oldestAlert = alertList.get(0);
		for (AlertItem alert : alertList)
		{
			if (oldestAlert.createDate.getTimeInMillis() > alert.createDate.getTimeInMillis())
				oldestAlert = alert;
		}
		
		return oldestAlert;
	}
    private void handleMsg(int msgType, JSONObject responseObj)
    {
    	if (responseObj != null)
		{
    		//Examine Status field for success or failure of request
	  		int status;
	  		String text = null;
	  		try
	  		{
	  			// Status is required. A reply without it shows the network error dialog and stops.
	  			status = responseObj.getInt("Status");
	  		}
			catch (JSONException e)
			{
				CmnLib.ShowSimpleAlertDialog(getActivity(), getString(R.string.networkErrorMsgTitle), getString(R.string.networkErrorMsg), getString(R.string.okLbl)); 
				return;
			}
	        try
			{
				// Text is optional; if it is missing, text stays null and the generic message is
				// used.
				text = responseObj.getString("Text");
			}
			catch (JSONException e)
			{
			}
	
	  		// Any Status other than 1 counts as a failure, whatever the message type, and shows
	  		// the reply's Text if present.
	  		if (status != 1)
	  		{
				// The progress view that a list request showed would otherwise stay up.
				CmnLib.RemoveProgress();
				String msgStr;
				
				if (text != null)
					msgStr = text;
				else
					msgStr = getString(R.string.networkErrorMsg);
	
				CmnLib.ShowSimpleAlertDialog(getActivity(), getString(R.string.networkErrorMsgTitle), msgStr, getString(R.string.okLbl)); 
	  		}
	  		else if (msgType == CmnConstants.MsgTypeAlertList)
			{
				CmnLib.RemoveProgress();
										  		
		  		//
		  		//Fill out the alerts list
		  		//
		  		moreAlerts = false;

		        try
				{
		            try
					{
			        	int moreAlertsInt = responseObj.getInt("MoreAlerts"); 
			        	moreAlerts = (moreAlertsInt > 0);
					}
					catch (JSONException e)
					{
					}
		            
		            boolean appendToList = false;
		            try
					{
			        	// Append greater than 0 keeps the existing rows, so a later page adds to
			        	// them. Zero or a missing field replaces the whole list.
			        	int appendToListInt = responseObj.getInt("Append"); 
			        	if (appendToListInt > 0)
			        		appendToList = true;
			        	else
			        		appendToList = false;
					}
					catch (JSONException e)
					{
					}

		        	//Delete contents list
		        	if (appendToList == false)
		        		alertList.clear();
		        	
		        	//Build list
					JSONArray array = responseObj.getJSONArray("Alerts");
					
					// Fields whose JSON value is null or absent keep the defaults of the new
					// AlertItem.
					for (int i = 0; i < array.length(); i++)
					{
						JSONObject row = array.getJSONObject(i);
						
						AlertItem alertListItem = new AlertItem();
						alertList.add(alertListItem);
		           		
						if (row.isNull("AlertId") == false)
							alertListItem.alertId = row.getInt("AlertId");
						
						if (row.isNull("Title") == false)
							alertListItem.title = row.getString("Title");
						
						if (row.isNull("Text") == false)
							alertListItem.text = row.getString("Text");
						
						if (row.isNull("Status") == false)
							alertListItem.status = Types.AlertStatusType.values()[row.getInt("Status")];
		           		
						if (row.isNull("DateTime") == false)
							alertListItem.createDate = CmnLib.StringToDate(CmnLib.DateTimeStringToLocalPrintable(row.getString("DateTime")));

						if (row.isNull("ExpirationDateTime") == false)
						{
							// The value "0000-00-00 00:00" leaves expireDate unset.
							if (row.getString("ExpirationDateTime").equals("0000-00-00 00:00") == false)
								alertListItem.expireDate = CmnLib.StringToDate(CmnLib.DateTimeStringToLocalPrintable(row.getString("ExpirationDateTime")));
						}

						if (row.isNull("ThumbnailFilename") == false)
							alertListItem.thumbnailUrl = row.getString("ThumbnailFilename");
		           		
		           		// postUrl is set to null explicitly when the value is absent.
		           		if (row.isNull("PostUrl") == false)
		           			alertListItem.postUrl = row.getString("PostUrl");
		           		else
		           			alertListItem.postUrl = null;
					}
					
					//Sort list
					Collections.sort(alertList, new AlertItemComparator());

					// The list is sorted before filtering, so the filtered rows keep the
					// comparator's order.
					applyFilter();
				}
				catch (JSONException e)
				{
				}
	 		}
	  		else if (msgType == CmnConstants.MsgTypeAlertDelete)
	  		{
	        	try
				{
		        	// Every item whose id matches is collected, duplicates included. They are
		        	// removed together after the loops to avoid changing alertList while iterating
		        	// it.
		        	ArrayList<AlertItem> delArray = new ArrayList<AlertItem>();
					JSONArray array = responseObj.getJSONArray("Alerts");
				
					for (int i = 0; i < array.length(); i++)
					{
						JSONObject row = array.getJSONObject(i);
						
						int alertId = row.getInt("AlertId");
						
						for (AlertItem alertItem : alertList)
						{
							if (alertId == alertItem.alertId)
								delArray.add(alertItem);
						}
					}
		        	alertList.removeAll(delArray);
					
					//Sort list
					Collections.sort(alertList, new AlertItemComparator());
		
					applyFilter();
					
					// Fetched after applyFilter, which has already created the adapter if none
					// existed.
					ArrayAdapter<AlertItem> adapter = (ArrayAdapter<AlertItem>) getListAdapter();
					adapter.notifyDataSetChanged();
				}
				catch (JSONException e)
				{
				}
	  		}
	  		else if (msgType == CmnConstants.MsgTypeRetrieveAlert)
	  		{
	  			try
	  			{
	  				// AlertId is required; without it the JSONException skips the whole reply.
	  				int alertId = responseObj.getInt("AlertId");

	  				Boolean found = false;
	  				for (AlertItem alertItemInList : alertList)
	  				{
	  					if (alertId == alertItemInList.alertId)
	  					{
	  						//Found in list, just return
	  						found = true;
	  						break;
	  					}
	  				}
	  				
	  				// Only unknown ids are added. An alert already in the list keeps its current
	  				// fields and is not refreshed from this reply.
	  				if (found == false)
	  				{
	  					AlertItem alertItem = new AlertItem ();
	  					alertItem.alertId = alertId;
	  					
	  					if (responseObj.isNull("Title") == false)
	  						alertItem.title = responseObj.getString("Title");
	  					
	  					// In this reply the text comes from Summary, not Text as in list replies.
	  					if (responseObj.isNull("Summary") == false)
	  						alertItem.text = responseObj.getString("Summary");
	  					
	  					if (responseObj.isNull("Status") == false)
	  						alertItem.status = Types.AlertStatusType.values()[responseObj.getInt("Status")];
	  					
	  					if (responseObj.isNull("DateTime") == false)
	  						alertItem.createDate = CmnLib.StringToDate(CmnLib.DateTimeStringToLocalPrintable(responseObj.getString("DateTime")));
	  					
						if (responseObj.isNull("ExpirationDateTime") == false)
						{
							if (responseObj.getString("ExpirationDateTime").equals("0000-00-00 00:00") == false)
								alertItem.expireDate = CmnLib.StringToDate(CmnLib.DateTimeStringToLocalPrintable(responseObj.getString("ExpirationDateTime")));
						}
						
	  					if (responseObj.isNull("ThumbnailFilename") == false)
	  						alertItem.thumbnailUrl = responseObj.getString("ThumbnailFilename");
	  					
	  					if (responseObj.isNull("PostUrl") == false)
	  						alertItem.postUrl = responseObj.getString("PostUrl");

	  					// The new alert joins alertList, and the sort and applyFilter below place
	  					// it among the others under the current search and filter.
	  					alertList.add(alertItem);
	  			
	  					//Sort list
						Collections.sort(alertList, new AlertItemComparator());

	  					applyFilter();
	  					
	  					ArrayAdapter<AlertItem> adapter = (ArrayAdapter<AlertItem>)getListAdapter();
	  					adapter.notifyDataSetChanged();
	  				}
	  		  	}
	  			catch (JSONException e)
	  			{
	  			}
	  		}
		}
    }
}
