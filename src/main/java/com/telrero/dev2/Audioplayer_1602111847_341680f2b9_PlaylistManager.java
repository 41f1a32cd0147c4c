/*
 * Loads, saves and expands playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so other components can poll it through
 * the static readStatus, isLoading, isSaving and isExpanding helpers. A successful load or expand
 * replaces the static lastPlaylist, which a later save or expand then works on, so a load must
 * come before either. Cancel is caught in onStartCommand on the main thread, where it sets a flag
 * and cancels whatever PlaylistFile or PlaylistExpander is running.
 */
package com.telrero.dev2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.telrero.dev2.Playlist.PlaylistExpander;
import com.telrero.dev2.Playlist.PlaylistFile;
import com.telrero.dev2.Playlist.PlaylistFile.LoadFlag;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602111847_341680f2b9_PlaylistManager extends IntentService {
    private static final String CLAZZ = Audioplayer_1602111847_341680f2b9_PlaylistManager.class.getSimpleName();
    public static final String ACTION_LOAD = "com.telrero.dev2.Audioplayer_1602111847_341680f2b9.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.telrero.dev2.Audioplayer_1602111847_341680f2b9.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.telrero.dev2.Audioplayer_1602111847_341680f2b9.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.telrero.dev2.Audioplayer_1602111847_341680f2b9.PlaylistManager.action.EXPAND";

    public static final String EXTRA_FILENAME = "com.telrero.dev2.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.telrero.dev2.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE = "com.telrero.dev2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.telrero.dev2.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.telrero.dev2.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telrero.dev2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telrero.dev2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telrero.dev2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.telrero.dev2.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.telrero.dev2.Audioplayer_1602111847_341680f2b9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.telrero.dev2.Audioplayer_1602111847_341680f2b9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.telrero.dev2.Audioplayer_1602111847_341680f2b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.telrero.dev2.Audioplayer_1602111847_341680f2b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.telrero.dev2.Audioplayer_1602111847_341680f2b9.PlaylistManager.broadcast.ERROR";
    private static final String PREFS_KEY = "com.telrero.dev2.Audioplayer_1602111847_341680f2b9.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Shared by every instance of the service and by callers through the static getter and setter;
     * load and expand replace it, and save writes whatever it holds.
     */
    private static Playlist lastPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra the default
     * would be one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1602111847_341680f2b9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet, for example before the service has
     * handled any intent.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    public static String getPrefix() {
        return PREFS_KEY + ".";
    }

    static void setLastPlaylist(Playlist value) {
        lastPlaylist = value;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand may end
        // with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1602111847_341680f2b9_PlaylistManager() {
        super(CLAZZ);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while an active or running load is flagged as
        // cancelled so it stops.
        final boolean isSaving = status == PlaylistStatus.SAVING;
        if (!isSaving && playlistFile != null && (playlistFile.isActive() || playlistFile.isRunning())) {
            playlistFile.flag = LoadFlag.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach work that
        // onHandleIntent is still doing on the worker thread. The cancel intent is still passed to
        // super, and onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.flag = LoadFlag.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, anything older than one day is treated as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty name ends the load with ERROR_LOADING and an error broadcast
                // that carries no playlist id.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist came back.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist changes only when a load succeeds, so a failed load leaves the
                    // previous playlist in place for save and expand.
                    lastPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                } else {
                    // Here status holds whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the file was busy. It travels in
                    // EXTRA_STATUS.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing has been loaded yet, lastPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist lastPlaylist = getLastPlaylist();
                if (lastPlaylist != null) {
                    final String lastId = lastPlaylist.id;
                    // Missing resource ids default to 0 and are passed unchanged to getStringArray
                    // below.
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                        return;

                    } else if (lastPlaylist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            expander = new PlaylistExpander(lastPlaylist.id, lastPlaylist.name);

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesRes);
                                final String[] titles = res.getStringArray(titlesRes);
                                final String[] descriptions = res.getStringArray(descriptionsRes);
                                final String[] trackTypes = res.getStringArray(typesRes);
                                // The expander starts from the current playlist's arrays, expand
                                // then merges in the resource arrays, and build produces a new
                                // Playlist.
                                expander.files = lastPlaylist.files;
                                expander.titles = lastPlaylist.titles;
                                expander.descriptions = lastPlaylist.descriptions;
                                expander.trackTypes = lastPlaylist.trackTypes;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that arrives while expand is running is reported as
                    // CANCELLED_EXPANDING rather than as a result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the expanded playlist before any broadcast
                        // receiver is.
                        AudioService.onPlaylistExpanded(playlist);

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast is sent, so a receiver that calls
                        // getLastPlaylist sees the expanded playlist.
                        Audioplayer_1602111847_341680f2b9_PlaylistManager.lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        if (save) {
                            // After an expand with save, status moves from EXPANDED to SAVING and
                            // then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, lastId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_CANCEL.equals(action)) {
                //handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null on every failure path and records the reason through setStatus; only a fresh
     * file yields a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is read before loading, so a slow load does not add to the measured
                // age.
                final long timeNow = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A busy or cancelled file returns null without changing the status, which stays
                // LOADING.
                if (playlistFile.isCancelled() || playlistFile.isBusy()) {
                    return playlist;

                } else {
                    final long age = timeNow - playlistFile.timestamp;
                    // With maxAge 86400000 (one day) and a file stamped two days ago, age is
                    // 172800000, which is over the limit, so the result is STALE. A timestamp in
                    // the future gives a negative age and is also stale.
                    if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }

                // AudioService hears only about fresh loads; the stale and busy paths return
                // before this line.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Both ACTION_SAVE and expand-with-save go through here, and either way it ends with a saved
     * or error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field, so onStartCommand and onDestroy act on this save and no longer on an
        // earlier load.
        playlistFile = new PlaylistFile(playlist);

        try {
            if (playlistFile != null) {
                playlistFile.save(this, filename);
            } else {
                return;
            }
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds this service's broadcasts and the preference feeds the static readers,
        // so the two must be set together.
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastError(String filename, String id) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes into the broadcast, so callers set the error status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
