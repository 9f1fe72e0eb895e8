package com.calrivio.djremix.nolemot;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file that is not the current one: the key is marked downloaded at
 * its path in the map registered under that name, or else in the file's own entries, and the file
 * is written. Answers SAVED with the key, path and autoplay, or ERROR. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_update_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;

        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        Intent answer;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    cache.readFrom(this, fileName);
                } catch (FileNotFoundException e) {
                    // A cache file not written yet starts with this entry.
                }
            }
            cache.setFilePath(key, path);
            cache.setAvailable(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.writeTo(this, fileName);

            answer = new Intent(ACTION_SAVED);
            answer.putExtra(EXTRA_PATH, path);
            answer.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null)
                answer.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        } catch (IOException e) {
            e.printStackTrace();
            answer = new Intent(ACTION_ERROR);
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private static final String ACTION_SET_DOWNLOADED = "com.calrivio.djremix.nolemot.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_SAVED = "com.calrivio.djremix.nolemot.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_ERROR = "com.calrivio.djremix.nolemot.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.calrivio.djremix.nolemot.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.calrivio.djremix.nolemot.extra.KEY";
    private static final String EXTRA_PATH = "com.calrivio.djremix.nolemot.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.calrivio.djremix.nolemot.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.calrivio.djremix.nolemot.extra.AUTOPLAY_INTENT";
}
