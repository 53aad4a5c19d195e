/*
 * A list screen for the user's helpers, built as a list fragment whose header, toolbar and footer
 * are made in code around a layout file. onResume asks for the list with HelperListMessage, and
 * the reply arrives as a local broadcast that onMsgReceive passes to handleMsg. handleMsg rebuilds
 * helperList, pads it with empty helpers up to maxHelpers and refreshes the adapter. A row tap
 * opens HelperView on top of this screen with the lookup data from the last reply. A long press
 * asks for confirmation, deletes the helper locally and sends HelperDeleteMessage. The three
 * receivers are registered in onCreateView and unregistered in onDestroyView, so they live only as
 * long as the view.
 */
package com.pridalor.mobiledefense;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridalor.nm_common_android.ExtListFragment;
import com.pridalor.nm_common_android.OnOneTouchListener;
import com.pridalor.nm_common_android.model.CmnConstants;
import com.pridalor.nm_common_android.model.HelperItem;
import com.pridalor.nm_common_android.model.HelperItemComparator;
import com.pridalor.nm_common_android.model.message.HelperDeleteMessage;
import com.pridalor.nm_common_android.model.message.HelperListMessage;
import com.pridalor.nm_common_android.util.CmnLib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelperListView extends ExtListFragment {

    /**
     * Root view inflated in onCreateView and returned to the fragment manager.
     */
    View parentView;
    Typeface font, fontBlk;
    ImageView topInfoIV;
    RelativeLayout relativeLayoutMiddle;

    /**
     * Backing data for the list, shared by reference with HelperListAdapter through this fragment
     * and with every HelperView opened from a row. handleMsg and the delete dialog edit it in
     * place, so its list object never changes.
     */
    public ArrayList<HelperItem> helperList = new ArrayList <HelperItem>();
    /**
     * Lookup arrays from the last list reply. They are null until that reply arrives, and
     * CmnLib.convert turns them into the form HelperView receives.
     */
    JSONArray timeZones, countries;
    String defaultTimeZone, defaultCountry;
    /**
     * Limits from the list reply. While maxHelpers is 0, the padding loops add no empty rows.
     */
    int maxHelpers, maxTextMessages, maxAutoCalls;
    /**
     * Stays true only until the first view is built, so the slide-in plays once per fragment
     * instance and not when the view is rebuilt on return from the back stack.
     */
    boolean firstOnCreateView = true;
    /**
     * Tap debounce flag, set when a row opens HelperView and cleared one second later.
     */
    boolean rowIsSelected = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.helperlistview, container, false);

        font = Typeface.createFromAsset(getActivity().getAssets(), "arial.ttf");
        fontBlk = Typeface.createFromAsset(getActivity().getAssets(), "ariblk.ttf");

        RelativeLayout backgroundLL = (RelativeLayout)parentView.findViewById(R.id.backgroundLL);

        int width = Lib.getDisplayWidth(getActivity());
        int height;

        // Clears data left from a previous view so nothing stale reaches HelperView before the
        // list request sent in onResume gets its reply.
        timeZones = null;
        defaultTimeZone = null;
        countries = null;
        defaultCountry = null;
        maxHelpers = 0;
        maxTextMessages = 0;
        maxAutoCalls = 0;
        rowIsSelected = false;

        // Swallow clicks so they don't reach views underneath
        backgroundLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // Top header
        height = Lib.getHeaderHeight(getActivity());
        RelativeLayout relativeLayoutTop;
        ImageView topBackgroundIV;
        relativeLayoutTop = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relativeLayoutTop.setLayoutParams(params);
        topBackgroundIV = new ImageView(getActivity());
        topBackgroundIV.setScaleType(ScaleType.FIT_XY);
        topBackgroundIV.setImageResource(R.drawable.background_top);
        topBackgroundIV.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        topBackgroundIV.setId(3325);
        relativeLayoutTop.addView(topBackgroundIV);
        backgroundLL.addView(relativeLayoutTop);

        // Info button
        topInfoIV = new ImageView(getActivity());
        topInfoIV.setScaleType(ScaleType.FIT_XY);
        topInfoIV.setImageResource(R.drawable.app_button_info);
        // The info button is a square 40% of the header height, centred vertically by the top
        // margin. With a 100 px header it is 40 px, with a top margin of 50 - 20 = 30 px and a 5
        // dp right margin.
        int btnHeight = (int) (height - height * 0.6d);
        int btnWidth = btnHeight;
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params1.setMargins(0, height / 2 - btnHeight / 2, Lib.convertDpToPixel(getActivity(), 5), 0);
        topInfoIV.setLayoutParams(params1);
        relativeLayoutTop.addView(topInfoIV);

        topInfoIV.setOnTouchListener(new OnOneTouchListener() {
            @Override
            public boolean onOneTouchUp(View v, MotionEvent event) {
                displayInfoMsg();
                return true;
            }

            @Override
            public boolean onOneTouchDown(View v, MotionEvent event) {
                return true;
            }
        });

        // Middle background
        width = Lib.getDisplayWidth(getActivity());
        // The middle area fills whatever the header, footer and status bar leave. For example, a
        // 1920 px display with a 150 px header, 120 px footer and 75 px status bar gives 1575 px.
        height = Lib.getDisplayHeight(getActivity()) - Lib.getHeaderHeight(getActivity()) - Lib.getFooterHeight(this.getActivity()) - CmnLib.getStatusBarHeight(getActivity());
        relativeLayoutMiddle = (RelativeLayout)parentView.findViewById(R.id.middleRL);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) relativeLayoutMiddle.getLayoutParams();
        params2.height = height;
        params2.width = width;
        // A top margin equal to the header height puts the middle area directly under the header.
        params2.setMargins(0, Lib.getHeaderHeight(getActivity()), 0, 0);

        // Middle Top toolbar
        RelativeLayout relativeLayoutTopToolbar, relativeLayoutTopToolbarB;
        View topToolbarBackgroundV;
        width = Lib.getDisplayWidth(getActivity());
        height = Lib.getTopToolbarHeight(getActivity());
        relativeLayoutTopToolbar = new RelativeLayout(getActivity());
        relativeLayoutTopToolbar.setId(3326);
        params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relativeLayoutTopToolbar.setLayoutParams(params);
        topToolbarBackgroundV = new View(getActivity());
        topToolbarBackgroundV.setBackgroundColor(getResources().getColor(R.color.appDefaultColor));
        topToolbarBackgroundV.setLayoutParams(params);
        relativeLayoutMiddle.addView(topToolbarBackgroundV);

        // Back button
        relativeLayoutTopToolbarB = new RelativeLayout(getActivity());
        // The back button is 90 dp wide and 10 dp shorter than the toolbar. With 5 dp top and left
        // margins it is centred vertically in the toolbar.
        params = new RelativeLayout.LayoutParams(Lib.convertDpToPixel(getActivity(), 90), height - Lib.convertDpToPixel(getActivity(), 10));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.setMargins(Lib.convertDpToPixel(getActivity(), 5), Lib.convertDpToPixel(getActivity(), 5), 0, 0);
        relativeLayoutTopToolbarB.setLayoutParams(params);
        Button backB = new Button(getActivity());
        backB.setLayoutParams(params);
        backB.setGravity(Gravity.CENTER);
        backB.setPadding(0, -2, 0, 0);
        backB.setTypeface(font, Typeface.NORMAL);
        backB.setTextSize(12.0f); // sp
        backB.setTextColor(Color.WHITE);
        backB.setBackgroundResource(R.drawable.button_selector);
        backB.setText(getActivity().getResources().getString(R.string.homeStr));
        relativeLayoutMiddle.addView(backB);
        backB.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true makes the screen slide out before it is popped.
                backBtnCB(true);
            }});

        RelativeLayout relativeLayoutTopToolbarTV;
        TextView topToolbarTV;
        relativeLayoutTopToolbarTV = new RelativeLayout(getActivity());
        // The title spans the full toolbar width and height, so its centred gravity places the
        // text in the middle of the toolbar.
        params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relativeLayoutTopToolbarTV.setLayoutParams(params);
        topToolbarTV = new TextView(getActivity());
        topToolbarTV.setGravity(Gravity.CENTER);
        topToolbarTV.setPadding(0, -2, 0, 0);
        topToolbarTV.setTypeface(fontBlk, Typeface.NORMAL);
        topToolbarTV.setTextSize(16.0f); // sp
        topToolbarTV.setText(getActivity().getResources().getString(R.string.myHelpersStr));
        topToolbarTV.setTextColor(Color.WHITE);
        topToolbarTV.setBackgroundColor(Color.TRANSPARENT);
        topToolbarTV.setLayoutParams(params);
        relativeLayoutMiddle.addView(topToolbarTV);

        // Bottom footer
        height = Lib.getFooterHeight(getActivity());
        RelativeLayout relativeLayoutBottom;
        ImageView bottomBackgroundIV;
        relativeLayoutBottom = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(width, height);
        params6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayoutBottom.setLayoutParams(params6);
        bottomBackgroundIV = new ImageView(getActivity());
        bottomBackgroundIV.setScaleType(ScaleType.FIT_XY);
        bottomBackgroundIV.setImageResource(R.drawable.background_bottom);
        bottomBackgroundIV.setLayoutParams(params6);
        backgroundLL.addView(bottomBackgroundIV);

        Lib.addHeaderFooterAndFooter(getActivity(), backgroundLL, true);
        setHasOptionsMenu(true);

        // Register message event receivers
        IntentFilter iff = new IntentFilter("messageReceiveIntent");
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(onMsgReceive, iff);
        IntentFilter iff1 = new IntentFilter("messageProgressIntent");
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(onMsgProgress, iff1);
        IntentFilter iff2 = new IntentFilter("messageErrorIntent");
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(onMsgError, iff2);

        // The middle area slides in from the right edge, from x = width to 0, over 500 ms.
        if (firstOnCreateView) {
            TranslateAnimation anim = new TranslateAnimation(width, 0, 0, 0);
            anim.setDuration(500);
            relativeLayoutMiddle.startAnimation(anim);
            firstOnCreateView = false;
        }

        return parentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Below header
        RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) this.getListView().getLayoutParams();
        params5.setMargins(0, Lib.getTopToolbarHeight(getActivity()), 0, 0);
        // Listener to handle user selecting a row
        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Add user clicks for rows
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                HelperItem helper;

                // Taps are ignored while a HelperView was opened within the last second, so quick
                // repeated taps cannot stack several editors.
                if (!rowIsSelected) {
                    helper = new HelperItem();
                    // The row is matched by the helper's sequence, not by its index in helperList.
                    // If no helper has that sequence, a new empty HelperItem is opened instead,
                    // carrying the tapped position as its sequence.
                    for (HelperItem h : helperList) {
                        if (h.sequence == position) {
                            helper = h;
                            break;
                        }
                    }
                    helper.sequence = position;

                    // HelperView receives the live helperList and the lookup arrays from the last
                    // list reply, which are null if no reply has arrived yet.
                    Fragment newFragment = new HelperView(helper, helperList, CmnLib.convert(countries), defaultCountry, CmnLib.convert(timeZones), defaultTimeZone, maxTextMessages, maxAutoCalls, 0, true);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                            .beginTransaction();
                    // The editor is added over backgroundLL rather than replacing this fragment,
                    // so this screen stays underneath. The back stack entry lets the back action
                    // remove the editor.
                    transaction.add(R.id.backgroundLL, newFragment);
                    transaction.addToBackStack("HelperView");
                    transaction.commit();

                    // Ignore further row clicks for a second
                    rowIsSelected = true;
                    // The Handler is created on the UI thread, so the reset runs there 1000 ms
                    // later.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            rowIsSelected = false;
                        }
                    }, 1000);
                }
            }
        });

        // Handle long clicks for rows
        this.getListView().setLongClickable(true);
        this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long row) {
                // As with taps, the long-pressed item is found by matching its sequence against
                // the position among the adapter's items.
                ArrayAdapter<HelperItem> adapter = (ArrayAdapter<HelperItem>) parent.getAdapter();
                HelperItem helperInIterator = null;
                for(int i = 0; i < adapter.getCount(); i++) {
                    helperInIterator = adapter.getItem(i);
                    if (helperInIterator.sequence == position)
                        break;
                }
                final HelperItem helperItem = helperInIterator;

                OnClickListener positiveClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            // Delete selected row
                            helperList.remove(helperItem);
                            Iterator <HelperItem> itr = helperList.iterator();
                            while (itr.hasNext()) {
                                HelperItem helperListItem = itr.next();
                                if (helperListItem.helperId == 0)
                                    itr.remove();
                            }
                            Collections.sort(helperList, new HelperItemComparator());
                            while (helperList.size() < maxHelpers) {
                                HelperItem helperListItem = new HelperItem();
                                helperList.add(helperListItem);
                            }
                            ArrayAdapter <HelperItem>adapter = (ArrayAdapter <HelperItem>) getListAdapter();
                            if (adapter == null) {
                                adapter = new HelperListAdapter(getActivity(), HelperListView.this);
                                setListAdapter (adapter);
                            }
                            adapter.notifyDataSetChanged();
                            // The server is told after the local change. Its delete reply then
                            // finds no helper with that id in handleMsg, so the list is not
                            // changed a second time.
                            HelperDeleteMessage.send(getActivity(), helperItem.helperId);
                            // The tag of the clicked dialog button holds the Dialog to close.
                            Dialog dialog = (Dialog)v.getTag();
                            dialog.cancel();
                    }
                };

                // Confirmation is shown only for helpers whose first and last names are both
                // non-blank, so empty rows cannot be deleted. Returning true in every case
                // consumes the long press, so no normal tap follows it.
                if (helperItem.firstName.trim().length() != 0 && helperItem.lastName.trim().length() != 0) {
                    String msg = getString(R.string.areYouSureDeleteLbl) + " " + "\"" + helperItem.firstName + " " + helperItem.lastName + "\"?";
                    CmnLib.ShowAlertDialog(getActivity(), getString(R.string.deleteHelperTitleLbl), msg, getString(R.string.yesLbl), getString(R.string.noLbl), positiveClickListener, null);
                }
                return true;
            }
        });

        this.getListView().setItemsCanFocus(true);
    }

    // On resume
    @Override
    public void onResume() {
        super.onResume();

        // Every resume asks for the full list again. The reply arrives asynchronously through
        // onMsgReceive, and handleMsg rebuilds the rows from it.
        HelperListMessage.send(getActivity());
        // The info dialog is shown while Globals.firstMyHelpers is set, and then
        // Globals.setFirstMyHelpers is called with the activity.
        if (Globals.firstMyHelpers) {
            displayInfoMsg();
            Globals.setFirstMyHelpers(getActivity());
        }
    }


    @Override
    public void onDestroyView () {
        super.onDestroyView();
        // Removes the registrations made in onCreateView. Without this, a rebuilt view would
        // register again and each reply would be handled twice.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgReceive);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgProgress);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgError);
    }


    // Handler for Back button. Pops this view off the back stack
    public void backBtnCB(Boolean animation) {

        int width = Lib.getDisplayWidth(getActivity());
        // With animation, the middle area slides from 0 to the full width over 500 ms and is
        // popped when the animation ends. Without it, the pop happens at once.
        if (animation) {
            TranslateAnimation anim = new TranslateAnimation(0, width, 0, 0);
            anim.setDuration(500);
            relativeLayoutMiddle.startAnimation(anim);
            anim.setAnimationListener(new AnimationListener() {
                public void onAnimationEnd(Animation arg0) {
                    popView();
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationStart(Animation arg0) {
                }
            });
        } else {
            popView();
        }
    }

    void popView() {
        try {
            // The pop happens only when the back stack has at least one entry. Any exception from
            // the pop is caught and ignored.
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() >= 1)
                getActivity().getSupportFragmentManager().popBackStack();
        } catch (Exception e) {
        }
    }


    void displayInfoMsg() {
        CmnLib.ShowSimpleLeftJustifyAlertDialog(this.getActivity(), Globals.firstTimeMyHelpersTitleMsg, Globals.firstTimeMyHelpersMsg);
    }


    // Handler for server messages
    private BroadcastReceiver onMsgReceive = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing msgType gives -1, which matches none of the three accepted types, so the
            // intent is ignored.
            int msgType = intent.getIntExtra("msgType", -1);

            if (msgType == CmnConstants.MobileShieldMsgTypeHelperList ||
                    msgType == CmnConstants.MobileShieldMsgTypeHelperDelete ||
                    msgType == CmnConstants.MobileShieldMsgTypeHelper) {
                try {
                    // The JSON text is carried in msgMsg. A missing payload is skipped, and any
                    // exception from parsing or from handleMsg is caught here.
                    String jsonStr = intent.getStringExtra("msgMsg");
                    if (jsonStr != null) {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        handleMsg(msgType, jsonObj);
                    }
                } catch (Exception e) {}
            }
        }
    };

    // Handler for progress messages
    private BroadcastReceiver onMsgProgress = new BroadcastReceiver() {

        // Progress broadcasts are received but cause no action.
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    // Handler for error messages
    private BroadcastReceiver onMsgError = new BroadcastReceiver() {

        // Error broadcasts are received but cause no action.
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Applies a server reply to helperList and the list adapter. 505 replaces the limits, the
     * lookup data and all helpers, 507 removes one helper, and 506 adds or updates one helper.
     */
    private void handleMsg(int msgType, JSONObject responseObj) {
        JSONArray helpers;
        JSONObject row;

        if (responseObj != null) {
            int status = 0;
            String text = null;
            try {
                // A reply without a Status value shows the generic network error and returns
                // before the progress indicator is removed.
                status = responseObj.getInt("Status");
            } catch (JSONException e) {
                CmnLib.ShowSimpleAlertDialog(getActivity(), getString(R.string.networkErrorMsgTitle), getString(R.string.networkErrorMsg), getString(R.string.okLbl));
                return;
            }
            try {
                // Text is optional. It is shown instead of the generic message when the status is
                // not 1.
                text = responseObj.getString("Text");
            } catch (JSONException e) {
            }

            // Any reply that carries a Status removes the progress indicator, whether it succeeded
            // or failed.
            CmnLib.RemoveProgress();

            // Only status 1 changes the list. Any other status just shows a dialog.
            if (status != 1) {
                String msgStr;
                if (text != null)
                    msgStr = text;
                else
                    msgStr = getString(R.string.networkErrorMsg);
                CmnLib.ShowSimpleAlertDialog(getActivity(), getString(R.string.networkErrorMsgTitle), msgStr, getString(R.string.okLbl));
            } else {
                if (msgType == CmnConstants.MobileShieldMsgTypeHelperList) {
                    // The reply holds every helper, so the list is emptied in place first.
                    helperList.clear();

                    // Every key is read inside one try block. If a key is missing, the remaining
                    // reads and rows are skipped, but helpers already added stay in helperList and
                    // the later cleanup still runs.
                    try {
                        JSONObject helpersObj = responseObj.getJSONObject("Helpers");
                        helpers = helpersObj.getJSONArray("Helpers");

                        JSONObject countriesObj = responseObj.getJSONObject("Countries");
                        JSONObject timeZonesObj = responseObj.getJSONObject("TimeZones");

                        timeZones = timeZonesObj.getJSONArray("TimeZones");
                        defaultTimeZone = timeZonesObj.getString("Default");
                        countries = countriesObj.getJSONArray("Countries");
                        defaultCountry = countriesObj.getString("Default");
                        maxHelpers = helpersObj.getInt("MaxHelpers");
                        maxTextMessages = helpersObj.getInt("MaxTextMessages");
                        maxAutoCalls = helpersObj.getInt("MaxAutoCalls");

                        for (int i = 0; i < helpers.length(); i++) {
                            row = helpers.getJSONObject(i);
                            HelperItem helperListItem = new HelperItem();
                            // Each row is added before its fields are filled, so a row that fails
                            // partway through stays in the list with the fields read so far.
                            helperList.add(helperListItem);

                            // A field is copied only when present and not JSON null. Otherwise the
                            // HelperItem default is kept, and a helper without an id keeps
                            // helperId 0 and is dropped by the cleanup below.
                            if (!row.isNull("HelperId"))
                                helperListItem.helperId = row.getInt("HelperId");
                            if (!row.isNull("FirstName"))
                                helperListItem.firstName =  row.getString("FirstName");
                            if (!row.isNull("LastName"))
                                helperListItem.lastName =  row.getString("LastName");
                            if (!row.isNull("Country"))
                                helperListItem.country = row.getString("Country");
                            if (!row.isNull("TimeZone"))
                                helperListItem.timeZone = row.getString("TimeZone");
                            if (!row.isNull("Email"))
                                helperListItem.email =  row.getString("Email");
                            if (!row.isNull("Telephone"))
                                helperListItem.telephone =  row.getString("Telephone");
                            if (!row.isNull("TextMessage")) {
                                String textMessage = row.getString("TextMessage");
                                // Only the exact string "1" enables the flag. Any other value
                                // disables it.
                                helperListItem.sendTextMessage = textMessage.equals("1");
                            }
                            if (!row.isNull("AutoCall")) {
                                String autoCall = row.getString("AutoCall");
                                helperListItem.autoCall = autoCall.equals("1");
                            }
                            if (!row.isNull("Sequence"))
                                helperListItem.sequence =  row.getInt("Sequence");

                        }

                    } catch (JSONException e) {
                    }

                    // Drops every row whose helperId is still 0, so only saved helpers remain
                    // before padding.
                    Iterator <HelperItem> itr = helperList.iterator();
                    while (itr.hasNext()) {
                        HelperItem helperListItem = itr.next();
                        if (helperListItem.helperId == 0)
                            itr.remove();
                    }

                    // Fill up to maxHelpers with empty helpers using the lowest free sequence numbers
                    Collections.sort(helperList, new HelperItemComparator());
                    while (helperList.size() < maxHelpers) {
                        boolean foundIt;
                        int nextSequence = 0;
                        while (true) {
                            foundIt = false;
                            for (HelperItem h : helperList) {
                                if (h.sequence == nextSequence) {
                                    foundIt = true;
                                    nextSequence++;
                                    break;
                                }
                            }
                            if (!foundIt) {
                                HelperItem helperListItem = new HelperItem();
                                helperListItem.sequence = nextSequence;
                                helperList.add(helperListItem);
                                break;
                            }
                        }
                    }
                    // The adapter is created on the first successful list reply and only refreshed
                    // on later replies.
                    ArrayAdapter <HelperItem>adapter = (ArrayAdapter <HelperItem>) getListAdapter();
                    // If there is no adapter yet, create one
                    if (adapter == null) {
                        adapter = new HelperListAdapter(getActivity(), HelperListView.this);
                        setListAdapter (adapter);
                    }
                    adapter.notifyDataSetChanged();
                } else if (msgType == CmnConstants.MobileShieldMsgTypeHelperDelete) {
                    try {
                        int helperId = 0;

                        // A delete reply removes the helper with the matching HelperId. If none
                        // matches, as happens when the long-press handler already removed it, the
                        // list and adapter are left untouched.
                        JSONObject helperJson = responseObj.getJSONObject("Helper");
                        helperId = helperJson.getInt("HelperId");
                        boolean foundIt = false;
                        for (HelperItem helperItem : helperList) {
                            if (helperItem.helperId == helperId) {
                                foundIt = true;
                                helperList.remove(helperItem);
                                break;
                            }
                        }

                        if (foundIt) {
                            Iterator <HelperItem> itr = helperList.iterator();
                            while (itr.hasNext()) {
                                HelperItem helperListItem = itr.next();
                                if (helperListItem.helperId == 0)
                                    itr.remove();
                            }

                            Collections.sort(helperList, new HelperItemComparator());
                            // The same compaction as the local delete is used here: sort, then pad
                            // with empty rows that have no explicit sequence.
                            while (helperList.size() < maxHelpers) {
                                HelperItem helperListItem = new HelperItem();
                                helperList.add(helperListItem);
                            }
                            ArrayAdapter <HelperItem>adapter = (ArrayAdapter <HelperItem>) getListAdapter();
                            if (adapter == null) {
                                adapter = new HelperListAdapter(getActivity(), HelperListView.this);
                                setListAdapter (adapter);
                            }
                            adapter.notifyDataSetChanged();
                        }

                    } catch (JSONException e) {
                    }
                } else if (msgType == CmnConstants.MobileShieldMsgTypeHelper) {
                    try {
                        int helperId = 0;

                        JSONObject helperJson = responseObj.getJSONObject("Helper");

                        // A reply for a single helper updates an existing entry with the same id,
                        // or appends a new one.
                        helperId = helperJson.getInt("HelperId");
                        // See if this helper exists in the list
                        HelperItem newHelper = null;
                        for (HelperItem helperItem : helperList) {
                            if (helperItem.helperId == helperId) {
                                newHelper = helperItem;
                                break;
                            }
                        }

                        // Remove any empty helpers (helperId==0)
                        Iterator <HelperItem> itr = helperList.iterator();
                        while (itr.hasNext()) {
                            HelperItem helperListItem = itr.next();
                            if (helperListItem.helperId == 0)
                                itr.remove();
                        }

                        // If this helper doesn't exist in list, then add it
                        if (newHelper == null) {
                                newHelper = new HelperItem();
                                helperList.add(newHelper);
                                newHelper.helperId = helperId;
                        }
                        // Only fields present and non-null in the reply overwrite the helper, so
                        // an update can be partial.
                        if (!helperJson.isNull("FirstName"))
                            newHelper.firstName =  helperJson.getString("FirstName");
                        if (!helperJson.isNull("LastName"))
                            newHelper.lastName =  helperJson.getString("LastName");
                        if (!helperJson.isNull("Email"))
                            newHelper.email =  helperJson.getString("Email");
                        if (!helperJson.isNull("Telephone"))
                            newHelper.telephone =  helperJson.getString("Telephone");
                        if (!helperJson.isNull("Country"))
                            newHelper.country = helperJson.getString("Country");
                        if (!helperJson.isNull("TimeZone"))
                            newHelper.timeZone = helperJson.getString("TimeZone");
                        if (!helperJson.isNull("TextMessage")) {
                            String textMessage = helperJson.getString("TextMessage");
                            newHelper.sendTextMessage = textMessage.equals("1");
                        }
                        if (!helperJson.isNull("AutoCall")) {
                            String autoCall = helperJson.getString("AutoCall");
                            newHelper.autoCall = autoCall.equals("1");
                        }
                        if (!helperJson.isNull("Sequence"))
                            newHelper.sequence =  helperJson.getInt("Sequence");

                    } catch (JSONException e) {
                    }
                        
                    // The sort, padding and adapter refresh run even when reading the helper
                    // failed, so the list is always re-sorted and padded back to maxHelpers.
                    Collections.sort(helperList, new HelperItemComparator());
                    while (helperList.size() < maxHelpers) {
                        HelperItem helperListItem = new HelperItem();
                        helperList.add(helperListItem);
                    }
                    ArrayAdapter <HelperItem>adapter = (ArrayAdapter <HelperItem>) getListAdapter();
                    if (adapter == null) {
                        adapter = new HelperListAdapter(getActivity(), HelperListView.this);
                        setListAdapter (adapter);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
