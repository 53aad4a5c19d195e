/*
 * Shows a web page in a fragment: the arguments give either a URL or an HTML string, which doLoad
 * puts into the WebView with JavaScript enabled. The WebViewClient intercepts pridalor: and
 * localpage: links to pop the back stack, open the alert list or hand a URL to an external
 * browser, retries failed loads through HttpUtil's delay, and clears the progress indicator when a
 * page finishes. When loadPageMsg is set, four local broadcast receivers are registered in
 * onCreateView and unregistered in onDestroyView; they deliver JSON replies whose Html replaces
 * the page, drive retry progress, report errors and trigger the back action. The back action
 * either detaches the fragment or pops the back stack, depending on webViewFragmentDetach.
 */
package com.pridalor.nm_common_android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.pridalor.mobiledefense.HttpUtil;
import com.pridalor.mobiledefense.Lib;
import com.pridalor.mobiledefense.R;
import com.pridalor.nm_common_android.ExtFragment;
import com.pridalor.nm_common_android.OnOneTouchListener;
import com.pridalor.nm_common_android.model.CmnConstants;
import com.pridalor.nm_common_android.model.CmnGlobals;
import com.pridalor.nm_common_android.model.Types;
import com.pridalor.nm_common_android.util.CmnLib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that loads a URL or an HTML string into a WebView and handles pridalor: links itself
 * instead of loading them.
 */
public class WebPageView extends ExtFragment {
    /**
     * Created in onCreateView; doLoad and the retry path in onReceivedError require it to be set.
     */
    WebView webView;
    /**
     * A URL takes precedence over loadHtml in doLoad whenever both are set.
     */
    String loadUrl = null;
    String loadHtml = null;

    /**
     * Receivers are registered only when this is non-null, and onDestroyView unregisters under the
     * same test, so registration and removal stay paired.
     */
    String loadPageMsg = null;

    /**
     * Holds the retry state for page loads; onReceivedError asks it whether to retry and how long
     * to wait.
     */
    HttpUtil httpUtil;
    View parentView;
    Types.WebViewType webViewType;

    /**
     * When true, the back action detaches this fragment instead of popping the back stack.
     */
    boolean webViewFragmentDetach = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.webpageview, container, false);
        final Button backBtn = (Button) parentView.findViewById(R.id.webpageButtonMainMenuSubMain);
        // The pressed drawable is set on touch down and restored on touch up, and the back action
        // runs only on touch up.
        backBtn.setOnTouchListener(new OnOneTouchListener() {
            @Override
            public boolean onOneTouchDown(View v, MotionEvent event) {
                backBtn.setBackgroundResource(R.drawable.rounded_edittext_appgreen2_small);
                return true;
            }

            @Override
            public boolean onOneTouchUp(View v, MotionEvent event) {
                backBtn.setBackgroundResource(R.drawable.rounded_edittext_appgreen_small);
                backBtnCB(v);
                return true;
            }
        });

        httpUtil = new HttpUtil();
        // The success status starts as UNKNOWN before any load is attempted.
        httpUtil.sucessStatus = Types.SuccessStatus.UNKNOWN;

        boolean webViewShowFooter = false;
        // Reset on each view creation, so a value from an earlier view does not carry over when
        // the arguments lack it.
        webViewFragmentDetach = false;

        Bundle b = getArguments();
        if (b != null) {
            loadUrl = b.getString("webScreenLoadUrl");
            // The HTML string is read only when no URL is given.
            if (loadUrl == null) {
                loadHtml = b.getString("webPageViewHtmlStr");
            }
            // Only read the type and footer options when there is a URL or HTML string to load.
            if (loadUrl != null || loadHtml != null) {
                webViewType = Types.WebViewType.of(b.getInt("webScreenType"));
                webViewShowFooter = b.getBoolean("webViewFooter", false);
                webViewFragmentDetach = b.getBoolean("webViewFragmentDetach", false);
            }
        } else {
            // With arguments but no URL or HTML, webViewType is left unset (null on a fresh
            // instance); only a missing bundle sets NO_TYPE.
            webViewType = Types.WebViewType.NO_TYPE;
        }
        // The progress indicator stays up until onPageFinished or an unrecoverable error removes
        // it.
        CmnLib.ShowProgress(getActivity(), Types.ProgressViewType.PROGRESS_UNKNOWN);

        webView = (WebView) parentView.findViewById(R.id.webView);
        webView.requestFocusFromTouch();

        // Pinch zoom is turned on while the on-screen zoom buttons are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    // Case-insensitive prefix match, so "pridalor:Menu:<id>" also matches; at
                    // most one back-stack entry is popped, and only if one exists.
                    if (url.regionMatches(true, 0, "pridalor:Menu", 0, "pridalor:Menu".length()) || url.equalsIgnoreCase("localpage://MAIN")) {
                        // url = "pridalor:Menu" or "pridalor:Menu:<id>" or "localpage://MAIN".
                        try {
                            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() >= 1) {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        } catch (Exception ex) {
                        }
                        return true;
                    } else if (url.equalsIgnoreCase("pridalor:GotoAlertList")) {
                        // url = "pridalor:GotoAlertList".
                        CmnLib.returnToMainView(WebPageView.this);
                        CmnLib.addFragment(WebPageView.this, new AlertListView(), "WebPageView");
                        return true;
                    } else if (url.toLowerCase().contains("pridalor:ExternalBrowserUrl".toLowerCase())) {
                        // Everything after the "pridalor:ExternalBrowserUrl:" prefix is taken as
                        // the target, so "pridalor:ExternalBrowserUrl:<url>" opens <url> with
                        // ACTION_VIEW.
                        String urlStr = url.substring("pridalor:ExternalBrowserUrl:".length(), url.length());
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(urlStr));
                        startActivity(i);
                        return true;
                    }
                }
                // Any other link shows progress and returns false, so the WebView loads it itself.
                CmnLib.ShowProgress(getActivity());
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // Progress is removed for every finished page; pages whose title contains
                    // "CORDOVA" also go through handlePageFinished.
                    CmnLib.RemoveProgress();
                    String title = view.getTitle();
                    if (title != null && title.toUpperCase().contains("CORDOVA")) {
                        handlePageFinished();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // -1 is passed as the connect result for every WebView error, whatever errorCode
                // says.
                if (httpUtil.shouldRetryConnect(-1)) {
                    httpUtil.handleConnectIssue(-1);
                    Handler handler = new Handler();
                    // getDelay is in seconds, multiplied to milliseconds; the retry reloads
                    // whichever URL or HTML is current.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                           webView.getSettings().setJavaScriptEnabled(true);
                            doLoad();
                        }
                    }, (httpUtil.getDelay() * 1000));
                } else {
                    // Once no retry is allowed, progress is cleared and the network error dialog
                    // is shown.
                    handlePageFinished();
                    CmnLib.ShowErrorAlertDialog(getActivity(), getActivity().getString(R.string.networkErrorMsg), false);
                }
            }
        });

        // showFooter gets null here, so the footer appears with the button label the layout
        // already has.
        if (webViewShowFooter)
            showFooter(null);

        // Load the URL (or HTML String).
        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript is enabled before the first load; the retry path enables it again before
        // reloading.
        doLoad();

        if (loadPageMsg != null) {
            IntentFilter iff = new IntentFilter("messageReceiveIntent");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMsgReceive, iff);

            IntentFilter iff1 = new IntentFilter("messageProgressIntent");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMsgProgress, iff1);

            IntentFilter iff2 = new IntentFilter("messageErrorIntent");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMsgError, iff2);

            IntentFilter iff3 = new IntentFilter("messageBackIntent");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onBack, iff3);
        }

        return parentView;
    }

    /**
     * Reveals the footer and gives the WebView a 35 dp bottom margin so the page is not covered by
     * it. The footer button is the back button, so a non-null label renames the back action.
     */
    public void showFooter(String buttonLbl) {
        RelativeLayout v = (RelativeLayout) parentView.findViewById(R.id.webpagesubMainViewFooterRL);
        v.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, Lib.convertDpToPixel(getActivity(), 35));
        webView.setLayoutParams(params);
        if (buttonLbl != null) {
            Button button = (Button) parentView.findViewById(R.id.webpageButtonMainMenuSubMain);
            button.setText(buttonLbl);
        }
    }

    public void backBtnCB(View v) {
        try {
            // Detaching keeps the fragment in the manager while removing its view; the other path
            // pops the top back-stack entry.
            if (webViewFragmentDetach) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.detach(this);
                ft.commit();
            } else {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } catch (Exception e) {
        }
    }

    public void handlePageFinished() {
        CmnLib.RemoveProgress();
    }

    /**
     * With neither a URL nor HTML set, nothing is loaded.
     */
    public void doLoad() {
        if (loadUrl != null) {
            // Load URL.
            webView.loadUrl(loadUrl);
        } else if (loadHtml != null) {
            // Load HTML string.
            String mime = "text/html";
            String encoding = "utf-8";
            webView.getSettings().setJavaScriptEnabled(true);
            // A null base URL and history URL are passed, with the HTML read as UTF-8 text/html.
            webView.loadDataWithBaseURL(null, loadHtml, mime, encoding, null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadPageMsg != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgReceive);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgProgress);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgError);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onBack);
        }
    }

    private BroadcastReceiver onMsgReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only MsgTypeWebPage messages are handled; other types, and a missing type read as
            // -1, are ignored.
            int msgType = intent.getIntExtra("msgType", -1);
            switch (msgType) {
                case CmnConstants.MsgTypeWebPage:
                    try {
                        String jsonStr = intent.getStringExtra("msgMsg");
                        if (jsonStr != null) {
                            // A message that is not valid JSON is dropped by the catch without any
                            // dialog.
                            JSONObject jsonObj = new JSONObject(jsonStr);
                            handleMsg(msgType, jsonObj);
                        }
                    } catch (Exception ex) {
                    }
                    break;
            }
        }
    };

    private BroadcastReceiver onMsgProgress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int msgType = intent.getIntExtra("msgType", -1);
            try {
                switch (msgType) {
                    case CmnConstants.MsgTypeWebPage:
                        // A missing progress type defaults to RETRY2, and any type other than
                        // RETRY1 also shows the RETRY2 indicator.
                        Types.ProgressViewType type = Types.ProgressViewType.of(intent.getIntExtra("msgProgressType", Types.ProgressViewType.PROGRESS_RETRY2.getValue()));
                        if (type == Types.ProgressViewType.PROGRESS_RETRY1) {
                            CmnLib.ShowProgressRetry1(getActivity(), Types.ProgressViewType.PROGRESS_RETRY1);
                        } else {
                            CmnLib.ShowProgressRetry2(getActivity(), Types.ProgressViewType.PROGRESS_RETRY2);
                        }
                        break;
                }
            } catch (Exception ex) {
            }
        }
    };

    private BroadcastReceiver onMsgError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int msgType = intent.getIntExtra("msgType", -1);
            try {
                switch (msgType) {
                    case CmnConstants.MsgTypeWebPage:
                        // The dialog is shown only while the activity is visible; otherwise no
                        // dialog appears and only pendingPop is set.
                        if (CmnGlobals.activityVisible) {
                            CmnLib.RemoveProgress();
                            CmnLib.ShowErrorAlertDialog(getActivity(), null, false);
                        } else {
                            pendingPop = true;
                        }
                        break;
                }
            } catch (Exception ex) {
            }
        }
    };

    private BroadcastReceiver onBack = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs the same back action as the button, passing null as the view.
            backBtnCB(null);
        }
    };

    private void handleMsg(int msgType, JSONObject responseObj) {
        if (responseObj == null) {
            return;
        }
        // The reply needs an integer Status; Text is optional and Html is read only on success.
        int status = 0;
        String msgStr = null;

        try {
            status = responseObj.getInt("Status");
        } catch (JSONException e) {
            // A message without Status is treated as a communications error.
            CmnLib.ShowSimpleAlertDialog(getActivity(), getActivity().getString(R.string.networkErrorMsgTitle), getActivity().getString(R.string.networkErrorMsg), getActivity().getString(R.string.okLbl));
            return;
        }

        // May or may not have Text.
        try {
            msgStr = responseObj.getString("Text");
        } catch (JSONException e) {
        }

        // Any Status other than 1 is an error.
        if (status != 1) {
            // Text from the reply is shown when present; otherwise the standard network error
            // message is.
            if (msgStr == null) {
                msgStr = getActivity().getString(R.string.networkErrorMsg);
            }
            CmnLib.ShowSimpleAlertDialog(getActivity(), getActivity().getString(R.string.networkErrorMsgTitle), msgStr, getActivity().getString(R.string.okLbl));
        } else {
            switch (msgType) {
                case CmnConstants.MsgTypeWebPage:
                    try {
                        // A missing Html throws before the footer or load steps, so the page is
                        // unchanged. Because doLoad prefers loadUrl, the new HTML shows only when
                        // no URL was given.
                        loadHtml = responseObj.getString("Html");
                        if (! responseObj.isNull("Button")) {
                            String buttonLbl = responseObj.getString("Button");
                            showFooter(buttonLbl);
                            // With a footer button shown, back pops the back stack instead of
                            // detaching.
                            webViewFragmentDetach = false;
                        }
                        doLoad();
                    } catch (JSONException e) {
                    }
                    break;
            }
        }
    }
}
