/*
 * Writes the AudioCacheMap that AudioCacheService holds under the request's filename into the
 * private file of that name, then reports by local broadcast. It runs in the foreground from
 * creation. The static save and startInForeground helpers are also used by AudioCacheUpdater.
 */
package com.telrero.dev2;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache registered under FILENAME to that file in the app's private files, and
 * answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	/**
	 * The notification of the cache services started in the foreground; they share the
	 * AudioCacheService's notification.
	 */
	static void startInForeground(android.app.Service service) {
		// Both the saver and the updater call this from onCreate. The notification sets only the
		// audio_cache channel and an icon.
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build();
		service.startForeground(R.id.audio_download_notification, notification);
	}
	
	static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
		// MODE_PRIVATE replaces any existing file, so the whole cache overwrites the old contents.
		// The stream is closed in the finally block even if writeObject throws.
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
		try {
			out.writeObject(cache);
		} finally {
			out.close();
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any intent is handled, so the service is in the foreground for every write.
		startInForeground(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.telrero.dev2.extra.FILENAME");
		// SAVED is replaced by ERROR only on an IOException; the filename is echoed so receivers
		// can tell which cache was written.
		Intent broadcast = new Intent("com.telrero.dev2.AudioCacheSaver.broadcast.SAVED");
		try {
			save(this, filename, AudioCacheService.getCache(filename));
		} catch(IOException e) {
			broadcast.setAction("com.telrero.dev2.AudioCacheSaver.broadcast.ERROR");
		}
		
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telrero.dev2.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
