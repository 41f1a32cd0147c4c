package com.telrero.dev2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the
 * registered map, else the one in its file) and saves that cache. The answer, SAVED or ERROR,
 * carries all the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startInForeground(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if("com.telrero.dev2.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			final String filename = intent.getStringExtra("com.telrero.dev2.extra.AUDIO_CACHE_FILENAME");
			final String key = intent.getStringExtra("com.telrero.dev2.extra.KEY");
			Intent broadcast = new Intent("com.telrero.dev2.AudioCacheUpdater.broadcast.SAVED");
			try {
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				if(cache == null) cache = AudioCacheLoader.load(this, filename);
				cache.setPath(key, intent.getStringExtra("com.telrero.dev2.extra.PATH"));
				cache.setDownloaded(key, true);
				AudioCacheSaver.save(this, filename, cache);
			} catch(IOException | ClassNotFoundException e) {
				broadcast.setAction("com.telrero.dev2.AudioCacheUpdater.broadcast.ERROR");
			}
			
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtras(intent);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		}
	}
}
