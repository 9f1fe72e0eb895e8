package com.calrivio.djremix.nolemot;

/**
 * The tags read from a track's file; a tag the file lacks is an empty string.
 */
public class TrackTags {
    public String artist = "";
    public String album = "";
    public String genre = "";
    public String year = "";
}
