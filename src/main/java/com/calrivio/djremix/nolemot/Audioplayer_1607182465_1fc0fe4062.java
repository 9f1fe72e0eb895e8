package com.calrivio.djremix.nolemot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;

/**
 * A player screen: the tracks of the playlist that its own playlist manager,
 * Audioplayer_1607182465_1fc0fe4062_PlaylistManager, loads, and for each track an info dialog with
 * its artist, album, year and file.
 */
public class Audioplayer_1607182465_1fc0fe4062 extends AudioplayerActivity {

    /** The message or file id of the last failed track-info request. */
    String lastErrorMessage;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    /** Set once the fields above describe the chosen track, for dialog 2. */
    boolean trackInfoLoaded;

    @Override
    Class<? extends Service> playlistManager() {
        return Audioplayer_1607182465_1fc0fe4062_PlaylistManager.class;
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1607182465_1fc0fe4062_PlaylistManager.getPrefix();
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audioplayer_1607182465_1fc0fe4062_PlaylistManager.loadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1607182465_1fc0fe4062_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607182465_1fc0fe4062_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.Listener trackInfoListener(AudioItem item) {
        return new Audioplayer_1607182465_1fc0fe4062$16(this, item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2 && trackInfoLoaded) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info_year, infoArtist, infoAlbum, infoYear, infoFileName))
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /** Track info has arrived for item: shows its tags, or the track without tags, or the toast. */
    static void access$3300(Audioplayer_1607182465_1fc0fe4062 owner, AudioItem item, TrackInfo info) {
        owner.showTrackInfo(info, new Audioplayer_1607182465_1fc0fe4062$17(owner, item), new Audioplayer_1607182465_1fc0fe4062$18(owner, item), new Audioplayer_1607182465_1fc0fe4062$19(owner));
    }

    /** Drops the info dialog built for an earlier track, so dialog 2 shows the fields just set. */
    static void access$5100(Audioplayer_1607182465_1fc0fe4062 owner) {
        owner.removeDialog(2);
    }

    /** Ends the pending track-info request. */
    static void access$5300(Audioplayer_1607182465_1fc0fe4062 owner) {
        owner.trackInfoLoader = null;
    }

    /** Ends the screen's busy state, so another track can be chosen. */
    static void access$5500(Audioplayer_1607182465_1fc0fe4062 owner) {
        owner.busy = false;
    }
}
