package com.calrivio.djremix.nolemot;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by the track's URL, eldest first. Past its size it drops
 * the eldest entry and deletes that entry's file, telling deleteListener the outcome. A status
 * change reaches statusListener.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /** Stands for no cache; it keeps no entry. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public CacheListener.StatusListener statusListener;

    private final int size;

    /** Held while any cache file is read or written, so services never meet in one file. */
    private static final Object FILE_LOCK = new Object();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= size)
            return false;

        String key = eldest.getKey();
        String path = eldest.getValue().filePath;
        if (path != null && path.length() > 0) {
            new DeleteFileTask(deleted -> {
                if (deleteListener != null)
                    deleteListener.onFileDeleted(key, path, deleted);
            }).execute(path);
        }
        return true;
    }

    /** The entry for key, added when there is none. */
    private CacheItem item(String key) {
        CacheItem item = get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    public CacheItem getItem(String key) {
        CacheItem item = get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public void setAvailable(String key, boolean available) {
        item(key).available = available;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** True when the key's file has been downloaded and not deleted since. */
    public boolean isCached(String key) {
        CacheItem item = get(key);
        return item != null && item.available;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    /** The download folder with the URL's last path segment, for example ".../Music/mix.mp3". */
    public String buildFilePath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), segment != null ? segment : Integer.toHexString(key.hashCode())).getPath();
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /** The folder downloads go to: the device's shared Music folder. */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * Puts this map's entries into target and target's other entries into this map, so both end
     * up holding the entries of both.
     */
    public void copyInto(AudioCacheMap target) {
        target.putAll(this);
        for (Map.Entry<String, CacheItem> entry : new ArrayList<>(target.entrySet())) {
            if (!containsKey(entry.getKey()))
                put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Adds the entries of the cache file of that name in the app's files folder, one a line:
     * key, path, available, status and progress, separated by tabs. Throws FileNotFoundException
     * when there is no such file.
     */
    public void readFrom(Context context, String fileName) throws IOException {
        synchronized (FILE_LOCK) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] fields = line.split("\t", -1);
                    if (fields.length != 5)
                        throw new IOException(fileName + " is not a cache file");
                    CacheItem item = new CacheItem();
                    item.filePath = fields[1];
                    item.available = Boolean.parseBoolean(fields[2]);
                    try {
                        item.status = CacheItem.CacheStatus.valueOf(fields[3]);
                        item.progress = Integer.parseInt(fields[4]);
                    } catch (IllegalArgumentException e) {
                        throw new IOException(fileName + " is not a cache file", e);
                    }
                    put(fields[0], item);
                }
            }
        }
    }

    /** Writes every entry to the cache file of that name, replacing it. */
    public void writeTo(Context context, String fileName) throws IOException {
        synchronized (FILE_LOCK) {
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8")) {
                for (Map.Entry<String, CacheItem> entry : new ArrayList<>(entrySet())) {
                    CacheItem item = entry.getValue();
                    writer.write(entry.getKey() + "\t" + item.filePath + "\t" + item.available + "\t"
                            + item.status.name() + "\t" + item.progress + "\n");
                }
            }
        }
    }
}
