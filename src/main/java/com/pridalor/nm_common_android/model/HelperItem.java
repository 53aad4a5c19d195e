package com.pridalor.nm_common_android.model;

/**
 * One helper of the user. helperId 0 marks a helper that the server does not hold yet, such as an
 * empty "add helper" row.
 */
public class HelperItem {
	public int helperId = 0;
	public String firstName = "";
	public String lastName = "";
	public String email = "";
	public String telephone = "";
	public String country = "";
	public String timeZone = "";
	public boolean sendTextMessage = false;
	public boolean autoCall = false;
	public int sequence = 0;
}
