/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static query methods can read the latest status
 * without a service instance. The loaded or expanded playlist is kept in a static field that
 * expand and save requests read, and that callers can also set through setCurrentPlaylist. A
 * cancel request is acted on in onStartCommand, on the main thread, while a load or expand may
 * still be running on the worker.
 */
package com.calrivio.djremix.nolemot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607182465_1fc0fe4062_PlaylistManager extends IntentService {
    /**
     * Static so that it outlives each service instance; load and expand replace it, and expand and
     * save read it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1607182465_1fc0fe4062_PlaylistManager() {
        super("Audioplayer_1607182465_1fc0fe4062_PlaylistManager");
    }

    /**
     * The volatile fields are written on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, so they must stay visible across both threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    /**
     * Must stay declared above the ACTION_ constants: it comes from a method call rather than a
     * constant expression, so it is only set when static initialisation reaches this line in
     * textual order.
     */
    private static final String PREFIX =         getPrefix();
    private static final String EXTRA_FILES_RES_ID = "com.calrivio.djremix.nolemot.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.calrivio.djremix.nolemot.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calrivio.djremix.nolemot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calrivio.djremix.nolemot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.calrivio.djremix.nolemot.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.calrivio.djremix.nolemot.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.calrivio.djremix.nolemot.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.calrivio.djremix.nolemot.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calrivio.djremix.nolemot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * SharedPreferences key for the persisted status; readStatus and putStatus must use the same
     * key and preference file name.
     */
    private static final String STATUS = "STATUS";

    /**
     * Creates an intent to start this service to respond to a request to load the playlist
     * in the filename given.
     *
     * The max age is set to 0, so the stored playlist is accepted however old it is.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607182465_1fc0fe4062_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on any outcome except a fresh read, and sets FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. For example, with a max age of 86400000 and an age of 90000000 the status is
     * STALE and null is returned. A cancelled or failed read returns early and leaves the status
     * as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            long now = System.currentTimeMillis();
            loader.read(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            long lastModified = loader.lastModified;
            // A negative age, meaning the file is dated after now, fails the range test below
            // unless the max age is 0 or less.
            long age = now - lastModified;

            // A max age of 0 or less accepts a stored playlist of any age.
            if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.calrivio.djremix.nolemot.Audioplayer_1607182465_1fc0fe4062.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(STATUS)) {
            String statusName = sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getPrefix() {
        return "com.calrivio.djremix.nolemot.Audioplayer_1607182465_1fc0fe4062.PlaylistManager.";
    }

    /**
     * Lets callers provide the playlist that a later ACTION_EXPAND or ACTION_SAVE request works
     * on.
     */
    static void setCurrentPlaylist(Playlist theCurrentPlaylist) {
        currentPlaylist = theCurrentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename is reported as ERROR_SAVING, and
        // the broadcast filename extra is left out when the name is null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field before persisting, because the broadcasts copy status.name() from the
     * field; callers must call this before they broadcast. commit() writes synchronously, so the
     * static readers see the new value at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        putStatus(STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {

        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences("com.calrivio.djremix.nolemot.Audioplayer_1607182465_1fc0fe4062.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver learns which kind of failure happened only from this status extra.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast path depends on this, so no request can be handled before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, so a write in progress is
        // left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist theCurrentPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING and not PLAYLIST_NOT_LOADED.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (theCurrentPlaylist == null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds whatever loadPlaylist left behind, for example STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING after a failed read.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(localIntent);
                    } else {
                        if (theCurrentPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = theCurrentPlaylist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, theCurrentPlaylist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String originalPlaylistId = null;

                Playlist theCurrentPlaylist = null;
                boolean saveAfterExpanding = false;
                String filename = null;

                if (playlist != null) {
                    originalPlaylistId = playlist.id;

                    // These are resource IDs of four string arrays, and each one defaults to 0
                    // when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the flag is still set; savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        saveAfterExpanding = true;
                    }
                    // A cancel seen before expansion begins reports the current playlist's id and
                    // stops here, so no expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null){
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeNames = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the metadata of the current one;
                                // only its tracks come from the resource arrays.
                                expander.description = playlist.description;
                                expander.genre = playlist.genre;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                theCurrentPlaylist = expander.expand(fileNames, titles, descriptions, trackTypeNames).build();
                            }
                        }
                    }

                    // Cancellation is tested before the null result, so a cancelled expansion is
                    // never reported as ERROR_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (theCurrentPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(theCurrentPlaylist);
                        if (theCurrentPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = theCurrentPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, theCurrentPlaylist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs only after the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(theCurrentPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist the last load, expand or setCurrentPlaylist call left
                // here.
                Playlist theCurrentPlaylist = currentPlaylist;
                savePlaylist(theCurrentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while the worker thread is busy. This lets a
        // cancel flag a running load or expansion at once, whereas in onHandleIntent it would wait
        // in the queue. The intent is still passed to super, so it is queued as well, and
        // onHandleIntent then ignores it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
