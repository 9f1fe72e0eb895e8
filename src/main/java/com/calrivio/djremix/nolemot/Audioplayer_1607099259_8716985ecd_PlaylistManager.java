/*
 * An IntentService that loads a playlist file, expands the current playlist from string-array
 * resources, and saves it, handling each queued request in turn on its worker thread. Every step
 * records a status both in a volatile field and in private SharedPreferences under "STATUS", so
 * the static helpers can read progress through any ContextWrapper. Results go out as local
 * broadcasts carrying the file name, playlist id or status. A loaded or expanded playlist becomes
 * the static current playlist that later EXPAND and SAVE requests work on. A CANCEL intent is
 * acted on in onStartCommand, before it is queued.
 */
package com.calrivio.djremix.nolemot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607099259_8716985ecd_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances of the service; replaced after a successful load or expand and read
	 * by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy read and change the loader and expander from
	 * the main thread while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loaderJ;

	private volatile Playlist.PlaylistExpander expanderJ;

	/**
	 * Set only by a CANCEL intent and never cleared, so later LOAD and EXPAND requests on this
	 * instance end as cancelled.
	 */
	private volatile boolean cancelledJ;

	private LocalBroadcastManager broadcastManagerJ;

	/**
	 * Mirrors the last value written by setStatus; error and not-loaded broadcasts copy its name
	 * into their STATUS extra.
	 */
	private volatile PlaylistStatus statusJ;

	public Audioplayer_1607099259_8716985ecd_PlaylistManager() {
		super("Audioplayer_1607099259_8716985ecd_PlaylistManager");

		statusJ = PlaylistStatus.UNKNOWN;
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0. A
	 * LOAD intent without this extra gets the one-day default (86400000 ms) instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.calrivio.djremix.nolemot.Audioplayer_1607099259_8716985ecd.PlaylistManager.action.LOAD", null,
				context, Audioplayer_1607099259_8716985ecd_PlaylistManager.class);
		intent.putExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed. A cancelled or failed loader throws nothing, so the status stays LOADING as set
	 * by the caller. Example: with maxAge 3600000 and a file modified 5000000 ms before now, age
	 * exceeds maxAge, so STALE is stored and null returned. A negative age, where the timestamp
	 * lies after now, also counts as stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		this.loaderJ = new Playlist.PlaylistLoader();
		if(this.loaderJ != null) {
			try {
				// Taken before the read so that the time spent reading does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				this.loaderJ.read(this, fileName);
				if(!this.loaderJ.isCancelled() && !this.loaderJ.hasFailed()) {
					long age = now - this.loaderJ.lastModified;
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);

						return playlist;
					}

					playlist = this.loaderJ.toPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);

					// AudioService hears of the playlist before the caller sets currentPlaylist
					// and sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from other components
	 * and after the service has stopped. It returns UNKNOWN when nothing is stored. valueOf throws
	 * if the stored string is not a constant name; storeStatus writes only name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status;
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences("com.calrivio.djremix.nolemot.Audioplayer_1607099259_8716985ecd.PlaylistManager",
				Context.MODE_PRIVATE);
		if(preferences == null || !preferences.contains("STATUS")) {
			status = defaultStatus;
		}
		else {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.calrivio.djremix.nolemot.Audioplayer_1607099259_8716985ecd.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1607099259_8716985ecd_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
	 * broadcast. An IOException from the write ends the same way after its stack trace is printed.
	 * Only a completed write reaches SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The playlist-backed loader replaces loaderJ. Because statusJ is SAVING during the
			// write, onDestroy leaves it running.
			this.loaderJ = new Playlist.PlaylistLoader(playlist);
			if(this.loaderJ == null) {
				return;
			}

			try {
				this.loaderJ.write(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				this.sendSavedBroadcast(fileName);

				return;
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.sendErrorBroadcast(fileName, null);
	}

	/**
	 * The field is updated first, then the shared preference. Sending callers rely on this order,
	 * since the broadcasts read statusJ.
	 */
	private void setStatus(PlaylistStatus s) {
		this.statusJ = s;

		this.storeStatus("STATUS", s);
	}

	private void sendSavedBroadcast(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.calrivio.djremix.nolemot.Audioplayer_1607099259_8716985ecd.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.FILENAME", fileName);
		this.broadcastManagerJ.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences("com.calrivio.djremix.nolemot.Audioplayer_1607099259_8716985ecd.PlaylistManager",
				Context.MODE_PRIVATE);
		if(preferences != null) {
			Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so getStatus elsewhere sees
				// the new value once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from statusJ, so callers store the error status first. The file name
	 * and playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.calrivio.djremix.nolemot.Audioplayer_1607099259_8716985ecd.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.STATUS", this.statusJ.name());
		if(fileName != null) {
			intent.putExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.FILENAME", fileName);
		}

		if(playlistId != null) {
			intent.putExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcastManagerJ.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1607099259_8716985ecd_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return Audioplayer_1607099259_8716985ecd_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True only for LOADING or EXPANDING; the nested ifs are the same as status == LOADING ||
	 * status == EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		boolean result;
		PlaylistStatus status = Audioplayer_1607099259_8716985ecd_PlaylistManager.getStatus(wrapper);
		if(status != PlaylistStatus.LOADING) {
			if(status != PlaylistStatus.EXPANDING) {
				result = false;

				return result;
			}
		}

		result = true;

		return result;
	}

	/**
	 * True only for SAVING or EXPANDING, read from the persisted status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		boolean result;
		PlaylistStatus status = Audioplayer_1607099259_8716985ecd_PlaylistManager.getStatus(wrapper);
		if(status != PlaylistStatus.SAVING) {
			if(status != PlaylistStatus.EXPANDING) {
				result = false;

				return result;
			}
		}

		result = true;

		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager; onCreate runs before any intent reaches
		// onHandleIntent.
		this.broadcastManagerJ = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only when not saving, so a write in progress is left to finish.
		// The expander is cancelled whenever it is running or pending.
		if(this.statusJ != PlaylistStatus.SAVING && this.loaderJ != null
				&& (this.loaderJ.isRunning() || this.loaderJ.isPending())) {
			this.loaderJ.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(this.expanderJ != null && (this.expanderJ.isRunning() || this.expanderJ.isPending())) {
			this.expanderJ.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}

		String action = intent.getAction();
		if("com.calrivio.djremix.nolemot.Audioplayer_1607099259_8716985ecd.PlaylistManager.action.LOAD".equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.FILENAME");
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// supplies 0.
			long maxAge = intent.getLongExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
			if(fileName == null || "".equals(fileName)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.sendErrorBroadcast(fileName, null);

				return;
			}

			Playlist playlist = this.loadPlaylist(fileName, maxAge);
			// Checked after loading whatever the result. An expander left cancelled by an earlier
			// EXPAND on this instance also makes this load count as cancelled.
			if(this.cancelledJ
					|| (this.loaderJ != null && this.loaderJ.isCancelled())
					|| (this.expanderJ != null && this.expanderJ.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.sendErrorBroadcast(fileName, null);

				return;
			}

			if(playlist != null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction("com.calrivio.djremix.nolemot.Audioplayer_1607099259_8716985ecd.PlaylistManager.broadcast.PLAYLIST_LOADED");
				loadedIntent.addCategory("android.intent.category.DEFAULT");

				// Set before the broadcast so that receivers calling getCurrentPlaylist already
				// see the new playlist.
				Audioplayer_1607099259_8716985ecd_PlaylistManager.currentPlaylist = playlist;
				loadedIntent.putExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.FILENAME", fileName);
				loadedIntent.putExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				this.broadcastManagerJ.sendBroadcast(loadedIntent);

				return;
			}

			// The STATUS extra here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
			// failed or was cancelled without an exception.
			Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction("com.calrivio.djremix.nolemot.Audioplayer_1607099259_8716985ecd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			notLoadedIntent.addCategory("android.intent.category.DEFAULT");
			notLoadedIntent.putExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.STATUS", this.statusJ.name());
			notLoadedIntent.putExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.FILENAME", fileName);
			this.broadcastManagerJ.sendBroadcast(notLoadedIntent);
		}
		else if("com.calrivio.djremix.nolemot.Audioplayer_1607099259_8716985ecd.PlaylistManager.action.EXPAND".equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			Playlist original = Audioplayer_1607099259_8716985ecd_PlaylistManager.currentPlaylist;
			if(original == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.sendErrorBroadcast(null, null);

				return;
			}

			String playlistId = original.id;
			// An id left at 0 makes getStringArray throw Resources.NotFoundException.
			int filesResId = intent.getIntExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding;
			// A null file name passes this test, so the save flag is still read; savePlaylist then
			// rejects the null name with ERROR_SAVING.
			if(!"".equals(fileName)) {
				saveAfterExpanding = intent.getBooleanExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			else {
				saveAfterExpanding = false;
			}

			Playlist expanded = null;
			// Checked after EXPANDING is stored, so a cancelled instance still briefly reports
			// expanding.
			if(this.cancelledJ) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.sendErrorBroadcast(null, original.id);
				return;
			}
			else if(original != null) {
				Resources resources = this.getResources();
				if(resources != null) {
					this.expanderJ = new Playlist.PlaylistExpander(original.id, original.title);
					if(this.expanderJ != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander expander = this.expanderJ;
						expander.description = original.description;
						expander.author = original.author;
						expander.genre = original.genre;
						expander.version = original.version;
						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Cancellation is only noticed after expand returns. Any result is then discarded, and
			// currentPlaylist keeps the original.
			if(this.expanderJ != null && this.expanderJ.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.sendErrorBroadcast(null, playlistId);

				return;
			}

			if(expanded != null) {
				// The status becomes EXPANDED and AudioService is notified before currentPlaylist
				// is replaced and PLAYLIST_EXPANDED is sent. An optional save follows, which moves
				// the status on to SAVING and then SAVED or ERROR_SAVING.
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				if(expanded != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction("com.calrivio.djremix.nolemot.Audioplayer_1607099259_8716985ecd.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory("android.intent.category.DEFAULT");
					Audioplayer_1607099259_8716985ecd_PlaylistManager.currentPlaylist = expanded;
					expandedIntent.putExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					this.broadcastManagerJ.sendBroadcast(expandedIntent);
				}

				if(saveAfterExpanding) {
					this.savePlaylist(expanded, fileName);
				}
			}
			else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.sendErrorBroadcast(null, playlistId);
			}
		}
		else if("com.calrivio.djremix.nolemot.Audioplayer_1607099259_8716985ecd.PlaylistManager.action.SAVE".equals(action)) {
			// With valid input savePlaylist stores SAVING again; with a null playlist or an empty
			// name it goes straight to ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(Audioplayer_1607099259_8716985ecd_PlaylistManager.currentPlaylist, intent.getStringExtra("com.calrivio.djremix.nolemot.PlaylistManager.extra.FILENAME"));
		}
		else if("com.calrivio.djremix.nolemot.Audioplayer_1607099259_8716985ecd.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.calrivio.djremix.nolemot.Audioplayer_1607099259_8716985ecd.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelledJ = true;
				if(this.loaderJ != null) {
					this.loaderJ.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(this.expanderJ != null) {
					this.expanderJ.cancel();
				}

				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
