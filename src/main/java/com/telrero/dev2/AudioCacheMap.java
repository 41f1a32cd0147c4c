/*
 * Keeps one CacheItem per key in an access-ordered LinkedHashMap, so iteration starts at the least
 * recently used entry. The setters create missing entries through item(), and put() evicts the
 * eldest entry when the size passes capacity. When an evicted entry's file was downloaded, put()
 * deletes it on a DeleteTask and reports the result to deleteListener. Status changes go to
 * statusListener. Both listeners are transient, so a map read back from a file has neither until
 * they are set again.
 */
package com.telrero.dev2;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cached files by key (the source URL), least recently used first. Past the capacity the least
 * recently used entry is dropped and its downloaded file deleted. The map is saved by
 * serialization, without its listeners; the saver and updater threads use it too, so its
 * methods are synchronized.
 */
public class AudioCacheMap implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}
	
	/**
	 * Capacity 0 means any entry put into this map is evicted at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	public transient CacheCallback.Listener statusListener;
	public transient DeleteListener deleteListener;
	
	private final int capacity;
	/**
	 * With access order true, both get and put move a key to the end. Example: insert A, B, C,
	 * then get(A); the order becomes B, C, A, so an overflow removes B.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
	
	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}
	
	/**
	 * The entry for the key, added when missing.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem();
			put(key, item);
		}
		
		return item;
	}
	
	/**
	 * Callers hold the map's lock. One entry is removed per put, so the size stays at capacity as
	 * long as it was at most capacity before the put. The entry leaves the map before its file is
	 * deleted, and the listener is told later from the task's callback, with the key and path
	 * captured here.
	 */
	private void put(String key, CacheItem item) {
		items.put(key, item);
		if(items.size() > capacity) {
			final String eldestKey = items.keySet().iterator().next();
			final CacheItem eldest = items.remove(eldestKey);
			if(eldest.downloaded) {
				(new DeleteTask(new DeleteTask.Callback() {
					@Override
					public void onFinished(boolean success) {
						if(deleteListener != null) deleteListener.onDeleted(eldestKey, eldest.path, success);
					}
				})).execute(eldest.path);
			}
		}
	}
	
	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}
	
	public String getDirectory() {
		return new File(Connectivity.context().getCacheDir(), "audio").getPath();
	}
	
	public String createPath(String key) {
		return new File(getDirectory(), UUID.randomUUID().toString()).getPath();
	}
	
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key yields CacheItem.empty() and is not added. A found key counts as an access
		// and moves to the most recently used end.
		return item != null ? item : CacheItem.empty();
	}
	
	public synchronized String getKey(String path) {
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if(entry.getValue().path.equals(path)) return entry.getKey();
		}
		
		// Linear scan, giving "" when no entry has the path.
		return "";
	}
	
	public String getPath(String key) {
		return getItem(key).path;
	}
	
	public CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}
	
	public boolean isCached(String key) {
		return getItem(key).downloaded;
	}
	
	/**
	 * Entries of the other map replace those with the same key here.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		// Locks this map first, then the other one. Entries are put in the other map's order, each
		// put may evict, and the same CacheItem objects end up held by both maps.
		synchronized(other) {
			for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				put(entry.getKey(), entry.getValue());
			}
		}
	}
	
	public synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}
	
	public synchronized void setPath(String key, String path) {
		item(key).path = path;
	}
	
	public synchronized void setSize(String key, int size) {
		item(key).size = size;
	}
	
	/**
	 * The inner setters lock the same monitor again, which Java's reentrant locks allow.
	 */
	public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
		setSize(key, size);
		setStatus(key, status);
	}
	
	public synchronized void setStatus(String key, CacheItem.Status status) {
		CacheItem item = item(key);
		// The listener fires only when the status actually changes.
		if(item.status != status) {
			item.status = status;
			if(statusListener != null) statusListener.onStatusChanged(key, status);
		}
	}
	
	/**
	 * Locking here stops the setters from changing the map while defaultWriteObject writes
	 * capacity and items; the transient listeners are skipped.
	 */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
}
