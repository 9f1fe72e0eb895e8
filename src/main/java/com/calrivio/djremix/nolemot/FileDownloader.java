package com.calrivio.djremix.nolemot;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, one request at a time, and reports each
 * step as a local broadcast that carries the request's cache file name. CANCEL is acted on in
 * onStartCommand on the main thread, so it reaches the download that is running; the connection
 * is closed on a thread of its own, as closing it can wait for a read in progress.
 */
public class FileDownloader extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /** The key being fetched, or null between downloads. */
    private volatile String currentKey;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            if (key != null && key.equals(currentKey)) {
                cancelled = true;
                HttpURLConnection running = connection;
                if (running != null)
                    new Thread(running::disconnect).start();
            }
        }
        // The CANCEL intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;

        String key = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        cancelled = false;
        currentKey = key;

        broadcastManager.sendBroadcast(createBroadcast(ACTION_DOWNLOADING, intent));
        try {
            download(intent, key, path);
            if (cancelled) {
                new File(path).delete();
                broadcastManager.sendBroadcast(createBroadcast(ACTION_CANCELLED, intent));
            } else {
                Intent downloaded = createBroadcast(ACTION_DOWNLOADED, intent);
                downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                if (autoplayIntent != null)
                    downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                broadcastManager.sendBroadcast(downloaded);
            }
        } catch (IOException e) {
            new File(path).delete();
            if (cancelled) {
                broadcastManager.sendBroadcast(createBroadcast(ACTION_CANCELLED, intent));
            } else {
                Intent error = createBroadcast(ACTION_ERROR, intent);
                error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
                broadcastManager.sendBroadcast(error);
            }
        } finally {
            currentKey = null;
            connection = null;
        }
    }

    /**
     * Refuses an answer that is not 2xx or whose content type starts with one of
     * EXTRA_UNACCEPTABLE_MIME_TYPES, and sends PROGRESS every 64 KiB and at the end.
     */
    private void download(Intent intent, String key, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
        this.connection = connection;
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);

        int code = connection.getResponseCode();
        if (code < 200 || code > 299)
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + key);

        String contentType = connection.getContentType();
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        if (contentType != null && unacceptable != null) {
            for (String type : unacceptable) {
                if (contentType.toLowerCase(Locale.ROOT).startsWith(type.toLowerCase(Locale.ROOT)))
                    throw new IOException("Unacceptable content type " + contentType + ": " + key);
            }
        }

        long total = connection.getContentLengthLong();
        long done = 0;
        long reported = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                if (done - reported >= 65536) {
                    broadcastProgress(intent, done, total);
                    reported = done;
                }
            }
        } finally {
            connection.disconnect();
        }
        if (!cancelled)
            broadcastProgress(intent, done, total);
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent progress = createBroadcast(ACTION_PROGRESS, request);
        progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        progress.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(progress);
    }

    private static Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private static final String ACTION_CANCEL = "com.calrivio.djremix.nolemot.FileDownloader.action.CANCEL";
    private static final String ACTION_DOWNLOADED = "com.calrivio.djremix.nolemot.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_DOWNLOADING = "com.calrivio.djremix.nolemot.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS = "com.calrivio.djremix.nolemot.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_CANCELLED = "com.calrivio.djremix.nolemot.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.calrivio.djremix.nolemot.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.calrivio.djremix.nolemot.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.calrivio.djremix.nolemot.extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.calrivio.djremix.nolemot.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.calrivio.djremix.nolemot.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.calrivio.djremix.nolemot.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ACCEPT_HEADER = "com.calrivio.djremix.nolemot.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.calrivio.djremix.nolemot.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.calrivio.djremix.nolemot.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.calrivio.djremix.nolemot.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.calrivio.djremix.nolemot.extra.ERROR_MESSAGE";
}
