/*
 * Shows either a server message or, when an EULA argument is present, the license text with an I
 * Agree button, using arguments prepared by UserLoginScreen. Both buttons share one listener.
 * Agreeing pops the top back-stack entry and replaces this screen with a new UserMessageScreen
 * carrying the same arguments minus the EULA, so the message view comes next. Continuing from the
 * message view saves the login values from Globals to preferences, then either returns to the main
 * view through a local broadcast or adds the helper setup view, as NextActivity says.
 */
package com.pridalor.mobiledefense;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pridalor.nm_common_android.ExtFragment;
import com.pridalor.nm_common_android.model.HelperItem;

import java.util.ArrayList;

public class UserMessageScreen extends ExtFragment {
    View parentView;
    /**
     * These defaults apply only until onCreateView copies the arguments.
     */
    String message = "";
    String eulaTxt = null;
    String nextActivity;

    ArrayList<String> countries;
    String defaultCountry;
    ArrayList<String> timeZones;
    String defaultTimeZone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Reset on every view creation so values from a previous view don't carry over when
        // arguments are missing.
        eulaTxt = null;
        parentView = null;
        nextActivity = null;

        countries = new ArrayList<String>();
        defaultCountry = "";
        timeZones = new ArrayList<String>();
        defaultTimeZone = "";

        // set fonts
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "arial.ttf");

        Bundle bundle = this.getArguments();
        if(bundle != null) {
            // Bundle.getString returns null for an absent key, so message and nextActivity can be
            // null here; with no NextActivity, the Continue button does nothing.
            message = bundle.getString("Message");
            nextActivity = bundle.getString("NextActivity");

            // These replace the empty lists set above, and become null if the key is absent.
            countries = bundle.getStringArrayList("countries");
            defaultCountry = bundle.getString("default_country");
            timeZones = bundle.getStringArrayList("timezones");
            defaultTimeZone = bundle.getString("default_timezone");
            eulaTxt = bundle.getString("EULA");
        }

        // The EULA argument picks the layout: the message with Continue, or the license with I
        // Agree.
        if(eulaTxt == null) {
            parentView = inflater.inflate(R.layout.usermessagescreen, container, false);
        }
        else {
            parentView = inflater.inflate(R.layout.userlicensescreen, container, false);
        }

        // create background layout container
        RelativeLayout backgroundLL = (RelativeLayout) parentView.findViewById(R.id.backgroundLL);

        // add header and footer
        Lib.addHeaderFooterAndFooter(getActivity(), backgroundLL, true);

        if(eulaTxt == null) {
            // setup sublayout between the header (id 3323) and footer (id 3324) views
            ScrollView sv = (ScrollView) parentView.findViewById(R.id.ScrollView01);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.BELOW, 3323);
            params.addRule(RelativeLayout.ABOVE, 3324);
            params.setMargins(10, 10, 10, 0);
            sv.setLayoutParams(params);

            // set options for body
            TextView tv = (TextView) parentView.findViewById(R.id.TextView01);
            tv.setTypeface(font, Typeface.NORMAL);
            tv.setTextSize(18.5f);
            tv.setText(message);

            // set options for continue button
            CustomButton btn = (CustomButton) parentView.findViewById(R.id.ButtonContinue);
            btn.setTypeface(font);
            btn.setTextSize(16);
            btn.setOnClickListener(buttonContinueListener);
        }
        else {
            // set font and setup layout
            TextView tv = (TextView) parentView.findViewById(R.id.TextView01);
            tv.setTypeface(font, Typeface.NORMAL);
            tv.setTextSize(18.5f);

            // setup sublayout between the header (id 3323) and footer (id 3324) views
            RelativeLayout rl = (RelativeLayout) parentView.findViewById(R.id.RelativeLayout01);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.BELOW, 3323);
            params.addRule(RelativeLayout.ABOVE, 3324);
            // The bottom margin is 20 here, while the message layout has none, leaving space
            // between the license block and the footer.
            params.setMargins(10, 10, 10, 20);
            rl.setLayoutParams(params);

            // set options for body
            tv = (TextView) parentView.findViewById(R.id.TextViewLicense);
            tv.setTypeface(font, Typeface.NORMAL);
            // License text uses a smaller size of 10 against 18.5 for the body.
            tv.setTextSize(10f);
            tv.setText(eulaTxt);

            // set options for agree button
            CustomButton btn = (CustomButton) parentView.findViewById(R.id.ButtonIAgree);
            btn.setTypeface(font);
            btn.setTextSize(16);
            // Shares the Continue listener, which tells the two cases apart by eulaTxt.
            btn.setOnClickListener(buttonContinueListener);
        }

        return parentView;
    }

    /**
     * On click listener for the continue button and i agree button.
     */
    private View.OnClickListener buttonContinueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Agreeing to the license leads on to the message view instead of finishing the flow.
            if(eulaTxt != null) {
                try {
                    if(getActivity().getSupportFragmentManager().getBackStackEntryCount() >= 1) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
                catch(Exception e) {
                }
                // Same arguments except EULA, so the new instance inflates the message layout.
                Fragment newFragment = new UserMessageScreen();
                Bundle args = new Bundle();
                args.putString("Message", message);
                args.putStringArrayList("countries", countries);
                args.putString("default_country", defaultCountry);
                args.putStringArrayList("timezones", timeZones);
                args.putString("default_timezone", defaultTimeZone);
                args.putString("NextActivity", nextActivity);
                newFragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.backgroundLL, newFragment);
                transaction.addToBackStack("UserMessageScreen");
                transaction.commit();
            }
            else if(nextActivity != null) {
                // get persistent objects
                SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // save user token and member tek objects
                editor.putString("UserToken", Globals.UserToken);
                // The login values held in Globals are saved to preferences only now, after the
                // user continues past the message.
                editor.putString("PridaLorMemberId", Globals.pridaLorMemberId);
                editor.putString("PridaLorSignature", Globals.pridaLorSignature);
                editor.putInt("LimitMenuItems", Globals.limitMenuItems);
                editor.commit();

                // The main route marks the first helper as done and returns to the underlying main
                // view instead of opening a new screen.
                if(nextActivity.equals("MainActivity")) {
                    Globals.hasFirstHelper = true;
                    editor.putBoolean("hasFirstHelper", Globals.hasFirstHelper);
                    editor.commit();

                    try {
                        // Pops the top back-stack entry, if there is one, to take this screen off.
                        if(getActivity().getSupportFragmentManager().getBackStackEntryCount() >= 1) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }
                    catch(Exception e) {
                    }
                    // The bottom menu is shown again only when MainActivity has set the static
                    // view.
                    if(MainActivity.bottomMenuRL != null) {
                        MainActivity.bottomMenuRL.setVisibility(View.VISIBLE);
                    }
                    // Notifies receivers registered locally for the msgMainViewResume action.
                    Intent in = new Intent("msgMainViewResume");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(in);
                }
                else {
                    // set flag
                    Globals.needToPopUserMessageScreen = true;

                    // next activity - display helper page
                    Fragment newFragment = new HelperView(new HelperItem(), null, countries, defaultCountry, timeZones, defaultTimeZone, 1, 1, 1, false);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // Using add rather than replace keeps this screen underneath HelperView; the
                    // needToPopUserMessageScreen flag set above records that it still has to be
                    // removed.
                    transaction.add(R.id.backgroundLL, newFragment);
                    transaction.addToBackStack("HelperView");
                    transaction.commit();
                }
            }
        }
    };
}
