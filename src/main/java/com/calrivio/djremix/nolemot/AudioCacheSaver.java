/*
 * Saves one registered cache map to its file in the app's private storage, running in the
 * foreground while it works, and broadcasts SAVED or ERROR with the file name. The updater uses
 * the same notification builder. Writes go through the map's shared file lock, so they never
 * overlap any other cache file read or write.
 */
package com.calrivio.djremix.nolemot;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to the cache file of that name and answers SAVED
 * or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification a cache file service shows while it is in the foreground. */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.status_saving))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any queued intent reaches onHandleIntent.
        startForeground(R.id.audio_save_notification, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Starting from ERROR means an unregistered name gets ERROR without the file being
        // touched.
        String result = ACTION_ERROR;
        if (cache != null) {
            try {
                // Replaces the whole file with every entry; an IOException leaves the result at
                // ERROR.
                cache.writeTo(this, fileName);
                result = ACTION_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent answer = new Intent(result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** The channel AudioCacheService creates. */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    private static final String ACTION_SAVED = "com.calrivio.djremix.nolemot.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_ERROR = "com.calrivio.djremix.nolemot.AudioCacheSaver.broadcast.ERROR";

    /**
     * The same key string as the loader's, so callers can use one extra name for both services.
     */
    private static final String EXTRA_FILENAME = "com.calrivio.djremix.nolemot.extra.FILENAME";
}
