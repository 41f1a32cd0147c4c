/*
 * Reads a serialized AudioCacheMap from the app's private file named in the request, hands it to
 * AudioCacheService, and reports the outcome by local broadcast. The broadcast also carries the
 * filename and the MERGE_AND_DELETE flag back to the requester.
 */
package com.telrero.dev2;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file FILENAME from the app's private files, registers it under that name and
 * answers LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	/**
	 * Static so AudioCacheUpdater can read a cache file directly when none is registered. The
	 * stream is closed in the finally block whether the read returns or throws.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
		try {
			return (AudioCacheMap) in.readObject();
		} finally {
			in.close();
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.telrero.dev2.extra.FILENAME");
		// The action starts as LOADED and only the catch branches replace it, so reaching the send
		// without an exception means success.
		Intent broadcast = new Intent("com.telrero.dev2.AudioCacheLoader.broadcast.LOADED");
		try {
			// The cache is registered only when load returns normally.
			AudioCacheService.registerCache(filename, load(this, filename));
		} catch(FileNotFoundException e) {
			broadcast.setAction("com.telrero.dev2.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		} catch(IOException | ClassNotFoundException e) {
			broadcast.setAction("com.telrero.dev2.AudioCacheLoader.broadcast.ERROR");
		}
		
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telrero.dev2.extra.FILENAME", filename);
		// Defaults to false when the request had no MERGE_AND_DELETE extra.
		broadcast.putExtra("com.telrero.dev2.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.telrero.dev2.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
