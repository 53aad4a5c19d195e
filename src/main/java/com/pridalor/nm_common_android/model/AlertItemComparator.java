package com.pridalor.nm_common_android.model;

import java.util.Comparator;

/**
 * Comparator class to compare time of alert.
 * 
 */
public class AlertItemComparator implements Comparator<AlertItem> {
	/**
	 * Compare the time of two alerts.
	 * 
	 * @param lhs
	 * 		  Left alert to be compared
	 * @param rhs
	 * 		  Right alert to be compared
	 */
    public int compare(AlertItem lhs, AlertItem rhs) {
        // Sorts newest first; equal times compare as 0. A null createDate on either item throws
        // NullPointerException.
        return lhs.createDate.getTimeInMillis() > rhs.createDate.getTimeInMillis() ? -1 :
        	lhs.createDate.getTimeInMillis() < rhs.createDate.getTimeInMillis() ? 1 : 0;
    }
}
