package com.telrero.dev2;

/**
 * A track's details for the details dialog: artist, album and file type.
 */
final class TrackDetails {
    final String primaryInfo;
    final String secondaryInfo;
    final String extraInfo;

    TrackDetails(String primaryInfo, String secondaryInfo, String extraInfo) {
        this.primaryInfo = primaryInfo;
        this.secondaryInfo = secondaryInfo;
        this.extraInfo = extraInfo;
    }
}
