package com.calrivio.djremix.nolemot;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The plan both Audioplayer screens follow. The screen lists the tracks of the playlist that its
 * own playlist manager loads; on a fresh install, when no saved playlist loads, it has the manager
 * expand the built-in track arrays and save the result for the next start. Choosing a track shows
 * dialog 3 while TrackInfoLoader reads the track's file, then the screen's track info dialog 2.
 */
abstract class AudioplayerActivity extends Activity {

    private static final int COLUMNS = 2;

    private static final String EXTRA_PREFIX = "com.calrivio.djremix.nolemot.PlaylistManager.extra.";

    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView trackList;

    /** The pending track-info request; null once it has ended or the screen is gone. */
    TrackInfoLoader trackInfoLoader;
    /** True from choosing a track until its info is shown; other choices are ignored meanwhile. */
    boolean busy;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
                expandBuiltInTracks();
            else
                showPlaylist(currentPlaylist());
        }
    };

    abstract Class<? extends Service> playlistManager();

    abstract String actionPrefix();

    abstract Intent loadIntent(String fileName);

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract TrackInfoLoader.Listener trackInfoListener(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);

        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        trackList.setAdapter(new TrackAdapter());

        IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(loadIntent(playlistFileName()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        trackInfoLoader = null;
        super.onDestroy();
    }

    private String playlistFileName() {
        return getClass().getSimpleName() + ".playlist";
    }

    /** Starts the screen's playlist from the built-in track arrays and has it saved. */
    private void expandBuiltInTracks() {
        Playlist playlist = new Playlist();
        playlist.id = getClass().getSimpleName();
        playlist.title = getString(R.string.builtin_playlist_title);
        setCurrentPlaylist(playlist);

        Intent intent = new Intent(actionPrefix() + "action.EXPAND", null, this, playlistManager());
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFileName());
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        setTitle(playlist.title);
        tracks.clear();
        tracks.addAll(playlist.tracks);
        trackList.getAdapter().notifyDataSetChanged();
    }

    void onTrackChosen(AudioItem item) {
        if (busy)
            return;
        busy = true;
        showDialog(3);
        trackInfoLoader = new TrackInfoLoader(item.path, trackInfoListener(item));
        trackInfoLoader.start();
    }

    /**
     * Called on the loader's thread with what it found; shows it on the main thread unless the
     * request has ended meanwhile. With no info at all the request and the busy state end here.
     */
    void showTrackInfo(TrackInfo info, TrackTagsListener tagsListener, Runnable noTags, Runnable noInfo) {
        runOnUiThread(() -> {
            if (trackInfoLoader == null)
                return;
            if (info == null) {
                trackInfoLoader = null;
                busy = false;
                noInfo.run();
            } else if (info.tags != null)
                tagsListener.onTagsLoaded(info.tags);
            else
                noTags.run();
        });
    }

    /** Drops the info dialog built for an earlier track, so dialog 2 shows the fields just set. */
    static void removeInfoDialog(AudioplayerActivity owner) {
        owner.removeDialog(2);
    }

    /** Ends the pending track-info request. */
    static void endTrackInfoRequest(AudioplayerActivity owner) {
        owner.trackInfoLoader = null;
    }

    /** Ends the screen's busy state, so another track can be chosen. */
    static void endBusy(AudioplayerActivity owner) {
        owner.busy = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(android.R.id.text1);
        }
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.itemView.setOnClickListener(view -> onTrackChosen(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
