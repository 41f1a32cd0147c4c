/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, with the intent action choosing the work. Callers build intents with the
 * ACTION_ and EXTRA_ constants (createLoadIntent builds a ready-made load) and listen for the
 * local broadcasts built here. Every status change goes through setStatus, which sets the instance
 * field and commits the same value to shared preferences, so the static readStatus helpers can
 * report progress to any component without binding. A load puts its result in the static current
 * playlist, an expand reads and replaces it, and a save writes it out, so expand and save depend
 * on an earlier load or expand in the same process. A cancel intent is acted on in onStartCommand
 * on the main thread, so it can reach a loader or expander that the worker thread is still
 * running.
 */
package com.telrero.dev2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Background service that loads, expands and saves playlists.
// Operations are queued as intents and handled one after another;
// a cancel intent stops the running load or expansion.
// The current state is stored in shared preferences and results are
// sent to the UI as local broadcasts.
public class Audioplayer_1602110927_dc55c9a3e0_PlaylistManager extends IntentService {
    /**
     * Prefix for the action and broadcast names, and also the name of the shared preferences file
     * that holds the status.
     */
    private static final String PACKAGE_NAME =
            "com.telrero.dev2.Audioplayer_1602110927_dc55c9a3e0.PlaylistManager";
    public static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    public static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
    /**
     * The extra keys use a different prefix from the actions, so receivers must use these
     * constants rather than build the keys from getPrefix.
     */
    public static final String EXTRA_FILENAME =
            "com.telrero.dev2.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.telrero.dev2.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.telrero.dev2.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.telrero.dev2.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.telrero.dev2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.telrero.dev2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.telrero.dev2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.telrero.dev2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.telrero.dev2.PlaylistManager.extra.STATUS";

    /**
     * Private, so only this class sends these broadcasts; a receiver in another class has to build
     * the same string to match them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            PACKAGE_NAME + ".broadcast.ERROR";
    /**
     * Key under which setStatus stores the status name in the preferences file named by
     * PACKAGE_NAME.
     */
    private static final String STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a cancel intent on the main thread and read on the worker thread, hence volatile;
     * nothing here sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever playlist file object is busy, for a load or for a save, so onDestroy and
     * cancel can reach it from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last written to preferences; broadcasts report this field's name as their
     * status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance and is shared with every caller
     * of the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the shared prefix with a trailing dot, for example for matching the broadcast action
     * names.
     */
    public static String getPrefix() {
        return PACKAGE_NAME+".";
    }

    /**
     * These checks read the persisted status, not a live instance, so they report the last value
     * committed even if the service is no longer running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return  readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet; a stored name must match a
     * PlaylistStatus constant, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PACKAGE_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The filename may be null here, but onHandleIntent then rejects the load with ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, @Nullable String audioFilename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1602110927_dc55c9a3e0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, audioFilename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so these loads accept a
        // file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1602110927_dc55c9a3e0_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * IntentService needs the name for its worker thread.
     */
    public Audioplayer_1602110927_dc55c9a3e0_PlaylistManager() {
        super("Audioplayer_1602110927_dc55c9a3e0_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast in this class uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Overridden so a cancel takes effect at once instead of waiting behind the running intent in
     * the worker queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // long tasks check this flag and stop early
                cancelled = true;
                // tell loader to stop (early out)
                if (loader != null) {
                    // Raises the loader's cancel flag so a load in progress can stop early and
                    // report itself as cancelled.
                    loader.flag = Playlist.PlaylistFile.LoadFlag.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the save in progress, so it is not flagged cancelled and the
        // write is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isActive() || loader.isRunning())) {
                loader.flag = Playlist.PlaylistFile.LoadFlag.CANCELLED;
            }
        }
        // Cancels an expansion that is either running or still pending.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when the file loads without error or cancel and is fresh enough;
     * in every other case it returns null and records STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long freshCutoffMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        PlaylistStatus status;
        if (loader != null) {
            try {
                // The time is taken before the load starts, so the file's age is measured against
                // when the load began.
                long load_time = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: with the 24 hour default cutoff of 86,400,000 ms and a timestamp
                    // 3,600,000 ms before load_time, diff is 3,600,000 and the file is FRESH; a
                    // timestamp later than load_time gives a negative diff and STALE unless the
                    // cutoff is 0 or less.
                    long diff = load_time - loader.timestamp;
                    // a cutoff of zero or less accepts a file of any age
                    if (freshCutoffMillis <= 0 || (diff >= 0 && diff <= freshCutoffMillis)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service receives the playlist here, before the loaded
                        // broadcast goes out in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                return playlist;
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND, apart from other read failures, which
                // become ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    // expect intent to have following:
    // filename to save it to, res id's for files, titles, descriptions and track types
    // to load from, boolean flag for whether to save the result after expanding
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String actionString = intent.getAction();
            // Load, expand, and/or save
            if (ACTION_LOAD.equals(actionString)) {
                // LOADING is committed first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                // read load parameters
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24 hour default (86,400,000 ms) applies only when the extra is absent;
                // createLoadIntent always sets 0.
                long freshCutoffMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 *1000);

                Playlist playlist = null;
                // no filename, return with error, no playlist
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Any STALE or error status has already been set inside loadPlaylist by the time
                // it returns.
                playlist = loadPlaylist(filename, freshCutoffMillis);

                // A cancel that arrives during the load overrides whatever loadPlaylist returned,
                // even a loaded playlist.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // store it in the current playlist
                    setCurrentPlaylist(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers can read the reason for the failure from the status here, for
                    // example STALE or NOT_FOUND.
                    loadedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadedIntent);

                }
            }
            else if (ACTION_EXPAND.equals(actionString)) {
                // Expansion works on the current playlist, so it has to follow a successful load
                // or expand.
                setStatus(PlaylistStatus.EXPANDING);
                // read expand params
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // save old id for error reporting
                String playlistId = playlist.id;
                // A missing extra gives id 0, which names no resource, so callers must supply all
                // four array ids.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this check; savePlaylist then refuses it with
                // ERROR_SAVING after the expanded broadcast.
                final boolean save_after_expanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;
                // only used if the expander can be created
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;

                Resources resources = null;
                // broadcast cancelled message
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    // create the expander
                    resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            files = resources.getStringArray(filesResourceId);
                            titles = resources.getStringArray(titlesResourceId);
                            descriptions = resources.getStringArray(descriptionsResourceId);
                            trackTypes = resources.getStringArray(trackTypesResourceId);

                            // The expander takes its depth, limit, mode and options from the
                            // current playlist.
                            expander.depth = playlist.depth;
                            expander.limit = playlist.limit;
                            expander.mode = playlist.mode;
                            expander.options = playlist.options;

                            // The four arrays are passed in the order files, titles, descriptions,
                            // track types, so the extras must name matching arrays.
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // The id captured before expanding is reported, because a cancelled or failed
                // expansion leaves no new playlist.
                if (expander != null && expander.isCancelled()) {
                    // broadcast cancelled message and return
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // send notification to ui about expanded list
                    if (newPlaylist != null) {
                        // Status and audio service are updated before the broadcast, so a receiver
                        // that checks readStatus already sees EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the current one, so a later save or
                        // expand uses it.
                        setCurrentPlaylist(newPlaylist);
                        // notify about new playlist
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);

                        // The save runs on this same worker thread before the next queued intent
                        // is handled.
                        if (save_after_expanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(actionString)) {
                // saving currentPlaylist to user's desired filename
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(actionString)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Called only after setStatus, so the status extra names the failure that led here.
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistID) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Both the static readers and the setStatus path use the preferences file named PACKAGE_NAME
     * with this key.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PACKAGE_NAME,
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // Commit is synchronous call that copies data to disk
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(@Nullable String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Updates the field and the stored copy together so the instance and the static readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Checks the playlist first and then the filename; either missing ends with ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist,
                              @Nullable String filename) {
        if (playlist == null) {
            // no playlist, return with error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        if (filename == null || "".equals(filename)) {
            // no filename, return with error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save replaces loader, which lets onDestroy tell from the SAVING status to leave this
        // write running.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            // SAVED and the saved broadcast come only after the write returns; any IOException
            // leaves ERROR_SAVING instead.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
