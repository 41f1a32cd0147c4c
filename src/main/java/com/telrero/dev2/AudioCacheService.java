/*
 * Keeps a map of downloaded audio entries for each cache name. It starts downloads, deletions,
 * loads and saves through separate services and reports each outcome to the app as a local
 * broadcast. Callers either bind and call the public methods or send action intents to
 * onStartCommand, and both paths work on the active cacheMap. That map's status listener stamps
 * lastChangeTime and rebroadcasts each status change. The downloader, saver, loader and updater
 * services answer with local broadcasts, and four inner receivers registered in onCreate fold
 * those answers back into the map, the pending-download set and the activeDownloads counter. The
 * service stays in the foreground while activeDownloads is above zero; when the count returns to
 * zero it saves any unsaved changes and leaves the foreground.
 */
package com.telrero.dev2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallback {
	
	/**
	 * Capacity passed to every new AudioCacheMap built by this service.
	 */
	static int defaultCacheSize() { return 1024; }
	
	/**
	 * Process-wide registry from cache filename to map, created on the first valid registration.
	 * The saver and loader services are handed only a filename, so a map must be registered here
	 * under that name before they run. ConcurrentHashMap rejects null keys and values, which is
	 * why registerCache screens both.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Null or empty filenames are ignored. A null cache removes the name instead of storing it, so
	 * registerCache("a", null) drops "a". The registry is created just above, so the second null
	 * check passes on every call that reaches it.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if(filename != null && filename.length() > 0) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			
			if(cacheMaps != null) {
				if(cache != null) {
					cacheMaps.put(filename, cache);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	/**
	 * Returns null for a null or empty name, before anything is registered, or for an unknown
	 * name. switchCache reads null as "not loaded yet" and starts a load.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap cache = null;
		
		if(filename != null && filename.length() > 0 && cacheMaps != null) {
			cache = cacheMaps.get(filename);
		}
		
		return cache;
	}
	/**
	 * Stores "notfound_" + filename = true in the private "AudioCacheService" preferences.
	 * mergeCache reads the same key and skips that file from then on. apply() writes to disk
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if(filename != null && filename.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight, or empty when no save is running. startSaver refuses a second
	 * save for the same name, and AudioCacheSaverReceiver acts only on results that carry this
	 * name.
	 */
	private String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in flight, or empty when no load is running. loadCache will not restart it,
	 * and loader results for other names are mostly ignored.
	 */
	private String loadingFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of foreground-notification starts not yet matched by a finished, cancelled or failed
	 * download. The receivers clamp it at zero, and reaching zero ends foreground mode.
	 */
	private int activeDownloads;
	
	/**
	 * Name of the map held in cacheMap; it stays empty until selectCache picks one. It is put into
	 * each download and cancel intent so that results can be matched back to this cache.
	 */
	private String currentCacheName = "";
	/**
	 * Attached to each map this service adopts. It turns the map's own deletions into a DELETED
	 * broadcast, or an ERROR broadcast with a message when the delete fails.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(final String key, final String path, boolean success) {
			if(success) {
				broadcastDeleted(key, path);
			} else {
				broadcastError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * The map built here has no statusListener until onCreate attaches one. onDestroy sets this
	 * field to null, and the public getters then fall back to empty results.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
	/**
	 * lastSaveTime receives the saveStartTime of the last save that completed. Changes made while
	 * a save runs therefore still count as unsaved. Example: a save starts at 100, a change is
	 * stamped at 150, the save ends; lastSaveTime = 100 < 150, so the cache is still unsaved.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * A load that waits for the current save to end. AudioCacheSaverReceiver starts it on SAVED,
	 * CANCELLED or ERROR.
	 */
	private String queuedLoadName = "";
	/**
	 * Keys of downloads that were started here or reported as DOWNLOADING. The set is kept null
	 * rather than empty: each removal sets it to null once it empties.
	 */
	private Set<String> pendingDownloads;
	private Listener callback;
	
	LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Installed on the active map. Each status change marks the cache as changed, is rebroadcast,
	 * and is then forwarded to callback if one is set.
	 */
	private CacheCallback.Listener statusListener = new CacheCallback.Listener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if(callback != null) {
				callback.onStatusChanged(key, status);
			}
		}
	};
	
	/*
	보류 중인 다운로드가 있으면 포그라운드 알림을 즉시 보여줍니다.
	다운로드가 완료(다운로드/에러/취소된 경우)되면 캐시를 자동으로 저장합니다.
	*/
	private void showForegroundNotification(Notification notification) {
		// The same notification id is reused, so each further call replaces the shown notification
		// instead of adding one, while the counter still rises by one.
		activeDownloads += 1;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		// Skips a null map, an empty name, or a name that is already being saved.
		if(filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered under its name before the saver starts, because the intent
			// carries only the filename.
			registerCache(filename, cacheMap);
			intent.putExtra("com.telrero.dev2.extra.FILENAME", filename);
			savingFilename = filename;
			// Stamped before the save starts. Only a successful SAVED copies it into lastSaveTime,
			// so a change stamped after this moment keeps hasUnsavedChanges true.
			saveStartTime = System.currentTimeMillis();
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}
	
	/**
	 * Makes filename the current cache. An unregistered name gets a fresh empty map, registered at
	 * once and filled by an asynchronous load. A registered map is adopted and given this
	 * service's listeners, and when callSaver is true and it differs from the active map, the
	 * active map's entries are merged into it first.
	 */
	private void switchCache(String filename, boolean callSaver) {
		AudioCacheMap existing = getCache(filename);
		if(existing == null) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusListener;
			registerCache(filename, cacheMap);
			loadCache(filename);
		} else {
			existing.deleteListener = deleteListener;
			existing.statusListener = statusListener;
			
			if(callSaver && cacheMap != null && existing != cacheMap) {
				existing.mergeFrom(cacheMap);
			}
			
			cacheMap = existing;
		}
		
		// Set in both branches, so the name changes even while the load for a new map is still
		// running.
		currentCacheName = filename;
	}
	
	/**
	 * Does nothing when there is no current name, because startSaver ignores empty names.
	 */
	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			startSaver(currentCacheName, cacheMap);
		}
	}
	
	private void broadcastAlreadyInCache(final String key, final String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.telrero.dev2.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.telrero.dev2.extra.FROM_URI", key);
		broadcast.putExtra("com.telrero.dev2.extra.TO_PATH", path);
		
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Generic ERROR with an empty FILE extra and no message. It is used when no error text is
	 * available, including failed saves and loads.
	 */
	final void broadcastLoadError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.telrero.dev2.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.telrero.dev2.extra.FILE", "");
		
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Both times start at 0, so a fresh service has nothing unsaved until the first status change
	 * or load stamps lastChangeTime.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}
	
	private void broadcastStatusChange(final String key, CacheItem.Status status) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.telrero.dev2.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Listeners receive the enum constant's name as a string and must map it back with
		// CacheItem.Status.valueOf.
		broadcast.putExtra("com.telrero.dev2.extra.STATUS", status.name());
		broadcast.putExtra("com.telrero.dev2.extra.FILE", key);
		
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Built once and then reused. Each caller sets its own fields before build(), so anything one
	 * caller sets, such as progress, stays on the builder for the next caller unless it is
	 * overwritten.
	 */
	private NotificationCompat.Builder createNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		
		return notificationBuilder;
	}
	
	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}
	
	private void addPendingDownload(String key) {
		// Created lazily; adding a key that is already present has no effect.
		if(pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
		pendingDownloads.add(key);
	}
	
	
	/**
	 * Starts the loader unless the name is empty or that name is already loading. The result comes
	 * back to AudioCacheLoaderReceiver.
	 */
	final void loadCache(String filename) {
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.telrero.dev2.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loadIntent);
			// Clears the queued name when this load is the queued one, so the saver receiver does
			// not start it a second time.
			if(filename.equals(queuedLoadName)) queuedLoadName = "";
		}
	}
	
	/**
	 * The item setters forward to the active map and do nothing after onDestroy has cleared it.
	 */
	public final void setItemSize(final String key, int size) {
		if(cacheMap != null) cacheMap.setSize(key, size);
	}
	
	public final void setItemSizeAndStatus(final String key, int size, CacheItem.Status status) {
		if(cacheMap != null) cacheMap.setSizeAndStatus(key, size, status);
	}
	
	public final void setItemStatus(final String key, CacheItem.Status status) {
		if(cacheMap != null) cacheMap.setStatus(key, status);
	}
	
	
	final void broadcastDownloaded(final String key, final String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.telrero.dev2.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.telrero.dev2.extra.FROM_URI", key);
		broadcast.putExtra("com.telrero.dev2.extra.TO_PATH", path);
		
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	public final void setItemCompleted(final String key, boolean success) {
		if(cacheMap != null) cacheMap.setDownloaded(key, success);
	}
	
	/**
	 * Returns true when the key is already pending, already cached with its file present, or a
	 * download was started. It returns false for an empty key, no active map, or a missing entry
	 * while Connectivity reports no network.
	 */
	public final boolean download(final String key, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
		// A pending key returns true without a second request, even when overwrite is set.
		if(isPending(key)) return true;
		
		boolean result = false;
		if(cacheMap != null && key != null && key.length() > 0) {
			// A cached entry whose file has disappeared falls through to a new download. Example:
			// overwrite=false, isCached=true, file missing → result stays false, and the download
			// below runs if the network is available.
			if(!overwrite && cacheMap.isCached(key)) {
				final String path = cacheMap.getPath(key);
				final File file = new File(path);
				if(file.exists()) {
					cacheMap.setStatus(key, CacheItem.Status.READY);
					broadcastAlreadyInCache(key, path);
					
					result = true;
				}
			}
			
			if(!result && Connectivity.isAvailable()) {
				cacheMap.setStatus(key, CacheItem.Status.QUEUED);
				// The cache directory is created before the path is built, so the downloader can
				// write into it.
				new File(cacheMap.getDirectory()).mkdirs();
				// createPath picks the target, which is stored in the entry and then read back for
				// the intent.
				String cachePath = cacheMap.createPath(key);
				cacheMap.setPath(key, cachePath);
				
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.telrero.dev2.extra.FROM_URI", key);
				downloadIntent.putExtra("com.telrero.dev2.extra.TO_PATH", cacheMap.getPath(key));
				downloadIntent.putExtra("com.telrero.dev2.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.telrero.dev2.extra.AUTOPLAY", autoplay);
				downloadIntent.putExtra("com.telrero.dev2.extra.AUDIO_CACHE_FILENAME", currentCacheName);
				downloadIntent.putExtra("com.telrero.dev2.extra.TIMESTAMP", System.currentTimeMillis());
				
				if(autoplayIntent != null) {
					downloadIntent.putExtra("com.telrero.dev2.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				
				// The downloader is passed OVERWRITE=false no matter what the caller's overwrite
				// flag is.
				downloadIntent.putExtra("com.telrero.dev2.extra.OVERWRITE", false);
				
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				downloadIntent.putStringArrayListExtra("com.telrero.dev2.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				
				Notification notification = createNotificationBuilder()
					.setContentText("")
					.build();
				// The foreground starts and the counter rises before the downloader is started, so
				// the result broadcast for this key has a count to decrement.
				showForegroundNotification(notification);
				startService(downloadIntent);
				// The key is added after startService. Broadcasts are delivered later on the main
				// thread, so the key is in the set before any result is handled.
				addPendingDownload(key);
				
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns an empty string when no map is active.
	 */
	public final String getCacheDirectory() {
		String path = "";
		
		if(cacheMap != null) {
			path = cacheMap.getDirectory();
		}
		
		return path;
	}
	
	final void broadcastDeleted(final String key, final String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.telrero.dev2.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.telrero.dev2.extra.FROM_URI", key);
		broadcast.putExtra("com.telrero.dev2.extra.TO_PATH", path);
		
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE. The current cache and
	 * files already marked not found are skipped. filename must not be null, since length() is
	 * called first.
	 */
	public final void mergeCache(String filename) {
		if(filename.length() > 0) {
			
			boolean notFound = false;
			SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(sharedPreferences != null) {
				notFound = sharedPreferences.getBoolean("notfound_" + filename, false); 
			}
			
			if(!notFound) {
				if(!filename.equals(currentCacheName)) {
					Intent loadIntent = new Intent(this, AudioCacheLoader.class);
					loadIntent.putExtra("com.telrero.dev2.extra.FILENAME", filename);
					loadIntent.putExtra("com.telrero.dev2.extra.MERGE_AND_DELETE", true);
					startService(loadIntent);
				}
			}
		}
	}
	
	final void broadcastError(final String key, final String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.telrero.dev2.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.telrero.dev2.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.telrero.dev2.extra.FILE", key);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * When switching away from a named cache, the outgoing map is first re-registered and saved,
	 * then the new one is loaded or adopted without merging. On the first selection there is no
	 * current name, so callSaver=true lets the startup map's entries merge into a target that is
	 * already registered.
	 */
	public final void selectCache(String filename) {
		if(filename.length() > 0) {
			if(cacheMap != null) {
				if(filename.equals(currentCacheName)) {
					// 변경 필요 없음
					return;
				}
				
				if(currentCacheName != null && currentCacheName.length() > 0) {
					registerCache(currentCacheName, cacheMap);
					saveCache(currentCacheName);
				} else {
					switchCache(filename, true);
					return;
				}
			}
			
			// Also reached when cacheMap is null after onDestroy; in that case no save or merge
			// takes place.
			switchCache(filename, false);
		}
	}
	
	final boolean isPending(final String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}
	

	
	public final boolean startDownload(final String key) {
		// Shortcut with no overwrite and no autoplay.
		return download(key, false, false, null);
	}
	
	public final void cancelDownload(final String key) {
		if(cacheMap != null && key != null && key.length() > 0) {
			CacheItem.Status status = cacheMap.getStatus(key);
			// Only QUEUED or DOWNLOADING items get a cancel request. The status becomes CANCELLED
			// only when the downloader's CANCELLED broadcast arrives.
			if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.telrero.dev2.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

				cancelIntent.putExtra("com.telrero.dev2.extra.FROM_URI", key);
				cancelIntent.putExtra("com.telrero.dev2.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.telrero.dev2.extra.AUDIO_CACHE_FILENAME", currentCacheName);
				
				startService(cancelIntent);
			}
		}
	}
	
	/*
	캐시로부터 아이템을 삭제합니다.
	*/
	public final boolean deleteCache(final String key) {
		// Returns true whenever the key is cached, even when the path is empty or the delete later
		// fails. The outcome arrives as a DELETED or ERROR broadcast.
		boolean result = false;
		if(cacheMap != null && key != null && key.length() > 0) {
			if(cacheMap.isCached(key)) {
				final String path = cacheMap.getPath(key);
				if(path != null && path.length() > 0) {
					
					File file = new File(path);
					// An existing file is deleted by DeleteTask, and the entry is reset only in
					// its callback. A file that is already gone just resets the entry, with no
					// broadcast.
					if(file.exists()) {
						(new DeleteTask(new DeleteTask.Callback() {
							@Override
							public void onFinished(boolean success) {
								if(success) {
									// cacheMap is read when the callback runs, so the update lands
									// in whichever map is active at that time.
									cacheMap.setDownloaded(key, false);
									cacheMap.setStatus(key, CacheItem.Status.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastError(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						})).execute(path);
					} else {
						cacheMap.setDownloaded(key, false);
						cacheMap.setStatus(key, CacheItem.Status.READY);
					}
				}
				
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * With no active map, the getters return empty results: CacheItem.empty(), false or "".
	 */
	public final CacheItem getCacheItem(final String key) {
		if(cacheMap != null) {
			return cacheMap.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}
	
	public final boolean hasItem(final String key) {
		if(cacheMap != null) {
			return cacheMap.contains(key);
		} else {
			return false;
		}
	}
	
	public final boolean isCached(final String key) {
		if(cacheMap != null) {
			return cacheMap.isCached(key);
		} else {
			return false;
		}
	}
	
	public final String getFilePath(final String key) {
		if(cacheMap != null) {
			return cacheMap.getPath(key);
		} else {
			return "";
		}
	}
	
	public final String getItemKey(final String path) {
		if(cacheMap != null) {
			return cacheMap.getKey(path);
		} else {
			return "";
		}
	}
	
	/**
	 * LOADED and CANCELLED carry only the cache filename, not an item key.
	 */
	final void broadcastLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.telrero.dev2.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telrero.dev2.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.telrero.dev2.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telrero.dev2.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public IBinder onBind(Intent argIntent) {
		// Each bind gets a new ServiceBinder that wraps this service. onUnbind returns true, so
		// later binds go through onRebind.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// The "audio_cache" channel used by the builder must exist on API 26 and above. It is low
		// importance, hidden on the lock screen, and has no badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// 중요도 낮음
			final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// 캐시 초기화
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
		}
		
		cacheMap.statusListener = statusListener;
		
		// 파일 다운로더 리시버를 설정합니다
		if(downloaderReceiver == null) {
			final IntentFilter downloaderFilter = new IntentFilter("com.telrero.dev2.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.telrero.dev2.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.telrero.dev2.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.telrero.dev2.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.telrero.dev2.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}
		
		// 세이버 리시버를 설정합니다
		if(saverReceiver == null) {
			final IntentFilter saverFilter = new IntentFilter("com.telrero.dev2.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.telrero.dev2.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.telrero.dev2.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Starts with no save in flight, so startSaver's duplicate check compares against
				// an empty name.
				savingFilename = "";
			}
		}
		
		// 로더 리시버를 설정합니다
		if(loaderReceiver == null) {
			final IntentFilter loaderFilter = new IntentFilter("com.telrero.dev2.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.telrero.dev2.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.telrero.dev2.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.telrero.dev2.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// Starts with no load in flight, for the same reason.
				loadingFilename = "";
			}
		}
		
		// 업데이터 리시버를 설정합니다
		if(updaterReceiver == null) {
			final IntentFilter updaterFilter = new IntentFilter("com.telrero.dev2.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.telrero.dev2.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.telrero.dev2.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are removed first, so late results no longer touch the map.
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Pending changes are saved before the map is dropped. startSaver has already registered
		// the map under its name before the field is cleared below.
		saveIfChanged();
		
		// The listeners are detached because the map may stay in the static registry after this
		// service ends.
		if(cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		
		cacheMap = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals("com.telrero.dev2.AudioCache.action.START")) {
			
		} else if(action.equals("com.telrero.dev2.AudioCache.action.SAVE_CACHE")) {
			// A missing FILENAME falls back to the current cache. If both are empty, startSaver
			// ignores the request.
			String filename = intent.getStringExtra("com.telrero.dev2.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				if(currentCacheName != null && currentCacheName.length() > 0) {
					filename = currentCacheName;
				}
			}
			
			// With ONLY_IF_CHANGED=true the cache is saved only when hasUnsavedChanges() is true;
			// without it the save is unconditional.
			if(!intent.getBooleanExtra("com.telrero.dev2.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if(action.equals("com.telrero.dev2.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.telrero.dev2.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				if(currentCacheName != null && currentCacheName.length() > 0) {
					filename = currentCacheName;
				}
			}
			
			loadCache(filename);
		} else if(action.equals("com.telrero.dev2.AudioCache.action.SET_ITEM")) {
			
		} else if(action.equals("com.telrero.dev2.AudioCache.action.DOWNLOAD")) {
			// Reads FROM_URI, OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT from the intent and passes
			// them straight to download().
			download(intent.getStringExtra("com.telrero.dev2.extra.FROM_URI"), intent.getBooleanExtra("com.telrero.dev2.extra.OVERWRITE", false), intent.getBooleanExtra("com.telrero.dev2.extra.AUTOPLAY", false), intent.getParcelableExtra("com.telrero.dev2.extra.AUTOPLAY_INTENT"));
		} else if(action.equals("com.telrero.dev2.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("com.telrero.dev2.extra.FROM_URI"));
		}
		
		return START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/*
	다른 캐시의 다운로드가 완료되면 AudioCacheUpdater 서비스가 시작됩니다.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fromCacheName = intent.getStringExtra("com.telrero.dev2.extra.AUDIO_CACHE_FILENAME");
			// True when the result belongs to the active cache. Results from another cache are
			// still applied here when the active map contains the key.
			boolean usesCurrentCache = fromCacheName != null && fromCacheName.equals(currentCacheName);
			
			if("com.telrero.dev2.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String key = intent.getStringExtra("com.telrero.dev2.extra.FROM_URI");
				if(key != null && key.length() > 0 && (usesCurrentCache || cacheMap.contains(key))) {
					final String path = intent.getStringExtra("com.telrero.dev2.extra.TO_PATH");
					
					cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
					// Marks the key pending without changing activeDownloads, which only
					// download() raises.
					addPendingDownload(key);
					
					Intent downloading = new Intent();
					downloading.setAction("com.telrero.dev2.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					
					downloading.putExtra("com.telrero.dev2.extra.FROM_URI", key);
					downloading.putExtra("com.telrero.dev2.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(downloading);
				}
			}
			
			// Both blocks below can run: the active map is updated when it holds the key, and
			// another cache's file is updated through the updater.
			if("com.telrero.dev2.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String key = intent.getStringExtra("com.telrero.dev2.extra.FROM_URI");
				if(key != null && key.length() > 0) {
					if(usesCurrentCache || cacheMap.contains(key)) {
						final String path = intent.getStringExtra("com.telrero.dev2.extra.TO_PATH");
					
						cacheMap.setDownloaded(key, true);
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
						
						// Another cache's download autoplays on the updater's SAVED broadcast.
						if(usesCurrentCache && intent.getBooleanExtra("com.telrero.dev2.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.telrero.dev2.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch(PendingIntent.CanceledException e) {
									/* 무시됨 */
								}
							}
						}
						
						// Taken before the key leaves the set; it decides whether this result
						// closes one of the counted downloads.
						boolean removePendingDownload = usesCurrentCache || isPending(key);
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						// 다운로드가 완료되었음을 알림
						broadcastDownloaded(key, path);

						// When this was the last outstanding download, the cache is saved if it
						// changed, and stopForeground(true) removes the notification.
						if(removePendingDownload) {
							activeDownloads -= 1;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								
								saveIfChanged();
								
								stopForeground(true);
							}
						}
					}
					
					// For another cache, AudioCacheUpdater records the download in that cache's
					// file. The downloader's extras are copied, then the cache name, key and path
					// are set under the updater's own extra names. Its SAVED broadcast is handled
					// by AudioCacheUpdaterReceiver.
					if(!usesCurrentCache) {
						final String path = intent.getStringExtra("com.telrero.dev2.extra.TO_PATH");
						
						if(fromCacheName != null && !fromCacheName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							Intent updateIntent = new Intent("com.telrero.dev2.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						
							if(intent != null) updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.telrero.dev2.extra.AUDIO_CACHE_FILENAME", fromCacheName);
							updateIntent.putExtra("com.telrero.dev2.extra.KEY", key);
							updateIntent.putExtra("com.telrero.dev2.extra.PATH", path);
							
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			
				return;
			}
			
			// Shows the last path segment, split on '/' or else '\\'. Example: "/data/a/song.mp3"
			// → "song.mp3". The long byte counts are narrowed to int for setProgress.
			if("com.telrero.dev2.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String key = intent.getStringExtra("com.telrero.dev2.extra.FROM_URI");
				if(key != null && key.length() > 0 && (usesCurrentCache || cacheMap.contains(key))) {
					final long progressBytes = intent.getLongExtra("com.telrero.dev2.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.telrero.dev2.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.telrero.dev2.extra.TO_PATH");
					String displayString = "";
					if(path != null) {
						int startPos = path.lastIndexOf('/');
						if(startPos < 0) startPos = path.lastIndexOf('\\');
						if(startPos >= 0) {
							displayString = path.substring(startPos + 1);
						} else {
							displayString = path;
						}
					}
						
					Notification notification = createNotificationBuilder()
						.setContentText(displayString)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			
				return;
			}
			
			// The status moves to CANCELLED; the counter is decremented only for the current cache
			// or a pending key.
			if("com.telrero.dev2.FileDownloader.broadcast.CANCELLED".equals(action)) {
				
				final String key = intent.getStringExtra("com.telrero.dev2.extra.FROM_URI");
				if(key != null && key.length() > 0 && (usesCurrentCache || cacheMap.contains(key))) {
					cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
					
					if(usesCurrentCache || isPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						
						activeDownloads -= 1;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
								
							saveIfChanged();	
								
							stopForeground(true);
						}
					}
				}
				
				return;
			}
			
			if("com.telrero.dev2.FileDownloader.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.telrero.dev2.extra.FROM_URI");
				if(key != null && key.length() > 0 && (usesCurrentCache || cacheMap.contains(key))) {
					cacheMap.setStatus(key, CacheItem.Status.ERROR);
					
					String errorMessage = intent.getStringExtra("com.telrero.dev2.extra.ERROR_MESSAGE");
					// When the downloader sends no message, the generic error broadcast is used
					// instead.
					if(errorMessage != null && errorMessage.length() > 0) {
						broadcastError(key, errorMessage);
					} else {
						broadcastLoadError();
					}
					
					if(usesCurrentCache || isPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						
						activeDownloads -= 1;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
								
							saveIfChanged();
								
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles results from AudioCacheUpdater, which records a finished download in another cache's
	 * file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.telrero.dev2.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.telrero.dev2.extra.KEY");
				if(key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.telrero.dev2.extra.PATH");
					
					// Autoplay for another cache's download fires here, after the updater has
					// finished, rather than in FileDownloaderReceiver.
					if(intent.getBooleanExtra("com.telrero.dev2.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.telrero.dev2.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch(PendingIntent.CanceledException e) {
								/* 무시됨 */
							}
						}
					}
					
					// Only a pending key lowers activeDownloads. In both branches a DOWNLOADED
					// broadcast goes out.
					if(isPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						
						// 다운로드가 완료되었음을 알리다
						broadcastDownloaded(key, path);
						
						activeDownloads -= 1;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							
							saveIfChanged();
							
							stopForeground(true);
						}
						
					} else {
						broadcastDownloaded(key, path);
					}
				}
				
				return;
			}
			
			// Updater cancellation and failure only do the bookkeeping; no broadcast is sent to
			// the app.
			if("com.telrero.dev2.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.telrero.dev2.extra.KEY");
				if(key != null && key.length() > 0) {
					if(isPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						
						activeDownloads -= 1;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
						
							saveIfChanged();
						
							stopForeground(true);
						}
					}
				}
				
				return;
			}
			
			if("com.telrero.dev2.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.telrero.dev2.extra.KEY");
				if(key != null && key.length() > 0) {
					if(isPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						
						activeDownloads -= 1;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
						
							saveIfChanged();
						
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Acts only on results whose name matches savingFilename. Every outcome frees savingFilename
	 * and starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.telrero.dev2.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.telrero.dev2.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					// Only a successful save moves lastSaveTime; CANCELLED and ERROR leave the
					// cache counted as unsaved.
					lastSaveTime = saveStartTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.telrero.dev2.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.telrero.dev2.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					
					savingFilename = "";
					
					if(queuedLoadName != null && queuedLoadName.length() > 0) {
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
				
				return;
			}
			
			if("com.telrero.dev2.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.telrero.dev2.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);

					savingFilename = "";
					
					if(queuedLoadName != null && queuedLoadName.length() > 0) {
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
				
				return;
			}
			
			if("com.telrero.dev2.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.telrero.dev2.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					// A failed save is reported with the generic error broadcast.
					broadcastLoadError();
					savingFilename = "";
					
					if(queuedLoadName != null && queuedLoadName.length() > 0) {
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles results from AudioCacheLoader, both for ordinary loads and for MERGE_AND_DELETE
	 * requests made by mergeCache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.telrero.dev2.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.telrero.dev2.extra.FILENAME");
				if(filename != null && filename.length() > 0) {

					// Merge load: the map registered under filename absorbs the active map's
					// entries, becomes the active map, and is registered under the current name.
					// The source file is then deleted and marked not found, and its registry entry
					// is dropped, so mergeCache skips that file later.
					if(intent.getBooleanExtra("com.telrero.dev2.extra.MERGE_AND_DELETE", false)) {
						boolean isMergeLoad = true;

						if(filename != null && filename.length() > 0) {
							if(!filename.equals(currentCacheName)) {
								AudioCacheMap mergedCache = getCache(filename);

								if(mergedCache != null) {
									mergedCache.deleteListener = deleteListener;
									mergedCache.statusListener = statusListener;
									if(mergedCache != cacheMap && cacheMap != null) {
										mergedCache.mergeFrom(cacheMap);
									}

									cacheMap = mergedCache;
									// Does nothing when currentCacheName is empty, because
									// registerCache ignores empty names.
									registerCache(currentCacheName, cacheMap);

									// The source file sits in the app's private files directory.
									// The delete result is ignored.
									File file = getFileStreamPath(filename);
									final String path = file.getAbsolutePath();
									if(file.exists()) (new DeleteTask(new DeleteTask.Callback() {
										@Override
										public void onFinished(boolean success) {
										}
									})).execute(path);

									markNotFound(AudioCacheService.this, filename);

									if(filename != null && filename.length() > 0 && cacheMaps != null) {
										cacheMaps.remove(filename);
									}
								} else {
									isMergeLoad = false;
								}
							} else {
								isMergeLoad = false;
							}
						} else {
							isMergeLoad = false;
						}

						if(isMergeLoad) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}

					} else if(filename.equals(currentCacheName)) {
						// Ordinary load of the current cache: switchCache adopts the loaded map
						// and merges in entries the active map gathered during the load.
						switchCache(filename, true);

						if(filename.equals(queuedLoadName)) {
							queuedLoadName = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					} else if(filename.equals(loadingFilename)) {
						loadingFilename = "";
					}
				}
				
				return;
			}
			
			if("com.telrero.dev2.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.telrero.dev2.extra.FILENAME");
				if(filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				
				return;
			}
			
			if("com.telrero.dev2.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.telrero.dev2.extra.FILENAME");
				if(intent.getBooleanExtra("com.telrero.dev2.extra.MERGE_AND_DELETE", false)) {
					// For merges, the missing file is marked so mergeCache will not request it
					// again; for the active load, a generic error is reported.
					markNotFound(AudioCacheService.this, filename);
				} else if(filename != null && filename.equals(loadingFilename)) {
					broadcastLoadError();
					loadingFilename = "";
				}
				
				return;
			}
			
			if("com.telrero.dev2.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.telrero.dev2.extra.FILENAME");
				// Errors during merge loads are ignored; only the active load reports an error.
				if(!intent.getBooleanExtra("com.telrero.dev2.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
					broadcastLoadError();
					loadingFilename = "";
				}
				
				return;
			}
		}
	}
}
