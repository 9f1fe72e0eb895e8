/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports
 * results as local broadcasts. It also stores a status name in shared preferences so other
 * components can query progress through the static readers. onHandleIntent dispatches on the
 * intent action. LOAD reads a file through a loader and checks its age. EXPAND builds a new
 * playlist from four resource string arrays and can then save it. SAVE writes the static current
 * playlist. CANCEL is handled in onStartCommand on the main thread, so it can flag the loader and
 * expander while a queued job is still running on the worker.
 */
package com.calrivio.djremix.nolemot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607100196_6fce8bd18c_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared with static callers and outlives any one service instance; it is
	 * replaced by a successful load, a successful expand, or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and reach into the
	 * loader and expander while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a CANCEL intent; it is checked after a load and before an expand builds
	 * anything.
	 */
	private volatile boolean cancelled;
	
	private static final String BROADCAST_EVENT_PREFIX = "com.calrivio.djremix.nolemot";
	private static final String BROADCAST_CLASS_NAME = ".Audioplayer_1607100196_6fce8bd18c";
	private static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT"; 
	
	/**
	 * Preferences file that holds the persisted status under PREF_PLAYLIST_STATUS, stored as the
	 * enum constant name.
	 */
	private static final String PREFS_TAG = BROADCAST_EVENT_PREFIX + BROADCAST_CLASS_NAME + ".PlaylistManager";
	private static final String PREF_PLAYLIST_STATUS = "STATUS";
	
	private static final String BROADCAST_SUFFIX_ERROR = ".PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_SUFFIX_PLAYLIST_SAVED = ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_SUFFIX_PLAYLIST_LOADED = ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_SUFFIX_PLAYLIST_NOT_LOADED = ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SUFFIX_PLAYLIST_EXPANDED = ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_SAVE = BROADCAST_EVENT_PREFIX + BROADCAST_CLASS_NAME + ".PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = BROADCAST_EVENT_PREFIX + BROADCAST_CLASS_NAME + ".PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = BROADCAST_EVENT_PREFIX + BROADCAST_CLASS_NAME + ".PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = BROADCAST_EVENT_PREFIX + BROADCAST_CLASS_NAME + ".PlaylistManager.action.CANCEL";
	
	/**
	 * Extras use the bare prefix without the class name, unlike the actions and broadcasts.
	 */
	private static final String EXTRA_PREFIX = BROADCAST_EVENT_PREFIX + ".PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast copy it
	 * into EXTRA_STATUS, so setStatus must run before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Used only when a LOAD intent lacks the max-age extra.
	 */
	private static final int MAX_AGE_MILLISECS_DEFAULT = 86400000; // 24 hours
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent launchLoadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607100196_6fce8bd18c_PlaylistManager.class);
		launchLoadIntent.putExtra(EXTRA_FILENAME, filename); // name of the Playlist file to be loaded
		// Must be a long: getLongExtra returns its default for a value of another type, which
		// would bring back the 24-hour limit. Zero disables the age check in loadPlaylist.
		launchLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit
		return launchLoadIntent;
	}

	/* Return the newly loaded Playlist */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from when loading
				// began.
				long nowMilliSecs = System.currentTimeMillis();
				loader.read(this, filename);
				// If the loader was cancelled or failed, the status stays LOADING and null is
				// returned; onHandleIntent then reports either cancellation or NOT_LOADED.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long epochAgeMilliSecs = nowMilliSecs - loader.lastModified;
					// Example: a file modified 25 hours ago gives an age of 90000000 ms, which is
					// over the 86400000 default, so the status is STALE and null is returned. A
					// modification time in the future gives a negative age and is also STALE,
					// unless the limit is zero or less.
					if (maxAgeMilliSecs <= 0 || (epochAgeMilliSecs >= 0 && epochAgeMilliSecs <= maxAgeMilliSecs)) {
						newPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent sends
						// the LOADED broadcast.
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	/**
	 * Reads only the persisted value, so callers can check status without a running service
	 * instance; returns UNKNOWN when nothing is stored yet. valueOf throws if the stored string is
	 * not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_PLAYLIST_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/* Return the broadcast Action which is common to all Broadcast Intents */
	public static String getActionPrefix()
	{
		// Every broadcast action is this prefix plus a suffix such as "broadcast.ERROR", so
		// receivers can build matching filters from it.
		return BROADCAST_EVENT_PREFIX + BROADCAST_CLASS_NAME + ".PlaylistManager.";
	}

	public Audioplayer_1607100196_6fce8bd18c_PlaylistManager() {
		super("Audioplayer_1607100196_6fce8bd18c_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/* Save Playlist under filename */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// A null or empty name goes to the error broadcast; a null filename is simply left out of
		// the extras.
		if (null == playlistToSave || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the preferences in step. commit writes synchronously on the worker
	 * thread, so the static readers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		saveStatus(PREF_PLAYLIST_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_EVENT_PREFIX + BROADCAST_CLASS_NAME + BROADCAST_SUFFIX_PLAYLIST_SAVED);
		broadcast.addCategory(BROADCAST_CATEGORY);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// commit blocks until the write completes, which orders the stored status before
				// any broadcast that follows.
				prefsEditor.putString(key, value.name()); // Assumes that the enum value is not null
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_EVENT_PREFIX + BROADCAST_CLASS_NAME + BROADCAST_SUFFIX_ERROR);
		broadcast.addCategory(BROADCAST_CATEGORY);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Whether the current playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the current playlist is being loaded or expanded
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving here and as loading in isLoading, so both report true while an
	 * expand runs.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A write in progress is not cancelled, so a save that is underway when the service is
		// destroyed can still finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService runs these one at a time on its worker thread, in arrival order.
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				
				if (filename != null && !"".equals(filename)) {

					Playlist newPlaylist = null;
					newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked first, so a playlist that loaded successfully is
					// still dropped if a cancel arrived meanwhile.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_EVENT_PREFIX + BROADCAST_CLASS_NAME + BROADCAST_SUFFIX_PLAYLIST_LOADED);
							broadcast.addCategory(BROADCAST_CATEGORY);
							// The shared current playlist changes only on a successful,
							// non-cancelled load.
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_EVENT_PREFIX + BROADCAST_CLASS_NAME + BROADCAST_SUFFIX_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(BROADCAST_CATEGORY);
						// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING, or
						// LOADING when the loader stopped without an exception.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else { // filename is null/empty
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist newPlaylist = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				if (null != currentPlaylist) {
					playlistId = currentPlaylist.id;

					// getStringArray later throws Resources.NotFoundException when resource id 0
					// is passed, so all four array extras need real ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // "0" is default value
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A missing filename is null, and !"".equals(null) is true, so the flag can
					// still be set; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that is already flagged returns before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (null != currentPlaylist) {
						Resources res = getResources();
						if (null != res) {
							// The expander is stored in the field before expand runs, so a CANCEL
							// handled on the main thread can reach it during expansion.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (null != expander) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.genre = currentPlaylist.genre;
								expander.artwork = currentPlaylist.artwork;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// The order is status EXPANDED, then AudioService, then the broadcast,
						// then the optional save, which moves the status on to SAVING and then
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_EVENT_PREFIX + BROADCAST_CLASS_NAME + BROADCAST_SUFFIX_PLAYLIST_EXPANDED);
							broadcast.addCategory(BROADCAST_CATEGORY);
							Audioplayer_1607100196_6fce8bd18c_PlaylistManager.currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);							
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				// savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
				// missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect even
		// while another job is busy on the worker.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again if they are still running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
