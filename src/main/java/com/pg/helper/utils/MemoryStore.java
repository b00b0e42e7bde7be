/*
 * Process-wide key/value map with no expiry: an entry stays until delete removes it or add
 * overwrites it.
 */
package com.pg.helper.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values shared by the requests of this gateway process.
 */
public final class MemoryStore {

	/**
	 * ConcurrentHashMap rejects null keys and values, so add with either one null throws
	 * NullPointerException.
	 */
	private static final Map<String, Object> STORE = new ConcurrentHashMap<String, Object>();

	private MemoryStore() {
	}

	public static void add(String key, Object value) {
		STORE.put(key, value);
	}

	public static Object get(String key) {
		return STORE.get(key);
	}

	public static void delete(String key) {
		STORE.remove(key);
	}
}
