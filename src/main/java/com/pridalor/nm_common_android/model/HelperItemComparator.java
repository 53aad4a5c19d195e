package com.pridalor.nm_common_android.model;

import java.util.Comparator;

/**
 * Orders helpers by their sequence, lowest first.
 */
public class HelperItemComparator implements Comparator<HelperItem> {
	public int compare(HelperItem lhs, HelperItem rhs) {
		return lhs.sequence < rhs.sequence ? -1 : (lhs.sequence > rhs.sequence ? 1 : 0);
	}
}
