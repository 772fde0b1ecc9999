package com.al.salam.utils;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An expanded LinkedHashMap that will only save as many key-value pairs as
 * specified by MAXIMUM_CACHE_SIZE. If a new element is put into a full cache,
 * the oldest element in the cache is deleted. Note that this class is not
 * synchronized.
 * 
 */

public class SmallActivityCache<T> extends LinkedHashMap<Long, SoftReference<T>> {

	private static final long serialVersionUID = 1L;
	private static int MAXIMUM_CACHE_SIZE = 5;

	/**
	 * This method is called every time a new key-value pair is put into the
	 * cache. It will automatically remove the first (which will also be the
	 * oldest) element in the cache upon the addtion of any new element when the
	 * number of elements exceeds MAXIMUM_CACHE_SIZE.
	 * 
	 * @param eldest
	 *            for implementation purposes, but not used explicitly
	 * 
	 * @return true if this Map should remove its eldest entry
	 */

	@Override
	protected boolean removeEldestEntry(Map.Entry<Long, SoftReference<T>> eldest) {
		return size() > MAXIMUM_CACHE_SIZE; // if true, eldest is removed
	}

	public long put(T value) {
		// Two puts in the same millisecond get the same key, and the second value replaces the
		// first.
		long key = System.currentTimeMillis();
		super.put(key, new SoftReference<T>(value));
		return key;
	}

	public T get(Long key) {
		if (!containsKey(key)) {
			return null;
		}

		SoftReference<T> softValue = super.get(key);
		// A soft reference can be cleared under memory pressure. The result is then null, and the
		// entry stays where it is.
		T value = softValue.get();
		if (value != null) {
			// Removing and re-putting moves the entry to the newest end of this insertion-ordered
			// map, so recently read entries are evicted last.
			remove(key);
			super.put(key, softValue);
		}

		return value;
	}

}
