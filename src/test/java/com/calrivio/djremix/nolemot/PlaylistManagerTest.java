/*
 * Runs one set of tests on three playlist manager services that name the same requests and queries
 * differently; Manager holds each one's class, action prefix, load-intent helper, current-playlist
 * getter and setter, and status queries, so every test body is written once. Each manager keeps
 * its current playlist as static state, so setUp clears it and builds a new BroadcastLog before
 * each test. Tests send intents built from the prefix and wait for the broadcast that answers.
 * They then check the current playlist, the stored status and files in app storage.
 */
package com.calrivio.djremix.nolemot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** What the three playlist managers do, each run by sending the manager its intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Unlike actions and broadcasts, extras use one prefix for all three managers.
     */
    private static final String EXTRA = "com.calrivio.djremix.nolemot.PlaylistManager.extra.";

    /** One manager's own names for the same requests and queries. */
    static final class Manager {
        final Class<? extends Service> type;
        final String prefix;
        final BiFunction<Context, String, Intent> loadIntent;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Kept in a fixed order of status, expanding, loading and saving, which the status test's
         * table follows.
         */
        final List<Function<ContextWrapper, Object>> queries;

        Manager(Class<? extends Service> type, String prefix, BiFunction<Context, String, Intent> loadIntent,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, List<Function<ContextWrapper, Object>> queries) {
            this.type = type;
            this.prefix = prefix;
            this.loadIntent = loadIntent;
            this.current = current;
            this.setCurrent = setCurrent;
            this.queries = queries;
        }

        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    /**
     * The {0} name comes from Manager.toString, the manager's simple class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][]{
                {new Manager(Audioplayer_1607099259_8716985ecd_PlaylistManager.class,
                        Audioplayer_1607099259_8716985ecd_PlaylistManager.getActionPrefix(),
                        Audioplayer_1607099259_8716985ecd_PlaylistManager::createLoadIntent,
                        Audioplayer_1607099259_8716985ecd_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1607099259_8716985ecd_PlaylistManager::setCurrentPlaylist,
                        Arrays.asList(Audioplayer_1607099259_8716985ecd_PlaylistManager::getStatus,
                                Audioplayer_1607099259_8716985ecd_PlaylistManager::isExpanding,
                                Audioplayer_1607099259_8716985ecd_PlaylistManager::isLoadingOrExpanding,
                                Audioplayer_1607099259_8716985ecd_PlaylistManager::isSavingOrExpanding))},
                {new Manager(Audioplayer_1607100196_6fce8bd18c_PlaylistManager.class,
                        Audioplayer_1607100196_6fce8bd18c_PlaylistManager.getActionPrefix(),
                        Audioplayer_1607100196_6fce8bd18c_PlaylistManager::createLoadIntent,
                        Audioplayer_1607100196_6fce8bd18c_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1607100196_6fce8bd18c_PlaylistManager::setCurrentPlaylist,
                        Arrays.asList(Audioplayer_1607100196_6fce8bd18c_PlaylistManager::readStatus,
                                Audioplayer_1607100196_6fce8bd18c_PlaylistManager::isExpanding,
                                Audioplayer_1607100196_6fce8bd18c_PlaylistManager::isLoading,
                                Audioplayer_1607100196_6fce8bd18c_PlaylistManager::isSaving))},
                {new Manager(Audioplayer_1607182465_1fc0fe4062_PlaylistManager.class,
                        Audioplayer_1607182465_1fc0fe4062_PlaylistManager.getPrefix(),
                        Audioplayer_1607182465_1fc0fe4062_PlaylistManager::loadIntent,
                        Audioplayer_1607182465_1fc0fe4062_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1607182465_1fc0fe4062_PlaylistManager::setCurrentPlaylist,
                        Arrays.asList(Audioplayer_1607182465_1fc0fe4062_PlaylistManager::readStatus,
                                Audioplayer_1607182465_1fc0fe4062_PlaylistManager::isExpanding,
                                Audioplayer_1607182465_1fc0fe4062_PlaylistManager::isLoadingOrExpanding,
                                Audioplayer_1607182465_1fc0fe4062_PlaylistManager::isSavingOrExpanding))},
        });
    }

    private final Manager manager;
    private final Application context = RuntimeEnvironment.getApplication();
    private final ServiceRunner services = new ServiceRunner();
    private BroadcastLog broadcasts;

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() {
        manager.setCurrent.accept(null);
        broadcasts = new BroadcastLog(broadcast("ERROR"), broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
                broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"));
    }

    private String broadcast(String name) {
        // Names are the prefix, a kind and the name, so ERROR becomes the prefix plus
        // "broadcast.ERROR".
        return manager.prefix + "broadcast." + name;
    }

    private Intent action(String name) {
        return new Intent(manager.prefix + "action." + name, null, context, manager.type);
    }

    /** Sends the intent to the manager and waits for the broadcast that answers it. */
    private Intent send(Intent intent, String answer) {
        // Cleared first so last cannot return an answer left by an earlier send.
        broadcasts.received.clear();
        services.deliver(intent);
        services.runUntil(() -> broadcasts.last(broadcast(answer)) != null);
        return broadcasts.last(broadcast(answer));
    }

    private PlaylistStatus status() {
        return (PlaylistStatus) manager.queries.get(0).apply(context);
    }

    private static Playlist playlist() {
        // Every field is set, and two tracks are given as title, file name, description and track
        // type, so a load can be checked field by field.
        Playlist playlist = new Playlist();
        playlist.id = "set-7";
        playlist.title = "Friday";
        playlist.description = "Warm-up";
        playlist.author = "Ana";
        playlist.genre = "House";
        playlist.artwork = "cover.png";
        playlist.version = 3;
        playlist.tracks.add(new AudioItem("One", "one.mp3", "first", "mix"));
        playlist.tracks.add(new AudioItem("Two", "two.mp3", "second", "set"));
        return playlist;
    }

    private void savedFile(String name) throws IOException {
        new Playlist.PlaylistLoader(playlist()).write(context, name);
    }

    @Test
    public void loadsASavedPlaylistWithEveryFieldAndTrack() throws IOException {
        savedFile("saved");

        // The load-intent helper's intent is answered with PLAYLIST_LOADED carrying the playlist
        // id.
        Intent loaded = send(manager.loadIntent.apply(context, "saved"), "PLAYLIST_LOADED");

        assertEquals("set-7", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = manager.current.get();
        assertEquals(Arrays.asList("set-7", "Friday", "Warm-up", "Ana", "House", "cover.png", 3),
                Arrays.asList(current.id, current.title, current.description, current.author, current.genre, current.artwork, current.version));
        assertEquals(2, current.tracks.size());
        AudioItem two = current.tracks.get(1);
        assertEquals(Arrays.asList("Two", "two.mp3", "second", "set"), Arrays.asList(two.title, two.fileName, two.description, two.trackType));
        // The track's path is resolved under Music from its file name.
        assertTrue(two.path.endsWith("/Music/two.mp3"));
        assertEquals(PlaylistStatus.FRESH, status());
        // AudioService holds the very object that was loaded, not a copy.
        assertSame(current, AudioService.loadedPlaylist);
    }

    @Test
    public void aFileOlderThanADayIsStaleUnlessTheLoadIntentHelperAsks() throws IOException {
        savedFile("new");
        // A file written just now loads with the plain LOAD action.
        send(action("LOAD").putExtra(EXTRA + "FILENAME", "new"), "PLAYLIST_LOADED");
        manager.setCurrent.accept(null);

        savedFile("old");
        File file = context.getFileStreamPath("old");
        // Sets the file's time back two days, 2 × 86,400,000 ms = 172,800,000 ms, past the one-day
        // limit.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        Intent load = action("LOAD").putExtra(EXTRA + "FILENAME", "old");
        // The plain LOAD refuses the file as STALE and leaves no current playlist.
        Intent notLoaded = send(load, "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertNull(manager.current.get());

        // The helper's intent loads the same stale file.
        send(manager.loadIntent.apply(context, "old"), "PLAYLIST_LOADED");
        assertEquals("set-7", manager.current.get().id);
    }

    @Test
    public void aMissingOrDamagedFileOrNoNameIsNotLoaded() throws IOException {
        // A name with no file gives NOT_FOUND, both in the broadcast and in the stored status.
        assertEquals("NOT_FOUND", send(manager.loadIntent.apply(context, "missing"), "PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        try (FileOutputStream out = context.openFileOutput("damaged", Context.MODE_PRIVATE)) {
            // The JSON is cut off after the tracks array opens, so it cannot be parsed and the
            // answer is ERROR_LOADING.
            out.write("{\"id\": \"x\", \"tracks\": [".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", send(manager.loadIntent.apply(context, "damaged"), "PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));

        // An empty name is answered by ERROR rather than PLAYLIST_NOT_LOADED, and nothing is
        // loaded.
        assertEquals("ERROR_LOADING", send(manager.loadIntent.apply(context, ""), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcasts.last(broadcast("PLAYLIST_LOADED")));
    }

    private Intent expandIntent(String fileName) {
        // Passes the resource ids of four parallel string arrays, one entry per track, along with
        // the file to save to and a request to save after expanding.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsTheBuiltInTracksAndSavesTheResult() {
        // The current playlist starts with its fields set and no tracks, so every track after
        // expanding comes from the arrays.
        Playlist original = playlist();
        original.tracks.clear();
        manager.setCurrent.accept(original);

        assertEquals("set-7", send(expandIntent("expanded"), "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The save follows the expand, so its broadcast is awaited separately.
        services.runUntil(() -> broadcasts.last(broadcast("PLAYLIST_SAVED")) != null);
        assertEquals(PlaylistStatus.SAVED, status());

        Playlist expanded = manager.current.get();
        // As with loading, AudioService holds the expanded object itself.
        assertSame(expanded, AudioService.expandedPlaylist);
        assertEquals(Arrays.asList("set-7", "Friday", "Warm-up", "Ana", "House"),
                Arrays.asList(expanded.id, expanded.title, expanded.description, expanded.author, expanded.genre));
        String[] files = context.getResources().getStringArray(R.array.track_files);
        String[] titles = context.getResources().getStringArray(R.array.track_titles);
        String[] descriptions = context.getResources().getStringArray(R.array.track_descriptions);
        String[] types = context.getResources().getStringArray(R.array.track_types);
        assertEquals(files.length, expanded.tracks.size());
        // Tracks follow the arrays' order, with entry i of each array making up track i.
        for (int i = 0; i < files.length; i++) {
            AudioItem track = expanded.tracks.get(i);
            assertEquals(Arrays.asList(files[i], titles[i], descriptions[i], types[i]),
                    Arrays.asList(track.fileName, track.title, track.description, track.trackType));
        }

        manager.setCurrent.accept(null);
        // Loading the saved file back gives the same last title, so the save kept every track.
        send(manager.loadIntent.apply(context, "expanded"), "PLAYLIST_LOADED");
        assertEquals(titles[files.length - 1], manager.current.get().tracks.get(files.length - 1).title);
    }

    @Test
    public void expandingWithNoCurrentPlaylistFails() {
        // With no current playlist the expand ends in ERROR and sends no PLAYLIST_EXPANDED.
        assertEquals("ERROR_EXPANDING", send(expandIntent("x"), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcasts.last(broadcast("PLAYLIST_EXPANDED")));
    }

    @Test
    public void savesTheCurrentPlaylist() throws IOException {
        manager.setCurrent.accept(playlist());

        // PLAYLIST_SAVED carries back the file name the playlist was saved under.
        assertEquals("mine", send(action("SAVE").putExtra(EXTRA + "FILENAME", "mine"), "PLAYLIST_SAVED")
                .getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(context, "mine");
        assertEquals("Friday", loader.toPlaylist(context).title);
    }

    @Test
    public void savingWithNoPlaylistOrNoNameFails() {
        // Without a current playlist the save fails and writes no file.
        assertEquals("ERROR_SAVING", send(action("SAVE").putExtra(EXTRA + "FILENAME", "none"), "ERROR")
                .getStringExtra(EXTRA + "STATUS"));
        assertFalse(context.getFileStreamPath("none").exists());

        manager.setCurrent.accept(playlist());
        // With a playlist but no FILENAME extra, the save fails too.
        assertEquals("ERROR_SAVING", send(action("SAVE"), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcasts.last(broadcast("PLAYLIST_SAVED")));
    }

    @Test
    public void aCancelEndsLoadingAndExpandingWithoutAResult() throws Exception {
        savedFile("saved");
        // The cancel is sent before the load, and the load that follows still ends as cancelled.
        services.deliver(action("CANCEL"));

        assertEquals("CANCELLED_LOADING", send(manager.loadIntent.apply(context, "saved"), "ERROR")
                .getStringExtra(EXTRA + "STATUS"));
        // A cancelled load leaves no current playlist.
        assertNull(manager.current.get());

        Playlist current = playlist();
        manager.setCurrent.accept(current);
        broadcasts.received.clear();
        // The runner's service instance is needed to reach its worker looper.
        Service service = services.deliver(expandIntent("x"));
        // Waits for the manager's worker to finish the EXPAND, then hears all that it broadcast.
        Field worker = IntentService.class.getDeclaredField("mServiceLooper");
        // The field is private, so access is opened before it is read.
        worker.setAccessible(true);
        shadowOf((Looper) worker.get(service)).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast arrives, the cancelled ERROR, and the playlist set before stays
        // current.
        assertEquals(1, broadcasts.received.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertSame(current, manager.current.get());

        // A cancel that reaches the expander before expand runs stops it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("set-7", "Friday");
        expander.cancel();
        // One track's worth of arrays is given; expand returns a result marked cancelled, and
        // build then has no tracks.
        assertTrue(expander.expand(new String[]{"one.mp3"}, new String[]{"One"}, new String[]{""}, new String[]{"mix"}).isCancelled());
        assertTrue(expander.build().tracks.isEmpty());
    }

    @Test
    public void theStatusQueriesReportTheStoredStatus() {
        String[] stored = {"EXPANDING", "LOADING", "SAVING", "FRESH"};
        Object[][] expected = {
                {PlaylistStatus.EXPANDING, true, true, true},
                {PlaylistStatus.LOADING, false, true, false},
                {PlaylistStatus.SAVING, false, false, true},
                {PlaylistStatus.FRESH, false, false, false}};
        // The shared preferences are named after the prefix without its last character.
        String prefs = manager.prefix.substring(0, manager.prefix.length() - 1);
        for (int i = 0; i < stored.length; i++) {
            // commit writes at once, so each query reads the stored status in the same step.
            context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", stored[i]).commit();
            // Row i gives, in query order, the status and then the expanding, loading and saving
            // answers; LOADING, for example, makes only the loading query true. For the manager
            // whose queries are isLoading and isSaving, the EXPANDING row still expects both to be
            // true.
            for (int q = 0; q < expected[i].length; q++)
                assertEquals(stored[i] + " query " + q, expected[i][q], manager.queries.get(q).apply(context));
        }
    }
}
