/*
 * Mutable record for one alert held in public fields; AlertItemComparator sorts these newest first
 * by createDate, which must be non-null.
 */
package com.pridalor.nm_common_android.model;

import java.util.Calendar;

/**
 * Class for the alert items
 * 
 */
public class AlertItem{
	public Calendar createDate;
	public Types.AlertStatusType status;
	public String text;
	public String title;
	public int alertId;
	public String thumbnailUrl;
	public String postUrl;
	public boolean moreAlertsItem = false;
	public Calendar expireDate = null;
}
