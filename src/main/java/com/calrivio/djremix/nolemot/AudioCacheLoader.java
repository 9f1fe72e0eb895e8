/*
 * Loads a saved cache file in the background, merges it into the shared cache registry, then
 * reports the outcome by local broadcast. The file is read into a fresh map first, so the
 * registered map changes only after a full, valid read. The reply carries the file name and the
 * caller's merge-and-delete flag back unchanged.
 */
package com.calrivio.djremix.nolemot;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME into the map registered under that name,
 * registering a new one when there is none, and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // A malformed line makes readFrom throw, which leaves the registered map untouched
            // because only this local map has been filled.
            AudioCacheMap loaded = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            loaded.readFrom(this, fileName);

            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            // Entries from the file overwrite those with the same key; growing past the map's size
            // evicts the eldest entries and deletes their files.
            if (cache != null)
                cache.putAll(loaded);
            else
                AudioCacheService.registerCache(fileName, loaded);
            result = ACTION_LOADED;
        } catch (FileNotFoundException e) {
            result = ACTION_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            result = ACTION_ERROR;
        }

        Intent answer = new Intent(result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, fileName);
        // Defaults to false when the request did not set the flag.
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private static final String ACTION_LOADED = "com.calrivio.djremix.nolemot.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_FILE_NOT_FOUND = "com.calrivio.djremix.nolemot.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ACTION_ERROR = "com.calrivio.djremix.nolemot.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.calrivio.djremix.nolemot.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.calrivio.djremix.nolemot.extra.MERGE_AND_DELETE";
}
