/*
 * Fills the base screen's hooks with static calls on
 * Audioplayer_1607100196_6fce8bd18c_PlaylistManager and builds the track info dialog from its own
 * fields. When TrackInfoLoader reports, TrackInfoListener forwards the result to
 * onTrackInfoLoaded, which gives three callbacks to showTrackInfo; that method runs at most one of
 * them on the main thread. TagsDialog and NoTagsDialog copy the track into the info fields, take
 * down dialog 3, drop the old dialog 2, set infoReady and show dialog 2. ErrorToast only takes
 * down dialog 3 and shows a toast. The info fields are state that onCreateDialog reads later, so
 * they must be set before showDialog(2).
 */
package com.calrivio.djremix.nolemot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen: the tracks of the playlist that its own playlist manager,
 * Audioplayer_1607100196_6fce8bd18c_PlaylistManager, loads, and for each track an info dialog with
 * its artist, album, genre and file.
 */
public class Audioplayer_1607100196_6fce8bd18c extends AudioplayerActivity {

    /** The message or file path of the last failed track-info request. */
    String lastErrorMessage;

    /**
     * Filled by TagsDialog or NoTagsDialog just before dialog 2 is shown. When there are no tags,
     * artist, album and genre become empty strings.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /** Set once the fields above describe the chosen track, for dialog 2. */
    boolean infoReady;

    /**
     * The base class sends the EXPAND action built from actionPrefix to this class, so both must
     * name the same manager.
     */
    @Override
    Class<? extends Service> playlistManager() {
        return Audioplayer_1607100196_6fce8bd18c_PlaylistManager.class;
    }

    /**
     * Broadcast actions are this prefix plus a suffix, for example prefix +
     * "broadcast.PLAYLIST_LOADED".
     */
    @Override
    String actionPrefix() {
        return Audioplayer_1607100196_6fce8bd18c_PlaylistManager.getActionPrefix();
    }

    /**
     * Called once from onCreate with the screen's file name, here
     * "Audioplayer_1607100196_6fce8bd18c.playlist".
     */
    @Override
    Intent loadIntent(String fileName) {
        return Audioplayer_1607100196_6fce8bd18c_PlaylistManager.createLoadIntent(this, fileName);
    }

    /**
     * The playlist is held in a static of the manager, so it outlives this screen; the base class
     * reads it when a load or expand broadcast arrives.
     */
    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1607100196_6fce8bd18c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607100196_6fce8bd18c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.Listener trackInfoListener(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is built only after the info fields are filled; otherwise the id goes on to the
        // base class.
        if (id == 2 && infoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info_genre, infoArtist, infoAlbum, infoGenre, infoPath))
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /** Track info has arrived for item: shows its tags, or the track without tags, or the toast. */
    static void onTrackInfoLoaded(Audioplayer_1607100196_6fce8bd18c owner, AudioItem item, TrackInfo info) {
        // TagsDialog runs when info has tags, NoTagsDialog when it has none, and ErrorToast when
        // info is null; none of them runs if the request ended first.
        owner.showTrackInfo(info, new TagsDialog(owner, item), new NoTagsDialog(owner, item), new ErrorToast(owner));
    }

    /**
     * One listener is made for each chosen track, so a result stays tied to the item that was
     * tapped. It only forwards, because it is called off the main thread.
     */
    static final class TrackInfoListener implements TrackInfoLoader.Listener {
        final Audioplayer_1607100196_6fce8bd18c owner;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1607100196_6fce8bd18c owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackInfo info) {
            Audioplayer_1607100196_6fce8bd18c.onTrackInfoLoaded(this.owner, this.item, info);
        }

        @Override
        public final void onError(String message, int code) {
            // Only a read error and a missing file record the message; other codes are ignored.
            if(code == TrackInfoLoader.ERROR_READ || code == TrackInfoLoader.ERROR_FILE_NOT_FOUND) {
                this.owner.lastErrorMessage = message;
            }
        }
    }

    static final class TagsDialog implements TrackTagsListener {
        final Audioplayer_1607100196_6fce8bd18c owner;
        final AudioItem item;

        TagsDialog(Audioplayer_1607100196_6fce8bd18c owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTagsLoaded(TrackTags tags) {
            // Clearing the request right after the loading dialog goes makes showTrackInfo ignore
            // any later result for it.
            this.owner.removeDialog(3);
            Audioplayer_1607100196_6fce8bd18c.endTrackInfoRequest(this.owner);
            this.owner.infoTitle = this.item.title;
            if(tags != null) {
                this.owner.infoArtist = tags.artist;
                this.owner.infoAlbum = tags.album;
                this.owner.infoGenre = tags.genre;
            }
            else {
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoGenre = "";
            }

            this.owner.infoComment = "";
            this.owner.infoPath = this.item.path;
            // Dialog 2 is kept once built, so it must be dropped after the fields are set and
            // before showDialog(2), or the earlier track's text returns.
            Audioplayer_1607100196_6fce8bd18c.removeInfoDialog(this.owner);
            // Without this, onCreateDialog would pass id 2 on to the base class.
            this.owner.infoReady = true;
            // onTrackChosen ignored taps until now.
            Audioplayer_1607100196_6fce8bd18c.endBusy(this.owner);
            this.owner.showDialog(2);
        }
    }

    /**
     * Empty artist, album and genre stand in for the tags. Ending busy before the fields are
     * filled lets in no tap, because everything here runs in one main-thread task.
     */
    static final class NoTagsDialog implements Runnable {
        final Audioplayer_1607100196_6fce8bd18c owner;
        final AudioItem item;

        NoTagsDialog(Audioplayer_1607100196_6fce8bd18c owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Audioplayer_1607100196_6fce8bd18c.endTrackInfoRequest(this.owner);
            Audioplayer_1607100196_6fce8bd18c.endBusy(this.owner);
            this.owner.infoTitle = this.item.title;
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
            this.owner.infoComment = "";
            this.owner.infoPath = this.item.path;
            Audioplayer_1607100196_6fce8bd18c.removeInfoDialog(this.owner);
            this.owner.infoReady = true;
            this.owner.showDialog(2);
        }
    }

    /**
     * showTrackInfo has already cleared the request and busy before this runs, so only the dialog
     * and the message are left to handle.
     */
    static final class ErrorToast implements Runnable {
        final Audioplayer_1607100196_6fce8bd18c owner;

        ErrorToast(Audioplayer_1607100196_6fce8bd18c owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
