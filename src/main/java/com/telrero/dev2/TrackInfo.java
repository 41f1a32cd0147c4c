package com.telrero.dev2;

/**
 * What a track's file tells of it: its title (null when it has none) and length in milliseconds.
 */
final class TrackInfo {
    final String title;
    final long duration;

    TrackInfo(String title, long duration) {
        this.title = title;
        this.duration = duration;
    }
}
