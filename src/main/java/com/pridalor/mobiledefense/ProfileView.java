/*
 * Shows an editable user profile form and sends the user's changes back through the messaging
 * layer. onCreateView builds the toolbar, the keyboard toolbar and the layout listener, and
 * registers local broadcast receivers. onResume asks for the profile fields. The reply reaches
 * onMsgReceive and handleMsg, and createGui turns it into one row of views per field. Save walks
 * those rows in sendProfile, checks the required and matching rules, and sends the values. A
 * successful save reply slides the view out and pops it. tableParent doubles as the "form already
 * built" flag, and fields with fieldInFocus drive the keyboard toolbar's Next and Close buttons.
 */
package com.pridalor.mobiledefense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pridalor.nm_common_android.ExtFragment;
import com.pridalor.nm_common_android.OnOneClickListener;
import com.pridalor.nm_common_android.model.CmnConstants;
import com.pridalor.nm_common_android.model.message.ProfileMessage;
import com.pridalor.nm_common_android.model.message.ProfileModifyMessage;
import com.pridalor.nm_common_android.util.CmnLib;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileView extends ExtFragment {			
	    
	//Views	
	//--------------------------
	View parentView=null;	
	Typeface font=null;	
	Typeface fontBlk=null;	
	RelativeLayout relativeLayoutMiddle=null;
	//--------------------------
	
	//Message
	static final int IS_REQUIRED_IF_PREV=2;
	/**
	 * Tag values stored on row views: the hidden name view of each row carries 0, IS_REQUIRED or
	 * IS_REQUIRED_IF_PREV, and visible text views carry IS_LABEL or NOT_LABEL; IS_REQUIRED and
	 * IS_LABEL share the value 1, so sendProfile must tell the views apart by visibility before
	 * reading the tag.
	 */
	static final int IS_REQUIRED=1;
	static final int IS_LABEL=1;
	static final int NOT_LABEL=0;
	/**
	 * Vertical container holding one LinearLayout row per profile field; null until createGui
	 * runs, and onResume and handleMsg both test it to decide whether the form still has to be
	 * built.
	 */
	LinearLayout tableParent=null;
	//------------------------
	
	//Scroll
	//-------------------------	
	boolean keyboardIsOpen=false;
	/**
	 * Keyboard height in pixels from the last "open" pass of the layout listener, so repeated
	 * layouts at the same height are ignored.
	 */
	int prevKeyboardHeight=0;
	//-------------------------

	//on touch button
	//-------------------------
	boolean saveIsPressed=false;
	//-------------------------
		
	//Entry Keyboard Toolbar
	//--------------------------	
	ArrayList<EditText> fields;
	/**
	 * Last EditText that gained focus; the keyboard toolbar's Next and Close buttons start from
	 * it, and it stays null until a field is focused.
	 */
	EditText fieldInFocus;
	/**
	 * Kept so onDestroyView can remove the same listener instance.
	 */
	ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
	//--------------------------
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Sizes the header, middle area and scroll view from display metrics, adds the Cancel,
		// title and Save controls to the middle area, wires the keyboard toolbar, registers
		// receivers and slides the middle area in.
		super.onCreateView(inflater, container, savedInstanceState);
				
		//Init GUI
		//---------------------------
		parentView = inflater.inflate(R.layout.profileview, container, false);
		fieldInFocus=null;
		fields=new ArrayList<EditText>();
		// A new view has no form yet; onResume asks for it.
		tableParent=null;
		final LinearLayout backgroundLL=(LinearLayout) parentView.findViewById(R.id.backgroundLL);
		int width=Lib.getDisplayWidth(getActivity());
		font=Typeface.createFromAsset(getActivity().getAssets(),"arial.ttf");
		fontBlk=Typeface.createFromAsset(getActivity().getAssets(),"ariblk.ttf");
		saveIsPressed=false;
		//Swallow clicks on the background
		backgroundLL.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
			}
			
		});		
		//---------------------------
		
		
		//Top Background
		//-----------------------------		
		int headerHeight=Lib.getHeaderHeight(getActivity());
		RelativeLayout topBackgroundRL=(RelativeLayout) parentView.findViewById(R.id.topBackgroundRL);
		LinearLayout.LayoutParams topBackgroundParams=new LinearLayout.LayoutParams(width,headerHeight);
		topBackgroundRL.setLayoutParams(topBackgroundParams);		
		//----------------------------
		
		
		//Top Toolbar
		//--------------------------		
		int middleHeight=Lib.getDisplayHeight(getActivity()) - Lib.getHeaderHeight(getActivity()) - Lib.getFooterHeight(getActivity());
		int topToolbarHeight=Lib.getTopToolbarHeight(getActivity());	
		// The middle area takes the display height minus header and footer heights; the scroll
		// view inside it gets the same height and width.
		relativeLayoutMiddle=(RelativeLayout) parentView.findViewById(R.id.middleRL);
		LinearLayout.LayoutParams middleParams = (LinearLayout.LayoutParams) relativeLayoutMiddle.getLayoutParams();
		middleParams.height = middleHeight;
		middleParams.width = width;
		middleParams.setMargins(0, 0, 0, 0);
		RelativeLayout relativeLayoutTopToolbar=new RelativeLayout(getActivity());
		relativeLayoutTopToolbar.setId(3326);
		RelativeLayout.LayoutParams topToolbarParams=new RelativeLayout.LayoutParams(width,topToolbarHeight);
		topToolbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeLayoutTopToolbar.setLayoutParams(topToolbarParams);		
		View topToolbarBackgroundV=new View(getActivity());
		// Added first so the title and buttons added after it are drawn on top of this coloured
		// strip.
		topToolbarBackgroundV.setBackgroundColor(getResources().getColor(R.color.appDefaultColor));		
		topToolbarBackgroundV.setLayoutParams(topToolbarParams);
		relativeLayoutMiddle.addView(topToolbarBackgroundV);
		RelativeLayout.LayoutParams scrollParams = (RelativeLayout.LayoutParams) relativeLayoutMiddle.findViewById(R.id.profileSV).getLayoutParams();
		scrollParams.height = middleHeight;
		scrollParams.width = width;
		RelativeLayout relativeLayoutTopToolbarB=new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams topToolbarBParams=new RelativeLayout.LayoutParams(Lib.convertDpToPixel(getActivity(),90), topToolbarHeight-Lib.convertDpToPixel(getActivity(), 10));
		topToolbarBParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topToolbarBParams.setMargins(Lib.convertDpToPixel(getActivity(),5), Lib.convertDpToPixel(getActivity(),5), 0, 0);
		relativeLayoutTopToolbarB.setLayoutParams(topToolbarBParams);
		Button topToolbarB=new Button(getActivity());
		topToolbarB.setLayoutParams(topToolbarBParams);
		topToolbarB.setGravity(Gravity.CENTER);
		topToolbarB.setPadding(0, -2, 0, 0);
		topToolbarB.setTypeface(font,Typeface.NORMAL);		
		topToolbarB.setTextSize(12);
		topToolbarB.setTextColor(Color.WHITE);								
		topToolbarB.setBackgroundResource(R.drawable.button_selector);
		topToolbarB.setText(getActivity().getResources().getString(R.string.cancelLbl));
		relativeLayoutMiddle.addView(topToolbarB);
		topToolbarB.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
					// Cancel always leaves with the slide-out animation, discarding any edits.
					backBtnCB(true);
			}
		});				
		RelativeLayout relativeLayoutTopToolbarTV=new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams topToolbarTVParams=new RelativeLayout.LayoutParams(width,topToolbarHeight);
		topToolbarTVParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeLayoutTopToolbarTV.setLayoutParams(topToolbarTVParams);
		TextView topToolbarTV=new TextView(getActivity());
		topToolbarTV.setGravity(Gravity.CENTER);
		topToolbarTV.setPadding(0, -2, 0, 0);
		topToolbarTV.setTypeface(fontBlk,Typeface.NORMAL);		
		topToolbarTV.setTextSize(16);
		topToolbarTV.setText(getActivity().getResources().getString(R.string.myProfileStr));		 				
		topToolbarTV.setTextColor(Color.WHITE);					
		topToolbarTV.setBackgroundColor(Color.TRANSPARENT);
		topToolbarTV.setLayoutParams(topToolbarTVParams);
		relativeLayoutMiddle.addView(topToolbarTV);		
		RelativeLayout relativeLayoutTopToolbarSaveB=new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams saveBtnParams=new RelativeLayout.LayoutParams(Lib.convertDpToPixel(getActivity(), 90), topToolbarHeight-Lib.convertDpToPixel(getActivity(), 10));
		saveBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);		
		saveBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		saveBtnParams.setMargins(0, Lib.convertDpToPixel(getActivity(), 5), Lib.convertDpToPixel(getActivity(), 5), 0);
		relativeLayoutTopToolbarSaveB.setLayoutParams(saveBtnParams);			
		Button topToolbarSaveB=new Button(getActivity());
		topToolbarSaveB.setLayoutParams(saveBtnParams);
		topToolbarSaveB.setGravity(Gravity.CENTER);
		topToolbarSaveB.setPadding(0, -2, 0, 0);
		topToolbarSaveB.setTypeface(font,Typeface.NORMAL);		
		topToolbarSaveB.setTextSize(12);
		topToolbarSaveB.setTextColor(Color.WHITE);								
		topToolbarSaveB.setBackgroundResource(R.drawable.button_selector);
		topToolbarSaveB.setText(getActivity().getResources().getString(R.string.saveLbl));
		relativeLayoutMiddle.addView(topToolbarSaveB);
		// Save reacts in a touch listener rather than a click listener, so it fires on the first
		// touch event of any kind.
		topToolbarSaveB.setOnTouchListener(new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {			    
			  // The flag blocks further saves from the same gesture's move and up events and from
			  // quick repeat taps for one second, after which the posted runnable clears it.
			  if(saveIsPressed==false)
			  {
				  saveBtnCB(true);
				  saveIsPressed=true;
				  Handler handler = new Handler();			    	
					handler.postDelayed(new Runnable() {			     
					     @Override
					     public void run() {			    	  			    	  			    		
				    		saveIsPressed=false;			    							    		
					     }
				    }, 1000);
			   }
			   // Returning false lets the button still handle the touch, so its pressed state from
			   // the selector background shows.
			   return false;			
			}
		});
		//--------------------------------------
		
		
		//Keyboard entry toolbar
		//--------------------------------------
		Button keyboardToolBarRightBtn=(Button)parentView.findViewById(R.id.profileKeyboardToolbarRightEntryB);		
		// The keyboard toolbar buttons are optional in the layout; a missing one is simply not
		// wired.
		if(keyboardToolBarRightBtn!=null)
		{
			keyboardToolBarRightBtn.setOnClickListener(new OnOneClickListener() {
				@Override
				public void onOneClick(View v) {
					keyboardToolbarEntryNextCB(v);
				}
			});
		}
		Button keyboardToolBarLeftBtn=(Button)parentView.findViewById(R.id.profileKeyboardToolbarLeftEntryB);
		if(keyboardToolBarLeftBtn!=null)
		{
			keyboardToolBarLeftBtn.setOnClickListener(new OnOneClickListener() {
				@Override
				public void onOneClick(View v) {
					keyboardToolbarEntryCloseCB(v);
				}
			});
		}
		backgroundLL.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener=new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				backgroundLL.getWindowVisibleDisplayFrame(r);
				int heightOrig = backgroundLL.getRootView().getHeight();
				// Height covered below the visible frame, e.g. root height 1920 with visible
				// bottom 1100 gives 820, which counts as an open keyboard; a gap of 50 pixels or
				// less counts as closed.
				int heightDiff = heightOrig - r.bottom;
				if (heightDiff > 50 && heightDiff<heightOrig) {
					// Skips repeated layout passes at the same keyboard height; a new height, such
					// as a keyboard that grows, runs the show branch again and records it.
					if(keyboardIsOpen && prevKeyboardHeight==heightDiff)
						return;
					View keyboardToolBar=parentView.findViewById(R.id.profileKeyboardToolbarEntryRL);
					if(keyboardToolBar!=null)
						keyboardToolBar.setVisibility(View.VISIBLE);
					//Show keyboard
					//-----------------------------------
					MainActivity.copyRightTV.setVisibility(View.INVISIBLE);
					keyboardIsOpen=true;
					prevKeyboardHeight=heightDiff;
					//------------------------------------
				}
				else {
					if(keyboardIsOpen==false)
						return;
					//Hide Keyboard
					//--------------------------------
					View keyboardToolBar=parentView.findViewById(R.id.profileKeyboardToolbarEntryRL);
					if(keyboardToolBar!=null)
						keyboardToolBar.setVisibility(View.INVISIBLE);
					MainActivity.copyRightTV.setVisibility(View.VISIBLE);
					keyboardIsOpen=false;					
					//--------------------------------
				}
			}
		});
		//---------------------------------------------
		
		
		//Register listeners
		//----------------------
		//Receive
		IntentFilter filter = new IntentFilter("messageReceiveIntent");
		// The three local receivers are unregistered in onDestroyView; the filters must match the
		// action names the service broadcasts.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMsgReceive, filter);
		//Progress
		IntentFilter filter1 = new IntentFilter("messageProgressIntent");
		// The progress and error receivers have empty bodies, so only onMsgReceive acts on
		// broadcasts.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMsgProgress, filter1);
		//Error
		IntentFilter filter2 = new IntentFilter("messageErrorIntent");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMsgError, filter2);
		//----------------------
		
		//Animation
		//--------------------
		TranslateAnimation anim = new TranslateAnimation(width, 0, 0, 0);
		anim.setDuration(500);
		// Slides the middle area in from the right edge by one display width over 500 ms;
		// backBtnCB plays the reverse.
		relativeLayoutMiddle.startAnimation(anim);
		//--------------------		
			    	    
	    return parentView;
	}
	
	 /**
	  * The profile request is sent on resume until its 503 reply has built the form, which then
	  * stays with what the user typed.
	  */
	 @Override
	    public void onResume() {
	        // A view recreated from the back stack has a null tableParent again, so it fetches the
	        // fields anew.
	        super.onResume();

		  //Get profile fields
		  //-------------------------
		  if(tableParent==null)
			  ProfileMessage.send(getActivity());
		  //-------------------------
		  
	 }
	 
	 /**
	  * Pairs with the registrations in onCreateView; the keyboard listener sits on the window, so
	  * it goes with the view.
	  */
	 @Override
	    public void onDestroyView() {
	        // Receivers are unregistered here so a destroyed view's receivers no longer handle
	        // broadcasts.
	        super.onDestroyView();
	        //-----------------------
			//Unregister listeners
	        parentView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
	        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgReceive);
	        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgProgress);
	        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgError);
			//-----------------------

	     }
	
	 /**
	  * Leaves the profile screen, either after a 500 ms slide to the right or at once; popView
	  * runs when the animation ends.
	  */
	 public void backBtnCB(Boolean animation)
	 {
		 int width = Lib.getDisplayWidth(getActivity());
		 if (animation) {
			 TranslateAnimation anim = new TranslateAnimation(0, width, 0, 0);
			 anim.setDuration(500);      
			 relativeLayoutMiddle.startAnimation(anim);
			 anim.setAnimationListener(new Animation.AnimationListener() {
		            @Override
		            public void onAnimationStart(Animation animation) {}
		            @Override
		            public void onAnimationRepeat(Animation animation) {}
		            @Override
		            public void onAnimationEnd(Animation animation) {
		            	popView();
		            }
		        }
			);
		 } else {
			 popView();
		 }
	 }

	/**
	 * Pops this fragment only when the back stack has an entry, ignores any failure while doing
	 * so, and makes the shared top and bottom menus visible again in both cases.
	 */
	void popView()
	{
		try {
			if (getActivity().getSupportFragmentManager().getBackStackEntryCount() >= 1)
				getActivity().getSupportFragmentManager().popBackStack();
		} catch (Exception ex) {}
		
		if (MainActivity.topMenuIV != null )
			MainActivity.topMenuIV.setVisibility(View.VISIBLE);
		if (MainActivity.bottomMenuRL != null )
			MainActivity.bottomMenuRL.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The animation argument is not read; saving always goes through sendProfile's checks.
	 */
	public void saveBtnCB(Boolean animation)
	{
		sendProfile();
	}
	
	
	/**
	 * Builds one row per JSON field object and appends the form inside the scroll view; handleMsg
	 * only calls it while tableParent is null, so the extra top margin is added once per view.
	 */
	public void createGui(JSONArray profileFields)
	{
		//Get parent
		ScrollView sv=(ScrollView)parentView.findViewById(R.id.profileSV);
		RelativeLayout.LayoutParams vParams=(RelativeLayout.LayoutParams) sv.getLayoutParams();
		// Pushes the scroll view 50 dp further down on top of its existing top margin.
		vParams.topMargin+=CmnLib.converDpToPixel(getActivity(), 50);
		sv.setLayoutParams(vParams);
		RelativeLayout formParentRL=new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams rlParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		formParentRL.setLayoutParams(rlParams);
		tableParent=new LinearLayout(getActivity());
		tableParent.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams tParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);		
		tableParent.setLayoutParams(tParams);
		
				
		// Each field may carry Prompt, Value, Values, Readonly, Required, RequiredIfPrevSet, Type,
		// KeyboardType and Name; a missing, null or mistyped key keeps the default set just before
		// it.
		for(int i=0;i<profileFields.length();i++)
		{
			//Read Fields
			//------------------------------
			JSONObject field=null;
			try {
				field=profileFields.getJSONObject(i);
			} catch (JSONException e) {
				// An array entry that is not an object produces no row.
				continue;
			}
			String lbl="";
			if(!field.isNull("Prompt"))
				try {lbl=field.getString("Prompt");} catch (JSONException e) {}
			String defValue="";
			if(!field.isNull("Value"))
				try {defValue=field.getString("Value");} catch (JSONException e) {}
			List<String> values=null;
			if(!field.isNull("Values"))
				try {values=CmnLib.convert(field.getJSONArray("Values"));} catch (JSONException e) {}
			int readOnly=0;
			if(!field.isNull("Readonly"))
				try {readOnly=field.getInt("Readonly");} catch (JSONException e) {}
			int required=0;
			// Read-only fields are never required; for editable ones a RequiredIfPrevSet of 1
			// overrides Required with IS_REQUIRED_IF_PREV.
			if(readOnly==0)
			{
				if(!field.isNull("Required"))
					try {required=field.getInt("Required");} catch (JSONException e) {}
				if(!field.isNull("RequiredIfPrevSet"))
					try {if(field.getInt("RequiredIfPrevSet")==1) required=IS_REQUIRED_IF_PREV;} catch (JSONException e) {}
			}
			String type="";
			if(!field.isNull("Type"))
				try {type=field.getString("Type");} catch (JSONException e) {}
			String keyboardType="";
			if(!field.isNull("KeyboardType"))
				try {keyboardType=field.getString("KeyboardType");} catch (JSONException e) {}
			String name="";
			if(!field.isNull("Name"))
				try {name=field.getString("Name");} catch (JSONException e) {}
			//------------------------------
			
			
			LinearLayout row=new LinearLayout(getActivity());
			// Row layout that sendProfile depends on: label, 5 dp spacer, then a Spinner, EditText
			// or read-only TextView, then an invisible zero-size TextView holding the field name
			// with the required mode as its tag.
			row.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			rowParams.setMargins(Lib.convertDpToPixel(getActivity(), 10), Lib.convertDpToPixel(getActivity(), 5), Lib.convertDpToPixel(getActivity(), 10), 0);
			row.setLayoutParams(rowParams);
			
			//Label
			//---------------------
			TextView tv=new TextView(getActivity());
			tv.setTextColor(getResources().getColor(R.color.appDefaultColor));
			tv.setText(lbl);
			// The IS_LABEL tag lets sendProfile pick this text as the field's label in error
			// messages.
			tv.setTag(IS_LABEL);
			LinearLayout.LayoutParams tvParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			tv.setLayoutParams(tvParams);
			row.addView(tv);
			//---------------------
			
			//Place holder
			//---------------------
			View ph=new View(getActivity());
			LinearLayout.LayoutParams phParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Lib.convertDpToPixel(getActivity(), 5));
			ph.setLayoutParams(phParams);
			row.addView(ph);
			//---------------------
			
			//Edit field
			if(readOnly==0)
			{
				//Dropdown
				//-------------------
				if(type.equals("SelectList"))
				{
					 Spinner s1 = new Spinner(getActivity());		
					 // A current value missing from the choices selects the first choice, e.g.
					 // value "B" with choices ["A","C"] gives index 0.
					 int defIndex=values.indexOf(defValue);
					 if(defIndex==-1)
						 defIndex=0;
				     s1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));					 
				     ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, values);
				     adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				     s1.setAdapter(adapter);
				     s1.setSelection(defIndex);
				     row.addView(s1);
				}
				//Edit field
				//-------------------
				else
				{
					EditText et=new EditText(getActivity());
					et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));						
					et.setText(defValue);
					// "Number" gives a digits keyboard and "Password" a masked text field; any
					// other keyboard type combines the no-suggestions flag with the
					// visible-password variation.
					if(keyboardType.equals("Number"))
						et.setInputType(InputType.TYPE_CLASS_NUMBER);
					else if(keyboardType.equals("Password"))
						et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					else
						et.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
					                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					row.addView(et);	
				    // Tracks focus for the keyboard toolbar; losing focus leaves fieldInFocus
				    // unchanged.
				    et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if(hasFocus)
								fieldInFocus=(EditText)v;
						}
					    });
				    // Only EditTexts join fields, in row order, so Next skips dropdown and
				    // read-only rows.
				    fields.add(et);					    	
				}
				//------------------
			}
			else
			{
				TextView tv1=new TextView(getActivity());
				tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));					
				tv1.setTextColor(Color.BLACK);
				tv1.setText(defValue);
				// NOT_LABEL keeps read-only text from being taken as the label; sendProfile also
				// never reads it as a value, so read-only fields are not sent.
				tv1.setTag(NOT_LABEL);
				row.addView(tv1);
			}	
			//---------------------
			
			//Tag
			//---------------------
			TextView tv1=new TextView(getActivity());
			tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			// Invisible rather than gone, which is the visibility sendProfile uses to find this
			// name view.
			tv1.setVisibility(View.INVISIBLE);
			tv1.setHeight(0);
			tv1.setWidth(0);
			tv1.setText(name);
			tv1.setTag(required);
			row.addView(tv1);
			//---------------------
			
			
			
			tableParent.addView(row);
			
		}
			

		//-------------------------------------
		formParentRL.addView(tableParent);
		// The form is wrapped in a RelativeLayout because a ScrollView holds a single child.
		sv.addView(formParentRL);
	}

	
	public void keyboardToolbarEntryCloseCB(View view)
	{
		// With no focused field there is no window token to hide the keyboard from, so nothing
		// happens.
		if(fieldInFocus==null)
			return;
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm!=null && fieldInFocus.getWindowToken()!=null)
				imm.hideSoftInputFromWindow(fieldInFocus.getWindowToken(), 0);	
	}
	
	/**
	 * Moves focus to the EditText after the focused one in fields, or closes the keyboard when the
	 * last field is focused; if the focused field is not in the list nothing happens.
	 */
	public void keyboardToolbarEntryNextCB(View view)
	{
		int index=0;
		for(EditText et:fields)
		{
			if(et==fieldInFocus)
			{
				if((index+1)<fields.size())
				{
					EditText newEt=fields.get(index+1);
					newEt.requestFocus();
				}
				else
				{
					keyboardToolbarEntryCloseCB(null);
				}
				break;
			}
			index++;
		}
	}
	
	
	/**
	 * Reads every row into a JSON array of single-key objects in row order, checks the required
	 * and matching rules along the way, and sends the array only when no check failed; just the
	 * first failure is shown as an alert.
	 */
	void sendProfile()
	{
		//Send
		//-----------------------
		JSONArray jsonArray=new JSONArray();
		String prevJsonValue="";
		String prevLabel="";
		boolean errorExists=false;
		for(int i=0;i<tableParent.getChildCount();i++)
		{
			View v=tableParent.getChildAt(i);
			if(v instanceof LinearLayout)
			{
				LinearLayout ll=(LinearLayout)v;
				String jsonKey="";
				String jsonValue="";
				String label="";
				int required=0;
				for(int j=0;j<ll.getChildCount();j++)
				{
					View vChild=ll.getChildAt(j);
					// EditText is a TextView subclass, so it also enters the TextView branch
					// below, but its visibility and null tag match neither case there.
					if(vChild instanceof EditText)
					{
						EditText et=(EditText)vChild;
						jsonValue=et.getText().toString();
					}
					if(vChild instanceof TextView)
					{
						TextView tv=(TextView)vChild;
						// The invisible name view is checked first because its required tag of 1
						// equals IS_LABEL.
						if(tv.getVisibility()==View.INVISIBLE)
						{
							jsonKey=tv.getText().toString();
							required=(Integer)tv.getTag();
						}
						else if(tv.getTag()!=null && ((Integer)tv.getTag())==IS_LABEL)
						{
							label=tv.getText().toString();
						}
					}
					if(vChild instanceof Spinner)
					{
						Spinner s=(Spinner)vChild;
						jsonValue=s.getSelectedItem().toString();
					}
				}
				
				// Rows with both a name and a value are sent, unless they are matching rows that
				// differ from the row before.
				if(jsonKey.length()>0 && jsonValue.length()>0) {
					// Compares with the previous row's value, e.g. previous "abc" and this "abd"
					// raise the "are not equal" alert, while "abc" and "abc" send this row; an
					// empty previous value skips the comparison.
					if(required==IS_REQUIRED_IF_PREV && prevJsonValue.length()>0 && !prevJsonValue.equals(jsonValue)) {
						if (!errorExists) {
							CmnLib.ShowSimpleAlertDialog(getActivity(), null, prevLabel + " and " + label + " " + getString(R.string.areNotEqualLbl), getString(R.string.okLbl));
							errorExists=true;
						}
					} else {
						JSONObject jsonObject=new JSONObject();
						try {
							jsonObject.put(jsonKey, jsonValue);
							jsonArray.put(jsonObject);
						} catch (JSONException e) {}
					}
				} else {
					// An empty required field raises the "is required" alert; a row with a value
					// but no name also lands in this branch and is neither sent nor flagged unless
					// it is empty.
					if (jsonValue.length()==0 && required==IS_REQUIRED) {
						if (!errorExists) {
							CmnLib.ShowSimpleAlertDialog(getActivity(), null, label + " " + getString(R.string.isRequiredLbl), getString(R.string.okLbl));
							errorExists=true;
						}
					}
					// A matching row left empty is an error only when the row before it has a
					// value.
					if(required==IS_REQUIRED_IF_PREV) {
						if (prevJsonValue.length()>0 && !errorExists) {
							CmnLib.ShowSimpleAlertDialog(getActivity(), null, label + " " + getString(R.string.isRequiredLbl), getString(R.string.okLbl));
							errorExists=true;
						}
					}
				}
				
				// Read-only and dropdown-less rows still update these, so a matching row is
				// compared with the row directly above it, whatever its kind.
				prevJsonValue=jsonValue;
				prevLabel=label;
			}
		}
		// The progress indicator is removed again by onMsgReceive when the reply arrives.
		if (!errorExists) {
			CmnLib.ShowProgress(getActivity());
			ProfileModifyMessage.send(getActivity(),jsonArray);
	//-----------------------
		}
	}

	//Received message
	//--------------------------------------------------------------------------------------------------	
	private void handleMsg(int msgType,JSONObject responseObj)
	{			
		// A broadcast without a message body arrives here as null and is ignored.
		if(responseObj==null)
			return;		
		int status=0;
		String text=null;
		try {
			// A reply without a readable Status is treated as a network error and goes no further.
			status=responseObj.getInt("Status");			
		}
		catch (JSONException e) {			
			
			//Show message
			//------------	
			CmnLib.ShowSimpleAlertDialog(getActivity(), getString(R.string.networkErrorMsgTitle), 
					getString(R.string.networkErrorMsg), getString(R.string.okLbl));			    		
			    		return;
			//------------
				}
		try {text=responseObj.getString("Text");} catch (JSONException e) {}
		// Status 1 means success; any other value shows the reply's Text, or the generic network
		// message when Text is missing.
		if (status == 1) {
			switch (msgType)
			{
				case CmnConstants.MobileShieldMsgTypeProfileFields:
				{
					 JSONArray fields=null;
						try {
							// A missing Fields array leaves the screen without a form, and
							// onResume will ask again the next time the fragment resumes.
							fields=responseObj.getJSONArray("Fields");
						} catch (JSONException e) {}
						// A form already built stays, with what the user typed in it.
						if(fields!=null && tableParent==null)	
						{
							//Fill Views
							//-----------------------------
							createGui(fields);
							//-----------------------------
						}

				}
				break;
				case CmnConstants.MobileShieldMsgTypeProfileModify:
				{
					// A successful save slides back, then shows the server's Text in an alert.
					backBtnCB(true);
					//-----------
					CmnLib.ShowSimpleAlertDialog(getActivity(), "",text, getString(R.string.okLbl));
					return;
					//-----------
				}
			}
		} else {
			//Show message
			//-----------------------
			if (text==null)
				text=getString(R.string.networkErrorMsg);
			CmnLib.ShowSimpleAlertDialog(getActivity(), getString(R.string.networkErrorMsgTitle), 
					text, getString(R.string.okLbl));
			//-----------------------
		}
	}
	//-----------------------------------------------------------------------------------------------------
	
	//Receive message section
	//--------------------------------------------------------------------------------------------------
	/**
     * Handle message return from service
     */
    private BroadcastReceiver onMsgReceive=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the profile-fields and profile-modify replies are handled; other message types
			// are left for other screens.
			int msgType=intent.getIntExtra("msgType",-1);
			if(msgType==CmnConstants.MobileShieldMsgTypeProfileFields || msgType==CmnConstants.MobileShieldMsgTypeProfileModify)
			{
				try{
					// Progress is removed for either reply type, including a fields reply that
					// arrives without a visible progress indicator.
					CmnLib.RemoveProgress();
					String jsonStr=intent.getStringExtra("msgMsg");
					JSONObject jsonObj=null;
					if(jsonStr!=null)
						jsonObj=new JSONObject(jsonStr);
					// A malformed JSON string throws inside this block and the reply is dropped
					// without any message to the user.
					handleMsg(msgType,jsonObj);		
				}
				catch (Exception ex) {
					}
			}				
		}
    };
    
    /**
     * Handle progress updated from service
     */
    private BroadcastReceiver onMsgProgress=new BroadcastReceiver() {
		// Registered and unregistered with the others but does nothing with progress broadcasts.
		@Override
		public void onReceive(Context context, Intent intent) {
		}
    };
    
    /**
     * Handle errors from service
     */
    private BroadcastReceiver onMsgError=new BroadcastReceiver() {
		// Error broadcasts are received but ignored, so a failed request shows nothing here.
		@Override
		public void onReceive(Context context, Intent intent) {			
		}
    };
    //--------------------------------------------------------------------------------------------------
       		    

	
}
