/*
 * A fragment screen for creating or editing one helper contact: first and last name, email,
 * telephone, country, time zone, and the text-message and auto-call toggles. onCreateView builds
 * the toolbar buttons in code, fills the form from the helper passed to the constructor, and wires
 * the touch, focus, keyboard-layout and local-broadcast listeners. Save runs errorsExist, copies
 * the form back into helper and sends it with HelperMessage. The screen closes only when a helper
 * reply with Status 1 arrives through onMsgReceive and handleMsg. The address-book button opens
 * the contacts picker, and onActivityResult then chains the telephone and email choice dialogs.
 * Short-lived flags shared by the touch handlers, and fieldInFocus shared by the keyboard toolbar,
 * are the state that ties the callbacks together.
 */
package com.pridalor.mobiledefense;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pridalor.nm_common_android.ExtFragment;
import com.pridalor.nm_common_android.OnOneClickListener;
import com.pridalor.nm_common_android.model.CmnConstants;
import com.pridalor.nm_common_android.model.HelperItem;
import com.pridalor.nm_common_android.model.message.HelperMessage;
import com.pridalor.nm_common_android.util.CmnLib;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HelperView extends ExtFragment{

    /**
     * Inflated root that onCreateView returns; the keyboard toolbar lookups and the
     * delayed-visibility toggle go through it.
     */
    View parentView;
    /**
     * The record being edited. Its values seed the form, and both saveBtnCB and the contact picker
     * assign into it, so the object passed to the constructor is changed in place.
     */
    HelperItem helper;
    /**
     * Used only by errorsExist to count how many other helpers already have texting or auto-call
     * on; when it is null those two limits are not checked.
     */
    ArrayList<HelperItem> helperList;
    ArrayList<String> countries;
    String defaultCountry;
    ArrayList<String> timeZones;
    String defaultTimeZone;
    /**
     * Caps on how many other helpers may already have texting on (and auto-call, below) before
     * this helper's save is refused.
     */
    int maxTextMessages;
    int maxAutoCalls;
    /**
     * Seconds to keep the whole view hidden before it appears; 0 means slide in at once instead.
     */
    int visibleDelay;
    boolean withCancelBtn;
    RelativeLayout relativeLayoutMiddle;
    Typeface font;
    Typeface fontBlk;
    /**
     * Each of these two flags is set on the first touch event and cleared by a handler one second
     * later, so the several events of one touch trigger the action once.
     */
    boolean saveIsPressed = false;
    boolean addressBookIsPressed = false;
    /**
     * Last keyboard state seen by the layout listener, so the keyboard toolbar is only re-shown
     * when the keyboard first opens or its height changes.
     */
    boolean keyboardIsOpen = false;
    int prevKeyboardHeight = 0;
    int editTextHeight = 0;
    ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * The edit texts in the order the keyboard toolbar's Next button walks through them.
     */
    List<EditText> fields;
    /**
     * Last field that gained focus; null until one does. Losing focus does not clear it.
     */
    EditText fieldInFocus;
    boolean topBackgroundRLCurrentTouch;
    /**
     * Kept as fields so the dialog click listeners can map a row position back to the text that
     * was listed.
     */
    List<String> emailStrings;
    List<String> telephoneStrings;

    /**
     * Request code that onActivityResult matches to recognise the contacts-picker result.
     */
    public static final int PICK_CONTACT = 0;

    /**
     * Only stores its arguments; views are built later in onCreateView. helper must not be null,
     * because its fields are read there directly. countries and timeZones are the lists the two
     * spinners show.
     */
    public HelperView(HelperItem helperArg, ArrayList<HelperItem> helperListArg, ArrayList<String> countriesArg, String defaultCountryArg, ArrayList<String> timeZonesArg, String defaultTimeZoneArg, int maxTextMessagesArg,  int maxAutoCallsArg, int visibleDelayArg, boolean withCancelBtnArg) {
        super();
        helper = helperArg;
        helperList = helperListArg;
        countries = countriesArg;
        defaultCountry = defaultCountryArg;
        timeZones = timeZonesArg;
        defaultTimeZone = defaultTimeZoneArg;
        maxTextMessages = maxTextMessagesArg;
        maxAutoCalls = maxAutoCallsArg;
        visibleDelay = visibleDelayArg;
        withCancelBtn = withCancelBtnArg;
        topBackgroundRLCurrentTouch = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        // Inflate the layout for this fragment
        parentView = inflater.inflate(R.layout.helperview, container, false);
        // Reset because the view hierarchy is rebuilt each time; a field from an earlier view must
        // not be used by Next or Close.
        fieldInFocus = null;
        final LinearLayout backgroundLL   = (LinearLayout) parentView.findViewById(R.id.backgroundLL);
        int width = Lib.getDisplayWidth(getActivity());
        // Set fonts
        font = Typeface.createFromAsset(getActivity().getAssets(), "arial.ttf");
        fontBlk = Typeface.createFromAsset(getActivity().getAssets(), "ariblk.ttf");
        saveIsPressed = false;
        addressBookIsPressed = false;
        // Setting a click listener makes the background clickable, so taps that land on it are
        // consumed here even though the handler does nothing.
        backgroundLL.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        int headerHeight = Lib.getHeaderHeight(getActivity());
        RelativeLayout topBackgroundRL = (RelativeLayout) parentView.findViewById(R.id.topBackgroundRL);
        // The header strip spans the full display width at the height Lib reports for headers.
        LinearLayout.LayoutParams topBackgroundParams = new LinearLayout.LayoutParams(width, headerHeight);
        topBackgroundRL.setLayoutParams(topBackgroundParams);
        topBackgroundRL.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int width = Lib.getDisplayWidth(getActivity());
                // Only an ACTION_DOWN in the right quarter of the header opens the info dialog;
                // with a width of 1080 that means x above 810. The flag blocks a second dialog
                // from another tap within one second. Returning true consumes every header event,
                // including taps elsewhere on it.
                if ((event.getAction() == MotionEvent.ACTION_DOWN) && (event.getX() > (width*0.75)) && (!topBackgroundRLCurrentTouch)) {
                    topBackgroundRLCurrentTouch = true;
                    displayInfoMsg();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            topBackgroundRLCurrentTouch = false;
                        }
                    }, 1000);
                }
                return true;
            }
        });
        // The middle area gets whatever height the header and footer leave, e.g. 1920 - 200 - 150
        // = 1570 px.
        int middleHeight = Lib.getDisplayHeight(getActivity()) - Lib.getHeaderHeight(getActivity()) - Lib.getFooterHeight(getActivity());
        int topToolbarHeight = Lib.getTopToolbarHeight(getActivity());
        relativeLayoutMiddle   = (RelativeLayout) parentView.findViewById(R.id.middleRL);
        LinearLayout.LayoutParams middleParams = (LinearLayout.LayoutParams)relativeLayoutMiddle.getLayoutParams();
        middleParams.height = middleHeight;
        middleParams.width = width;
        middleParams.setMargins(0, 0, 0, 0);
        RelativeLayout relativeLayoutTopToolbar   = new RelativeLayout(getActivity());
        relativeLayoutTopToolbar.setId(3326);
        RelativeLayout.LayoutParams topToolbarParams = new RelativeLayout.LayoutParams(width,topToolbarHeight);
        topToolbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relativeLayoutTopToolbar.setLayoutParams(topToolbarParams);
        View topToolbarBackgroundV = new View(getActivity());
        topToolbarBackgroundV.setBackgroundColor(getResources().getColor(R.color.appDefaultColor));
        topToolbarBackgroundV.setLayoutParams(topToolbarParams);
        // Added before the title and buttons; a RelativeLayout draws later children on top, so
        // this colour strip stays underneath them.
        relativeLayoutMiddle.addView(topToolbarBackgroundV);
        final ScrollView scrollView = (ScrollView)relativeLayoutMiddle.findViewById(R.id.helperSV);
        RelativeLayout.LayoutParams scrollParams = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();
        scrollParams.height = middleHeight;
        scrollParams.width = width;
        // The top margin pushes the form down by the toolbar height so its first row starts below
        // the toolbar strip.
        scrollParams.setMargins(0, topToolbarHeight, 0, 0);
        // Cancel exists only when withCancelBtn is set. Like Save it is 90 dp wide, 10 dp shorter
        // than the toolbar and inset 5 dp, but pinned left instead of right.
        if (withCancelBtn) {
            RelativeLayout relativeLayoutTopToolbarB  = new RelativeLayout(getActivity());
            RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(Lib.convertDpToPixel(getActivity(), 90),topToolbarHeight - Lib.convertDpToPixel(getActivity(), 10));
            cancelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            cancelParams.setMargins(Lib.convertDpToPixel(getActivity(), 5), Lib.convertDpToPixel(getActivity(), 5), 0, 0);
            relativeLayoutTopToolbarB.setLayoutParams(cancelParams);
            Button backB = new Button(getActivity());
            backB.setLayoutParams(cancelParams);
            backB.setGravity(Gravity.CENTER);
            backB.setPadding(0, -2, 0, 0);
            backB.setTypeface(font, Typeface.NORMAL);
            backB.setTextSize(12);
            backB.setTextColor(Color.WHITE);
            backB.setBackgroundResource(R.drawable.button_selector);
            backB.setText(getActivity().getResources().getString(R.string.cancelLbl));
            relativeLayoutMiddle.addView(backB);
            backB.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel always exits with the slide-out animation and sends nothing.
                    backBtnCB(true);
                }
            });
        }
        RelativeLayout relativeLayoutTopToolbarTV  = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams topToolbarTvParams = new RelativeLayout.LayoutParams(width, topToolbarHeight);
        topToolbarTvParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relativeLayoutTopToolbarTV.setLayoutParams(topToolbarTvParams);
        TextView topToolbarTV = new TextView(getActivity());
        topToolbarTV.setGravity(Gravity.CENTER);
        topToolbarTV.setPadding(0, -2, 0, 0);
        topToolbarTV.setTypeface(fontBlk, Typeface.NORMAL);
        topToolbarTV.setTextSize(16);
        topToolbarTV.setText(getActivity().getResources().getString(R.string.myHelperStr));
        topToolbarTV.setTextColor(Color.WHITE);
        topToolbarTV.setBackgroundColor(Color.TRANSPARENT);
        topToolbarTV.setLayoutParams(topToolbarTvParams);
        // The title spans the whole toolbar width, centred, with a transparent background; it is
        // added before Save so the Save button draws above it on the right.
        relativeLayoutMiddle.addView(topToolbarTV);
        RelativeLayout relativeLayoutTopToolbarSaveB  = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams saveParams = new RelativeLayout.LayoutParams(Lib.convertDpToPixel(getActivity(), 90),topToolbarHeight - Lib.convertDpToPixel(getActivity(), 10));
        saveParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        saveParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        saveParams.setMargins(0, Lib.convertDpToPixel(getActivity(), 5), Lib.convertDpToPixel(getActivity(), 5), 0);
        relativeLayoutTopToolbarSaveB.setLayoutParams(saveParams);
        Button saveB   = new Button(getActivity());
        saveB.setLayoutParams(saveParams);
        saveB.setGravity(Gravity.CENTER);
        saveB.setPadding(0, -2, 0, 0);
        saveB.setTypeface(font, Typeface.NORMAL);
        saveB.setTextSize(12);
        saveB.setTextColor(Color.WHITE);
        saveB.setBackgroundResource(R.drawable.button_selector);
        saveB.setText(getActivity().getResources().getString(R.string.saveLbl));
        relativeLayoutMiddle.addView(saveB);
        // Save reacts to touch rather than click, so it fires on the first touch event, usually
        // ACTION_DOWN, rather than on release. The guard ignores the rest of that touch for one
        // second. Returning false leaves the button's own pressed-state handling running.
        saveB.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (!saveIsPressed) {
                    saveBtnCB(true);
                    saveIsPressed = true;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            saveIsPressed = false;
                        }
                    }, 1000);
                }
                return false;
            }
        });
        TextView firstNameTv  = (TextView)relativeLayoutMiddle.findViewById(R.id.firstNameTVId);
        firstNameTv.setTypeface(font, Typeface.NORMAL);
        TextView lastNameTv  = (TextView)relativeLayoutMiddle.findViewById(R.id.lastNameTVId);
        lastNameTv.setTypeface(font, Typeface.NORMAL);
        TextView emailTv  = (TextView)relativeLayoutMiddle.findViewById(R.id.emailTVId);
        emailTv.setTypeface(font, Typeface.NORMAL);
        TextView telephoneTv  = (TextView)relativeLayoutMiddle.findViewById(R.id.telephoneTVId);
        telephoneTv.setTypeface(font, Typeface.NORMAL);
        TextView countryTv  = (TextView)relativeLayoutMiddle.findViewById(R.id.countryTVId);
        countryTv.setTypeface(font, Typeface.NORMAL);
        TextView timeZoneTv  = (TextView)relativeLayoutMiddle.findViewById(R.id.timeZoneTVId);
        timeZoneTv.setTypeface(font, Typeface.NORMAL);
        TextView textMsgTv  = (TextView)relativeLayoutMiddle.findViewById(R.id.textMsgTVId);
        textMsgTv.setTypeface(font, Typeface.NORMAL);
        TextView autoCallTv  = (TextView)relativeLayoutMiddle.findViewById(R.id.autoCallTVId);
        autoCallTv.setTypeface(font, Typeface.NORMAL);

        // The order these are added defines the Next order: first name, last name, email,
        // telephone.
        fields = new ArrayList<EditText>();
        final EditText firstNameEt = (EditText)relativeLayoutMiddle.findViewById(R.id.firstNameETId);
        fields.add(firstNameEt);
        firstNameEt.setText(helper.firstName);
        final EditText lastNameEt = (EditText)relativeLayoutMiddle.findViewById(R.id.lastNameETId);
        fields.add(lastNameEt);
        lastNameEt.setText(helper.lastName);
        final EditText emailEt = (EditText)relativeLayoutMiddle.findViewById(R.id.emailETId);
        fields.add(emailEt);
        emailEt.setText(helper.email);
        final EditText telephoneEt = (EditText)relativeLayoutMiddle.findViewById(R.id.telephoneETId);
        fields.add(telephoneEt);
        telephoneEt.setText(helper.telephone);
        // Every field reports into fieldInFocus when it gains focus, which is how the keyboard
        // toolbar knows where it is.
        for (final EditText etField: fields) {
            etField.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        fieldInFocus = (EditText)v;
                    }
                }
            });
        }
        final Spinner countryS   = (Spinner)relativeLayoutMiddle.findViewById(R.id.countrySId);
        HelperArrayAdapter countryAdapter = new HelperArrayAdapter(getActivity(),R.layout.listhelperspinnertv, countries);
        countryS.setAdapter(countryAdapter);
        int countryIndex;
        // A new helper, with id 0, starts on the default country and an existing one on its stored
        // country. If the value is not in the list, getIndex gives -1, a blank entry is appended
        // and selected, and errorsExist then reports the country as missing.
        if (helper.helperId == 0) {
            countryIndex = CmnLib.getIndex(countries,defaultCountry);
        }
        else {
            countryIndex = CmnLib.getIndex(countries,helper.country);
        }
        if (countryIndex == -1 ) {
            countryAdapter.add("");
            // Pointing at countries.size() - 1 selects the blank entry only when the adapter's add
            // appends to this same countries list.
            countryIndex = countries.size() - 1;
        }
        countryS.setSelection(countryIndex);
        final Spinner timeZoneS   = (Spinner)relativeLayoutMiddle.findViewById(R.id.timeZoneSId);
        HelperArrayAdapter timeZoneAdapter = new HelperArrayAdapter(getActivity(),R.layout.listhelperspinnertv, timeZones);
        timeZoneS.setAdapter(timeZoneAdapter);
        int timeZoneIndex;
        // Same selection rule as for the country: default for a new helper, stored value
        // otherwise, and a blank entry when nothing matches.
        if (helper.helperId == 0) {
            timeZoneIndex = CmnLib.getIndex(timeZones,defaultTimeZone);
        }
        else {
            timeZoneIndex = CmnLib.getIndex(timeZones,helper.timeZone);
        }
        if (timeZoneIndex == -1 ) {
            timeZoneAdapter.add("");
            // Relies on the blank entry having been appended to the timeZones list itself, as for
            // countries.
            timeZoneIndex = timeZones.size() - 1;
        }
        timeZoneS.setSelection(timeZoneIndex);
        ToggleButton textMsg = (ToggleButton)relativeLayoutMiddle.findViewById(R.id.textMsgTBId);
        textMsg.setChecked(helper.sendTextMessage);
        ImageView textMsgIV = (ImageView)relativeLayoutMiddle.findViewById(R.id.textMsgIVId);
        textMsgIV.setImageResource(R.drawable.helper_sms);
        ToggleButton autoCall = (ToggleButton)relativeLayoutMiddle.findViewById(R.id.autoCallTBId);
        autoCall.setChecked(helper.autoCall);
        ImageView autoCallIV = (ImageView)relativeLayoutMiddle.findViewById(R.id.autoCallIVId);
        autoCallIV.setImageResource(R.drawable.helper_telephone);
        // Both keyboard toolbar buttons are optional in the layout, so each is wired only if it is
        // found.
        Button keyboardRightB = (Button)parentView.findViewById(R.id.helperKeyboardToolbarRightEntryB);
        if (keyboardRightB != null) {
            keyboardRightB.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    keyboardToolbarEntryNextCB(v);
                }
            });
        }
        Button keyboardLeftB = (Button)parentView.findViewById(R.id.helperSendkeyboardToolbarLeftEntryB);
        if (keyboardLeftB != null) {
            keyboardLeftB.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    keyboardToolbarEntryCloseCB(v);
                }
            });
        }

        // The address-book button is placed in the first-name row, 140 dp wide, pinned right with
        // a 15 dp right margin.
        RelativeLayout firstNameTVRowRL  = (RelativeLayout)parentView.findViewById(R.id.firstNameTVRowId);
        RelativeLayout relativeLayoutAddressBookB  = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams addressBookParams = new RelativeLayout.LayoutParams(Lib.convertDpToPixel(getActivity(), 140),topToolbarHeight - Lib.convertDpToPixel(getActivity(), 10));
        addressBookParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addressBookParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addressBookParams.setMargins(0, Lib.convertDpToPixel(getActivity(), 5), Lib.convertDpToPixel(getActivity(), 15), 0);
        relativeLayoutAddressBookB.setLayoutParams(addressBookParams);
        Button addressBookB   = new Button(getActivity());
        addressBookB.setLayoutParams(addressBookParams);
        addressBookB.setGravity(Gravity.CENTER);
        addressBookB.setPadding(0, -2, 0, 0);
        addressBookB.setTypeface(font, Typeface.NORMAL);
        addressBookB.setTextSize(12);
        addressBookB.setTextColor(Color.WHITE);
        addressBookB.setBackgroundResource(R.drawable.button_selector_140);
        addressBookB.setText(getActivity().getResources().getString(R.string.addressBookLbl));
        firstNameTVRowRL.addView(addressBookB);
        addressBookB.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The flag is set before the picker is launched, so the remaining events of the
                // same touch do not start a second picker.
                if (!addressBookIsPressed) {
                    addressBookIsPressed = true;
                    addressBookBtnCB();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addressBookIsPressed = false;
                        }
                    }, 1000);
                }
                return false;
            }
        });
        Button addressBookBgB = (Button)parentView.findViewById(R.id.addressBookBgB);
        // A second view from the layout opens the same picker and shares addressBookIsPressed, so
        // touching both within one second starts only one picker.
        addressBookBgB.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (!addressBookIsPressed) {
                    addressBookIsPressed = true;
                    addressBookBtnCB();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addressBookIsPressed = false;
                        }
                    }, 1000);
                }
                return false;
            }
        });
        // The listener is kept in keyboardListener so onDestroyView can pass the same instance
        // when removing it.
        backgroundLL.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The first-name field's height is captured once, at the first layout pass that
                // sees it with a height.
                if (editTextHeight == 0) {
                    final EditText et = (EditText)relativeLayoutMiddle.findViewById(R.id.firstNameETId);
                    editTextHeight = et.getHeight();
                }
                Rect visibleView = new Rect();
                backgroundLL.getWindowVisibleDisplayFrame(visibleView);
                int heightOrig = backgroundLL.getRootView().getHeight();
                // The keyboard height is the part of the root view below the visible frame.
                // Example: root 1920, visible bottom 1100 gives 820, which is above 50, so the
                // keyboard counts as open; a gap of 50 px or less counts as closed.
                int keyboardHeight = heightOrig - visibleView.bottom;
                if ((keyboardHeight > 50) && (keyboardHeight < heightOrig)) {
                    // Keyboard should be open
                    if ((!keyboardIsOpen) || (prevKeyboardHeight != keyboardHeight)) {
                        // Must be initial open or height changed, so handle it
                        RelativeLayout rl = (RelativeLayout)parentView.findViewById(R.id.helperKeyboardToolbarEntryRL);
                        if (rl != null) {
                            rl.setVisibility(View.VISIBLE);
                        }
                        MainActivity.copyRightTV.setVisibility(View.INVISIBLE);
                        keyboardIsOpen = true;
                        prevKeyboardHeight = keyboardHeight;
                    }
                }
                else if (keyboardIsOpen) {
                    RelativeLayout rl = (RelativeLayout)parentView.findViewById(R.id.helperKeyboardToolbarEntryRL);
                    if (rl != null) {
                        rl.setVisibility(View.INVISIBLE);
                    }
                    MainActivity.copyRightTV.setVisibility(View.VISIBLE);
                    keyboardIsOpen = false;
                }
            }
        });
        // Listen for messages
        IntentFilter receiveFilter = new IntentFilter("messageReceiveIntent");
        // All three receivers are registered here and unregistered in onDestroyView. Only
        // onMsgReceive acts on its messages; the progress and error receivers ignore theirs.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMsgReceive, receiveFilter);
        IntentFilter progressFilter = new IntentFilter("messageProgressIntent");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMsgProgress, progressFilter);
        IntentFilter errorFilter = new IntentFilter("messageErrorIntent");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMsgError, errorFilter);

        // Animation
        if (visibleDelay == 0) {
            TranslateAnimation anim = new TranslateAnimation(width, 0, 0, 0);
            anim.setDuration(500);
            relativeLayoutMiddle.startAnimation(anim);
        } else {
            parentView.setVisibility(View.INVISIBLE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    parentView.setVisibility(View.VISIBLE);
                }
            }, (visibleDelay*1000));
        }

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The info dialog is shown on resume only while Globals.firstMyHelper is set; the activity
        // is then handed to Globals.setFirstMyHelper.
        if (Globals.firstMyHelper) {
            displayInfoMsg();
            Globals.setFirstMyHelper(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the registrations in onCreateView; the keyboard listener sits on the
        // window, so it goes with the view.
        parentView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
        // Each receiver registered in onCreateView is unregistered here, so broadcasts stop
        // reaching a fragment whose views are gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgReceive);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgProgress);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgError);
    }

    /**
     * With animation the middle area slides out to the right over 500 ms and the fragment is
     * popped when the animation ends. Without it, the pop is immediate, which is the path
     * handleMsg takes after a successful reply.
     */
    public void backBtnCB(Boolean animation) {
        int width = Lib.getDisplayWidth(getActivity());
        if (animation) {
            TranslateAnimation anim = new TranslateAnimation(0, width, 0, 0);
            anim.setDuration(500);
            relativeLayoutMiddle.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation arg0) { }
                @Override public void onAnimationRepeat(Animation arg0) {  }
                @Override public void onAnimationEnd(Animation arg0) {
                    popView();
                }
            });
        } else {
            popView();
        }
    }

    public void saveBtnCB(Boolean animation) {
        // Nothing is read or sent unless validation passes; errorsExist shows its own dialog when
        // it fails.
        if (!errorsExist()) {
            EditText firstNameEt = (EditText) relativeLayoutMiddle.findViewById(R.id.firstNameETId);
            helper.firstName = firstNameEt.getText().toString();
            EditText lastNameEt = (EditText) relativeLayoutMiddle.findViewById(R.id.lastNameETId);
            helper.lastName = lastNameEt.getText().toString();
            EditText emailEt = (EditText) relativeLayoutMiddle.findViewById(R.id.emailETId);
            helper.email = emailEt.getText().toString();
            EditText telephoneEt = (EditText) relativeLayoutMiddle.findViewById(R.id.telephoneETId);
            helper.telephone = telephoneEt.getText().toString();
            // Get the selected country
            Spinner countrySpinner = (Spinner) relativeLayoutMiddle.findViewById(R.id.countrySId);
            // The spinner text is copied as-is. A blank selection never gets here, because
            // errorsExist rejects an empty country or time zone.
            helper.country = countrySpinner.getSelectedItem().toString();
            // Get the selected time zone
            Spinner timeZoneSpinner = (Spinner) relativeLayoutMiddle.findViewById(R.id.timeZoneSId);
            helper.timeZone = timeZoneSpinner.getSelectedItem().toString();
            // Send text message
            ToggleButton textMsgTb = (ToggleButton) relativeLayoutMiddle.findViewById(R.id.textMsgTBId);
            helper.sendTextMessage = textMsgTb.isChecked();
            // Auto call
            ToggleButton autoCallTb = (ToggleButton) relativeLayoutMiddle.findViewById(R.id.autoCallTBId);
            helper.autoCall = autoCallTb.isChecked();
            // Save and send
            HelperMessage.send(getActivity(), helper);
            // The flag is set and persisted as soon as the send is issued; handleMsg sets and
            // persists it again on success.
            Globals.hasFirstHelper = true;
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
            editor.putBoolean("hasFirstHelper", Globals.hasFirstHelper);
            editor.commit();
        }
    }

    void addressBookBtnCB() {
        // The contacts picker returns to onActivityResult with request code PICK_CONTACT.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT);
    }
        /**
     * This method will self process the result we get from an activity we called
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        super.onActivityResult(reqCode, resultCode, data);

        // Only PICK_CONTACT is handled. Other request codes, and a cancelled pick, leave the form
        // untouched.
        switch (reqCode) {

            case PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK) {

                    // null it out first so if we don't find it, it is properly set to no telephone number
                    EditText et = (EditText) relativeLayoutMiddle.findViewById(R.id.telephoneETId);
                    et.setText("");
                    // Clear the email field as well
                    et = (EditText) relativeLayoutMiddle.findViewById(R.id.emailETId);
                    et.setText("");
                    // Get the main data from the contact
                    Person person = Lib.getPersonFromIntent(data, getActivity());
                    // If we have numbers we need to pick one or none ... if no numbers try to get an email
                    if (person.telephones.size() > 0) {
                        showTelephonesDialog(person);
                    } else {
                        if (person.eMails.size() > 0) {
                            showEmailsDialog(person);
                        }
                    }
                    // Set first name field
                    et = (EditText) relativeLayoutMiddle.findViewById(R.id.firstNameETId);
                    String firstName = person.getFirstName();
                    if (firstName != null) {
                        et.setText(firstName);
                        // The name goes into helper as well as the field. saveBtnCB later
                        // overwrites it from the field anyway, so a cancelled save still leaves
                        // this change in helper.
                        helper.firstName = firstName;
                    } else {
                        // A missing name blanks the field but leaves the previous value in helper.
                        et.setText("");
                    }
                    // Set last name field
                    et = (EditText) relativeLayoutMiddle.findViewById(R.id.lastNameETId);
                    String lastName = person.getLastName();
                    if (lastName != null) {
                        et.setText(lastName);
                        helper.lastName = lastName;
                    } else {
                        et.setText("");
                    }
                }
            break;
        }
    }

    void showTelephonesDialog(final Person person) {
        telephoneStrings = new ArrayList<String>();
        for (Telephone telephone: person.telephones) {
            // Each row reads as "description number"; the click listener recovers the number by
            // cutting at the last space.
            telephoneStrings.add(telephone.description + " " + telephone.number );
        }
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Relies on Lib.ShowListDialog storing its dialog in the list's tag; the dialog is
                // dismissed before the field is filled.
                Dialog d = (Dialog)parent.getTag();
                d.dismiss();
                EditText et = (EditText)relativeLayoutMiddle.findViewById(R.id.telephoneETId);
                String phoneWithDesc = telephoneStrings.get(position);
                // Everything up to and including the last space is dropped; the number has no
                // spaces, so "Work Fax 5551234" becomes "5551234".
                String phoneWithOutDesc = phoneWithDesc.substring(phoneWithDesc.lastIndexOf(" ")+1);
                et.setText(phoneWithOutDesc);
                // If we have emails we pick one ... else nothing
                if (person.eMails.size() > 0) {
                    showEmailsDialog(person);
                }
            }
        };
        Lib.ShowListDialog(getActivity(), getString(R.string.dialogChooseTelephoneLbl), telephoneStrings, onItemClickListener);
    }

    void showEmailsDialog(Person person) {
        emailStrings = new ArrayList<String>();
        for (String eMail: person.eMails) {
            // The emails are copied into emailStrings so the listener can look up the picked row
            // by position.
            emailStrings.add(eMail);
        }
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Dialog d = (Dialog)parent.getTag();
                d.dismiss();
                EditText et = (EditText)relativeLayoutMiddle.findViewById(R.id.emailETId);
                // The chosen address replaces whatever the email field held, which
                // onActivityResult has already cleared.
                et.setText(emailStrings.get(position));
            }
        };
        Lib.ShowListDialog(getActivity(), getString(R.string.dialogChooseEmailLbl), emailStrings, onItemClickListener);
    }

    /**
     * Pops one back-stack entry, and a second one when Globals.needToPopUserMessageScreen is set,
     * clearing that flag first. Each pop needs at least one entry on the stack, and any exception
     * from either pop is caught, so the second check still runs.
     */
    void popView() {
        try {
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() >= 1 ) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
        catch (Exception e) {

        }
        if (Globals.needToPopUserMessageScreen) {
            Globals.needToPopUserMessageScreen = false;
            try {
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() >= 1) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * Checks every rule and builds one combined message rather than stopping at the first problem,
     * then shows a single alert and returns true if any rule failed. Names and email are always
     * required; the telephone is required only when texting or auto-call is on.
     */
    Boolean errorsExist() {
        Boolean retValue = false;
        String errorStr = "";
        EditText et = (EditText) relativeLayoutMiddle.findViewById(R.id.firstNameETId);
        if (et.getText().length() == 0) {
            errorStr = errorStr + getString(R.string.FieldTitleHelperFirstName)+ " " + getString(R.string.isRequiredLbl) + " ";
            retValue = true;
        }
        EditText et1 = (EditText) relativeLayoutMiddle.findViewById(R.id.lastNameETId);
        if (et1.getText().length() == 0) {
            errorStr = errorStr + getString(R.string.FieldTitleHelperLastName)+ " " + getString(R.string.isRequiredLbl) + " ";
            retValue = true;
        }
        EditText et2 = (EditText) relativeLayoutMiddle.findViewById(R.id.emailETId);
        if (et2.getText().length() == 0) {
            errorStr = errorStr + getString(R.string.FieldTitleHelperEmail)+ " " + getString(R.string.isRequiredLbl) + " ";
            retValue = true;
        }
        ToggleButton textMsgTb = (ToggleButton)relativeLayoutMiddle.findViewById(R.id.textMsgTBId);
        ToggleButton autoCallTb = (ToggleButton)relativeLayoutMiddle.findViewById(R.id.autoCallTBId);
        EditText telephoneEt = (EditText) relativeLayoutMiddle.findViewById(R.id.telephoneETId);
        if (textMsgTb.isChecked() || autoCallTb.isChecked()) {
            if (telephoneEt.getText().length() == 0) {
                errorStr = errorStr + getString(R.string.FieldTitleHelperTelephone)+ " " + getString(R.string.isRequiredLbl) + " ";
                retValue = true;
            }
        }
        Spinner countrySpinner   = (Spinner)relativeLayoutMiddle.findViewById(R.id.countrySId);
        // The blank entry added in onCreateView fails this check, so an unmatched stored country
        // must be re-chosen before saving.
        if (countrySpinner.getSelectedItem().toString().length() == 0) {
            errorStr = errorStr + getString(R.string.FieldTitleHelperCountry)+ " " + getString(R.string.isRequiredLbl) + " ";
            retValue = true;
        }
        Spinner timeZoneSpinner   = (Spinner)relativeLayoutMiddle.findViewById(R.id.timeZoneSId);
        if (timeZoneSpinner.getSelectedItem().toString().length() == 0) {
            errorStr = errorStr + getString(R.string.FieldTitleHelperTimeZone)+ " " + getString(R.string.isRequiredLbl) + " ";
            retValue = true;
        }
        // Counts other helpers that already have texting on. Example: maxTextMessages is 2 and
        // helpers A and B both text; when B brings the count to 2, the error names "A, B" through
        // formatToCommaString and the loop stops.
        if (textMsgTb.isChecked()) {
            int sendTextMessageCount = 0;
            ArrayList<String> names = new ArrayList<String>();
            if (helperList != null) {
                for (HelperItem helperItem : helperList) {
                    // The helper being edited is skipped by matching helperId, so re-saving an
                    // existing helper does not count its own stored flag against the limit.
                    if (helperItem.helperId != helper.helperId) {
                        if (helperItem.sendTextMessage) {
                            sendTextMessageCount++;
                            names.add(helperItem.firstName + " " + helperItem.lastName);
                            if (sendTextMessageCount == maxTextMessages) {
                                String commaStrsNames = CmnLib.formatToCommaString(names);
                                errorStr = errorStr + getString(R.string.FieldTitleHelperTextMsgs) + " are only allowed for up to " + maxTextMessages + " Helpers. You must remove the " + getString(R.string.FieldTitleHelperTextMsg) + " from Helper " + commaStrsNames + ". ";
                                retValue = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Same limit rule as texting, applied to auto-call with maxAutoCalls.
        if (autoCallTb.isChecked()) {
            int autoCallCount = 0;
            ArrayList<String> names = new ArrayList<String>();
            if (helperList != null) {
                for (HelperItem helperItem : helperList) {
                    if (helperItem.helperId != helper.helperId) {
                        if (helperItem.autoCall) {
                            autoCallCount++;
                            names.add(helperItem.firstName + " " + helperItem.lastName);
                            if (autoCallCount == maxAutoCalls) {
                                String commaStrsNames = CmnLib.formatToCommaString(names);
                                errorStr = errorStr + getString(R.string.FieldTitleHelperAutoCalls) + " are only allowed for up to " + maxAutoCalls + " Helpers. You must remove the " + getString(R.string.FieldTitleHelperAutoCall) + " from Helper " + commaStrsNames + ". ";
                                retValue = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (retValue) {
            // The alert has an empty title; the accumulated messages, each ending in a space, form
            // the body.
            CmnLib.ShowSimpleAlertDialog(getActivity(), "", errorStr, getString(R.string.okLbl));
        }
        return retValue;
    }

    /**
     * Hides the soft keyboard using the window token of the last focused field. Nothing happens if
     * no field has focused yet or that field has no window token.
     */
    public void keyboardToolbarEntryCloseCB(View view) {
        if (fieldInFocus != null) {
            InputMethodManager imm =  (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                if (fieldInFocus.getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(fieldInFocus.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Moves focus to the field after fieldInFocus in the fields list. From the telephone field,
     * index 3 of 4, there is no next field, so the keyboard is closed instead. If fieldInFocus is
     * null or not in the list, nothing happens.
     */
    public void keyboardToolbarEntryNextCB(View view) {
        int index = 0;
        for (EditText et: fields) {
            if (et == fieldInFocus) {
                if (index+1 < fields.size()) {
                    EditText newEt = fields.get(index+1);
                    newEt.requestFocus();
                }
                else {
                    // Done
                    keyboardToolbarEntryCloseCB(null);
                }
                break;
            }
            index++;
        }
    }

    /**
     * Shows the title and text held in Globals in a left-justified alert; used on the first resume
     * and by taps on the right side of the header.
     */
    void displayInfoMsg() {
        CmnLib.ShowSimpleLeftJustifyAlertDialog(getActivity(), Globals.firstTimeHelperTitleMsg, Globals.firstTimeHelperMsg);
    }

    private BroadcastReceiver onMsgReceive = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which matches no case, so such broadcasts are ignored.
            int msgType = intent.getIntExtra("msgType", -1);
            switch (msgType) {
            case CmnConstants.MobileShieldMsgTypeHelper:
                try {
                    // The progress indicator is removed before parsing, so it goes away even when
                    // msgMsg is absent or the JSON parse throws; any such exception is swallowed.
                    CmnLib.RemoveProgress();
                    String jsonStr = intent.getStringExtra("msgMsg");
                    if (jsonStr != null) {
                        // Convert the string to an object
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        handleMsg(msgType, jsonObj);
                    }
                } catch (Exception e) {
                }
                break;
            }
        }
    };

    /**
     * Registered and unregistered with the others, but progress broadcasts cause no change here.
     */
    private BroadcastReceiver onMsgProgress = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Error broadcasts are likewise received and ignored; failures reach the user only through a
     * Status other than 1 in handleMsg.
     */
    private BroadcastReceiver onMsgError = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Interprets a reply object: a missing or non-integer Status gives a generic network error; a
     * Status other than 1 shows the reply's Text, or the generic message if there is none; Status
     * 1 for a helper message saves the flag, closes the screen and shows Text.
     */
    private void handleMsg(int msgType,JSONObject responseObj) {
        if (responseObj != null) {
            int status;
            String text = null;
            try {
                status = responseObj.getInt("Status");
            } catch (JSONException e) {
                CmnLib.ShowSimpleAlertDialog(getActivity(), getActivity().getString(R.string.networkErrorMsgTitle), getActivity().getString(R.string.networkErrorMsg), getActivity().getString(R.string.okLbl));
                return;
            }
            try {
                // Text is optional; when it is absent it stays null and the status branch decides
                // what to show.
                text = responseObj.getString("Text");
            } catch (JSONException e) {
                // Do nothing ... since we will deal with it depending on status
            }
            if (status != 1) {
                // Failed - display the error
                String msgStr;
                if (text != null) {
                    msgStr = text;
                } else {
                    msgStr = getActivity().getString(R.string.networkErrorMsg);
                }
                CmnLib.ShowSimpleAlertDialog(getActivity(), getActivity().getString(R.string.networkErrorMsgTitle), msgStr, getActivity().getString(R.string.okLbl));
            } else {
                switch (msgType) {
                    case CmnConstants.MobileShieldMsgTypeHelper:
                        // On success the flag is persisted, the screen is popped without
                        // animation, and the server's Text is shown in an untitled alert.
                        Globals.hasFirstHelper = true;
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("hasFirstHelper", Globals.hasFirstHelper);
                        editor.commit();
                        backBtnCB(false);
                        CmnLib.ShowSimpleAlertDialog(getActivity(), "", text, getActivity().getString(R.string.okLbl));
                        break;
                }
            }
        }
    }

}
