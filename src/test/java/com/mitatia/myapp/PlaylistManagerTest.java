/*
 * Drives the playlist service's save, load, expand and cancel commands and checks the status it
 * stores, the local broadcasts it sends and the current playlist it leaves behind. setUp clears
 * both static playlists, registers a Broadcasts recorder for the five broadcast actions and
 * creates the service; each test then hands intents to onStartCommand through start, which idles
 * every looper so the queued work and its broadcasts have finished before anything is asserted.
 * Saved files live in the application's private files directory, so a save followed by a load
 * reads back the same file.
 */
package com.mitatia.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key is this prefix plus a name such as FILENAME or STATUS, and must match the
     * keys the service reads and writes.
     */
    private static final String EXTRA = "com.mitatia.myapp.PlaylistManager.extra.";

    private final Application application = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;
    private PlaylistManager service;
    /**
     * Grows by one per command across all start calls in a test, as Android's start ids do.
     */
    private int startId;

    @Before
    public void setUp() {
        // Both playlists are static, so they are reset to keep one test's playlist from showing up
        // in the next.
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        // The recorder is registered before the service exists so no broadcast from the first
        // command is missed; its constructor also replaces the shared broadcast manager.
        broadcasts = new Broadcasts(PlaylistManager.getActionPrefix() + "broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        // create() runs only onCreate; commands reach the service solely through start.
        service = Robolectric.buildService(PlaylistManager.class).create().get();
    }

    private static Intent action(String name) {
        return new Intent(PlaylistManager.getActionPrefix() + "action." + name);
    }

    private static Intent save(String filename) {
        return action("SAVE").putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expand() {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    // Hands each intent to the service as Android does, then waits for its worker.
    private void start(Intent... intents) {
        for (Intent intent : intents) {
            // Flags of 0 mark a normal delivery, not a redelivery or a retry.
            service.onStartCommand(intent, 0, ++startId);
        }
        // Idling once after queuing every intent lets a test send CANCEL and a load in a single
        // call, before any worker has run.
        Broadcasts.idle();
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(application);
    }

    private static Playlist playlist(String id, String... files) {
        // Every track field is the file name, and shuffle, start index 1 and skipping index 0 are
        // set, so a load can be compared setting by setting; loopContinuously is left unset.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "player-1");
        expander.shuffled = true;
        expander.startTrackIndex = 1;
        expander.skipIndexes = new int[] {0};
        return expander.expand(files, files, files, files).create();
    }

    private void savedFile(String filename, Playlist playlist) {
        // The file is written by the service itself, and the recorder is then cleared so
        // assertions see only the test's own broadcasts; the playlist stays current.
        PlaylistManager.setCurrentPlaylist(playlist);
        start(save(filename));
        broadcasts.clear();
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        PlaylistManager.setCurrentPlaylist(playlist("list-1", "a.mp3"));
        start(save("saved.json"));

        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("saved.json", broadcasts.only("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(application.getFileStreamPath("saved.json").isFile());
    }

    @Test
    public void saveFailsWithoutAPlaylistOrAName() {
        // The current playlist is still null from setUp.
        start(save("nothing.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("ERROR_SAVING", broadcasts.only("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(application.getFileStreamPath("nothing.json").exists());

        PlaylistManager.setCurrentPlaylist(playlist("list-1", "a.mp3"));
        broadcasts.clear();
        // An empty file name fails even with a playlist set.
        start(save(""));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        broadcasts.only("ERROR");
    }

    @Test
    public void loadReadsBackWhatWasSaved() {
        Playlist saved = playlist("list-2", "a.mp3", "b.mp3");
        savedFile("load.json", saved);
        // Cleared so that whatever becomes current afterwards can only have come from the file.
        PlaylistManager.setCurrentPlaylist(null);

        start(PlaylistManager.createLoadIntent(application, "load.json"));

        // A successful load stores FRESH, not a loaded status.
        assertEquals(PlaylistStatus.FRESH, status());
        Intent loaded = broadcasts.only("PLAYLIST_LOADED");
        assertEquals("load.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("list-2", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        // Loading gives the audio service the very same object.
        assertSame(current, AudioService.playlist);
        assertEquals("player-1", current.playerId);
        assertTrue(current.shuffled);
        assertFalse(current.loopContinuously);
        assertEquals(1, current.startTrackIndex);
        assertArrayEquals(new int[] {0}, current.skipIndexes);
        assertEquals(2, current.tracks.size());
        assertEquals("b.mp3", current.tracks.get(1).file);
        // trackType equals the file name because the helper passes the file list for all four
        // arrays.
        assertEquals("b.mp3", current.tracks.get(1).trackType);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws IOException {
        start(PlaylistManager.createLoadIntent(application, "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("NOT_FOUND", broadcasts.only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        Playlist saved = playlist("list-3", "a.mp3");
        savedFile("old.json", saved);
        File file = application.getFileStreamPath("old.json");
        long now = System.currentTimeMillis();
        // Against a one-hour limit, a file two hours old and one dated an hour ahead are both
        // rejected as stale.
        for (long modified : new long[] {now - 2 * DateUtils.HOUR_IN_MILLIS, now + DateUtils.HOUR_IN_MILLIS}) {
            // setLastModified returns false when the time cannot be set, which would make the
            // staleness checks meaningless.
            assertTrue(file.setLastModified(modified));
            start(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.HOUR_IN_MILLIS));
            assertEquals(PlaylistStatus.STALE, status());
            assertEquals("STALE", broadcasts.only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            broadcasts.clear();
        }

        // Content that is not a playlist fails without a status of its own.
        try (FileWriter writer = new FileWriter(application.getFileStreamPath("other.json"))) {
            // Valid JSON whose tracks field is a number rather than a list.
            writer.write("{\"tracks\": 3}");
        }
        start(PlaylistManager.createLoadIntent(application, "other.json"));
        // The broadcast carries LOADING instead of a failure status of its own.
        assertEquals("LOADING", broadcasts.only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        broadcasts.clear();

        start(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        broadcasts.only("ERROR");
        // None of the failed loads replaced the playlist savedFile made current.
        assertSame(saved, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheTrackDetailsAndSaves() {
        Playlist source = playlist("list-4", "x.mp3");
        PlaylistManager.setCurrentPlaylist(source);

        // With SAVE_AFTER_EXPANDING the expand ends in a save, so the stored status is SAVED and
        // both broadcasts arrive.
        start(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));

        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("list-4", broadcasts.only("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded.json", broadcasts.only("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The audio service keeps the source object; only the current playlist is swapped for the
        // expanded one.
        assertSame(source, AudioService.playlist);
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("list-4", expanded.playlistId);
        assertTrue(expanded.shuffled);
        assertArrayEquals(source.skipIndexes, expanded.skipIndexes);
        String[] titles = application.getResources().getStringArray(R.array.playlist_track_titles);
        // The track count follows the resource arrays, not the single track of the source.
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);

        PlaylistManager.setCurrentPlaylist(null);
        // Loading the file back shows the expanded titles were written to disk.
        start(PlaylistManager.createLoadIntent(application, "expanded.json"));
        assertEquals(titles[1], PlaylistManager.getCurrentPlaylist().tracks.get(1).title);
    }

    @Test
    public void expandFailsWithoutAPlaylistOrWithUnevenArrays() {
        // No playlist is current here.
        start(expand());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        broadcasts.only("ERROR");

        Playlist source = playlist("list-5", "x.mp3");
        PlaylistManager.setCurrentPlaylist(source);
        broadcasts.clear();
        // A platform string array replaces the titles so the four arrays are uneven, which must
        // end in an error carrying the playlist id.
        start(expand().putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("list-5", broadcasts.only("ERROR").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(source, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelEndsTheQueuedJobsAndKeepsThePlaylist() {
        Playlist saved = playlist("list-6", "a.mp3");
        savedFile("cancel.json", saved);

        // CANCEL is queued ahead of the load in the same call, so the load ends as
        // CANCELLED_LOADING.
        start(action("CANCEL"), PlaylistManager.createLoadIntent(application, "cancel.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("CANCELLED_LOADING", broadcasts.only("ERROR").getStringExtra(EXTRA + "STATUS"));
        broadcasts.clear();

        // An expand sent in a later call is cancelled as well, so the cancel outlasts the first
        // batch of work.
        start(expand());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("CANCELLED_EXPANDING", broadcasts.only("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertSame(saved, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void storedStatusAnswersTheQueries() {
        // With nothing stored yet, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        String[][] expected = {
            // status, isExpanding, isLoadingOrExpanding, isSavingOrExpanding
            {"EXPANDING", "true", "true", "true"},
            {"LOADING", "false", "true", "false"},
            {"SAVING", "false", "false", "true"},
            {"SAVED", "false", "false", "false"},
        };
        for (String[] row : expected) {
            // The status is written straight into the service's preferences under the STATUS key,
            // bypassing the service; mode 0 is MODE_PRIVATE.
            application.getSharedPreferences("com.mitatia.myapp.Audioplayer_1612147843_5fc9202fa3.PlaylistManager", 0)
                    .edit().putString("STATUS", row[0]).commit();
            // readStatus maps the stored name back to the matching enum constant.
            assertEquals(row[0], status().name());
            assertEquals(row[1], String.valueOf(PlaylistManager.isExpanding(application)));
            assertEquals(row[2], String.valueOf(PlaylistManager.isLoadingOrExpanding(application)));
            assertEquals(row[3], String.valueOf(PlaylistManager.isSavingOrExpanding(application)));
        }
    }
}
