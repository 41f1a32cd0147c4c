package com.telrero.dev2;

/**
 * Implemented by the holder of a cache; its Listener is told of each status change of an item.
 */
public interface CacheCallback {
	interface Listener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
