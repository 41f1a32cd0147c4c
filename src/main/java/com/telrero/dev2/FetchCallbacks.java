package com.telrero.dev2;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Reads the metadata of an item's file off the main thread and answers on the main thread.
 */
final class FetchCallbacks {
    /** The item's file is missing. */
    static final int ERROR_NOT_FOUND = -1;
    /** The item's file has no readable metadata. */
    static final int ERROR_UNREADABLE = -3;

    private static final Executor worker = Executors.newSingleThreadExecutor();

    interface Listener {
        void onItemInfo(TrackInfo track);

        void onItemError(String name, int error);
    }

    private FetchCallbacks() {
    }

    static void fetchInfo(final Context context, final AudioItem item, final Listener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        worker.execute(() -> {
            final String[] data = read(context, item, MediaMetadataRetriever.METADATA_KEY_TITLE,
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (data == null) {
                main.post(() -> listener.onItemError(item.title, ERROR_NOT_FOUND));
            } else if (data[1] == null) {
                main.post(() -> listener.onItemError(item.title, ERROR_UNREADABLE));
            } else {
                final TrackInfo track = new TrackInfo(data[0], Long.parseLong(data[1]));
                main.post(() -> listener.onItemInfo(track));
            }
        });
    }

    /** Answers only when the file is there; the caller's time-out covers the rest. */
    static void fetchDetails(final Context context, final AudioItem item, final TrackDetailsListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        worker.execute(() -> {
            final String[] data = read(context, item, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            if (data != null) {
                final TrackDetails details = new TrackDetails(data[0], data[1], data[2]);
                main.post(() -> listener.onDetailsReceived(details));
            }
        });
    }

    /**
     * The values of the keys (null where the file has none, all null when it can't be read), or
     * null when the file is missing.
     */
    private static String[] read(Context context, AudioItem item, int... keys) {
        final Uri uri = Uri.parse(item.location);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Opened only to learn that the file is there.
        } catch (IOException | RuntimeException e) {
            return null;
        }
        final String[] values = new String[keys.length];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            for (int i = 0; i < keys.length; i++) {
                values[i] = retriever.extractMetadata(keys[i]);
            }
        } catch (RuntimeException e) {
            // Unreadable: the values stay null.
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
        return values;
    }
}
