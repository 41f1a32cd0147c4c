/*
 * Receives a track's details once they have been read.
 */
package com.telrero.dev2;

interface TrackDetailsListener {
    void onDetailsReceived(TrackDetails details);
}
