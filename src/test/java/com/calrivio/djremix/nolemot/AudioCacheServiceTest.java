/*
 * Drives the audio cache service the way Android does, under Robolectric, against a loopback HTTP
 * server with four paths: a whole file, one that stalls after its first 1000 bytes, an HTML answer
 * and a 404. Each test gets a service that setUp has started and bound. It sends that service
 * calls or intents, then waits with await or runUntil for a broadcast or a state before asserting
 * on broadcasts, cache state, saved cache files and files on disk. The release latch is shared
 * between the server thread and the test: it holds the stalled download mid-stream until a test or
 * tearDown counts it down.
 */
package com.calrivio.djremix.nolemot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What AudioCacheService does, started and bound as Android does, against a small HTTP server
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Each prefix is joined with a name to form the service's actions, broadcasts and extras; the
     * loader's LOADED action is written out in full because it uses its own prefix.
     */
    private static final String ACTION = "com.calrivio.djremix.nolemot.AudioCache.action.";
    private static final String BROADCAST = "com.calrivio.djremix.nolemot.AudioCache.broadcast.";
    private static final String EXTRA = "com.calrivio.djremix.nolemot.extra.";
    private static final String LOADER_LOADED = "com.calrivio.djremix.nolemot.AudioCacheLoader.broadcast.LOADED";

    private final Application context = RuntimeEnvironment.getApplication();
    private final ServiceRunner services = new ServiceRunner();
    /**
     * Built as a field initializer, so it is registered before setUp starts the service and hears
     * every broadcast that service sends.
     */
    private final BroadcastLog broadcasts = new BroadcastLog(BROADCAST + "SAVED", BROADCAST + "LOADED",
            BROADCAST + "ERROR", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
            BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE", LOADER_LOADED);

    /**
     * 200,000 bytes, written whole by the mix handler; the progress test expects at least two
     * progress updates while it downloads.
     */
    private final byte[] mix = new byte[200_000];
    /**
     * Counts requests to the whole-file path, so a test can tell a cache hit, where the count
     * stays put, from a refetch.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Counted down at most once to let the stalled handler send the rest; tearDown counts it down
     * too, so a handler still waiting stops waiting before the server is stopped.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Fills with i * 31 cut to a byte, so i = 9 gives 279, stored as 23; the byte-for-byte
        // check then fails if a chunk is lost or shifted.
        for (int i = 0; i < mix.length; i++)
            mix[i] = (byte) (i * 31);
        // Port 0 lets the system choose a free port, which url reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mix.mp3", exchange -> {
            fetches.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared up front, so the client sees a fixed Content-Length.
            exchange.sendResponseHeaders(200, mix.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(mix);
            }
        });
        // Declares the full length but sends only the first 1000 bytes and flushes them, which
        // lets the client report DOWNLOADING, then waits on release before sending the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, mix.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(mix, 0, 1000);
                out.flush();
                // On a 10 second timeout await returns false and the rest is written anyway.
                release.await(10, TimeUnit.SECONDS);
                out.write(mix, 1000, mix.length - 1000);
            } catch (InterruptedException | IOException e) {
                // The download was cancelled.
            }
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The declared length 4 matches the four bytes of the HTML body.
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p/>".getBytes("UTF-8"));
            }
        });
        server.createContext("/gone.mp3", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();

        // Every test starts from this service, already started and bound.
        service = start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        // Keys are these URLs, built from the loopback address and the port the server got.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Starts the service, then binds to it as a client does. */
    @SuppressWarnings("unchecked")
    private AudioCacheService start() {
        // The runner hands back the service instance it created for the START intent; binding to
        // it with a plain intent then yields the binder whose getService gives the object the
        // tests call.
        AudioCacheService started = services.deliver(new Intent(ACTION + "START", null, context, AudioCacheService.class));
        // This cast is unchecked, which the annotation on start allows.
        return ((ServiceBinder<AudioCacheService>) started.onBind(new Intent(context, AudioCacheService.class))).getService();
    }

    private Intent await(String broadcast) {
        // Waits until the log holds a broadcast with that action and returns the newest one; tests
        // clear the log before repeating an action, so an older broadcast cannot satisfy the wait.
        services.runUntil(() -> broadcasts.last(BROADCAST + broadcast) != null);
        return broadcasts.last(BROADCAST + broadcast);
    }

    private void downloaded(String key) {
        // download returns true when it takes the key; the wait then lasts until the service
        // reports the key cached.
        assertTrue(service.download(key));
        services.runUntil(() -> service.isCached(key));
    }

    /** Writes a cache file holding one downloaded entry. */
    private static void cacheFile(String name, String key, String path) throws IOException {
        // Builds the same kind of map the service keeps, with one entry marked available and
        // DOWNLOADED, and writes it to app file storage under name, where setCurrentFile or
        // loadAndMerge can read it.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath(key, path);
        map.setAvailable(key, true);
        map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        map.writeTo(RuntimeEnvironment.getApplication(), name);
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndSavesTheCurrentFile() throws IOException {
        // The current file's name is where the service saves its cache; SAVED later carries it as
        // FILENAME.
        service.setCurrentFile("downloads");
        List<CharSequence> shown = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter progress = new IntentFilter("com.calrivio.djremix.nolemot.FileDownloader.broadcast.PROGRESS");
        // With the default category in the filter, PROGRESS intents that carry that category still
        // match.
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receiver, so it sees the notification that PROGRESS left.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Each PROGRESS reads the download notification's text as it stands at that
                // moment.
                Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                shown.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }, progress);
        String key = url("mix.mp3");

        downloaded(key);

        assertEquals(key, await("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(key).status);
        // The file is saved under Music, named after the URL's last segment.
        assertTrue(service.getFilePath(key).endsWith("/Music/mix.mp3"));
        assertEquals(service.getFilePath(key), await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(mix, Files.readAllBytes(new File(service.getFilePath(key)).toPath()));
        // At least two updates were shown, the first with the file name as its text.
        assertTrue(shown.size() >= 2);
        assertEquals("mix.mp3", shown.get(0).toString());

        assertEquals("downloads", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(context, "downloads");
        assertTrue(saved.isCached(key));
        // The service has left the foreground once the download ended.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedKeyIsNotFetchedAgainUnlessOverwritten() {
        service.setCurrentFile("downloads");
        String key = url("mix.mp3");
        downloaded(key);

        // A second download of a cached key is accepted but answered with ALREADY_IN_CACHE and no
        // request, so fetches stays at 1.
        assertTrue(service.download(key));
        assertEquals(key, await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        services.deliverStarted();
        assertEquals(1, fetches.get());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Cleared so the waits below see only the overwrite's broadcasts.
        broadcasts.received.clear();
        // OVERWRITE makes the service fetch a cached key again, so fetches goes to 2 and the cache
        // is saved once more.
        services.deliver(new Intent(ACTION + "DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", key).putExtra(EXTRA + "OVERWRITE", true));
        await("DOWNLOADED");
        assertEquals(2, fetches.get());
        await("SAVED");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancellingARunningDownloadLeavesTheItemNotCached() {
        String key = url("slow.mp3");
        assertTrue(service.download(key));
        // DOWNLOADING shows that the first 1000 bytes have arrived while the handler is held.
        services.runUntil(() -> service.getItem(key).status == CacheItem.CacheStatus.DOWNLOADING);

        // The cancel comes while the server is still holding back the rest of the file.
        service.cancelDownload(key);
        services.deliverStarted();
        // The rest of the file arrives after the cancel, and is not kept.
        release.countDown();
        services.runUntil(() -> service.getItem(key).status == CacheItem.CacheStatus.CANCELLED);

        // After a cancel the key is not cached, no partial file is left and no DOWNLOADED was
        // sent.
        assertFalse(service.isCached(key));
        assertFalse(new File(service.getFilePath(key)).exists());
        assertNull(broadcasts.last(BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void anHttpErrorOrAnHtmlAnswerEndsInError() {
        // A 404 and a 200 with an HTML type must both fail; the 404 message names the code, the
        // HTML one names the content type.
        for (String path : new String[]{"gone.mp3", "page.mp3"}) {
            // Cleared each round so the ERROR awaited is the one for this path.
            broadcasts.received.clear();
            String key = url(path);
            assertTrue(service.download(key));

            String message = await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");

            // The message doubles as the assertion text, so a failure shows what the service
            // reported.
            assertTrue(message, message.contains(path.equals("gone.mp3") ? "404" : "text/html"));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(key).status);
            assertFalse(service.isCached(key));
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String key = url("mix.mp3");
        downloaded(key);
        String path = service.getFilePath(key);

        // DELETE names the key by FROM_URI; DELETED carries the path the file had.
        services.deliver(new Intent(ACTION + "DELETE", null, context, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", key));

        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isCached(key));
        assertFalse(new File(path).exists());
    }

    @Test
    public void aSavedCacheFileLoadsIntoAFreshService() {
        String key = url("mix.mp3");
        service.setCurrentFile("kept");
        downloaded(key);
        await("SAVED");

        broadcasts.received.clear();
        // Nothing has changed since the download's save, so this ONLY_IF_CHANGED save broadcasts
        // no SAVED.
        services.deliver(new Intent(ACTION + "SAVE_CACHE", null, context, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        services.deliverStarted();
        assertNull(broadcasts.last(BROADCAST + "SAVED"));
        // Lets 5 ms pass on the main looper's clock between the last save and the status change
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        service.setStatus(key, CacheItem.CacheStatus.READY);
        // After the status change to READY, the same request does save.
        services.deliver(new Intent(ACTION + "SAVE_CACHE", null, context, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        await("SAVED");

        // The old service is destroyed and a new one started; LOAD_CACHE then reads the file named
        // kept.
        services.destroy(AudioCacheService.class);
        AudioCacheService.registerCache("kept", null);
        service = start();
        services.deliver(new Intent(ACTION + "LOAD_CACHE", null, context, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "kept"));
        // The loader's LOADED broadcast marks that the load has finished.
        services.runUntil(() -> broadcasts.last(LOADER_LOADED) != null);
        service.setCurrentFile("kept");

        assertTrue(service.isCached(key));
        // The status saved after the change, READY, is the one that comes back, not DOWNLOADED.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(key).status);
        assertTrue(service.getFilePath(key).endsWith("/Music/mix.mp3"));

        services.deliver(new Intent(ACTION + "LOAD_CACHE", null, context, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "never-saved"));
        // Loading a name that was never saved ends in ERROR.
        assertEquals("", await("ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void switchingFilesSavesTheOldOneAndLoadsTheNew() throws IOException {
        // File b holds one downloaded entry; file a only ever holds the QUEUED item set below.
        cacheFile("b", "http://127.0.0.1/b.mp3", "/music/b.mp3");
        service.setCurrentFile("a");
        // setStatus on an unknown key adds an item with that status.
        service.setStatus("http://127.0.0.1/a.mp3", CacheItem.CacheStatus.QUEUED);

        // Switching saves a's map under its name, then loads b, so only b's item remains.
        service.setCurrentFile("b");
        assertEquals("a", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        services.runUntil(() -> service.isCached("http://127.0.0.1/b.mp3"));
        assertFalse(service.containsItem("http://127.0.0.1/a.mp3"));

        // Back on a, its QUEUED item returns from its saved file and b's item is gone.
        service.setCurrentFile("a");
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem("http://127.0.0.1/a.mp3").status);
        assertFalse(service.containsItem("http://127.0.0.1/b.mp3"));
    }

    @Test
    public void loadAndMergeBringsAnotherFilesItemsInAndDeletesIt() throws IOException {
        cacheFile("other", "http://127.0.0.1/b.mp3", "/music/b.mp3");
        service.setCurrentFile("mine");
        service.setStatus("http://127.0.0.1/a.mp3", CacheItem.CacheStatus.QUEUED);

        // Merging loads other's items into the current map and keeps the items already there. It
        // then deletes the other file and leaves no cache registered under its name.
        service.loadAndMerge("other");
        assertEquals("other", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        services.runUntil(() -> !context.getFileStreamPath("other").exists());

        assertTrue(service.isCached("http://127.0.0.1/b.mp3"));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem("http://127.0.0.1/a.mp3").status);
        assertNull(AudioCacheService.getCache("other"));
        services.deliverStarted();
        // With the file gone, a second merge starts no service.
        service.loadAndMerge("other");
        assertNull(shadowOf(context).peekNextStartedService());
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnFile() {
        // A stalled download is begun under first and finished after the switch to second.
        String key = url("slow.mp3");
        service.setCurrentFile("first");
        assertTrue(service.download(key));
        services.runUntil(() -> service.getItem(key).status == CacheItem.CacheStatus.DOWNLOADING);

        // The switch comes while the handler is still holding back the rest of the file.
        service.setCurrentFile("second");
        release.countDown();
        services.runUntil(() -> broadcasts.last(BROADCAST + "DOWNLOADED") != null);
        // The download finished while second was current, yet second does not hold the key.
        assertFalse(service.containsItem(key));

        AudioCacheService.registerCache("first", null);
        // Back on first, the key shows as cached and DOWNLOADED, so the finish was recorded in
        // first's file.
        service.setCurrentFile("first");
        services.runUntil(() -> service.isCached(key));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(key).status);
    }

    @Test
    public void statusChangesAreBroadcastAndReachTheBoundClientsListener() {
        List<String> heard = new ArrayList<>();
        // The listener records each change as key and status name joined by a space.
        service.setStatusListener((key, status) -> heard.add(key + " " + status));

        service.setStatus("http://127.0.0.1/a.mp3", CacheItem.CacheStatus.QUEUED);

        // The same change is broadcast, with the status name as STATUS and the key as FILE.
        Intent change = await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://127.0.0.1/a.mp3", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("[http://127.0.0.1/a.mp3 QUEUED]", heard.toString());
    }

    @Test
    public void passingTheCacheSizeDeletesTheEldestFileAndReportsIt() {
        String key = url("mix.mp3");
        // Runs twice: once with the evicted entry's file still on disk and once with it deleted
        // beforehand.
        for (boolean fileLeft : new boolean[]{true, false}) {
            // Cleared each round so the DELETED or ERROR awaited is this round's.
            broadcasts.received.clear();
            downloaded(key);
            String path = service.getFilePath(key);
            if (!fileLeft)
                assertTrue(new File(path).delete());

            // Adding as many new keys as the default cache size pushes out the eldest, the
            // downloaded key. Each key carries the round's flag, so round one adds true0.mp3
            // onward and round two false0.mp3 onward, and none is already in the cache.
            for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
                service.setStatus("http://127.0.0.1/" + fileLeft + i + ".mp3", CacheItem.CacheStatus.QUEUED);

            assertFalse(service.containsItem(key));
            // With the file present, eviction deletes it and reports DELETED with its path; with
            // the file gone, it reports ERROR with the unable_to_delete_file message for that
            // path.
            if (fileLeft) {
                assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
                assertFalse(new File(path).exists());
            } else {
                assertEquals(context.getString(R.string.unable_to_delete_file, path),
                        await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }
    }
}
