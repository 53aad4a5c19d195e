/*
 * Sends JSON messages as HTTP POST bodies and returns the response, plus instance helpers a caller
 * uses to decide whether to retry a failed connection. sendMsgJson and sendMsgJsonString both end
 * in ConnectGetByte, which opens text + url and lets Connect set the method, timeouts and body. It
 * then reads every response line and turns any failure into HttpUtilCannotConnectException. Retry
 * state is mostly static: handleConnectIssue counts failures in errorRetryCnt, pendingCancel (set
 * by init and handleConnectCancel) blocks retries, and each instance's sucessStatus records
 * failure.
 */
package com.pridalor.mobiledefense;

import android.util.Log;

import com.pridalor.nm_common_android.model.CmnConstants;
import com.pridalor.nm_common_android.model.CmnGlobals;
import com.pridalor.nm_common_android.model.Types;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
	/**
	 * Shared by all instances; reset to 0 by init, handleConnectCancel and whenever
	 * shouldRetryConnect gives up on the type or limit checks.
	 */
	public static int errorRetryCnt = 0;
	public Types.SuccessStatus sucessStatus = Types.SuccessStatus.SUCCESS;
	// set to true by init() and when the user cancels
	public static Boolean pendingCancel = false;
    public enum ConnectionType
    {
    	GET,
    	POST
    }

	public static JSONObject sendMsgJson(JSONObject message, String text, String url)
			throws HttpUtilCannotConnectException, JSONException, HttpUtilResponsePrefixException {
		return ConnectGetJson(ConnectionType.POST,
    			text,
    			url,
    			message.toString(),
    			null);
	}

    private static JSONObject ConnectGetJson(  
    	final ConnectionType connType,
    	final String text,
    	final String url,
    	final String xml,
    	List<String> responsePrefixs)  throws HttpUtilCannotConnectException, JSONException, HttpUtilResponsePrefixException {
    	String response = ConnectGetByte(connType, text, url, xml, responsePrefixs);
        // Throws JSONException when the body is not a single JSON object.
        return new JSONObject(response);
	}
    
	public static String sendMsgJsonString(JSONObject message, String text, String url)
			throws HttpUtilCannotConnectException, JSONException, HttpUtilResponsePrefixException {
		return ConnectGetJsonString(ConnectionType.POST,
    			text,
    			url,
    			message.toString(),
    			null);
	}

    private static String ConnectGetJsonString(  
    	final ConnectionType connType,
    	final String text,
    	final String url,
    	final String xml,
    	List<String> responsePrefixs)  throws HttpUtilCannotConnectException, JSONException, HttpUtilResponsePrefixException {
    	return ConnectGetByte(connType, text, url, xml, responsePrefixs);
	}

	private static String ConnectGetByte(  
		final ConnectionType connType,
		final String text,
		final String url,
		final String xml,
		List<String> responsePrefixs)  throws HttpUtilCannotConnectException, HttpUtilResponsePrefixException {
		
		String response = "";
		boolean connectSuccess = true; 
		try {
			// text and url are joined with no separator, so text must end exactly where url
			// begins.
			URL fullUrl = new URL(text + url);
			HttpURLConnection connection = (HttpURLConnection)fullUrl.openConnection();
			Connect(connType, text, xml, connection);

			// For HTTP error codes getInputStream throws, which the catch below turns into a
			// connect failure.
			Scanner inStream = new Scanner(connection.getInputStream());
			while(inStream.hasNextLine()){
				// nextLine drops line separators, so a body split across lines is joined with
				// nothing between the pieces.
				response += inStream.nextLine();
			}

			// an empty body with HTTP 200 counts as a failure
			if (response.equals("") && connection.getResponseCode() == HttpURLConnection.HTTP_OK){
				connectSuccess = false;
			}
		}
		catch(Exception e){
			// The underlying message is only logged; callers see the generic exception.
			Log.w("Verify", "Unable to connect to " + text + ": " + e.getMessage());
			connectSuccess = false;
		}

		// throw exception if could not connect now since we only exit this if we have
		// connected
		if (!connectSuccess) {
			Log.w("Verify", "Unable to connect");
			throw new HttpUtilCannotConnectException("Unable to connect"); 
		}

		return response;
	}

	/**
	 * Sets up and opens the request, throwing HttpUtilCannotConnectException on any failure.
	 */
	private static void Connect(
			ConnectionType connType,
			String text,
			String xml,
			HttpURLConnection connection)
				throws HttpUtilCannotConnectException {

		boolean connectSuccess = true; 
		try {
			// disable keep-alive connections
			System.setProperty("http.keepAlive", "false");

			// 30 second connect and read timeouts
			connection.setConnectTimeout(CmnConstants.HttpTimeout);
			connection.setReadTimeout(CmnConstants.HttpTimeout);      
			if (connType == ConnectionType.GET){
				connection.setRequestMethod("GET");
			} 
			else {  //POST - send input request as payload
				connection.setRequestMethod("POST");
				// To prevent setDoOutput from defaulting the request method to POST, need to set that first and then
				// call setDoOutput
				if(xml != null) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Accept-Charset", "UTF-8");
					connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");

					OutputStream output = null;
					// A failure while writing the body is swallowed here, and Connect still goes
					// on to call connect.
					try {
						output = connection.getOutputStream();
						output.write(xml.getBytes());
					}
					catch(Exception e) {
					} 
					finally {
						if (null != output){
							try {
								output.close();
							}
							catch(Exception e){}
						}
					}
				}
			}

			connection.setConnectTimeout(CmnConstants.HttpTimeout);
			connection.setReadTimeout(CmnConstants.HttpTimeout);
			connection.connect();
		}
		catch(Exception e) {
			connectSuccess = false;
		}


		// throw exception if could not connect now since we only exit if we have
		// connected
		if (!connectSuccess) {
			Log.w("Verify", "Unable to connect");
			throw new HttpUtilCannotConnectException("Unable to connect"); 
		}
	}

	/**
	 * Makes shouldRetryConnect refuse retries for retryable types for as long as pendingCancel
	 * stays true.
	 */
	public static void init()  {
		pendingCancel = true;
		errorRetryCnt = 0;
	}
	
	/**
	 * The type is ignored; every call adds one failure.
	 */
	public void handleConnectIssue(int type) {
		errorRetryCnt++;
	}
	
	/**
	 * Checks run in order: the three listed types never retry; then pendingCancel blocks retries;
	 * then a limit of 0 means unlimited retries. Example with a limit of 3: at errorRetryCnt 2 it
	 * returns true; at 3 it cancels, resets the count, marks FAIL and returns false.
	 */
	public Boolean shouldRetryConnect(int type) {
		boolean shouldRetry;
		
		// these message types are never retried
		if (type == CmnConstants.MsgTypeRetrieveAlertBackground ||
			type == CmnConstants.MsgTypeRetrieveAlertReceipt ||
			type == CmnConstants.MsgTypePushData) {
			sucessStatus = Types.SuccessStatus.FAIL;
			errorRetryCnt = 0;
			shouldRetry = false;
		}
		else { 
			if (pendingCancel) {
				// This branch leaves errorRetryCnt unchanged.
				sucessStatus = Types.SuccessStatus.FAIL;
				shouldRetry = false;
			}
			else {
				if (CmnGlobals.maxConnectTotalRetryCnt == 0) {
					shouldRetry = true;
				}
				else {
					if (errorRetryCnt >= CmnGlobals.maxConnectTotalRetryCnt) {
						handleConnectCancel();
						sucessStatus = Types.SuccessStatus.FAIL;
						errorRetryCnt = 0;
						shouldRetry = false;
					}
					else {
						shouldRetry = true;
					}
				}
			}
		}
		
		return shouldRetry;
	}
	
	public void waitForConnectRetry() {
		// Sleeps only while status is PROGRESS; it starts as SUCCESS and this class only ever sets
		// FAIL. With connectRetryWaitSec 5 it waits 5000 ms; an interrupt is swallowed.
		if (sucessStatus == Types.SuccessStatus.PROGRESS) {
			try {
				Thread.sleep(CmnGlobals.connectRetryWaitSec * 1000);
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Returned in seconds, not milliseconds.
	 */
	public int getDelay() {
		return CmnGlobals.connectRetryWaitSec;
	}
	
	/**
	 * Has the same effect as init: it blocks further retries and clears the failure count.
	 */
	public static void handleConnectCancel() {
		pendingCancel = true;
		errorRetryCnt = 0;
	}
}
