/*
 * Sends one JSON message to a server, either as an AsyncTask or entirely inside the constructor on
 * the calling thread, choosing host and page from the message type. The send repeats while the
 * HttpUtil status stays PROGRESS, and it reports progress, errors and replies through
 * LocalBroadcastManager intents. On success, retry settings found in the reply update the
 * CmnGlobals statics and are saved to SharedPreferences. init must run before
 * doInBackgroundHelper, which sets jsonObj and status, and onPostExecuteHelper then reads them.
 */
package com.pridalor.nm_common_android.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.pridalor.mobiledefense.HttpUtil;
import com.pridalor.mobiledefense.R;
import com.pridalor.nm_common_android.model.CmnConstants;
import com.pridalor.nm_common_android.model.CmnGlobals;
import com.pridalor.nm_common_android.model.Types;
import com.pridalor.nm_common_android.model.message.MessageWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageTask extends AsyncTask<Object, Void, Void> {

    Context context;
    /**
     * When true, the constructor does the whole send, the AsyncTask overrides do nothing, and no
     * receive broadcast is sent.
     */
    boolean synchronous = false;

    // Message types that are sent without showing a progress view
    public static boolean showProgressForMessage(int msgType) {
        // Any message type not listed here returns true.
        if (msgType == CmnConstants.MsgTypeSpecialOffer ||
                msgType == CmnConstants.MsgTypeRetrieveAlert ||
                msgType == CmnConstants.MsgTypeRetrieveAlertBackground ||
                msgType == CmnConstants.MsgTypeHelperRequestStatus ||
                msgType == CmnConstants.MsgTypeHelperCallRequest ||
                msgType == CmnConstants.MsgTypeHelperCallRequestCancel ||
                msgType == CmnConstants.MsgTypeHelperDelete ||
                msgType == CmnConstants.MobileShieldMsgTypeHelperDelete ||
                msgType == CmnConstants.MsgTypeAlertDelete ||
                msgType == CmnConstants.MsgTypePushData ||
                msgType == CmnConstants.MsgTypeTemplates
                )
        {
            return false;
        }else
            return true;
    }

    int msgType;
    JSONObject msg;
    /**
     * The server reply, set by doInBackgroundHelper and unwrapped in onPostExecuteHelper.
     */
    JSONObject jsonObj;
    /**
     * Outcome of the send; onPostExecuteHelper acts only when it is SUCCESS.
     */
    Types.SuccessStatus status;

    public SendMessageTask(Context contextArg, int msgTypeArg, JSONObject msgArg, Types.SuccessStatus statusArg) {
        init(contextArg, msgTypeArg, msgArg, statusArg);
    }

    public SendMessageTask(Context contextArg, int msgTypeArg, JSONObject msgArg, Types.SuccessStatus statusArg, boolean synchronousArg) {
        // Set first, because doInBackground and onPostExecute check it later to decide whether
        // they do anything.
        this.synchronous = synchronousArg;
        if(this.synchronous){
           doItSynchronous(contextArg, msgTypeArg, msgArg, statusArg);
        }else{
           init(contextArg, msgTypeArg, msgArg, statusArg);
        }
    }
    public void doItSynchronous(Context contextArg, int msgTypeArg, JSONObject msgArg, Types.SuccessStatus statusArg){
        init(contextArg, msgTypeArg, msgArg, statusArg);
        // The params are passed as null because the helper never reads them.
        doInBackgroundHelper((Object[])null);
        onPostExecuteHelper(null);
    }

    public void init(Context contextArg, int msgTypeArg, JSONObject msgArg, Types.SuccessStatus statusArg){
        // Starts as SUCCESS until doInBackgroundHelper stores the real outcome.
        status = Types.SuccessStatus.SUCCESS;
        context = contextArg;
        try {
            // Copies the message by a string round trip, so later changes to msgArg do not alter
            // what is sent. If parsing fails, msgType keeps its previous value, which is 0 for a
            // new task.
            msg = new JSONObject(msgArg.toString());
        } catch (JSONException e) {
            return;
        }
        msgType = msgTypeArg;
    }

   protected Void doInBackground(Object... params) {
       if(this.synchronous) {
           return null;
       }else{
           return doInBackgroundHelper(params);
       }
   }
    public Void doInBackgroundHelper(Object... params) {
        HttpUtil httpUtil = new HttpUtil();

        do {

            try {
                String hostStr;
                String hostUrlStr;
                // Runs at the top of every pass, so each retry goes through HttpUtil before a new
                // request.
                httpUtil.waitForConnectRetry();
                // Six MobileShield message types go to the hostMSStr server with their own page.
                // Every other type goes to hostStr and api.php.
                if (msgType == CmnConstants.MobileShieldMsgTypeTestApp) {
                    hostStr = context.getString(R.string.hostMSStr);
                    hostUrlStr = "test-app.php";
                } else if (msgType == CmnConstants.MobileShieldMsgTypeHelperList) {
                    hostStr = context.getString(R.string.hostMSStr);
                    hostUrlStr = "helpers.php";
                } else if (msgType == CmnConstants.MobileShieldMsgTypeHelper) {
                    hostStr = context.getString(R.string.hostMSStr);
                    hostUrlStr = "helper-add.php";
                } else if (msgType == CmnConstants.MobileShieldMsgTypeHelperDelete) {
                    hostStr = context.getString(R.string.hostMSStr);
                    hostUrlStr = "helper-delete.php";
                } else if (msgType == CmnConstants.MobileShieldMsgTypeProfileFields) {
                    hostStr = context.getString(R.string.hostMSStr);
                    hostUrlStr = "profile.php";
                } else if (msgType == CmnConstants.MobileShieldMsgTypeProfileModify) {
                    hostStr = context.getString(R.string.hostMSStr);
                    hostUrlStr = "profile-modify.php";
                } else {
                    hostStr = context.getString(R.string.hostStr);
                    hostUrlStr = "api.php";
                }

                jsonObj = HttpUtil.sendMsgJson(msg, hostStr, hostUrlStr);

                httpUtil.sucessStatus = Types.SuccessStatus.SUCCESS;
            } catch (Exception e) {
                // Any exception during the send marks the attempt as PROGRESS, so it is handled as
                // a connection problem.
                httpUtil.sucessStatus = Types.SuccessStatus.PROGRESS;
            }

            if (httpUtil.sucessStatus == Types.SuccessStatus.PROGRESS) {
                // While HttpUtil allows another try, a progress broadcast is sent and the status
                // stays PROGRESS, so the loop runs again.
                if (httpUtil.shouldRetryConnect(msgType)) {
                    httpUtil.handleConnectIssue(msgType);


                    Intent in = new Intent("messageProgressIntent");
                    in.putExtra("msgType", msgType);
                    // Once the shared errorRetryCnt reaches the configured limit, listeners get
                    // RETRY2 instead of RETRY1. For example, with a limit of 3, counts 0 to 2 send
                    // RETRY1 and counts of 3 or more send RETRY2.
                    if (HttpUtil.errorRetryCnt >= CmnGlobals.maxConnectAllowRetryWithoutCancelCnt)
                        in.putExtra("msgProgressType", Types.ProgressViewType.PROGRESS_RETRY2.getValue());
                    else
                        in.putExtra("msgProgressType", Types.ProgressViewType.PROGRESS_RETRY1.getValue());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(in);
                } else { //treat as fail / time out
                    // Here HttpUtil allows no more tries, so listeners get an error broadcast for
                    // this message type.
                    Intent in = new Intent("messageErrorIntent");
                    in.putExtra("msgType", msgType);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(in);
                    HttpUtil.pendingCancel = false;
                }
            }else if(httpUtil.sucessStatus == Types.SuccessStatus.FAIL){
                Intent in = new Intent("messageErrorIntent");
                in.putExtra("msgType", msgType);
                LocalBroadcastManager.getInstance(context).sendBroadcast(in);
                HttpUtil.pendingCancel = false;
            }
        }while(httpUtil.sucessStatus == Types.SuccessStatus.PROGRESS);

        // Hands the final outcome to onPostExecuteHelper through the shared field.
        status = httpUtil.sucessStatus;
        return null;
    }

    protected void onPostExecute(Void result) {
        if(!this.synchronous) {
            onPostExecuteHelper(result);
        }
    }

    public void onPostExecuteHelper(Void result) {

        // Any status other than SUCCESS leaves the settings alone and sends no broadcast.
        if(status == Types.SuccessStatus.SUCCESS ) {
            //get cmn info from message
            JSONObject responseObj = MessageWrapper.getResponseObj(jsonObj);

            SharedPreferences settings = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            int tmpInt;
            try {
                // Each setting is read in its own try block, so a missing or non-integer key skips
                // only that one. A value is stored only when it differs. For example, if the reply
                // has ConnectRetryWaitSec 5 and the global is 3, the global becomes 5 and the new
                // value is saved.
                tmpInt = responseObj.getInt("MaxConnectAllowRetryWithoutCancelCnt");
                if (tmpInt != CmnGlobals.maxConnectAllowRetryWithoutCancelCnt) {
                    CmnGlobals.maxConnectAllowRetryWithoutCancelCnt = tmpInt;
                    editor.putInt("SharedPreferencesMaxConnectAllowRetryWithoutCancelCnt", CmnGlobals.maxConnectAllowRetryWithoutCancelCnt);
                }
            } catch (Exception e) {
            }
            try {
                tmpInt = responseObj.getInt("MaxConnectTotalRetryCnt");
                if (tmpInt != CmnGlobals.maxConnectTotalRetryCnt) {
                    CmnGlobals.maxConnectTotalRetryCnt = tmpInt;
                    editor.putInt("SharedPreferencesMaxConnectTotalRetryCnt", CmnGlobals.maxConnectTotalRetryCnt);
                }
            }catch (Exception e) {
            }
            try {
                tmpInt = responseObj.getInt("ConnectRetryWaitSec");
                if (tmpInt != CmnGlobals.connectRetryWaitSec) {
                    CmnGlobals.connectRetryWaitSec = tmpInt;
                    editor.putInt("SharedPreferencesConnectRetryWaitSec", CmnGlobals.connectRetryWaitSec);
                }
            }catch (Exception e) {
            }

            // commit writes synchronously and runs even when no setting changed.
            editor.commit();

            // Synchronous callers get no receive broadcast.
            if(!this.synchronous) {
                Intent in = new Intent("messageReceiveIntent");
                in.putExtra("msgType", msgType);
                // The reply body is passed as a string, because an Intent extra cannot carry a
                // JSONObject directly.
                in.putExtra("msgMsg", responseObj.toString());
                LocalBroadcastManager.getInstance(context).sendBroadcast(in);
            }
        }

    }

}
