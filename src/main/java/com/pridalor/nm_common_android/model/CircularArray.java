package com.pridalor.nm_common_android.model;

import java.util.ArrayList;

/**
 * Keeps the last size items added; adding to a full array drops the oldest.
 */
public class CircularArray<T> {
	private final ArrayList<T> items;
	private final int size;
	private int next = 0;

	public CircularArray(int size) {
		this.size = size;
		items = new ArrayList<T>(size);
	}

	public void add(T item) {
		if (items.size() < size)
			items.add(item);
		else
			items.set(next, item);
		next = (next + 1) % size;
	}

	/**
	 * True when an equal item, or null for null, is among the kept ones.
	 */
	public boolean find(T item) {
		return items.contains(item);
	}
}
