/*
 * Runs the same checks on two player activities, each paired with the tag line and file line its
 * info dialog should show and with a function that reads its lastErrorMessage. Each test launches
 * the activity through Robolectric and waits until the track list has rows. It then checks one of
 * these: the list and its saved playlist file, the info dialog that follows choosing a track, the
 * toast for a missing file, or the grid's column count for several screen configurations.
 */
package com.calrivio.djremix.nolemot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

/** What the two Audioplayer screens do, each started as Android starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerTest {

    /**
     * Each row gives a display name, the activity class, the tag line expected for the tagged
     * file, a function that builds the file line from a track and one that reads the activity's
     * last error; the first screen shows genre and path, the second year and file name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audioplayer_1607100196_6fce8bd18c", Audioplayer_1607100196_6fce8bd18c.class, "Genre: Techno",
                        (Function<AudioItem, String>) item -> "Path: " + item.path,
                        (Function<Activity, String>) a -> ((Audioplayer_1607100196_6fce8bd18c) a).lastErrorMessage},
                {"Audioplayer_1607182465_1fc0fe4062", Audioplayer_1607182465_1fc0fe4062.class, "Year: 2019",
                        (Function<AudioItem, String>) item -> "File: " + item.fileName,
                        (Function<Activity, String>) a -> ((Audioplayer_1607182465_1fc0fe4062) a).lastErrorMessage},
        });
    }

    private final Class<? extends AudioplayerActivity> screen;
    private final String tagLine;
    private final Function<AudioItem, String> fileLine;
    private final Function<Activity, String> lastError;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ServiceRunner services = new ServiceRunner();

    /**
     * The name only titles the test and is not kept.
     */
    public AudioplayerTest(String name, Class<? extends AudioplayerActivity> screen, String tagLine,
                           Function<AudioItem, String> fileLine, Function<Activity, String> lastError) {
        this.screen = screen;
        this.tagLine = tagLine;
        this.fileLine = fileLine;
        this.lastError = lastError;
    }

    /** Starts the screen from the launcher and waits for its tracks to be listed. */
    private AudioplayerActivity start() {
        // A launcher intent, as Android uses to start the app from the home screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        AudioplayerActivity activity = Robolectric.buildActivity(screen, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.track_list);
        // Waits until at least one row is laid out.
        services.runUntil(() -> list.getChildCount() > 0);
        return activity;
    }

    private static String rowText(AudioplayerActivity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        // Reads the text1 view of the row laid out at that index; getChildAt counts only rows that
        // are children of the list.
        return ((TextView) list.getChildAt(row).findViewById(android.R.id.text1)).getText().toString();
    }

    private static AudioItem firstTrack(AudioplayerActivity activity) {
        return activity.currentPlaylist().tracks.get(0);
    }

    private static void choose(AudioplayerActivity activity) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        // Choosing the first row must put up a progress dialog at once.
        list.getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /** Waits for the track info dialog and returns its title and message. */
    private String infoDialog() {
        services.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // ProgressDialog is an AlertDialog too, so it is excluded, leaving the info dialog
            // once it shows.
            return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Title and message are joined by a newline, the form the tests compare against.
        return shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
    }

    @Test
    public void startListsTheBuiltInTracksAndTheNextStartLoadsThemSaved() throws IOException {
        AudioplayerActivity first = start();
        String[] titles = context.getResources().getStringArray(R.array.track_titles);
        assertEquals(context.getString(R.string.builtin_playlist_title), first.getTitle().toString());
        assertEquals(titles.length, ((RecyclerView) first.findViewById(R.id.track_list)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], rowText(first, i));
        assertTrue(((RecyclerView) first.findViewById(R.id.track_list)).getLayoutManager() instanceof ColumnGridLayoutManager);
        // The playlist is saved under the activity's simple class name plus .playlist.
        String fileName = screen.getSimpleName() + ".playlist";
        services.runUntil(() -> context.getFileStreamPath(fileName).exists());

        // The saved file is read, retitled Saved and written back, so the next start can be
        // checked against it.
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.read(context, fileName);
        saved.toPlaylist(context).title = "Saved";
        new Playlist.PlaylistLoader(saved.toPlaylist(context)).write(context, fileName);
        // With the current playlist cleared, the second start shows the title written to the file.
        first.setCurrentPlaylist(null);
        AudioplayerActivity next = start();
        assertEquals("Saved", next.getTitle().toString());
        assertEquals(titles[titles.length - 1], rowText(next, titles.length - 1));
    }

    @Test
    public void aTaggedTrackShowsItsTagsInTheInfoDialog() throws Exception {
        AudioplayerActivity activity = start();
        AudioItem item = firstTrack(activity);
        // The file at the track's path gets an ID3v2 tag before the track is chosen.
        writeTaggedMp3(item.path);
        choose(activity);

        String info = infoDialog();

        assertTrue(info, info.startsWith(item.title + "\n"));
        assertTrue(info, info.contains("Artist: Ana Lee\nAlbum: Night Drive\n" + tagLine + "\n" + fileLine.apply(item)));
    }

    @Test
    public void aTrackWithNoTagsShowsItsTitleAndFileWithBlankTags() throws IOException {
        AudioplayerActivity activity = start();
        AudioItem item = firstTrack(activity);
        // The path's folders may not exist yet, so they are made before bytes that are not an MP3
        // are written.
        new File(item.path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(item.path)) {
            out.write("not an mp3".getBytes("UTF-8"));
        }
        choose(activity);

        String info = infoDialog();

        // Keeps the tag line's label through the colon and adds a space, so "Genre: Techno" gives
        // "Genre: " and "Year: 2019" gives "Year: ".
        String blankTag = tagLine.substring(0, tagLine.indexOf(':') + 1) + " ";
        assertEquals(item.title + "\nArtist: \nAlbum: \n" + blankTag + "\n" + fileLine.apply(item), info);
    }

    @Test
    public void aMissingFileGivesTheToastAndRecordsItsPath() {
        AudioplayerActivity activity = start();
        AudioItem item = firstTrack(activity);
        // No file is written at the track's path here.
        choose(activity);

        services.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The activity records the path it failed on.
        assertEquals(item.path, lastError.apply(activity));
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void aLargeScreenOnItsSideShowsMoreColumns() {
        // Each pair is a qualifier string and the column count expected for it.
        String[][] columns = {{"xlarge-land", "3"}, {"xlarge-port", "2"}, {"small", "2"}};
        for (String[] size : columns) {
            // A fresh activity is built after each qualifier change, so its layout reads the new
            // configuration.
            RuntimeEnvironment.setQualifiers(size[0]);
            RecyclerView list = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.track_list);
            // Idled so that work posted during setup runs before the span count is read.
            shadowOf(Looper.getMainLooper()).idle();

            // Columns as wide as those of the screen held upright.
            assertEquals(size[0], Integer.parseInt(size[1]), ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        }
    }

    /** Writes a few silent MPEG-1 Layer III frames at path and tags them with ID3v2. */
    private static void writeTaggedMp3(String path) throws Exception {
        // The frames go to a temporary file first, since Mp3File parses an existing file before a
        // tag can be attached and saved under path.
        File plain = File.createTempFile("plain", ".mp3");
        try (FileOutputStream out = new FileOutputStream(plain)) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            // Twenty copies of the one frame make up the plain file.
            for (int i = 0; i < 20; i++)
                out.write(frame);
        }
        Mp3File mp3 = new Mp3File(plain);
        ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist("Ana Lee");
        tag.setAlbum("Night Drive");
        // The first screen's tag line shows the genre and the second's shows the year, so both are
        // set.
        tag.setGenre(18);
        tag.setYear("2019");
        mp3.setId3v2Tag(tag);
        new File(path).getParentFile().mkdirs();
        // save writes a new file at path holding the frames and the tag.
        mp3.save(path);
    }
}
