/*
 * Downloads files as a started service, with one thread per request. A request carries FROM_URI
 * and TO_PATH, and FROM_URI is also the key of the downloads map. Each worker sends local
 * broadcasts in this order: DOWNLOADING, then PROGRESS once per buffer, then one of DOWNLOADED,
 * CANCELLED or ERROR. The worker then posts its own removal from the map back to the main thread.
 * The downloads map is only read and written on the main thread. A CANCEL command only sets a
 * volatile flag, which the worker checks between reads. The service stops itself once the map is
 * empty.
 */
package com.telrero.dev2;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH, each download on its own thread. Every broadcast carries the
 * request's extras back (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...). CANCEL stops
 * the running download of FROM_URI.
 */
public class FileDownloader extends Service {
	/**
	 * Running downloads by FROM_URI, used on the main thread only.
	 */
	private final Map<String, Download> downloads = new HashMap<String, Download>();
	/**
	 * Lets worker threads post their finishing step to the main thread, where the map is used.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * stopSelf(int) stops the service only if no start command arrived after that id, so passing
	 * the latest id keeps a newer request from being cut off.
	 */
	private int lastStartId;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service is used only through start commands.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		final String key = intent.getStringExtra("com.telrero.dev2.extra.FROM_URI");
		// A CANCEL for a key with no running download changes nothing.
		if("com.telrero.dev2.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			Download download = downloads.get(key);
			if(download != null) download.cancelled = true;
		} else {
			Download download = new Download(intent);
			downloads.put(key, download);
			new Thread(download).start();
		}
		
		// Only a CANCEL can leave the map empty at this point, for example a CANCEL when no
		// download is running.
		if(downloads.isEmpty()) stopSelf(startId);
		return START_NOT_STICKY;
	}
	
	private class Download implements Runnable {
		private final Intent request;
		/**
		 * Set on the main thread and read on the worker thread, so it is volatile.
		 */
		volatile boolean cancelled;
		
		Download(Intent request) {
			this.request = request;
		}
		
		private Intent answer(String name) {
			Intent broadcast = new Intent("com.telrero.dev2.FileDownloader.broadcast." + name);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Copies every extra of the request, so receivers can tell which request a broadcast
			// belongs to.
			broadcast.putExtras(request);
			return broadcast;
		}
		
		private void send(Intent broadcast) {
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(broadcast);
		}
		
		@Override
		public void run() {
			final String key = request.getStringExtra("com.telrero.dev2.extra.FROM_URI");
			final String path = request.getStringExtra("com.telrero.dev2.extra.TO_PATH");
			HttpURLConnection connection = null;
			// Sent before connecting, so it goes out even when the connection then fails.
			send(answer("DOWNLOADING"));
			try {
				connection = (HttpURLConnection) new URL(key).openConnection();
				connection.setRequestProperty("Accept", request.getStringExtra("com.telrero.dev2.extra.ACCEPT_HEADER"));
				// Any status other than 200 goes to the ERROR path; for example, a 404 gives the
				// message "404 Not Found".
				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
				}
				
				// The type is compared without its parameters, such as "; charset=utf-8".
				String type = connection.getContentType();
				// For example, "text/html; charset=utf-8" is compared as "text/html". When the
				// server sends no type, this check is skipped.
				if(type != null && request.getStringArrayListExtra("com.telrero.dev2.extra.UNACCEPTABLE_MIME_TYPES").contains(type.split(";")[0].trim())) {
					throw new IOException("Unacceptable content type " + type);
				}
				
				// The server may not give a length; in that case TOTAL_BYTES is sent as -1.
				final long total = connection.getContentLength();
				long progress = 0;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(path);
				try {
					byte[] buffer = new byte[8192];
					int count;
					// The flag is checked before each read, so a cancel takes effect after the
					// current buffer of up to 8192 bytes is written.
					while(!cancelled && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						progress += count;
						Intent broadcast = answer("PROGRESS");
						broadcast.putExtra("com.telrero.dev2.extra.PROGRESS_BYTES", progress);
						broadcast.putExtra("com.telrero.dev2.extra.TOTAL_BYTES", total);
						send(broadcast);
					}
				} finally {
					out.close();
					in.close();
				}
				
				// A cancelled download leaves a partial file, which is deleted before CANCELLED is
				// sent.
				if(cancelled) {
					new File(path).delete();
					send(answer("CANCELLED"));
				} else {
					send(answer("DOWNLOADED"));
				}
			} catch(IOException e) {
				// Removes any partial or empty file at TO_PATH, including when the failure came
				// before the file was opened.
				new File(path).delete();
				Intent broadcast = answer("ERROR");
				broadcast.putExtra("com.telrero.dev2.extra.ERROR_MESSAGE", e.getMessage());
				send(broadcast);
			} finally {
				if(connection != null) connection.disconnect();
				// This runs after every outcome, including an error.
				handler.post(new Runnable() {
					@Override
					public void run() {
						downloads.remove(key);
						if(downloads.isEmpty()) stopSelf(lastStartId);
					}
				});
			}
		}
	}
}
