package com.telrero.dev2;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A named list of tracks: for each track its file (a Uri string), title, description and track
 * type, at the same index of the four lists. depth, limit, mode and options are settings that are
 * kept in the playlist file and carried into an expanded playlist.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final List<String> files;
    public final List<String> titles;
    public final List<String> descriptions;
    public final List<String> trackTypes;
    public final int depth;
    public final int limit;
    public final String mode;
    public final String options;

    /** An empty playlist. */
    public Playlist(String id, String name) {
        this(id, name, new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(),
                new ArrayList<String>(), 0, 0, null, null);
    }

    Playlist(String id, String name, List<String> files, List<String> titles,
             List<String> descriptions, List<String> trackTypes, int depth, int limit, String mode,
             String options) {
        this.id = id;
        this.name = name;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        this.depth = depth;
        this.limit = limit;
        this.mode = mode;
        this.options = options;
    }

    /**
     * A playlist file in the app's private files, as JSON. A load or save is active from its start
     * to its end, and running while it reads or writes the tracks; setting flag to
     * LoadFlag.CANCELLED from another thread stops a load between two tracks.
     */
    public static class PlaylistFile {
        public enum LoadFlag { NONE, CANCELLED }

        /** Names of the files that a save is writing; a load of one of them finds it busy. */
        private static final Set<String> saving = Collections.synchronizedSet(new HashSet<String>());

        public volatile LoadFlag flag = LoadFlag.NONE;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private volatile boolean active;
        private volatile boolean running;
        private volatile boolean busy;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; unreadable content an IOException. */
        public void load(Context context, String filename) throws IOException {
            active = true;
            try {
                busy = saving.contains(filename);
                if (busy) {
                    return;
                }
                final JSONObject json;
                try (InputStream in = context.openFileInput(filename)) {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    json = new JSONObject(bytes.toString("UTF-8"));
                }
                running = true;
                timestamp = json.getLong("timestamp");
                final JSONArray tracks = json.getJSONArray("tracks");
                final Playlist read = new Playlist(json.getString("id"), json.optString("name", null),
                        new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(),
                        new ArrayList<String>(), json.optInt("depth"), json.optInt("limit"),
                        json.optString("mode", null), json.optString("options", null));
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    read.files.add(track.getString("file"));
                    read.titles.add(track.optString("title"));
                    read.descriptions.add(track.optString("description"));
                    read.trackTypes.add(track.optString("trackType"));
                }
                playlist = isCancelled() ? null : read;
            } catch (JSONException e) {
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                running = false;
                active = false;
            }
        }

        /** Writes the playlist, stamped with the time now. */
        public void save(Context context, String filename) throws IOException {
            active = true;
            saving.add(filename);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                running = true;
                timestamp = System.currentTimeMillis();
                final JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.files.size(); i++) {
                    tracks.put(new JSONObject()
                            .put("file", playlist.files.get(i))
                            .put("title", playlist.titles.get(i))
                            .put("description", playlist.descriptions.get(i))
                            .put("trackType", playlist.trackTypes.get(i)));
                }
                final JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("timestamp", timestamp)
                        .put("depth", playlist.depth)
                        .put("limit", playlist.limit)
                        .put("mode", playlist.mode)
                        .put("options", playlist.options)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving.remove(filename);
                running = false;
                active = false;
            }
        }

        /** The playlist that was loaded, or null when none was. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isActive() {
            return active;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return flag == LoadFlag.CANCELLED;
        }

        /** True when the last load found the file being saved, and so read nothing. */
        public boolean isBusy() {
            return busy;
        }

        /** The only error that a load ends in without an exception is a busy file. */
        public boolean hasError() {
            return busy;
        }
    }

    /**
     * Builds a new playlist from the seeded lists with more tracks appended. It is pending until
     * expand starts, running while it appends, and a cancel stops it between two tracks.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String name;
        public List<String> files;
        public List<String> titles;
        public List<String> descriptions;
        public List<String> trackTypes;
        public int depth;
        public int limit;
        public String mode;
        public String options;
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The four arrays hold the new tracks' fields at the same index. */
        public PlaylistExpander expand(String[] newFiles, String[] newTitles,
                                       String[] newDescriptions, String[] newTrackTypes) {
            pending = false;
            running = true;
            files = copy(files);
            titles = copy(titles);
            descriptions = copy(descriptions);
            trackTypes = copy(trackTypes);
            for (int i = 0; i < newFiles.length && !cancelled; i++) {
                files.add(newFiles[i]);
                titles.add(newTitles[i]);
                descriptions.add(newDescriptions[i]);
                trackTypes.add(newTrackTypes[i]);
            }
            running = false;
            return this;
        }

        /** The expanded playlist, or null when the expansion was cancelled. */
        public Playlist build() {
            return cancelled ? null : new Playlist(id, name, files, titles, descriptions,
                    trackTypes, depth, limit, mode, options);
        }

        private static List<String> copy(List<String> list) {
            return list == null ? new ArrayList<String>() : new ArrayList<>(list);
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
