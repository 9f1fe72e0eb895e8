package com.calrivio.djremix.nolemot;

/**
 * What TrackInfoLoader found for a track's file: its path, and its tags or null when the file has
 * none that can be read.
 */
public class TrackInfo {
    public final String path;
    public TrackTags tags;

    public TrackInfo(String path) {
        this.path = path;
    }
}
