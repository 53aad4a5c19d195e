/*
 * Shows the sign-in form, sends the trimmed user name and password to the server as one JSON
 * message on a background AsyncTask, and hands the outcome to UserMessageScreen. onCreateView
 * styles the views and prefills the user name from SharedPreferences. It also installs a layout
 * listener that collapses MainActivity's bottom toolbar while the soft keyboard is up, and
 * onDestroyView removes that listener. The Continue button and the Done/Enter action on the
 * password field both go through continueOnClick, which validates input, shows a progress dialog
 * and starts UserLoginAsyncTask. The task parses the reply into Globals and preferences on the
 * worker thread, then on the UI thread dismisses the dialog and either opens the message screen or
 * shows an error. The Forgot button stores the typed user name and opens UserForgotLoginScreen.
 */
package com.pridalor.mobiledefense;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pridalor.nm_common_android.ExtFragment;
import com.pridalor.nm_common_android.model.CmnConstants;
import com.pridalor.nm_common_android.model.CmnGlobals;
import com.pridalor.nm_common_android.util.CmnLib;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserLoginScreen extends ExtFragment {
    /**
     * Root of the inflated layout; continueOnClick and the Forgot listener find the input fields
     * through it, so it must be set before either of them runs.
     */
    View parentView;

    AsyncTask<Void, Void, Void> asyncTask;
    /**
     * License text from the last server reply; doInBackground writes it on the worker thread and
     * onPostExecute reads it afterwards to decide whether the next screen gets an EULA argument.
     */
    String eulaTxt;

    // setup progress dialog
    ProgressDialog progressDialog;

    // background layout
    RelativeLayout backgroundLL;

    // handle keyboard over menu
    boolean keyboardIsOpen = false;
    /**
     * Keyboard height seen when the toolbar was last hidden, so a later layout pass with a
     * different height re-applies the collapse even while keyboardIsOpen is already true.
     */
    int prevKeyboardHeight = 0;
    /**
     * Kept in a field because removeGlobalOnLayoutListener needs the same instance that was added.
     */
    ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    // object used for data persistence
    SharedPreferences settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        parentView = inflater.inflate(R.layout.userloginscreen, container, false);

        // Cleared so no license text from an earlier attempt survives into a new view;
        // doInBackground sets it again from each reply.
        eulaTxt = null;

        // create sharedpreferences
        settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        // create background layout container
        backgroundLL = (RelativeLayout) parentView.findViewById(R.id.backgroundLL);

        // add header and footer
        Lib.addHeaderFooterAndFooter(getActivity(), backgroundLL, true);

        // setup sublayout between the header (id 3323) and footer (id 3324) views
        ScrollView sv = (ScrollView) parentView.findViewById(R.id.ScrollView01);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, 3323);
        params.addRule(RelativeLayout.ABOVE, 3324);
        // Margins of 10 on the left, top and right with none at the bottom, so the scroll area
        // ends flush against the footer.
        params.setMargins(10, 10, 10, 0);
        sv.setLayoutParams(params);

        // set fonts
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "arial.ttf");

        // set options for body
        TextView tv = (TextView) parentView.findViewById(R.id.TextView01);
        tv.setTypeface(font, Typeface.NORMAL);
        tv.setTextSize(18.5f);

        // set options for body
        tv = (TextView) parentView.findViewById(R.id.TextView02);
        tv.setTypeface(font, Typeface.NORMAL);
        tv.setTextSize(18.5f);

        // set options for body
        tv = (TextView) parentView.findViewById(R.id.TextView03);
        tv.setTypeface(font, Typeface.NORMAL);
        tv.setTextSize(18.5f);

        // add on click listener for password keyboard done
        EditText et = (EditText) parentView.findViewById(R.id.EditTextPassword);
        // Lets the keyboard submit the form without a tap on Continue.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires for an Enter key event or for the Done action, whichever the keyboard
                // reports; an empty password field does nothing here, while a non-empty one still
                // goes through the full checks in continueOnClick.
                if(((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if(v.getText().length() > 0) {
                        continueOnClick();
                    }
                }
                // Returning false leaves the action unconsumed, so the default IME handling still
                // runs.
                return false;
            }
        });

        // set options for continue button
        CustomButton btn = (CustomButton) parentView.findViewById(R.id.ButtonContinue);
        btn.setTypeface(font);
        btn.setTextSize(16);
        btn.setOnClickListener(buttonContinueListener);

        // set options for forgot button
        btn = (CustomButton) parentView.findViewById(R.id.ButtonForgot);
        btn.setTypeface(font);
        btn.setTextSize(16);
        btn.setOnClickListener(buttonForgotListener);

        // prepopulate user name
        EditText EditTextUserName = (EditText) parentView.findViewById(R.id.EditTextUserName);
        // Prefills from the UserName preference that the Forgot listener writes; gives an empty
        // field when nothing was saved yet.
        EditTextUserName.setText(settings.getString("UserName", ""));

        // handle keyboard
        backgroundLL.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // check if keyboard is open
                Rect visibleView = new Rect();
                // Frame of the window that is still visible; its bottom moves up when the soft
                // keyboard covers part of the screen.
                backgroundLL.getWindowVisibleDisplayFrame(visibleView);
                int heightOrig = backgroundLL.getRootView().getHeight();
                // Height of the part of the root view below the visible frame. Example: a root
                // height of 1920 and a visible bottom of 1100 give 820, taken as an open keyboard;
                // a visible bottom of 1880 gives 40, which falls below the threshold.
                int keyboardHeight = heightOrig - visibleView.bottom;
                // Values of 50 or less, and values reaching the full root height, count as no
                // keyboard.
                if((keyboardHeight > 50) && (keyboardHeight < heightOrig)) {
                    // Acts only on the first open or on a height change, so repeated layout passes
                    // don't reset the toolbar params each time.
                    if(!keyboardIsOpen || (prevKeyboardHeight != keyboardHeight)) {
                        // hide menu layout
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) MainActivity.bottomToolbarRL.getLayoutParams();
                        // Zero height and zero margins collapse MainActivity's static bottom
                        // toolbar while the keyboard is up.
                        params.height = 0;
                        params.setMargins(0, 0, 0, 0);
                        MainActivity.bottomToolbarRL.setLayoutParams(params);

                        // set flag
                        keyboardIsOpen = true;

                        prevKeyboardHeight = keyboardHeight;
                    }
                }
                else {
                    // Restores the toolbar only after this listener has hidden it, so layout
                    // passes with the keyboard already closed leave it alone.
                    if(keyboardIsOpen) {
                        // show menu layout
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) MainActivity.bottomToolbarRL.getLayoutParams();
                        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        // WRAP_CONTENT brings back the natural height, and the bottom margin comes
                        // from Lib.getCopyrightBottomOffset.
                        params.setMargins(0, 0, 0, Lib.getCopyrightBottomOffset(getActivity()));
                        MainActivity.bottomToolbarRL.setLayoutParams(params);

                        // set flag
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

    /**
     * On click listener for the continue button.
     */
    private View.OnClickListener buttonContinueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            continueOnClick();
        }
    };

    /**
     * Called when the continue button is clicked or enter key is pushed on password.
     */
    private void continueOnClick() {
        // get username and trim whitespaces
        EditText EditTextUserName = (EditText) parentView.findViewById(R.id.EditTextUserName);
        // Trimming turns a whitespace-only entry into an empty one, so it fails the check below;
        // the trimmed value is what gets sent.
        String UserName = EditTextUserName.getText().toString().trim();

        // get password and trim whitespaces
        EditText EditTextPassword = (EditText) parentView.findViewById(R.id.EditTextPassword);
        String Password = EditTextPassword.getText().toString().trim();

        // check data
        if(UserName.length() == 0) {
            // The user name is checked before the password, so each attempt shows at most one
            // message box and sends nothing.
            Lib.MessageBox(getActivity(), "Username is required.", null);
        }
        else if(Password.length() == 0) {
            Lib.MessageBox(getActivity(), "Password is required.", null);
        }
        else {
            // hide keyboard
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard through each field's window token, whichever field had focus.
            mgr.hideSoftInputFromWindow(EditTextUserName.getWindowToken(), 0);
            mgr.hideSoftInputFromWindow(EditTextPassword.getWindowToken(), 0);

            // setup progress dialog
            progressDialog = ProgressDialog.show(getActivity(), "", "Please wait...", true);
            // The indeterminate dialog stays up until onPostExecute dismisses it.
            progressDialog.show();

            // run in background thread to not lock interface
            asyncTask = new UserLoginAsyncTask(getActivity(), UserName, Password).execute();
        }
    }

    /**
     * Runs the login request off the UI thread. doInBackground fills success, message and
     * displayHelpers, plus the outer eulaTxt, and onPostExecute reads them on the UI thread to
     * pick the next screen.
     */
    class UserLoginAsyncTask extends AsyncTask<Void, Void, Void> {
        Context context;
        /**
         * Becomes true only when the reply is a login reply with Status 1 and a UserToken.
         */
        Boolean success;
        /**
         * Defaults to true, so the helper setup screen follows unless the reply has
         * PromptForHelper set to 0.
         */
        Boolean displayHelpers;
        /**
         * Null until a branch of doInBackground sets it; if parsing throws first, it stays null
         * and a failed attempt shows no message box.
         */
        String message;
        String userName;
        String passWord;

        public UserLoginAsyncTask(Context contextArg, String userNameArg, String passWordArg) {
            context = contextArg;
            userName = userNameArg;
            passWord = passWordArg;
            message = null;
            success = false;
            displayHelpers = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A single login message carrying the message type, the app and device details, and
            // the credentials.
            JSONObject msg = new JSONObject();
            try {
                msg.put("Type", CmnConstants.MobileShieldMsgLogin);
                msg.put("AppVersion", Constants.AppVersion);
                msg.put("AppEdition", Constants.AppEdition);
                msg.put("DeviceType", Constants.DeviceType);
                msg.put("DeviceID", CmnGlobals.deviceId);
                msg.put("DeviceOSVersion", Build.VERSION.RELEASE);
                msg.put("DeviceModel", Build.MODEL);
                msg.put("UserName", userName);
                msg.put("Password", passWord);
            }
            catch(Exception e) {
            }
            // Left null when sending throws, which later selects the NoInternetErrorMsg text.
            JSONObject response = null;
            try {
                // Posts to setup.php on the host read from the hostMSStr string resource and
                // returns the parsed JSON reply.
                response = HttpUtil.sendMsgJson(msg, context.getString(R.string.hostMSStr), "setup.php");
            }
            catch(Exception e) {
            }

            // process json response
            try {
                eulaTxt = null;
                // EULA text is taken from any reply that has it, before the login status is looked
                // at.
                if((response != null) && (response.has("EULA"))) {
                    eulaTxt = response.getString("EULA");
                }
                // save countries, timezones and messages to sharedpreferences
                SharedPreferences.Editor editor = settings.edit();

                // The country and time zone lists, their defaults and the first-time texts are
                // stored into Globals and preferences from every reply that carries them, whatever
                // the login outcome.
                JSONObject countriesJSON, timeZonesJSON;
                if((response != null) && (response.has("Countries"))) {
                    countriesJSON = response.getJSONObject("Countries");
                    if(countriesJSON != null) {
                        if(countriesJSON.has("Countries")) {
                            JSONArray countriesJSONArray = countriesJSON.getJSONArray("Countries");
                            // The list goes both to Globals and, through
                            // Globals.setSharedPreferencesArrayList, to preferences; the default
                            // string goes through the shared editor committed below.
                            Globals.helperCountries = CmnLib.convert(countriesJSONArray);
                            Globals.setSharedPreferencesArrayList(context, "helperCountries", Globals.helperCountries);
                        }
                        if(countriesJSON.has("Default")) {
                            Globals.helperDefaultCountry = countriesJSON.getString("Default");
                            editor.putString("helperDefaultCountry", Globals.helperDefaultCountry);
                        }
                    }
                }

                if((response != null) && (response.has("TimeZones"))) {
                    timeZonesJSON = response.getJSONObject("TimeZones");
                    if(timeZonesJSON != null) {
                        if(timeZonesJSON.has("TimeZones")) {
                            JSONArray timeZonesJSONArray = timeZonesJSON.getJSONArray("TimeZones");
                            Globals.helperTimeZones = CmnLib.convert(timeZonesJSONArray);
                            Globals.setSharedPreferencesArrayList(context, "helperTimeZones", Globals.helperTimeZones);
                        }
                        if(timeZonesJSON.has("Default")) {
                            Globals.helperDefaultTimeZone = timeZonesJSON.getString("Default");
                            editor.putString("helperDefaultTimeZone", Globals.helperDefaultTimeZone);
                        }
                    }
                }
                // Each first-time text is copied into Globals and the editor; some preference keys
                // differ from the reply keys, such as FirstTimeHelpersMsg being stored as
                // firstTimeMyHelpersMsg.
                if((response != null) && (response.has("FirstTimeHelpersMsg"))) {
                    Globals.firstTimeMyHelpersMsg = response.getString("FirstTimeHelpersMsg");
                    editor.putString("firstTimeMyHelpersMsg", Globals.firstTimeMyHelpersMsg);
                }
                if((response != null) && (response.has("FirstTimeAlertsMsg"))) {
                    Globals.firstTimeMyAlertsMsg = response.getString("FirstTimeAlertsMsg");
                    editor.putString("firstTimeMyAlertsMsg", Globals.firstTimeMyAlertsMsg);
                }
                if((response != null) && (response.has("FirstTimeTestAppMsg"))) {
                    Globals.firstTimeTestAppMsg = response.getString("FirstTimeTestAppMsg");
                    editor.putString("firstTimeTestAppMsg", Globals.firstTimeTestAppMsg);
                }
                if((response != null) && (response.has("FirstTimeHelperMsg"))) {
                    Globals.firstTimeHelperMsg = response.getString("FirstTimeHelperMsg");
                    editor.putString("firstTimeHelperMsg", Globals.firstTimeHelperMsg);
                }
                if((response != null) && (response.has("FirstTimeHelpersTitleMsg"))) {
                    Globals.firstTimeMyHelpersTitleMsg = response.getString("FirstTimeHelpersTitleMsg");
                    editor.putString("firstTimeMyHelpersTitleMsg", Globals.firstTimeMyHelpersTitleMsg);
                }
                if((response != null) && (response.has("FirstTimeAlertsTitleMsg"))) {
                    Globals.firstTimeMyAlertsTitleMsg = response.getString("FirstTimeAlertsTitleMsg");
                    editor.putString("firstTimeMyAlertsTitleMsg", Globals.firstTimeMyAlertsTitleMsg);
                }
                if((response != null) && (response.has("FirstTimeTestTitleAppMsg"))) {
                    Globals.firstTimeTestAppTitleMsg = response.getString("FirstTimeTestTitleAppMsg");
                    editor.putString("firstTimeTestAppTitleMsg", Globals.firstTimeTestAppTitleMsg);
                }
                if((response != null) && (response.has("FirstTimeHelperTitleMsg"))) {
                    Globals.firstTimeHelperTitleMsg = response.getString("FirstTimeHelperTitleMsg");
                    editor.putString("firstTimeHelperTitleMsg", Globals.firstTimeHelperTitleMsg);
                }
                // Writes all the editor changes at once, synchronously on this worker thread.
                editor.commit();

                // Decides the outcome. Every branch that doesn't reach success takes the reply's
                // Message or, without one, DefaultSetupErrorMsg; only a missing reply gives
                // NoInternetErrorMsg.
                if((response != null) && (response.has("Type"))) {
                    int iType  = response.getInt("Type");
                    if(iType == CmnConstants.MobileShieldMsgLogin) {
                        if(response.has("Status")) {
                            int status = response.getInt("Status");
                            // Status 1 means accepted; the member id, signature and menu limit are
                            // copied into Globals when present, but aren't saved to preferences
                            // here.
                            if(status == 1) {
                                if(response.has("PridaLorMemberId")) {
                                    Globals.pridaLorMemberId = response.getString("PridaLorMemberId");
                                }
                                if(response.has("PridaLorSignature")) {
                                    Globals.pridaLorSignature = response.getString("PridaLorSignature");
                                }
                                if(response.has("LimitMenuItems")) {
                                    Globals.limitMenuItems = response.getInt("LimitMenuItems");
                                }
                                // Login counts as successful only with a UserToken; without one, a
                                // Status 1 reply is treated as an error.
                                if (response.has("UserToken")) {
                                    Globals.UserToken = response.getString("UserToken");

                                    if (response.has("PromptForHelper")) {
                                        int promptForHelper = response.getInt("PromptForHelper");
                                        // Only an explicit 0 turns helper setup off; any other
                                        // value turns it on, and an absent key keeps the default
                                        // true.
                                        if(promptForHelper == 0) {
                                            displayHelpers = false;
                                        }
                                        else {
                                            displayHelpers = true;
                                        }
                                    }

                                    // set success
                                    success = true;
                                    // The success message defaults to an empty string when the
                                    // reply has none.
                                    if (response.has("Message")) {
                                        message = response.getString("Message");
                                    }
                                    else {
                                        message = "";
                                    }
                                } else {
                                    if (response.has("Message")) {
                                        message = response.getString("Message");
                                    } else {
                                        // A Status 1 reply without a UserToken ends here, as a
                                        // failure.
                                        message = getResources().getString(R.string.DefaultSetupErrorMsg);
                                    }

                                }
                            } else {
                                if (response.has("Message")) {
                                    message = response.getString("Message");
                                } else {
                                    message = getResources().getString(R.string.DefaultSetupErrorMsg);
                                }

                            }
                        } else {
                            if (response.has("Message")) {
                                message = response.getString("Message");
                            } else {
                                message = getResources().getString(R.string.DefaultSetupErrorMsg);
                            }

                        }
                    } else {
                        if (response.has("Message")) {
                            message = response.getString("Message");
                        } else {
                            message = getResources().getString(R.string.DefaultSetupErrorMsg);
                        }

                    }
                } else {
                    // With no Type field, a reply still supplies its Message, while a null reply
                    // means the request never returned a result.
                    if (response != null) {
                        if (response.has("Message")) {
                            message = response.getString("Message");
                        } else {
                            message = getResources().getString(R.string.DefaultSetupErrorMsg);
                        }
                    } else {
                        message = getResources().getString(R.string.NoInternetErrorMsg);
                    }
                }
            }
            catch(Exception e) {
            }

            // An exception while parsing leaves success, message and the Globals values as far as
            // they were set, since the catch only stops further processing.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A screen made again in the meantime has left this one, and its dialog, behind.
            if(getActivity() == null) {
                return;
            }

            // close progress dialog
            progressDialog.dismiss();

            // Success path: opens UserMessageScreen carrying the server message and the helper
            // lists.
            if(success) {
                // set default message
                if(message == null) {
                    // An empty message makes sure UserMessageScreen receives a string rather than
                    // null.
                    message = "";
                }

                // register device
                GCMIntentService.registerDevice(getActivity(), getActivity());

                // post message to user
                try {
                    // Pops the top back-stack entry, if there is one, before the replace below;
                    // with an empty stack nothing is popped.
                    if(getActivity().getSupportFragmentManager().getBackStackEntryCount() >= 1) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
                catch(Exception e) {
                }
                // The arguments carry the helper lists and defaults on to the next screens; EULA
                // is added only when the reply had one, which makes UserMessageScreen show the
                // license first.
                Fragment newFragment = new UserMessageScreen();
                Bundle args = new Bundle();
                args.putString("Message", message);
                args.putStringArrayList("countries", Globals.helperCountries);
                args.putString("default_country", Globals.helperDefaultCountry);
                args.putStringArrayList("timezones", Globals.helperTimeZones);
                args.putString("default_timezone", Globals.helperDefaultTimeZone);
                if(eulaTxt != null) {
                    args.putString("EULA", eulaTxt);
                }
                // NextActivity tells UserMessageScreen where Continue leads: helper setup, or back
                // to the main view.
                if(displayHelpers) {
                    args.putString("NextActivity", "UserHelperNameScreen");
                }
                else {
                    args.putString("NextActivity", "MainActivity");
                }
                newFragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Replaces whatever is in backgroundLL and records the step under the
                // UserMessageScreen back-stack name.
                transaction.replace(R.id.backgroundLL, newFragment);
                transaction.addToBackStack("UserMessageScreen");
                transaction.commit();
            } else {
                // display message
                if(message != null) {
                    // Failure shows the chosen text; a null message, left by a parse error, shows
                    // nothing and leaves the form as it was.
                    Lib.MessageBox(getActivity(), message, null);
                }
            }
        }
    }

    /**
     * On click listener for the forgot button.
     */
    private View.OnClickListener buttonForgotListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // get username
            EditText EditTextUserName = (EditText) parentView.findViewById(R.id.EditTextUserName);
            // Trimmed as in continueOnClick, but may be empty.
            String UserName = EditTextUserName.getText().toString().trim();

            // save entered username
            SharedPreferences.Editor editor = settings.edit();
            // onCreateView prefills this value into the user name field the next time the login
            // view is created.
            editor.putString("UserName", UserName);
            editor.commit();

            // next activity
            Fragment newFragment = new UserForgotLoginScreen();
            // Replaces the login screen in backgroundLL and adds the step to the back stack, so
            // Back returns to the login form.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.backgroundLL, newFragment);
            transaction.addToBackStack("UserForgotLoginScreen");
            transaction.commit();
        }
    };
}
