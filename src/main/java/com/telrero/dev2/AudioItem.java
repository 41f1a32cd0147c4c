package com.telrero.dev2;

/**
 * A sound on the player screen: its title and its location (a Uri string).
 */
final class AudioItem {
    String title;
    final String location;
    /** Length in milliseconds, 0 until the track info is applied. */
    long duration;

    AudioItem(String title, String location) {
        this.title = title;
        this.location = location;
    }
}
