/*
 * Runs the screen where a user asks the server for help with a forgotten login by giving an e-mail
 * address, typed in or picked from the contacts app; a contact with several addresses gets a list
 * dialog first. Continue checks the address, hides the keyboard, shows a progress dialog and
 * starts UserForgotLoginAsyncTask, which posts a JSON message with device details to the server
 * and turns the reply into one message to show. When that message is dismissed after a success,
 * the screen leaves the back stack. A layout listener, added when the view is made and removed
 * with it, hides the shared bottom toolbar while the soft keyboard is open.
 */
package com.pridalor.mobiledefense;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pridalor.nm_common_android.ExtFragment;
import com.pridalor.nm_common_android.model.CmnConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserForgotLoginScreen extends ExtFragment {
	View parentView;
	/**
	 * Filled by showEmailsDialog and read by its item listener, which maps the tapped position
	 * back to an address.
	 */
	List<String> emailStrings;
	
	ProgressDialog progressDialog;
	AsyncTask<Void, Void, Void> asyncTask;
    RelativeLayout backgroundLL;
	/**
	 * Shared with the layout listener so it acts only when the keyboard state or height changes.
	 */
	boolean keyboardIsOpen = false;
	int prevKeyboardHeight = 0;
	ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
	
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		 super.onCreateView(inflater, container, savedInstanceState);
	     
		parentView =  inflater.inflate(R.layout.userforgotloginscreen, container, false);
		backgroundLL = (RelativeLayout)parentView.findViewById(R.id.backgroundLL);
		Lib.addHeaderFooterAndFooter(getActivity(), backgroundLL, true);
        
        ScrollView sv = (ScrollView)parentView.findViewById(R.id.ScrollView01);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Puts the scroll view between the sibling views with these ids so it fills the space
        // between them; margins are in pixels.
        params.addRule(RelativeLayout.BELOW, 3323);
        params.addRule(RelativeLayout.ABOVE, 3324);
        params.setMargins(10, 10, 10, 0);
        sv.setLayoutParams(params);
        
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "arial.ttf");
        TextView tv = (TextView)parentView.findViewById(R.id.TextView01);	
		tv.setTypeface(font, Typeface.NORMAL);
		tv.setTextSize(18.5f);
		
        tv = (TextView)parentView.findViewById(R.id.TextView02);	
		tv.setTypeface(font, Typeface.NORMAL);
		tv.setTextSize(18.5f);
		
        CustomButton btn = (CustomButton)parentView.findViewById(R.id.ButtonContinue);
		btn.setTypeface(font);
		btn.setTextSize(16);
		btn.setOnClickListener(buttonContinueListener);
        
        btn = (CustomButton)parentView.findViewById(R.id.ButtonBack);
		btn.setTypeface(font);
		btn.setTextSize(16);
		btn.setOnClickListener(buttonBackListener);

		// The picked contact comes back to onActivityResult.
		parentView.findViewById(R.id.ButtonAddressBook).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 0);
			}
		});
		
		// Kept in keyboardListener so onDestroyView can remove this same instance.
		backgroundLL.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {	
		      Rect r = new Rect();
		      //r will be populated with the coordinates of your view that are still visible.
		      backgroundLL.getWindowVisibleDisplayFrame(r);

		      // The gap between the root view's bottom and the visible frame is taken as the
		      // keyboard height, e.g. root 1920 and r.bottom 1100 give 820, above 50, so open.
		      int heightDiff = backgroundLL.getRootView().getHeight() - r.bottom;
		      //diff of more than 50 to consider it keyboard opening..
		      if (heightDiff > 50 && heightDiff < backgroundLL.getRootView().getHeight() ){ //keyboard is opened     	     
		    	  // setLayoutParams below triggers another layout pass and this callback again;
		    	  // the check makes that pass do nothing unless the keyboard height really
		    	  // changed.
		    	  if(!keyboardIsOpen || (keyboardIsOpen && prevKeyboardHeight != heightDiff)){
			    	  RelativeLayout.LayoutParams bottomToolbarRLParams = (RelativeLayout.LayoutParams)MainActivity.bottomToolbarRL.getLayoutParams();			    	  
			    	  
			    	  // A zero height keeps the toolbar from sitting on top of the keyboard.
			    	  bottomToolbarRLParams.height = 0;
		    		  bottomToolbarRLParams.setMargins(0, 0, 0, 0);  
			    	  MainActivity.bottomToolbarRL.setLayoutParams(bottomToolbarRLParams);
			    	  keyboardIsOpen = true;
			    	  prevKeyboardHeight = heightDiff;
		    	  }
		      } 
		      else{ //keyboard is closed
		    	  if(keyboardIsOpen){
		    		  RelativeLayout.LayoutParams bottomToolbarRLParams = (RelativeLayout.LayoutParams)MainActivity.bottomToolbarRL.getLayoutParams();
		    		  bottomToolbarRLParams.height = LayoutParams.WRAP_CONTENT;
		    		  // Restores the toolbar's natural height and bottom offset, undoing the
		    		  // collapse above.
		    		  bottomToolbarRLParams.setMargins(0, 0, 0, Lib.getCopyrightBottomOffset(getActivity()));
		    		  MainActivity.bottomToolbarRL.setLayoutParams(bottomToolbarRLParams);
		    		  keyboardIsOpen = false;
		    	  }
		      }
			}
		});    	
        
		return parentView; 
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The keyboard listener sits on the window, so it goes with the view.
		backgroundLL.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		
		// The request and result codes are not checked; only a returned Person with addresses
		// changes the field. Two addresses open the chooser, one is filled in at once, none leaves
		// the field as it was.
		Person person = Lib.getPersonFromIntent(data, getActivity());
		if(person != null){
			if (person.eMails.size() > 1) {
				showEmailsDialog(person);
			} else if (person.eMails.size() > 0) {
				EditText et = (EditText)parentView.findViewById(R.id.EditTextForgotEmail);
				et.setText(person.eMails.get(0));
			}
		}
	}
	
	void showEmailsDialog(Person person){
		// Copied into a field because the item listener reads addresses by position after this
		// method returns.
		emailStrings = new ArrayList<String>();
		for(String email:person.eMails){
			emailStrings.add(email); 
		}
		
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog is read from the list's tag because this listener is built before the
				// dialog exists.
				Dialog dialog = (Dialog)parent.getTag();
				dialog.dismiss();
				EditText et = (EditText)parentView.findViewById(R.id.EditTextForgotEmail);
				et.setText(emailStrings.get(position));
			}
		};
		
		Lib.ShowListDialog(getActivity(), getString(R.string.dialogChooseEmailLbl), emailStrings, onItemClickListener);
	}
	
	private View.OnClickListener buttonContinueListener = new View.OnClickListener() {
		public void onClick(View v) {			
			
			EditText EditTextEmail = (EditText)parentView.findViewById(R.id.EditTextForgotEmail);
			String Email = EditTextEmail.getText().toString().trim().toLowerCase();
			
			// The empty case comes first so a blank field gets its own message rather than
			// "invalid".
			if(Email.length() == 0){ 
				Lib.MessageBox(getActivity(), "E-mail Address is required.", null);
			} else if(!Lib.IsEmailValid(Email)){ 
				Lib.MessageBox(getActivity(), "E-mail Address is invalid.", null);
			} else{
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard so the layout listener restores the toolbar behind the
				// progress dialog.
				mgr.hideSoftInputFromWindow(EditTextEmail.getWindowToken(), 0);	
        		progressDialog = ProgressDialog.show(getActivity(), "", "Please wait...", true);
				progressDialog.show();				
				asyncTask = new UserForgotLoginAsyncTask(Email).execute();
			}
		}
	};
	
	
	
	private View.OnClickListener buttonBackListener = new View.OnClickListener() {
		public void onClick(View v) {		
			EditText EditTextEmail = (EditText)parentView.findViewById(R.id.EditTextForgotEmail);
			
			InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(EditTextEmail.getWindowToken(), 0);	
			
			try{
				// Pops only when there is an entry to pop; any failure here is ignored and the
				// screen stays.
				if(getActivity().getSupportFragmentManager().getBackStackEntryCount() >= 1){
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}catch(Exception ex){}
		}
	};
	
	/**
	 * Builds and sends the request off the UI thread, leaving the reply in message and success for
	 * onPostExecute.
	 */
	class UserForgotLoginAsyncTask extends AsyncTask<Void, Void, Void> {
		String email, message;
		/**
		 * success stays false unless the reply has the forgot-password Type and Status 1.
		 */
		Boolean success, displayHelpers;
		
		public UserForgotLoginAsyncTask(String emailArg) {
			email = emailArg;
			message = null;
			success = false;
			displayHelpers = true;
		}
		
		@Override
		protected Void doInBackground(Void... param) {					
			JSONObject msg = new JSONObject();
			// A failed put is ignored and the message is sent with whatever fields were added.
			try{
				msg.put("Type", CmnConstants.MobileShieldMsgForgotPassword);
				msg.put("AppVersion", Constants.AppVersion);	
				msg.put("AppEdition", Constants.AppEdition);
				msg.put("DeviceType", Constants.DeviceType);
				msg.put("DeviceID", Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
				msg.put("DeviceOSVersion", Build.VERSION.RELEASE);
				msg.put("DeviceModel", Build.MODEL);
				msg.put("Email", email);
			}catch(Exception ex){} 
			
			JSONObject response = null;
			try {
				// Any send failure leaves response null, which below gives the no-internet
				// message.
				response = HttpUtil.sendMsgJson(msg, getActivity().getString(R.string.hostMSStr), "setup.php");
			} catch (Exception e) {}
			
			// The progress dialog goes once the server has answered or failed, before the reply is
			// read.
			progressDialog.dismiss();
			
			// Starts empty so that if reading the reply throws, onPostExecute shows an empty
			// message.
			message = "";
			try {
				// The branches trace as: matching Type with Status 1 sets success and uses the
				// reply's Message or the default success text; any other Status, a missing Status,
				// another Type or no Type uses the reply's Message or the default setup error; no
				// reply gives the no-internet text.
				if(response != null && response.has("Type")){
					if(response.getInt("Type") == CmnConstants.MobileShieldMsgForgotPassword){
						if(response.has("Status")){
							if(response.getInt("Status") == 1){ 
								success = true;
								if(response.has("Message")){									
									message = response.getString("Message");
								} else{
									message = getResources().getString(R.string.forgotPasswordDefaultMsg);
								}
							} else{
								if(response.has("Message")){
									message = response.getString("Message");
								} else{
									message = getResources().getString(R.string.DefaultSetupErrorMsg);
								}
							}
						} else{
							if(response.has("Message")){
								message = response.getString("Message");
							} else{
								message = getResources().getString(R.string.DefaultSetupErrorMsg);
							}
						}
					} else{
						if(response.has("Message")){
							message = response.getString("Message");
						} else{
							message = getResources().getString(R.string.DefaultSetupErrorMsg);
						}
					}
				} else if(response != null){
					if(response.has("Message")){
						message = response.getString("Message");
					} else{
						message = getResources().getString(R.string.DefaultSetupErrorMsg);
					}
				} else{
					message = getResources().getString(R.string.NoInternetErrorMsg);
				}
			}catch(Exception ex){}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {			
			// A screen made again in the meantime has left this one behind.
			if(getActivity() == null){
				return;
			}
			
			Lib.MessageBox(getActivity(), message, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only a success leaves the screen, so after an error the user can fix the
					// address and try again.
					if(success){
						try{
							if(getActivity().getSupportFragmentManager().getBackStackEntryCount() >= 1){
								getActivity().getSupportFragmentManager().popBackStack();
							}
						}catch(Exception ex){}
					}
				}
			});
		}
	}
}
