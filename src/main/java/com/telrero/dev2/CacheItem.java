package com.telrero.dev2;

import java.io.Serializable;

/**
 * One cached file: where it is, how big it is, its download status and whether the file is
 * complete on disk. It is saved with its AudioCacheMap, so the names must not be renamed.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public enum Status {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}
	
	public String path = "";
	public int size;
	public Status status = Status.READY;
	public boolean downloaded;
	
	public static CacheItem empty() {
		return new CacheItem();
	}
}
