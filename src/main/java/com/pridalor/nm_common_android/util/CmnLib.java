/*
 * Static Android UI and formatting helpers: custom alert dialogs built from one layout, one
 * progress dialog shared across the whole app, and converters for dates, JSON arrays, string lists
 * and view positions. Every alert overload ends up in the nine-argument ShowAlertDialog, which
 * fills in the title, the message and one or two buttons, and tags each button with its dialog so
 * that shared listeners can reach it. The progress methods share progressDialog,
 * progressDialogAnimation and progressDialogType. ShowProgress and ShowProgressWithBtn build a
 * dialog only when none exists and otherwise just update its text. RemoveProgress tears the dialog
 * down and resets the type, so the next show call builds a fresh one.
 */
package com.pridalor.nm_common_android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridalor.mobiledefense.HttpUtil;
import com.pridalor.mobiledefense.R;
import com.pridalor.nm_common_android.OnOneClickListener;
import com.pridalor.nm_common_android.model.CmnGlobals;
import com.pridalor.nm_common_android.model.Types.ProgressViewType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class CmnLib
{
    /**
     * One-element array holding the single progress dialog. Null means no progress dialog is up.
     * The show methods set it and RemoveProgress clears it.
     */
    static Dialog[]    progressDialog = {null};
    /**
     * Set only when ShowProgress builds a dialog with useImage true; RemoveProgress stops it and
     * clears it.
     */
    static AnimationDrawable progressDialogAnimation = null;
    /**
     * Kind of progress view now shown, or PROGRESS_NONE when there is none. The retry methods read
     * it to skip redundant updates.
     */
    static ProgressViewType[]    progressDialogType = {ProgressViewType.PROGRESS_NONE};

    /**
     * Possible results of getRunningStatus.
     */
    public enum AppRunningStatus { APP_NOT_RUNNING, APP_RUNNING_BACKGROUND, APP_RUNNING_FOREGROUND }
    
    /**
     * One OK button; with a null listener the button simply cancels the dialog.
     */
    public static void ShowSimpleAlertDialog(Context context, String msg )
    {
    	ShowAlertDialog(context, null, msg, context.getString(R.string.okLbl), null);
    }

    public static void ShowSimpleAlertDialog(Context context, String title, String msg) {
        ShowAlertDialog(context, title, msg, context.getString(R.string.okLbl), null);
    }

    /**
     * Same as the simple alert, but passes true for msgLeftJusify so the message is left-aligned.
     */
    public static void ShowSimpleLeftJustifyAlertDialog(Context context, String title, String msg)
    {
        ShowAlertDialog(null, context, title, msg, true, context.getString(R.string.okLbl), null, null, null);
    }

    public static void ShowSimpleAlertDialog(Context context, String title, String msg, String buttonLbl) {
    	ShowAlertDialog(context, title, msg, buttonLbl, null);
    }

    public static void ShowAlertDialog(Context context, String title, String msg, String buttonLbl, final OnClickListener onClickListener) {
    	ShowAlertDialog(context, title, msg, buttonLbl, null, onClickListener, null);
    }

    /**
     * Returns the shown dialog so callers can keep it, as ShowNotificationAlertDialog does.
     */
    public static Dialog ShowAlertDialog(Context context, String title, String msg, String button1Lbl, String button2Lbl, final OnClickListener positiveClickListener, final OnClickListener negativeClickListener) {
        return ShowAlertDialog(null, context, title, msg, false, button1Lbl, button2Lbl, positiveClickListener, negativeClickListener);
    }

    /**
     * Passing an existing d reuses it instead of creating one. requestWindowFeature must run
     * before setContentView, because Android rejects feature requests once content is set.
     */
    public static Dialog ShowAlertDialog(Dialog d, Context context, String title, String msg, Boolean msgLeftJusify, String button1Lbl, String button2Lbl, final OnClickListener positiveClickListener, final OnClickListener negativeClickListener) {
        if (d == null) {
            d = new Dialog(context);
        }
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.generaldialog);
        // The font is loaded from the app's assets on every call, so arial.ttf must be present
        // there.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "arial.ttf");
        TextView tv = (TextView) d.findViewById(R.id.generalDialogTitleTV);
        // After this branch, tv may point at either view; the message view is looked up again
        // below regardless.
        if (title == null || title.length() <= 0) {
            // no title: collapse the title view and push the message down instead
            RelativeLayout.LayoutParams paramsRL = new RelativeLayout.LayoutParams(0, 0);
            paramsRL.setMargins(0, 0, 0, 0);
            tv.setLayoutParams(paramsRL);
            tv = (TextView) d.findViewById(R.id.generalDialogMsgTV);
            paramsRL = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            // Only the top margin changes; 14 dp becomes 28 px at density 2.0.
            paramsRL.setMargins(paramsRL.leftMargin, converDpToPixel(context, 14), paramsRL.rightMargin, paramsRL.bottomMargin);
            tv.setLayoutParams(paramsRL);
        } else {
            tv.setText(title);
            tv.setTypeface(font, Typeface.NORMAL);
            tv.setTextSize(18);
            tv.setTextColor(Color.WHITE);
        }
        tv = (TextView) d.findViewById(R.id.generalDialogMsgTV);
        tv.setText(msg);
        // msgLeftJusify is unboxed here, so callers must pass true or false, not null.
        if (msgLeftJusify) {
            tv.setGravity(Gravity.LEFT);
        }
        tv.setTypeface(font, Typeface.NORMAL);
        tv.setTextSize(16.0f);
        tv.setTextColor(Color.WHITE);
        // With one label, the single button generalDialogB is used and the two-button row is
        // hidden. With two labels, the single button is hidden and generalDialogB1 and
        // generalDialogB2 are filled. With no label, both button areas are hidden. Tagging each
        // button with d lets shared listeners find the dialog through v.getTag().
        if (button1Lbl != null && button2Lbl == null) {
            d.findViewById(R.id.twoBtnsLL).setVisibility(View.INVISIBLE);
            Button btn = (Button) d.findViewById(R.id.generalDialogB);
            btn.setText(button1Lbl);
            btn.setTypeface(font);
            btn.setTextSize(18.0f);
            btn.setTag(d);
        } else if (button1Lbl != null && button2Lbl != null) {
            d.findViewById(R.id.generalDialogB).setVisibility(View.INVISIBLE);
            Button btn = (Button) d.findViewById(R.id.generalDialogB1);
            btn.setText(button1Lbl);
            btn.setTypeface(font);
            btn.setTextSize(18.0f);
            btn.setTag(d);
            btn = (Button) d.findViewById(R.id.generalDialogB2);
            btn.setText(button2Lbl);
            btn.setTypeface(font);
            btn.setTextSize(18.0f);
            btn.setTag(d);
        } else {
            d.findViewById(R.id.twoBtnsLL).setVisibility(View.INVISIBLE);
            d.findViewById(R.id.generalDialogB).setVisibility(View.INVISIBLE);
        }

        // Without a positive listener, all three buttons just cancel the dialog.
        if (positiveClickListener == null) {
            final Button b0 = (Button) d.findViewById(R.id.generalDialogB);
            b0.setTag(d);
            b0.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    Dialog d = (Dialog) v.getTag();
                    d.cancel();
                }
            });
            final Button b1 = (Button) d.findViewById(R.id.generalDialogB1);
            b1.setTag(d);
            b1.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    Dialog d = (Dialog) v.getTag();
                    d.cancel();
                }
            });
            final Button b2 = (Button) d.findViewById(R.id.generalDialogB2);
            b2.setTag(d);
            b2.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    Dialog d = (Dialog) v.getTag();
                    d.cancel();
                }
            });
        } else {
            // Both B and B1 get the positive listener and B2 gets the negative one. Tags are read
            // at click time, so setting them after the listener is fine.
            final Button b0 = (Button) d.findViewById(R.id.generalDialogB);
            b0.setOnClickListener(positiveClickListener);
            b0.setTag(d);
            final Button b1 = (Button) d.findViewById(R.id.generalDialogB1);
            b1.setOnClickListener(positiveClickListener);
            b1.setTag(d);
            final Button b2 = (Button) d.findViewById(R.id.generalDialogB2);
            b2.setOnClickListener(negativeClickListener);
            b2.setTag(d);
        }

        // This runs after the branch above, so when only a positive listener is given, B2 still
        // gets a cancel handler instead of the null listener.
        if (negativeClickListener == null) {
            final Button b = (Button) d.findViewById(R.id.generalDialogB2);
            b.setTag(d);
            b.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    Dialog d = (Dialog) v.getTag();
                    d.cancel();
                }
            });
        }
        // Shown whether the dialog was created here or passed in.
        d.show();

        return d;
    }

    /**
     * A null msg falls back to the generic network error text; the title is always the network
     * error title.
     */
    public static void ShowErrorAlertDialog(Activity c, String msg, Boolean toNewLogin) {
        String s = msg;
        if (s == null) {
            s = c.getString(R.string.networkErrorMsg);
        }
        // Sent through LocalBroadcastManager before the dialog appears, so only in-process
        // receivers registered for this action get it.
        Intent in = new Intent("messageBackIntent");

        LocalBroadcastManager.getInstance(c).sendBroadcast(in);

        // Single OK button whose listener cancels the dialog through the button's tag.
        CmnLib.ShowAlertDialog(c, c.getString(R.string.networkErrorMsgTitle), s, c.getString(R.string.okLbl), null, new OnOneClickListener() {
            @Override
            public void onOneClick(final View v) {
                Dialog d = (Dialog) v.getTag();
                d.cancel();
            }
        }, null);
    }

    /**
     * Only one notification dialog is kept, in CmnGlobals.notificationDialog. While it is set,
     * later calls only replace its message text; title, buttons and listeners stay as first built.
     */
    public static void ShowNotificationAlertDialog(Context context, String title, String msg, String button1Lbl, String button2Lbl, final OnClickListener positiveClickListener, final OnClickListener negativeClickListener) {
        if (CmnGlobals.notificationDialog == null)
        {
            CmnGlobals.notificationDialog = CmnLib.ShowAlertDialog(null, context, title, msg, false, button1Lbl, button2Lbl, positiveClickListener, negativeClickListener);
        } else {
            TextView tv = (TextView) CmnGlobals.notificationDialog.findViewById(R.id.generalDialogMsgTV);
            if (tv != null) {
                tv.setText(msg);
            }
        }
    }

    /**
     * The first running task whose base activity belongs to CmnGlobals.appPackage decides the
     * result. The app counts as foreground when the top activity of the first task in the returned
     * list is in that package, and as background otherwise. No matching task gives
     * APP_NOT_RUNNING.
     */
    public static AppRunningStatus getRunningStatus(Context context){
        String packageName=CmnGlobals.appPackage;
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> allTasks = am.getRunningTasks(Integer.MAX_VALUE);
        for(RunningTaskInfo aTask:allTasks) {
            if(aTask.baseActivity.getPackageName().equals(packageName))
            {
                return (allTasks.get(0).topActivity.getPackageName().equals(packageName)) ? AppRunningStatus.APP_RUNNING_FOREGROUND : AppRunningStatus.APP_RUNNING_BACKGROUND;
            }
        }
        return AppRunningStatus.APP_NOT_RUNNING;
    }

    /**
     * applyDimension scales dp by display density and the cast truncates: 14 dp at density 1.5
     * gives 21, and 3 dp gives 4.5, cut to 4.
     */
    public static int converDpToPixel(Context context, int dp)
    {
        Resources r = context.getResources();
        return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Formats in the device's default zone and locale as full month name, day, year and 12-hour
     * time with AM/PM.
     */
    public static String DateTimeToLocalPrintable(Date d1)
    {
        SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM d, yyyy h:mm a");
        sdf2.setTimeZone(TimeZone.getDefault());
        return sdf2.format(d1);
    }

    /**
     * The input is read as UTC in the form yyyy-MM-dd HH:mm and printed in local time. In a UTC+2
     * zone, an input time of 10:00 prints as 12:00 PM on the same day.
     */
    public static String DateTimeStringToLocalPrintable(String dateTime)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A parse failure is swallowed, so bad input silently shows the current time.
        Date d = new Date(); // current time if parsing fails
        try {
            d = sdf.parse(dateTime);
        } catch (ParseException e) {
        }

        SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM d, yyyy h:mm a");
        sdf2.setTimeZone(TimeZone.getDefault());

        return sdf2.format(d);
    }

    /**
     * Reverse of DateTimeToLocalPrintable: parses that same printed pattern in the default zone
     * and wraps it in a Calendar. Unparseable text yields the current time.
     */
    public static Calendar StringToDate(String date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy h:mm a");
        sdf.setTimeZone(TimeZone.getDefault());
        Date d = new Date(); // current time if parsing fails
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return cal;
    }

  /**
   * Display width in pixels through the deprecated getter.
   */
  @SuppressWarnings("deprecation")
  public static int getWidth(Display display)
  {
    return display.getWidth();
  }
  
  /**
   * popBackStack only queues a pop, so the entry count stays put during the loop and one pop is
   * queued per back-stack entry. The stack is emptied once the queue runs.
   */
  public static void returnToMainView(Fragment fragment)
  {
    for (int i = 0; i < fragment.getActivity().getSupportFragmentManager().getBackStackEntryCount(); ++i)
    {
        fragment.getActivity().getSupportFragmentManager().popBackStack();
    } 
  }
  
  /**
   * Swaps the fragment in backgroundLL and records the swap under id, so Back, or
   * returnToMainView, restores the previous fragment. commit is asynchronous.
   */
  public static void addFragment(final Fragment curfragment, final Fragment newFragment, final String id)
  {
    FragmentTransaction transaction = curfragment.getActivity().getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.backgroundLL, newFragment);
    transaction.addToBackStack(id);
    transaction.commit();
  }
  
  /**
   * Builds a dialog only when none exists. Then msg, textColor and useImage all apply. With an
   * existing dialog, only a non-null msg and its color are updated, and useImage is ignored.
   * textColor is a color resource id; 0 keeps the layout's color. The dialog is not cancelable, so
   * it stays until RemoveProgress.
   */
  public static void ShowProgress(Context context, String msg, ProgressViewType type, int textColor, boolean useImage)
  {
    if (progressDialog[0] == null)
    {
      progressDialog[0] = new Dialog(context, android.R.style.Theme_Translucent);
      progressDialog[0].requestWindowFeature(Window.FEATURE_NO_TITLE);
      progressDialog[0].setContentView(R.layout.progress);
      progressDialog[0].setCancelable(false);
      TextView tv = (TextView)progressDialog[0].findViewById(R.id.progressBarTV);
      
      if (msg != null)
      {
            tv.setVisibility(View.VISIBLE);
            tv.setText(msg);
            
            if (textColor != 0)
            {
            	tv.setTextColor(context.getResources().getColor(textColor));
            }
      }
      
      // Centers the text horizontally and places it below whichever indicator, the image or the
      // spinner, is made visible.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_HORIZONTAL);
      ProgressBar pb = (ProgressBar)progressDialog[0].findViewById(R.id.progressBar);
      ImageView iv = (ImageView)progressDialog[0].findViewById(R.id.progressBarIV);
      
      if (useImage) 
      {
        pb.setVisibility(View.INVISIBLE);
        iv.setVisibility(View.VISIBLE);
        params.addRule(RelativeLayout.BELOW, R.id.progressBarIV);
        // Two frames of 250 ms each alternate endlessly, giving a 500 ms cycle.
        progressDialogAnimation = new AnimationDrawable();
        progressDialogAnimation.addFrame(context.getResources().getDrawable(R.drawable.app_button_test_menu), 250);
        progressDialogAnimation.addFrame(context.getResources().getDrawable(R.drawable.app_button_test_menu_rotated), 250);
        progressDialogAnimation.setOneShot(false);
        // setBackground exists only from API 16 (JELLY_BEAN); older devices use the deprecated
        // setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            //noinspection deprecation
            iv.setBackgroundDrawable(progressDialogAnimation);
        }
        else
        {
            iv.setBackground(progressDialogAnimation);
        }
        progressDialogAnimation.start();
      }
      else 
      {
        pb.setVisibility(View.VISIBLE);
        iv.setVisibility(View.INVISIBLE);
        params.addRule(RelativeLayout.BELOW, R.id.progressBar);
      }
      tv.setLayoutParams(params);
      
      progressDialog[0].show();
    }
    else
    {
      // An existing dialog keeps its layout and indicator; the text color changes only when a
      // message is given.
      if (msg != null)
      {
        TextView tv = (TextView)progressDialog[0].findViewById(R.id.progressBarTV);
        tv.setVisibility(View.VISIBLE);
        tv.setText(msg);
        
        if (textColor != 0)
        {
        	tv.setTextColor(context.getResources().getColor(textColor));
        }
      }
    }
    
    // Recorded on every call, whether the dialog was new or reused.
    progressDialogType[0] = type;
  }
  
  /**
   * Same build-or-update pattern as ShowProgress, plus a Cancel button. Clicking it cancels the
   * dialog and calls HttpUtil.handleConnectCancel.
   */
  public static void ShowProgressWithBtn(Context context, String msg, ProgressViewType type)
  {
    if (progressDialog[0] == null)
    {
      RemoveProgress();
      progressDialog[0] = new Dialog(context, android.R.style.Theme_Translucent);
      progressDialog[0].requestWindowFeature(Window.FEATURE_NO_TITLE);
      progressDialog[0].setContentView(R.layout.progress);
      progressDialog[0].setCancelable(false);
      
      if (msg != null)
      {
        TextView tv = (TextView)progressDialog[0].findViewById(R.id.progressBarTV);
        tv.setVisibility(View.VISIBLE);
        tv.setText(msg);
      }
      
      progressDialog[0].setCancelable(false);
      
      // Only the image is hidden here; the spinner keeps its visibility from the layout.
      ImageView iv = (ImageView)progressDialog[0].findViewById(R.id.progressBarIV);
      iv.setVisibility(View.INVISIBLE);
      progressDialog[0].show();
    }
    else
    {
      if (msg != null)
      {
        TextView tv = (TextView)progressDialog[0].findViewById(R.id.progressBarTV);
        tv.setVisibility(View.VISIBLE);
        tv.setText(msg);
      }
    }
    
    progressDialogType[0] = type;
    Button btn = (Button)progressDialog[0].findViewById(R.id.progressBarBtn);
    // The cancel button is wired only while still hidden, so on repeat calls the first listener
    // stays in place.
    if (btn.getVisibility() == View.INVISIBLE) {
        btn.setVisibility(View.VISIBLE);
        btn.setText(context.getString(R.string.cancelLbl));
        btn.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                progressDialog[0].cancel();
                HttpUtil.handleConnectCancel();
            }
        });
    }
  }

    /**
     * Like the other overload but uses the caller's listener. If the button is already visible
     * from an earlier call, this listener is not installed.
     */
    public static void ShowProgressWithBtn(Context context, String msg, ProgressViewType type, OnClickListener listener) {
        if (progressDialog[0] == null)
        {
            RemoveProgress();
            progressDialog[0] = new Dialog(context, android.R.style.Theme_Translucent);
            progressDialog[0].requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog[0].setContentView(R.layout.progress);
            progressDialog[0].setCancelable(false);

            if (msg != null)
            {
                TextView tv = (TextView)progressDialog[0].findViewById(R.id.progressBarTV);
                tv.setVisibility(View.VISIBLE);
                tv.setText(msg);
            }

            progressDialog[0].setCancelable(false);

            ImageView iv = (ImageView)progressDialog[0].findViewById(R.id.progressBarIV);
            iv.setVisibility(View.INVISIBLE);
            progressDialog[0].show();
        }
        else
        {
            if (msg != null)
            {
                TextView tv = (TextView)progressDialog[0].findViewById(R.id.progressBarTV);
                tv.setVisibility(View.VISIBLE);
                tv.setText(msg);
            }
        }

        progressDialogType[0] = type;
        Button btn = (Button)progressDialog[0].findViewById(R.id.progressBarBtn);
        if (btn.getVisibility() == View.INVISIBLE) {
            btn.setVisibility(View.VISIBLE);
            btn.setText(context.getString(R.string.cancelLbl));
            btn.setOnClickListener(listener);
        }
    }

  /**
   * Defaults for all short ShowProgress overloads: the ProgressMsg text, PROGRESS_UNKNOWN, the
   * layout's text color and the spinner.
   */
  public static void ShowProgress(Context context)
  {
    ShowProgress(context, context.getString(R.string.ProgressMsg), ProgressViewType.PROGRESS_UNKNOWN, 0, false);
  }
  
  public static void ShowProgress(Context context, ProgressViewType type)
  {
    ShowProgress(context, context.getString(R.string.ProgressMsg), type, 0, false);
  }
  
  public static void ShowProgress(Context context, String msg)
  {
    ShowProgress(context, msg, ProgressViewType.PROGRESS_UNKNOWN, 0, false);
  }
  
  public static void ShowProgress(Context context, String msg, int textColor)
  {
    ShowProgress(context, msg, ProgressViewType.PROGRESS_UNKNOWN, textColor, false);
  }
  
  public static void ShowProgress(Context context, String msg, int textColor, boolean useImage)
  {
    ShowProgress(context, msg, ProgressViewType.PROGRESS_UNKNOWN, textColor, useImage);
  }
  
  /**
   * Does nothing when the type is already PROGRESS_RETRY1. If a progress dialog is up, only its
   * text is replaced with the retry message and the stored type is left as it was. Otherwise a new
   * dialog is shown with the given type.
   */
  public static void ShowProgressRetry1(Context context, ProgressViewType type)
  {
    if (progressDialogType[0] != ProgressViewType.PROGRESS_RETRY1)
    {
      // Retry text followed by a space and the usual progress text.
      String msg = context.getString(R.string.RetryMsg) + " " + context.getString(R.string.ProgressMsg);
      if (progressDialogType[0] != ProgressViewType.PROGRESS_NONE)
      {
        TextView tv = (TextView)progressDialog[0].findViewById(R.id.progressBarTV);
        tv.setVisibility(View.VISIBLE);
        tv.setText(msg);
      }
      else
      {
        ShowProgress(context, msg, type, 0, false);
      }
    }
  }
  
  /**
   * Unlike Retry1, always goes through ShowProgressWithBtn, so the retry view also gets the Cancel
   * button that stops the connection.
   */
  public static void ShowProgressRetry2(Context context, ProgressViewType type)
  {
      if (progressDialogType[0] != ProgressViewType.PROGRESS_RETRY2) {
          String    msg = context.getString(R.string.RetryMsg) + " " + context.getString(R.string.ProgressMsg);
          ShowProgressWithBtn(context, msg, type);
      }
  }
  
  /**
   * Does nothing when no dialog exists. Otherwise it locks on the dialog, stops any animation,
   * cancels the dialog, resets the type to PROGRESS_NONE and empties the slot, so the next show
   * call builds a new dialog.
   */
  public static void RemoveProgress()
  {
    if (progressDialog[0] != null)
    {
      synchronized (progressDialog[0])
      {
        if (progressDialogAnimation != null)
        {
          progressDialogAnimation.stop();
          progressDialogAnimation = null;
        }
        
        progressDialog[0].cancel();
        progressDialogType[0] = ProgressViewType.PROGRESS_NONE;
        progressDialog[0] = null;
      }
    }
  }
  
  public static ProgressViewType    getProgressType()
  {
	  return progressDialogType[0];
  }

    /**
     * Each element becomes its toString form, so numbers and nested arrays or objects turn into
     * their text. An element whose get throws JSONException is skipped.
     */
    public static ArrayList<String> convert(JSONArray jsonArray)
    {
        ArrayList<String> list = new ArrayList<String>();
        for (int i=0; i<jsonArray.length(); i++)
        {
            try {
                list.add(jsonArray.get(i).toString());
            } catch (JSONException e) {
            }
        }
        return list;
    }

    /**
     * Linear search using equals: returns the first matching index, or -1 when absent, including
     * when value is null.
     */
    public static int   getIndex(ArrayList<String> array, String value)
    {
        for (int i=0; i<array.size(); i++) {
            if (array.get(i).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Joins items with commas and puts "or" before the last. For [a, b, c], index 0 is below
     * count-2 and gives "a, ", index 1 gives "b or ", and the last adds "c", making "a, b or c".
     * [a, b] gives "a or b", [a] gives "a" and an empty list gives "".
     */
    public static String    formatToCommaString(ArrayList<String> stringsArg)
    {
        String  retStr = "";

        int index = 0;
        int count = stringsArg.size();

        for (String str: stringsArg) {
            if (index < count - 2) {
                retStr += str + ", ";
            } else if (index < count - 1) {
                retStr += str +  " or ";
            } else {
                retStr += str;
            }
            index++;
        }
        return retStr;
    }

    /**
     * Top edge of the window's visible frame, which is the status bar height when the window is
     * drawn below it.
     */
    public static int getStatusBarHeight(Activity activity) {
        Rect rectgle= new Rect();
        Window window= activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        return rectgle.top;
    }

    // returns the top and bottom y of view, measured from parentView
    public static ArrayList<Integer>    getYRelativeTo(View view, View parentView) {
        // parentView must be view itself or one of its ancestors, since the loop climbs getParent
        // until it reaches it. Starting at view itself gives top 0.
        int y0, y1;

        y1 = view.getHeight();
        y0 = 0;
        while (view != parentView) {
            // getY is a float; the compound assignment truncates the sum to int at each step. A
            // view at y 20 inside a container at y 50 within parentView, with height 30, yields
            // [70, 100].
            y0 += view.getY();
            view = (View) view.getParent();
        }
        ArrayList<Integer>  retArray = new ArrayList<Integer>();
        retArray.add(y0);
        retArray.add(y0 + y1);
        return retArray;
    }
}
