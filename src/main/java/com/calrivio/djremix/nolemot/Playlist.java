package com.calrivio.djremix.nolemot;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. The playlist managers keep one as their current playlist, read and
 * write it with a PlaylistLoader and build it from the built-in track arrays with a
 * PlaylistExpander.
 */
public class Playlist {
    public String id = "";
    public String title = "";
    public String description = "";
    public String author = "";
    public String genre = "";
    public String artwork = "";
    public int version;
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads and writes a playlist as a JSON file of the given name in the app's files folder.
     * state is set to CANCELLED from the main thread; a read checks it between tracks.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile LoaderState state = LoaderState.PENDING;

        /** When the file was last saved, in milliseconds since the epoch. */
        public long lastModified;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it cannot
         * be read or is not a playlist.
         */
        public void read(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                lastModified = context.getFileStreamPath(fileName).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);

                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist read = new Playlist();
                read.id = json.optString("id");
                read.title = json.optString("title");
                read.description = json.optString("description");
                read.author = json.optString("author");
                read.genre = json.optString("genre");
                read.artwork = json.optString("artwork");
                read.version = json.optInt("version");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled())
                        return;
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("title"), track.getString("file"),
                            track.optString("description"), track.optString("type")));
                }
                playlist = read;
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(fileName + " is not a playlist", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist given to the constructor. */
        public void write(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("genre", playlist.genre);
                json.put("artwork", playlist.artwork);
                json.put("version", playlist.version);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("file", item.fileName);
                    track.put("description", item.description);
                    track.put("type", item.trackType);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            lastModified = context.getFileStreamPath(fileName).lastModified();
            finish();
        }

        /** The playlist read last, or the one given to the constructor. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        private void finish() {
            if (state == LoaderState.RUNNING)
                state = LoaderState.FINISHED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id and title, the copied fields and one track from each
     * index of the track arrays. cancel() may be called from another thread.
     */
    public static class PlaylistExpander {
        public final String id;
        public final String title;
        public String description = "";
        public String author = "";
        public String genre = "";
        public String artwork = "";
        public int version;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** A cancel that came before or during expand is kept, and stops the loop. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            moveUnlessCancelled(PlaylistLoader.LoaderState.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            moveUnlessCancelled(PlaylistLoader.LoaderState.FINISHED);
            return this;
        }

        private synchronized void moveUnlessCancelled(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED)
                state = next;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.version = version;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
