/*
 * Keeps the audio cache map for the current cache file, downloads audio into it, and loads or
 * saves maps by starting separate loader, saver, updater and downloader services whose results
 * return as local broadcasts. Four inner receivers handle those broadcasts and update shared
 * fields: the live map in cache, the current, loading, saving and queued file names, the set of
 * pending keys and the activeDownloads counter. Each download started here raises the counter and
 * puts the service in the foreground. Each finished, cancelled or failed download lowers it, and
 * at zero the map is saved if it changed and the notification is removed. Maps are also kept in a
 * static registry by file name, so a map survives a switch to another file and can be found by
 * name.
 */
package com.calrivio.djremix.nolemot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Work arrives as start intents dispatched in onStartCommand and as direct calls to the public
 * methods. Instance fields are plain, unsynchronized state; only the static registry uses a
 * concurrent map.
 */
public class AudioCacheService extends Service implements CacheListener {

    /**
     * Number of foreground downloads in flight. startForegroundNotification raises it, and the
     * receivers lower it when a pending or current-file download ends. It is clamped at zero, and
     * reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Name of the cache file the live map belongs to. The empty string means no file has been
     * selected yet, which setCurrentFile treats specially.
     */
    private String currentFileName = "";
    /**
     * Name of the load request that is running, or "" for none. Loader broadcasts for other names
     * are ignored, and loadFile uses it to avoid starting the same load twice.
     */
    private String loadingFileName;
    /**
     * A load deferred until the running save ends. Each branch of the saver receiver starts it
     * with loadFile and then resets it to "".
     */
    private String queuedFileName = "";
    /**
     * Name of the save request that is running, or "". startSaver will not start a second save for
     * the same name, and saver broadcasts for other names are ignored.
     */
    private String savingFileName;

    /**
     * Set by statusCallback and by loader results; compared with lastSaveTime by hasChanges.
     */
    private long lastChangeTime;
    /**
     * Set when the saver reports SAVED for savingFileName. Example: change at 5000 ms and save at
     * 4000 ms means hasChanges is true; a later save at 6000 ms makes it false.
     */
    private long lastSaveTime;

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static registry from cache file name to map, shared with the rest of the package through
     * registerCache and getCache. Because it is static, entries outlive this service instance for
     * as long as the process lives. It is created lazily and may be null.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Package-wide access to the size used for new maps.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Assigned in onCreate. All receivers are registered through it and all outgoing broadcasts
     * are sent through it, so nothing here leaves the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Optional callback set by setStatusListener; null means only the broadcast is sent.
     */
    private CacheListener.StatusListener externalListener;

    /**
     * Attached to every map this service adopts. A successful delete broadcasts DELETED; a failed
     * one broadcasts an error whose message includes the path. It must be declared above the cache
     * field, because field initializers run in textual order and that field's initializer passes
     * this callback.
     */
    private AudioCacheMap.DeleteListener deleteCallback = (key, path, deleted) -> {
        if (deleted)
            broadcastDeleted(key, path);
        else
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    };

    /**
     * Attached as each adopted map's status listener, so every status change on the live map
     * passes through here.
     */
    private CacheListener.StatusListener statusCallback = (String key, CacheItem.CacheStatus status) -> {
        // Stamping the time marks the map as changed, so hasChanges and saveIfChanged will persist
        // it.
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction(ACTION_AUDIO_CACHE_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name; receivers must convert it back with
        // CacheStatus.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);

        // The bound listener is called after the broadcast has been sent, on the same call.
        if (externalListener != null)
            externalListener.onStatusChanged(key, status);
    };

    /**
     * Receives AudioCacheLoader results. A load is either a plain load of currentFileName or a
     * merge-and-delete load requested by loadAndMerge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Results with a missing or empty file name are ignored.
            if (ACTION_LOADER_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge path: adopt the map just loaded for another file, take over the
                    // current map's contents, then remove the other file and its registry entry.
                    // Loads for currentFileName itself are skipped.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteCallback;
                                cache.statusListener = statusCallback;

                                // Calls copyInto with the service's previous map before replacing
                                // it, unless the two are the same object or there was no previous
                                // map.
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
                                    cache.copyInto(AudioCacheService.this.cache);

                                AudioCacheService.this.cache = cache;

                                // The adopted map is registered under the current file name, not
                                // the loaded one, so a later save of the current file writes the
                                // merged contents.
                                registerCache(currentFileName, AudioCacheService.this.cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background and the
                                // outcome is ignored.
                                File existingFile = getFileStreamPath(filename);
                                String path = existingFile.getAbsolutePath();
                                if (existingFile.exists()) {
                                    DeleteFileTask task = new DeleteFileTask(deleted -> {
                                    });
                                    task.execute(path);
                                }

                                // Marking the file not found stops loadAndMerge from requesting it
                                // again, and removing its registry entry drops the old name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && caches != null)
                                    caches.remove(filename);

                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFileName)) {
                        // Plain load of the current file: adopt the registered map, passing
                        // loadLocalFile true so copyInto runs when the live map is a different
                        // object. loadingFileName still equals filename here, so if no map is
                        // registered, the loadFile call inside selectCache starts no second load.
                        selectCache(filename, true);

                        if (filename.equals(queuedFileName))
                            queuedFileName = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Cleared only after selectCache for the reason above; moving this earlier
                        // would let a missing registry entry restart the load.
                        loadingFileName = "";
                    }
                }
            } else if (ACTION_LOADER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Cancellations for anything but the load in progress are ignored; a matching one
                // is re-broadcast and frees the loading slot.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);

                    loadingFileName = "";
                }
            } else if (ACTION_LOADER_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing file during a merge is recorded in preferences so it is not requested
                // again. No error is broadcast for it.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            } else if (ACTION_LOADER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Merge failures are silent; only a failure of the tracked plain load broadcasts
                // an error.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receives AudioCacheSaver results. Every outcome for the tracked save frees the saving slot
     * and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_SAVER_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for a name other than savingFileName are ignored, so a stale save cannot
                // clear the current one.
                if (filename != null && filename.equals(savingFileName)) {

                    // Together with lastChangeTime this makes hasChanges false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_AUDIO_CACHE_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";

                    // Started only after savingFileName is cleared. The queued name is then reset
                    // even though loadFile already clears it when the names match.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (ACTION_SAVER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (ACTION_SAVER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Receives AudioCacheUpdater results. The updater records downloads that belong to another
     * cache file, which FileDownloaderReceiver forwards to it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Results with a missing or empty key are ignored.
            if (ACTION_UPDATER_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The autoplay PendingIntent passes through the downloader and updater extras
                    // and fires here. A cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only keys this service tracks as pending lower the download counter. Others
                    // are just re-broadcast as DOWNLOADED.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when it becomes empty, so pendingDownloads is
                                // null whenever no key is pending.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Clamping at zero keeps the counter from going negative if more end
                        // events arrive than starts.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            // Passing true also removes the download notification.
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, path);
                }
            } else if (ACTION_UPDATER_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // A cancelled or failed update only releases the pending key and the counter; no
                // broadcast is sent for it.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            } else if (ACTION_UPDATER_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receives FileDownloader broadcasts. An event is applied to the live map when it names
     * currentFileName or when the key is already in the live map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The downloader echoes the cache file name that was current when the download began,
            // in EXTRA_AUDIO_CACHE_FILENAME. Example: a download started for "set1" while "set2"
            // is current has forCurrentFile false.
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean forCurrentFile = false;
            if (filename != null && filename.equals(currentFileName))
                forCurrentFile = true;

            if (ACTION_DOWNLOADER_DOWNLOADING.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // Events for unknown keys of other files are dropped here.
                if (key != null && key.length() > 0
                        && (forCurrentFile || cache.containsKey(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    // The key becomes pending even if the download was not started by
                    // startDownload, so its end event will lower the counter.
                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(key);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(ACTION_AUDIO_CACHE_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, key);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // A completion can be applied to the live map and also forwarded to the updater,
            // because both blocks below can run for the same event.
            if (ACTION_DOWNLOADER_DOWNLOADED.equals(action)) {
                boolean handled = false;

                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cache.containsKey(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // The file is marked available before its status changes, so the status
                        // broadcast already sees it as available.
                        cache.setAvailable(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // handled must be computed before the key is removed from pendingDownloads
                        // below; otherwise isPending would always be false here.
                        if (forCurrentFile || isPending(key))
                            handled = true;

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (handled) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are handed to the updater service
                    if (!forCurrentFile) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            // All of the downloader's extras are copied first, then filename, key
                            // and path are set explicitly under the updater's own extra names.
                            Intent updaterIntent = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra(EXTRA_KEY, key);
                            updaterIntent.putExtra(EXTRA_PATH, path);

                            // Started as a foreground service, so it can run while the app is in
                            // the background on newer platforms.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if (ACTION_DOWNLOADER_PROGRESS.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0
                        && (forCurrentFile || cache.containsKey(key))) {
                    // Missing sizes default to 0.
                    long bytesDownloaded = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalFileSize = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filePath == null)
                        filePath = "";
                    else {
                        // Keeps only the last path segment. Example: "/data/audio/track.mp3"
                        // becomes "track.mp3", and "dir\\track.mp3", with no forward slash,
                        // becomes "track.mp3".
                        int slashIndex = filePath.lastIndexOf('/');
                        if (slashIndex < 0)
                            slashIndex = filePath.lastIndexOf('\\');
                        if (slashIndex >= 0)
                            filePath = filePath.substring(slashIndex + 1);
                    }

                    // Reuses the foreground notification's id, so progress updates that
                    // notification instead of adding new ones. The shared builder keeps this text
                    // and progress until they are set again.
                    Notification notification = createNotificationBuilder().setContentText(filePath).setProgress((int) totalFileSize, (int) bytesDownloaded, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (ACTION_DOWNLOADER_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0
                        && (forCurrentFile || cache.containsKey(key))) {
                    // The CANCELLED status is set even when the key is not pending; only pending
                    // or current-file keys lower the counter.
                    cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                    if (forCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if (ACTION_DOWNLOADER_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0
                        && (forCurrentFile || cache.containsKey(key))) {
                    cache.setStatus(key, CacheItem.CacheStatus.ERROR);

                    // A supplied message is forwarded with the key; without one, a generic error
                    // with an empty file extra is sent.
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0)
                        broadcastErrorMessage(key, message);
                    else
                        broadcastError();

                    if (forCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The live map, created at construction without a status listener; onCreate attaches
     * statusCallback. It is null after onDestroy, which is why the public accessors check it.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);

    /**
     * Keys with a download in flight; null instead of an empty set.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once by createNotificationBuilder and mutated for each notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * ArraySet ignores duplicates, so adding a key twice leaves one entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when no set exists.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * The channel id matches the channel created in onCreate on API 26 and above. Ongoing and
     * only-alert-once make progress updates silent and not swipeable.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call must be matched by exactly one decrement in a receiver, or the service never
     * leaves the foreground. Repeated calls reuse one notification id.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Hands clients a ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Low importance with no badge, lights or
        // vibration keeps download notifications quiet, and they are hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String title = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, title, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // EMPTY appears to be a shared sentinel map, so it is replaced with a real map before
        // listeners are attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        cache.statusListener = statusCallback;

        // Each receiver is registered once per instance. The filters list CATEGORY_DEFAULT because
        // an intent carrying a category matches only filters that contain it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_DOWNLOADER_DOWNLOADED);
            filter.addAction(ACTION_DOWNLOADER_DOWNLOADING);
            filter.addAction(ACTION_DOWNLOADER_PROGRESS);
            filter.addAction(ACTION_DOWNLOADER_CANCELLED);
            filter.addAction(ACTION_DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_SAVER_SAVED);
            filter.addAction(ACTION_SAVER_CANCELLED);
            filter.addAction(ACTION_SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the saving and loading slots when their receivers are registered, so
                // earlier names cannot block new requests.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_LOADER_LOADED);
            filter.addAction(ACTION_LOADER_FILE_NOT_FOUND);
            filter.addAction(ACTION_LOADER_CANCELLED);
            filter.addAction(ACTION_LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_UPDATER_SAVED);
            filter.addAction(ACTION_UPDATER_CANCELLED);
            filter.addAction(ACTION_UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Returns START_NOT_STICKY, so the system does not recreate the service with a null intent
     * after killing it. START and SET_ITEM only ensure the service is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_AUDIO_CACHE_START)) {
        } else if (action.equals(ACTION_AUDIO_CACHE_SAVE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save or load request without a file name falls back to currentFileName; if both
            // are empty, the name stays empty and the request does nothing.
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;

            // With EXTRA_ONLY_IF_CHANGED true, the save runs only when hasChanges reports a status
            // change after the last save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChanges())
                saveToCache(filename);
        } else if (action.equals(ACTION_AUDIO_CACHE_LOAD)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;

            loadFile(filename);
        } else if (action.equals(ACTION_AUDIO_CACHE_SET_ITEM)) {
        } else if (action.equals(ACTION_AUDIO_CACHE_DOWNLOAD)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_AUDIO_CACHE_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(key);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) { return true; }

    /**
     * Receivers are unregistered before the final save, so the saver's answer to that save is not
     * handled by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may stay in the static registry, so its listeners are detached to stop it
        // calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Empty or null names are ignored. A null map removes the entry for that name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null)
                    caches.put(filename, cache);
                else
                    caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, an unregistered name or an absent registry.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0 && caches != null)
            cache = caches.get(filename);

        return cache;
    }

    /**
     * Returns true once deletion is requested, even though the file is removed asynchronously. A
     * file already missing only resets the entry to READY, with no broadcast. Nothing happens
     * unless NetworkUtil.hasNetworkConnection() returns true.
     */
    public final boolean deleteCachedFile(String key) {
        boolean result = false;

        if (cache != null && key != null && key.length() > 0
                && NetworkUtil.hasNetworkConnection() && cache.isCached(key)) {
            String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File existingFile = new File(path);
                if (existingFile.exists()) {
                    // Runs after the background delete. On success the entry becomes unavailable
                    // and READY again, matching the missing-file branch below.
                    DeleteFileTask task = new DeleteFileTask(deleted -> {
                        if (deleted) {
                            cache.setAvailable(key, false);
                            cache.setStatus(key, CacheItem.CacheStatus.READY);

                            broadcastDeleted(key, path);
                        } else
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    });
                    task.execute(path);
                } else {
                    // A file that is already gone is reset quietly; no DELETED broadcast is sent.
                    cache.setAvailable(key, false);
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. This method leaves the status untouched;
     * FileDownloaderReceiver sets CANCELLED when the downloader reports it.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent(ACTION_DOWNLOADER_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                // The timestamp and current file name are sent along with the cancel request.
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the key is already pending, when its file is already cached, or when a
     * download was started. Only a download that is started enters the foreground and raises
     * activeDownloads.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        // A key already in flight is reported as started again without a second download or a
        // second counter increment.
        if (isPending(key)) {
            result = true;
        } else {
            if (cache != null
                    && key != null && key.length() > 0) {

                // A cached entry whose file is gone falls through with result false and is
                // downloaded again. Example: cached key, file present, overwrite false gives
                // READY, ALREADY_IN_CACHE and true.
                if (!overwrite && cache.isCached(key)) {
                    String path = cache.getFilePath(key);

                    File existingFile = new File(path);
                    if (existingFile.exists()) {
                        cache.setStatus(key, CacheItem.CacheStatus.READY);

                        broadcastAlreadyInCache(key, path);

                        result = true;
                    } else
                        result = false;
                }

                if (result == false) {
                    // Without a network connection nothing changes and the method returns false.
                    if (NetworkUtil.hasNetworkConnection()) {
                        cache.setStatus(key, CacheItem.CacheStatus.QUEUED);

                        // The directory is created before the path is stored, so the downloader
                        // can write to it.
                        File dirStorage = new File(cache.getDirectory());
                        dirStorage.mkdirs();

                        // The built path is stored in the map first, and the intent then reads it
                        // back from the map.
                        String path = cache.buildFilePath(key);
                        cache.setFilePath(key, path);

                        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, key);
                        intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(key));
                        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        if (autoplayIntent != null)
                            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

                        // The downloader is always told not to overwrite; the overwrite argument
                        // only decides whether an existing cached file is reused.
                        intent.putExtra(EXTRA_OVERWRITE, false);

                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                        Notification notification = createNotificationBuilder().setContentText("").build();
                        // The service enters the foreground and the counter rises before the
                        // downloader starts, so its first broadcast cannot bring the counter below
                        // zero.
                        startForegroundNotification(notification);

                        startService(intent);

                        addPendingDownload(key);

                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * A bound client's listener, told of every status change after the STATUS_CHANGE broadcast.
     */
    public final void setStatusListener(CacheListener.StatusListener listener) {
        externalListener = listener;
    }

    /**
     * After onDestroy, CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getItem(String key) {
        CacheItem item;
        if (cache != null)
            item = cache.getItem(key);
        else
            item = CacheItem.empty();
        return item;
    }

    public final boolean containsItem(String key) {
        if (cache != null)
            return cache.containsKey(key);
        else
            return false;
    }

    /**
     * Like the other accessors, this reports false or "" once the map has been released in
     * onDestroy.
     */
    public final boolean isCached(String key) {
        if (cache != null)
            return cache.isCached(key);
        else
            return false;
    }

    public final String getFilePath(String key) {
        if (cache != null)
            return cache.getFilePath(key);
        else
            return "";
    }

    public final String getFileName(String key) {
        if (cache != null)
            return cache.getFileName(key);
        else
            return "";
    }

    /**
     * Example: current "a" and new "b" registers a's map under "a", saves "a", then selects "b"
     * without copying. An empty filename does nothing, and the same name returns early.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName))
                    return;

                // With no current file yet, the live map is offered to the target with
                // loadLocalFile true, and nothing is saved.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }

                registerCache(currentFileName, cache);

                saveToCache(currentFileName);
            }

            selectCache(filename, false);
        }
    }

    /**
     * Requests a merge-and-delete load of another cache file; the result arrives in
     * AudioCacheLoaderReceiver with EXTRA_MERGE_AND_DELETE set.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (notFound == false && filename.length() > 0) {
                // A file previously recorded as not found is never requested again, and the
                // current file is not merged into itself.
                SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean(PREF_NOTFOUND_ + filename, false);
            }
            if (notFound || filename.equals(currentFileName))
                return;

            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);

            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);

            AudioCacheService.this.startService(intent);
        }
    }

    public final void setAvailable(String key, boolean available) {
        if (cache != null)
            cache.setAvailable(key, available);
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    public final void setProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    public final void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setProgressAndStatus(key, progress, status);
    }

    /**
     * Writes notfound_<filename> as true. apply stores it in memory at once and writes to disk in
     * the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = PREF_NOTFOUND_ + filename;
                    boolean notfound = true;
                    editor.putBoolean(key, notfound);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A registered map is adopted with this service's listeners. Without one, a fresh map is
     * registered and the file is loaded into it.
     */
    private void selectCache(String filename, boolean loadLocalFile) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            this.cache.statusListener = statusCallback;

            registerCache(filename, this.cache);

            loadFile(filename);
        } else {
            cache.deleteListener = deleteCallback;
            cache.statusListener = statusCallback;

            // copyInto runs only when loadLocalFile is true and the two maps are different
            // objects.
            if (loadLocalFile && this.cache != null && cache != this.cache)
                cache.copyInto(this.cache);
            this.cache = cache;
        }

        // The current name changes in both branches, even while the load started above is still
        // running.
        currentFileName = filename;
    }

    /**
     * Requests for the file that is already loading are dropped. Once the load ends,
     * loadingFileName is cleared, and the same name can be loaded again.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0
                && filename.equals(loadingFileName) == false) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);

            // The slot is claimed before startService, so a quick second call is rejected.
            loadingFileName = filename;

            startService(intent);

            if (filename.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * A strict comparison, so a change and a save in the same millisecond count as no change.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves unconditionally, unlike saveIfChanged, which only saves the current file when it has
     * changes.
     */
    private void saveToCache(String filename) {
        startSaver(filename, cache);
    }

    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Skips empty names, a null map or a save already running for that name.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0
                && cache != null
                && filename.equals(savingFileName) == false) {
            Context context = this;
            Intent intent = new Intent(context, AudioCacheSaver.class);

            // The intent carries only the file name, so the map is published in the static
            // registry under that name first.
            registerCache(filename, cache);

            intent.putExtra(EXTRA_FILENAME, filename);

            savingFileName = filename;

            // Started as a foreground service, like the updater.
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /**
     * Returns "" once the map has been released.
     */
    public final String getCacheDirectory() {
        String cacheDir;
        if (cache != null)
            cacheDir = cache.getDirectory();
        else
            cacheDir = "";
        return cacheDir;
    }

    /**
     * Sent when startDownload finds the file already cached, in place of DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_AUDIO_CACHE_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_AUDIO_CACHE_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_AUDIO_CACHE_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty file extra; listeners cannot tell which key failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_AUDIO_CACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to a key or file name, with a readable message.
     */
    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent();
        intent.setAction(ACTION_AUDIO_CACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for current-file downloads and for updater confirmations alike.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_AUDIO_CACHE_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_AUDIO_CACHE_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Prefix of the preference keys written by markNotFound and read by loadAndMerge.
     */
    private static final String PREF_NOTFOUND_ = "notfound_";
    private static final String SHARED_PREFS_NAME = "AudioCacheService";

    /**
     * Channel used both when creating the channel and when building notifications; the two must
     * match.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Actions accepted by onStartCommand.
     */
    private static final String ACTION_AUDIO_CACHE_START = "com.calrivio.djremix.nolemot.AudioCache.action.START";
    private static final String ACTION_AUDIO_CACHE_SAVE = "com.calrivio.djremix.nolemot.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_AUDIO_CACHE_LOAD = "com.calrivio.djremix.nolemot.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_AUDIO_CACHE_SET_ITEM = "com.calrivio.djremix.nolemot.AudioCache.action.SET_ITEM";
    private static final String ACTION_AUDIO_CACHE_DOWNLOAD = "com.calrivio.djremix.nolemot.AudioCache.action.DOWNLOAD";
    private static final String ACTION_AUDIO_CACHE_DELETE = "com.calrivio.djremix.nolemot.AudioCache.action.DELETE";

    /**
     * Broadcasts this service sends to its listeners.
     */
    private static final String ACTION_AUDIO_CACHE_SAVED = "com.calrivio.djremix.nolemot.AudioCache.broadcast.SAVED";
    private static final String ACTION_AUDIO_CACHE_LOADED = "com.calrivio.djremix.nolemot.AudioCache.broadcast.LOADED";
    private static final String ACTION_AUDIO_CACHE_CANCELLED = "com.calrivio.djremix.nolemot.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_AUDIO_CACHE_ERROR = "com.calrivio.djremix.nolemot.AudioCache.broadcast.ERROR";
    private static final String ACTION_AUDIO_CACHE_ALREADY_IN_CACHE = "com.calrivio.djremix.nolemot.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_AUDIO_CACHE_DOWNLOADING = "com.calrivio.djremix.nolemot.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_AUDIO_CACHE_DOWNLOADED = "com.calrivio.djremix.nolemot.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_AUDIO_CACHE_DELETED = "com.calrivio.djremix.nolemot.AudioCache.broadcast.DELETED";
    private static final String ACTION_AUDIO_CACHE_STATUS_CHANGE = "com.calrivio.djremix.nolemot.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Action sent to AudioCacheUpdater for completions that belong to another cache file.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.calrivio.djremix.nolemot.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Broadcasts received from the loader, saver, updater and downloader; they must match the
     * strings those services send.
     */
    private static final String ACTION_LOADER_LOADED = "com.calrivio.djremix.nolemot.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_LOADER_FILE_NOT_FOUND = "com.calrivio.djremix.nolemot.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ACTION_LOADER_CANCELLED = "com.calrivio.djremix.nolemot.AudioCacheLoader.broadcast.CANCELLED";
    private static final String ACTION_LOADER_ERROR = "com.calrivio.djremix.nolemot.AudioCacheLoader.broadcast.ERROR";

    private static final String ACTION_SAVER_SAVED = "com.calrivio.djremix.nolemot.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_SAVER_CANCELLED = "com.calrivio.djremix.nolemot.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_SAVER_ERROR = "com.calrivio.djremix.nolemot.AudioCacheSaver.broadcast.ERROR";

    private static final String ACTION_UPDATER_SAVED = "com.calrivio.djremix.nolemot.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_UPDATER_CANCELLED = "com.calrivio.djremix.nolemot.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String ACTION_UPDATER_ERROR = "com.calrivio.djremix.nolemot.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Action sent to FileDownloader by cancelDownload.
     */
    private static final String ACTION_DOWNLOADER_CANCEL = "com.calrivio.djremix.nolemot.FileDownloader.action.CANCEL";
    private static final String ACTION_DOWNLOADER_DOWNLOADED = "com.calrivio.djremix.nolemot.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_DOWNLOADER_DOWNLOADING = "com.calrivio.djremix.nolemot.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADER_PROGRESS = "com.calrivio.djremix.nolemot.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_DOWNLOADER_CANCELLED = "com.calrivio.djremix.nolemot.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_DOWNLOADER_ERROR = "com.calrivio.djremix.nolemot.FileDownloader.broadcast.ERROR";

    /**
     * Extra keys shared by the intents and broadcasts above; sender and receiver must use the same
     * keys.
     */
    private static final String EXTRA_FROM_URI = "com.calrivio.djremix.nolemot.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.calrivio.djremix.nolemot.extra.TO_PATH";

    private static final String EXTRA_FILENAME = "com.calrivio.djremix.nolemot.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.calrivio.djremix.nolemot.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.calrivio.djremix.nolemot.extra.MERGE_AND_DELETE";

    private static final String EXTRA_KEY = "com.calrivio.djremix.nolemot.extra.KEY";
    private static final String EXTRA_PATH = "com.calrivio.djremix.nolemot.extra.PATH";

    private static final String EXTRA_AUTOPLAY = "com.calrivio.djremix.nolemot.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.calrivio.djremix.nolemot.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "com.calrivio.djremix.nolemot.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.calrivio.djremix.nolemot.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.calrivio.djremix.nolemot.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.calrivio.djremix.nolemot.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Byte counts read as longs by the progress handler.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.calrivio.djremix.nolemot.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.calrivio.djremix.nolemot.extra.TOTAL_BYTES";

    private static final String EXTRA_ONLY_IF_CHANGED = "com.calrivio.djremix.nolemot.extra.ONLY_IF_CHANGED";

    private static final String EXTRA_STATUS = "com.calrivio.djremix.nolemot.extra.STATUS";
    private static final String EXTRA_FILE = "com.calrivio.djremix.nolemot.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.calrivio.djremix.nolemot.extra.ERROR_MESSAGE";
}
