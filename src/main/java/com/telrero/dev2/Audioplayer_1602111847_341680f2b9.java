/*
 * Shows the playlist as a three-column grid of AudioItems. onCreate registers a local receiver and
 * asks the playlist manager service to load PLAYLIST_FILE. A NOT_LOADED answer starts an expansion
 * from resource arrays, and any other answer redraws the grid from the manager's last playlist.
 * Each shown item has its track info fetched in the background. A tap sends a PLAY intent to
 * SoundboardService. A long press shows a progress dialog, then either the details dialog or,
 * after the time-out, a toast. The listener classes fill the details fields on this activity, and
 * onCreateDialog reads them.
 */
package com.telrero.dev2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen, the app's start: a grid of the playlist's sounds. A tap plays a sound, a
 * long press shows its details. The playlist is loaded from its file; when there is none it is
 * expanded from the sounds that the app ships, and saved for the next start.
 */
public class Audioplayer_1602111847_341680f2b9 extends Activity {
    /**
     * The same name is used to load the playlist and to save the expanded one.
     */
    static final String PLAYLIST_FILE = "soundboard.playlist";
    /**
     * Milliseconds to wait for details before giving up.
     */
    static final long DETAILS_TIMEOUT = 5000L;

    /**
     * Name of the last item whose info fetch failed as not found or unreadable; later failures
     * overwrite it.
     */
    String failedItemName;
    String detailsTitle;
    String detailsPrimaryInfo;
    String detailsSecondaryInfo;
    String detailsExtraInfo;
    String detailsNote;
    String detailsLocation;
    /**
     * Set true once a details callback has filled the fields.
     */
    boolean detailsReady;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Bound to the main looper, so the time-out and empty-details tasks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending time-out, kept so a newer long press or an arriving details callback can cancel
     * it.
     */
    private Runnable detailsTimeout;
    private SlidingPanel panel;
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TextView cell = new TextView(parent.getContext());
            // Padding is in pixels.
            cell.setPadding(24, 48, 24, 48);
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = items.get(position);
            final TextView cell = (TextView) holder.itemView;
            // Rounds up to whole seconds: 1001 ms gives (1001 + 999) / 1000 = 2, shown as "title
            // 2s"; 1000 ms gives 1s. A duration of 0 shows the title only.
            cell.setText(item.duration > 0
                    ? item.title + " " + (item.duration + 999) / 1000 + "s" : item.title);
            // Listeners are set on every bind because a holder is reused for other positions.
            cell.setOnClickListener(v -> play(item));
            cell.setOnLongClickListener(v -> {
                showDetails(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both take the else branch and redraw from the manager's last
            // playlist.
            if (Audioplayer_1602111847_341680f2b9_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandShippedSounds();
            } else {
                showPlaylist(Audioplayer_1602111847_341680f2b9_PlaylistManager.getLastPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        panel = findViewById(R.id.panel);
        final RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        grid.setAdapter(adapter);

        // The filter lists CATEGORY_DEFAULT; an intent matches only if each of its categories is
        // in the filter.
        final IntentFilter filter = new IntentFilter(Audioplayer_1602111847_341680f2b9_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1602111847_341680f2b9_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1602111847_341680f2b9_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The load is requested after the receiver is registered, so its answer cannot arrive
        // unheard.
        startService(Audioplayer_1602111847_341680f2b9_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Also cancels a pending time-out so it cannot run against a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        cancelDetailsTimeout();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Details dialog: non-empty fields joined by newlines, so primary "A", secondary "" and
        // extra "B" give "A\nB".
        if (id == 2) {
            final StringBuilder text = new StringBuilder();
            for (String line : new String[] {detailsPrimaryInfo, detailsSecondaryInfo,
                    detailsExtraInfo, detailsNote, detailsLocation}) {
                if (!TextUtils.isEmpty(line)) {
                    text.append(text.length() > 0 ? "\n" : "").append(line);
                }
            }
            return new AlertDialog.Builder(this).setTitle(detailsTitle).setMessage(text)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** Starts from an empty playlist, adds the shipped sounds and saves the result. */
    private void expandShippedSounds() {
        // The last playlist is replaced by an empty one named after the app before the expand
        // request is sent.
        Audioplayer_1602111847_341680f2b9_PlaylistManager.setLastPlaylist(
                new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
        final Intent intent = new Intent(Audioplayer_1602111847_341680f2b9_PlaylistManager.ACTION_EXPAND,
                null, this, Audioplayer_1602111847_341680f2b9_PlaylistManager.class);
        // Resource ids are passed, not the arrays; the manager service resolves them.
        intent.putExtra(Audioplayer_1602111847_341680f2b9_PlaylistManager.EXTRA_FILES_RES_ID, R.array.sound_files);
        intent.putExtra(Audioplayer_1602111847_341680f2b9_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.sound_titles);
        intent.putExtra(Audioplayer_1602111847_341680f2b9_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.sound_descriptions);
        intent.putExtra(Audioplayer_1602111847_341680f2b9_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.sound_track_types);
        intent.putExtra(Audioplayer_1602111847_341680f2b9_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audioplayer_1602111847_341680f2b9_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        items.clear();
        // Titles are read by the files' indices, so the titles list must be at least as long as
        // the files list.
        for (int i = 0; i < playlist.files.size(); i++) {
            items.add(new AudioItem(playlist.titles.get(i), playlist.files.get(i)));
        }
        // Cells first show the playlist titles; fetched info replaces them later through
        // ItemInfoListener.
        adapter.notifyDataSetChanged();
        for (AudioItem item : items) {
            FetchCallbacks.fetchInfo(this, item, new ItemInfoListener(this, item));
        }
        panel.hide();
    }

    private void applyTrackInfo(AudioItem item, TrackInfo track) {
        // A null fetched title keeps the current one, while the duration is always replaced.
        if (track.title != null) {
            item.title = track.title;
        }
        item.duration = track.duration;
        // AudioItem does not override equals, so indexOf finds this exact object.
        adapter.notifyItemChanged(items.indexOf(item));
    }

    private void play(AudioItem item) {
        // An explicit component with the sound's Uri as data; AudioService reads EXTRA_TITLE as
        // the sound's title.
        final Intent intent = new Intent("com.telrero.dev2.soundboard.action.PLAY",
                Uri.parse(item.location), this, SoundboardService.class);
        intent.putExtra(AudioService.EXTRA_TITLE, item.title);
        startService(intent);
    }

    /** Shows the progress dialog until the details come, or the time-out says they won't. */
    private void showDetails(AudioItem item) {
        // The progress dialog goes up first. Any older time-out is then cancelled, so only the
        // newest long press can time out.
        showDialog(3);
        cancelDetailsTimeout();
        detailsTimeout = new DetailsTimeout(this);
        handler.postDelayed(detailsTimeout, DETAILS_TIMEOUT);
        // With no location nothing is fetched. The empty-details task is posted, so it runs after
        // this method returns and the progress dialog is up.
        if (TextUtils.isEmpty(item.location)) {
            handler.post(new EmptyDetailsTask(this, item));
        } else {
            FetchCallbacks.fetchDetails(this, item, new DetailsListener(this, item));
        }
    }

    /** The note is the description that the playlist gives the track. */
    private void fillDetailsNote() {
        final Playlist playlist = Audioplayer_1602111847_341680f2b9_PlaylistManager.getLastPlaylist();
        // Matches the details location against the playlist files. When there is no playlist or no
        // match, the note stays as the caller set it.
        final int index = playlist == null ? -1 : playlist.files.indexOf(detailsLocation);
        if (index >= 0) {
            detailsNote = playlist.descriptions.get(index);
        }
    }

    private void cancelDetailsTimeout() {
        handler.removeCallbacks(detailsTimeout);
    }

    /**
     * Receives the fetched track info for an item.
     */
    static final class ItemInfoListener
            implements FetchCallbacks.Listener {
        /**
         * Static, with an explicit reference to the screen and the item the fetch was for.
         */
        ItemInfoListener(
                Audioplayer_1602111847_341680f2b9 screen, AudioItem item) {
            outer = screen;
            this.item = item;
        }
        @Override
        public final void onItemInfo(TrackInfo track) {
            // Runs the update on the screen, which also redraws the item's cell.
            outer.applyTrackInfo(item, track);
        }
        @Override
        public final void onItemError(String name, int error) {
            // Only a missing or unreadable file records the item name on the screen. Every
            // other code is ignored.
            switch (error) {
                case FetchCallbacks.ERROR_NOT_FOUND:
                case FetchCallbacks.ERROR_UNREADABLE:
                    outer.failedItemName = name;
                    break;
                default:
            }
        }
        final Audioplayer_1602111847_341680f2b9 outer;
        final AudioItem item;
    }

    static final class DetailsListener
            implements TrackDetailsListener {
        @Override
        public final void onDetailsReceived(TrackDetails td) {
            // Dialog 3 is removed first and dialog 2 is shown last. A null td leaves all three info
            // fields as empty strings rather than null.
            outer.removeDialog(3);
            // Cancelled so the time-out toast does not follow the dialog. A callback that arrives
            // after the time-out still shows the details.
            outer.cancelDetailsTimeout();
            outer.detailsTitle = item.title;
            if (td != null) {
                outer.detailsPrimaryInfo = td.primaryInfo;
                outer.detailsSecondaryInfo = td.secondaryInfo;
                outer.detailsExtraInfo = td.extraInfo;
            } else {
                outer.detailsPrimaryInfo = "";
                outer.detailsSecondaryInfo = "";
                outer.detailsExtraInfo = "";
            }
            outer.detailsNote = "";
            outer.detailsLocation = item.location;

            // Must come after detailsLocation is assigned, because fillDetailsNote looks that
            // location up.
            outer.fillDetailsNote();
            // Set after every details field is assigned and before dialog 2 is shown.
            outer.detailsReady = true;
            // Removing the cached dialog makes showDialog call onCreateDialog again with the new
            // fields.
            outer.removeDialog(2);
            outer.showDialog(2);
        }
        DetailsListener(
                Audioplayer_1602111847_341680f2b9 screen, AudioItem item) {
            outer = screen;
            this.item = item;
        }
        final Audioplayer_1602111847_341680f2b9 outer;
        final AudioItem item;
    }

    //-------------------------------------
    // Need details for this track.
    //-------------------------------------

    static final class EmptyDetailsTask
            implements Runnable {
        EmptyDetailsTask(
                Audioplayer_1602111847_341680f2b9 screen, AudioItem item) {
            outer = screen;
            this.item = item;
        }
        @Override
        public final void run() {
            // Same steps as the details callback, but all info fields are empty. Here dialog 2 is
            // removed before the fields are set rather than after detailsReady.
            outer.removeDialog(3);
            outer.cancelDetailsTimeout();
            outer.removeDialog(2);
            outer.detailsTitle = item.title;
            outer.detailsPrimaryInfo = "";
            outer.detailsSecondaryInfo = "";
            outer.detailsExtraInfo = "";
            outer.detailsNote = "";
            outer.detailsLocation = item.location;
            // As in the callback, this follows the assignment of detailsLocation, which the lookup
            // reads.
            outer.fillDetailsNote();
            outer.detailsReady = true;
            outer.showDialog(2);
        }
        final Audioplayer_1602111847_341680f2b9 outer;
        final AudioItem item;
    }

    /**
     * Closes dialog 3 and shows a long toast. No details dialog follows.
     */
    static final class DetailsTimeout implements Runnable {
        @Override
        public final void run() {
            // Runs only if no details callback cancelled it first; it closes the progress dialog.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }

        DetailsTimeout(
                Audioplayer_1602111847_341680f2b9 screen) {
            outer = screen;
        }
        final Audioplayer_1602111847_341680f2b9 outer;
    }
}
