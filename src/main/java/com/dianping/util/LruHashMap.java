package com.dianping.util;

import java.util.LinkedHashMap;

/** Keeps at most capacity entries, dropping the least recently used. */
public class LruHashMap<K, V> extends LinkedHashMap<K, V> {

	private final int capacity;

	public LruHashMap(int capacity) {
		super(16, 0.75f, true);
		this.capacity = capacity;
	}

	@Override
	protected boolean removeEldestEntry(java.util.Map.Entry<K, V> eldest) {
		return size() > capacity;
	}
}
