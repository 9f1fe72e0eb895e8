package com.calrivio.djremix.nolemot;

/**
 * Stand-in for the playback service, which is not part of this program: it only keeps the
 * playlists that the playlist managers hand over, for the player to pick up.
 */
public class AudioService {

    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    /** Called by a playlist manager once a saved playlist has been read. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called by a playlist manager with the playlist it has just expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
