package com.calrivio.djremix.nolemot;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a track's file off the main thread: its ID3 tags (version 2, else version 1) from the
 * file's own bytes. The listener hears of each problem through onError, then gets onLoaded with
 * the track info, or with null when there is no track info at all.
 */
public class TrackInfoLoader extends Thread {

    public interface Listener {
        void onLoaded(TrackInfo info);

        void onError(String message, int code);
    }

    /** No such file; the message is its path. No track info. */
    static final int ERROR_FILE_NOT_FOUND = -1;
    /** The file has no tags that can be read. The track info comes without tags. */
    static final int ERROR_NO_TAGS = -2;
    /** The file could not be read. No track info. */
    static final int ERROR_READ = -3;

    private final String path;
    private final Listener listener;

    public TrackInfoLoader(String path, Listener listener) {
        super("TrackInfoLoader");
        this.path = path;
        this.listener = listener;
    }

    @Override
    public void run() {
        File file = new File(path);
        if (!file.isFile()) {
            listener.onError(path, ERROR_FILE_NOT_FOUND);
            listener.onLoaded(null);
            return;
        }

        TrackInfo info = new TrackInfo(path);
        try {
            Mp3File mp3 = new Mp3File(file);
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
            if (tag != null) {
                info.tags = new TrackTags();
                info.tags.artist = text(tag.getArtist());
                info.tags.album = text(tag.getAlbum());
                info.tags.genre = text(tag.getGenreDescription());
                info.tags.year = text(tag.getYear());
            } else
                listener.onError(path, ERROR_NO_TAGS);
        } catch (InvalidDataException | UnsupportedTagException | IllegalArgumentException e) {
            // mp3agic's ways of saying the bytes hold no MPEG audio or tag it can read.
            listener.onError(e.getMessage(), ERROR_NO_TAGS);
        } catch (IOException e) {
            listener.onError(e.getMessage(), ERROR_READ);
            listener.onLoaded(null);
            return;
        }
        listener.onLoaded(info);
    }

    private static String text(String value) {
        return value != null ? value : "";
    }
}
