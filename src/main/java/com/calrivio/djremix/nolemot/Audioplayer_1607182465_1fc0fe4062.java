/*
 * Fills the base screen's hooks with static calls on
 * Audioplayer_1607182465_1fc0fe4062_PlaylistManager and builds its info dialog from the year and
 * the bare file name instead of a genre and full path. TrackInfoListener passes a result to
 * onTrackInfoLoaded, and showTrackInfo then runs at most one of the three callbacks on the main
 * thread. TagsDialog and NoTagsDialog fill the info fields, drop dialogs 3 and 2, set
 * trackInfoLoaded and show dialog 2; ErrorToast shows a toast. Because onCreateDialog reads the
 * fields only when it rebuilds dialog 2, each step must come in that order.
 */
package com.calrivio.djremix.nolemot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen: the tracks of the playlist that its own playlist manager,
 * Audioplayer_1607182465_1fc0fe4062_PlaylistManager, loads, and for each track an info dialog with
 * its artist, album, year and file.
 */
public class Audioplayer_1607182465_1fc0fe4062 extends AudioplayerActivity {

    /** The message or file id of the last failed track-info request. */
    String lastErrorMessage;

    /**
     * Written by TagsDialog or NoTagsDialog before dialog 2 is shown; missing tags leave empty
     * strings.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    /**
     * Only the name, such as "mix.mp3", not the Music-folder path.
     */
    String infoFileName;
    /** Set once the fields above describe the chosen track, for dialog 2. */
    boolean trackInfoLoaded;

    /**
     * The EXPAND intent built from actionPrefix goes to this class, so both must name the same
     * manager.
     */
    @Override
    Class<? extends Service> playlistManager() {
        return Audioplayer_1607182465_1fc0fe4062_PlaylistManager.class;
    }

    @Override
    String actionPrefix() {
        // The base class adds suffixes such as "broadcast.PLAYLIST_NOT_LOADED" to this prefix for
        // its receiver.
        return Audioplayer_1607182465_1fc0fe4062_PlaylistManager.getPrefix();
    }

    @Override
    Intent loadIntent(String fileName) {
        // onCreate passes "Audioplayer_1607182465_1fc0fe4062.playlist", the class's simple name
        // plus ".playlist".
        return Audioplayer_1607182465_1fc0fe4062_PlaylistManager.loadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        // This is a static of the manager, so it survives the screen; the base class reads it on
        // each load or expand broadcast.
        return Audioplayer_1607182465_1fc0fe4062_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607182465_1fc0fe4062_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.Listener trackInfoListener(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Until the fields are filled, id 2 is passed on to the base class.
        if (id == 2 && trackInfoLoaded) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info_year, infoArtist, infoAlbum, infoYear, infoFileName))
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /** Track info has arrived for item: shows its tags, or the track without tags, or the toast. */
    static void onTrackInfoLoaded(Audioplayer_1607182465_1fc0fe4062 owner, AudioItem item, TrackInfo info) {
        // showTrackInfo picks TagsDialog when info has tags, NoTagsDialog when it has none, and
        // ErrorToast when info is null, or none at all if the request has already ended.
        owner.showTrackInfo(info, new TagsDialog(owner, item), new NoTagsDialog(owner, item), new ErrorToast(owner));
    }

    /**
     * Made anew for each chosen track and called off the main thread, so it only forwards.
     */
    static final class TrackInfoListener implements TrackInfoLoader.Listener {
        final Audioplayer_1607182465_1fc0fe4062 activity;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1607182465_1fc0fe4062 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackInfo info) {
            Audioplayer_1607182465_1fc0fe4062.onTrackInfoLoaded(activity, item, info);
        }

        @Override
        public final void onError(String message, int code) {
            // Only a read error and a missing file keep the message; other errors are dropped.
            if (code == TrackInfoLoader.ERROR_READ || code == TrackInfoLoader.ERROR_FILE_NOT_FOUND) {
                activity.lastErrorMessage = message;
            }
        }
    }

    static final class TagsDialog implements TrackTagsListener {
        final Audioplayer_1607182465_1fc0fe4062 activity;
        final AudioItem item;

        TagsDialog(Audioplayer_1607182465_1fc0fe4062 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTagsLoaded(TrackTags tags) {
            activity.removeDialog(3);
            // Once the request is cleared, showTrackInfo drops any later result for it.
            Audioplayer_1607182465_1fc0fe4062.endTrackInfoRequest(activity);
            activity.infoTitle = item.title;
            if (tags != null) {
                activity.infoArtist = tags.artist;
                activity.infoAlbum = tags.album;
                activity.infoYear = tags.year;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            activity.infoComment = "";
            activity.infoFileName = item.fileName;
            // The kept dialog 2 is dropped only after the fields are set, so that showDialog(2)
            // rebuilds it with this track.
            Audioplayer_1607182465_1fc0fe4062.removeInfoDialog(activity);
            // Must be true before showDialog(2), or onCreateDialog sends the id to the base class.
            activity.trackInfoLoaded = true;
            // From here another tap can start a new request.
            Audioplayer_1607182465_1fc0fe4062.endBusy(activity);
            activity.showDialog(2);
        }
    }

    /**
     * Uses empty artist, album and year. Ending busy early lets no tap in, since the whole method
     * runs in one main-thread task.
     */
    static final class NoTagsDialog implements Runnable {
        final Audioplayer_1607182465_1fc0fe4062 activity;
        final AudioItem item;

        NoTagsDialog(Audioplayer_1607182465_1fc0fe4062 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Audioplayer_1607182465_1fc0fe4062.endTrackInfoRequest(activity);
            Audioplayer_1607182465_1fc0fe4062.endBusy(activity);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoComment = "";
            activity.infoFileName = item.fileName;
            Audioplayer_1607182465_1fc0fe4062.removeInfoDialog(activity);
            activity.trackInfoLoaded = true;
            activity.showDialog(2);
        }
    }

    /**
     * By the time this runs, showTrackInfo has already ended the request and busy.
     */
    static final class ErrorToast implements Runnable {
        final Audioplayer_1607182465_1fc0fe4062 activity;

        ErrorToast(Audioplayer_1607182465_1fc0fe4062 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // The progress dialog is removed first.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
