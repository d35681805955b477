/*
 * Drives the playlist manager service through ServiceHost exactly as the app starts it, by
 * starting intents and then reading the local broadcasts that come back. Each helper call clears
 * the kept broadcasts, starts one or more intents, runs the host until all the work is done, and
 * expects exactly one broadcast. Besides the broadcasts, the tests read the stored load status,
 * the busy checks and the static loaded playlist, which is shared with AudioService. To see the
 * busy checks while a job is still running, one test points the worker at named pipes, whose open
 * and read calls block until the test's side joins in.
 */
package did.chicapps.justinbieber;

import static did.chicapps.justinbieber.Audioplayer_1595597475_00b5199bce_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The playlist manager run by the host as the app runs it. Its loaded playlist is static, so each
 * test sets it and uses file names of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * A new host per test instance resets the local broadcast receivers; false keeps it from
     * printing each broadcast.
     */
    private final ServiceHost host = new ServiceHost(false);

    @Test
    public void savedPlaylistLoadsBackTheSame() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("p1", "Mix");
        builder.description = "Road trip";
        builder.selection = 1;
        builder.position = 4200;
        builder.options = 3;
        // The four arrays run in parallel, one entry per track: file, title, description and type,
        // the same order describe prints them in.
        Playlist saved = builder.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
            new String[] {"first", "second"}, new String[] {"audio", "video"}).build();
        setLoadedPlaylist(saved);
        // A save echoes the file name it wrote in its SAVED broadcast.
        assertEquals("save.json", only(BROADCAST_PLAYLIST_SAVED, intent(ACTION_SAVE, "save.json"))
            .getStringExtra(EXTRA_FILENAME));
        assertEquals(LoadStatus.SAVED, readStatus(host.app));
        // Clearing the loaded playlist makes the next check prove the playlist really came back
        // from the file.
        setLoadedPlaylist(null);
        Intent loaded = only(BROADCAST_PLAYLIST_LOADED, createLoadIntent(host.app, "save.json"));
        assertEquals("p1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(LoadStatus.FRESH, readStatus(host.app));
        // Compared by value, because a load builds a new Playlist object rather than returning the
        // saved one.
        assertEquals(describe(saved), describe(getLoadedPlaylist()));
        // A successful load also hands the same instance to AudioService.
        assertSame(getLoadedPlaylist(), AudioService.playlist);
    }

    @Test
    public void loadReportsStaleMissingBrokenAndNamelessFiles() throws Exception {
        Playlist kept = new Playlist.Builder("k1", "Kept").build();
        setLoadedPlaylist(kept);
        // A timestamp two days old; with the default limit of one day it is already too old.
        write("old.json", "{\"id\":\"o1\",\"timestampMillis\":" + (System.currentTimeMillis()
            - 2 * 86400000L) + "}");
        // Without a max age extra a file may be one day old
        assertEquals("STALE", only(BROADCAST_PLAYLIST_NOT_LOADED, intent(ACTION_LOAD, "old.json"))
            .getStringExtra(EXTRA_STATUS));
        assertEquals("NOT_FOUND", only(BROADCAST_PLAYLIST_NOT_LOADED,
            intent(ACTION_LOAD, "missing.json")).getStringExtra(EXTRA_STATUS));
        write("broken.json", "not a playlist");
        assertEquals("ERROR_LOADING", only(BROADCAST_PLAYLIST_NOT_LOADED,
            intent(ACTION_LOAD, "broken.json")).getStringExtra(EXTRA_STATUS));
        // An empty file name does not give PLAYLIST_NOT_LOADED but a general ERROR broadcast,
        // still with status ERROR_LOADING and the empty name echoed back.
        Intent nameless = only(BROADCAST_ERROR, intent(ACTION_LOAD, ""));
        assertEquals("ERROR_LOADING", nameless.getStringExtra(EXTRA_STATUS));
        assertEquals("", nameless.getStringExtra(EXTRA_FILENAME));
        // None of the failed loads replaced the playlist that was loaded before them.
        assertSame(kept, getLoadedPlaylist());
        // The old file itself is sound: with the age check off (max age 0) it loads
        assertEquals("o1", only(BROADCAST_PLAYLIST_LOADED, createLoadIntent(host.app, "old.json"))
            .getStringExtra(EXTRA_PLAYLIST_ID));
    }

    @Test
    public void expandAddsTheShippedTracksAndSaves() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("x1", "Shipped");
        builder.description = "Ours";
        builder.position = 7;
        setLoadedPlaylist(builder.build());
        // The expand intent is built through the host, and its job sends two broadcasts, which is
        // why this test reads the list itself instead of using only.
        host.app.startService(AppStart.expandIntent(host, "expand.json"));
        host.run();
        assertEquals(2, host.broadcasts.size());
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, host.broadcasts.get(0).getAction());
        assertEquals("x1", host.broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(BROADCAST_PLAYLIST_SAVED, host.broadcasts.get(1).getAction());
        assertEquals(LoadStatus.SAVED, readStatus(host.app));
        // The playlist keeps its id, name, description, selection 0, position 7 and options 0, and
        // gains the two tracks the expand adds.
        assertEquals("x1 Shipped Ours 0 7 0 [intro.mp3|Intro|The opening track|audio]"
            + " [song.mp3|Song|The main track|audio]", describe(getLoadedPlaylist()));
        // The expanded playlist was also written to the named file, and that file holds a track
        // description.
        assertTrue(new String(Files.readAllBytes(new File(host.app.getFilesDir(), "expand.json")
            .toPath()), "UTF-8").contains("\"The main track\""));
        assertSame(getLoadedPlaylist(), AudioService.playlist);

        setLoadedPlaylist(null);
        // With no playlist loaded there is nothing to expand: the job reports ERROR_EXPANDING,
        // loads nothing and writes no file.
        Intent error = only(BROADCAST_ERROR, AppStart.expandIntent(host, "expand-none.json"));
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA_STATUS));
        assertNull(getLoadedPlaylist());
        assertFalse(new File(host.app.getFilesDir(), "expand-none.json").exists());
    }

    @Test
    public void cancelWinsOverALoadAndStatusChecksFollowTheWork() throws Exception {
        Playlist kept = new Playlist.Builder("c1", "Cancelled").build();
        setLoadedPlaylist(kept);
        // Through FIFOs the worker waits mid-job, so the checks can be read while it is busy
        FutureTask<String> saving = fifo("cancel-save.fifo", LoadStatus.SAVING, null);
        // The save writes into the FIFO, and the helper thread reads it while the worker still
        // reports SAVING.
        only(BROADCAST_PLAYLIST_SAVED, intent(ACTION_SAVE, "cancel-save.fifo"));
        String saved = saving.get(10, TimeUnit.SECONDS);
        // While saving, only the saving-or-expanding check is true, and the pipe carries the
        // playlist's JSON with its id c1.
        assertTrue(saved, saved.matches("SAVING false true false \\{.*\"id\":\"c1\".*"));
        // Once the save has ended, the saving check is false again.
        assertFalse(isSavingOrExpanding(host.app));

        FutureTask<String> loading = fifo("cancel-load.fifo", LoadStatus.LOADING,
            "{\"id\":\"c2\",\"timestampMillis\":0}");
        // The cancel is started ahead of the load, both are delivered in one run, and the load
        // still ends cancelled; the only broadcast is a general ERROR.
        Intent error = only(BROADCAST_ERROR, intent(ACTION_CANCEL, null),
            createLoadIntent(host.app, "cancel-load.fifo"));
        // While loading, only the loading-or-expanding check is true; the pipe is fed a small
        // valid playlist with id c2.
        assertEquals("LOADING true false false", loading.get(10, TimeUnit.SECONDS));
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA_STATUS));
        assertEquals("cancel-load.fifo", error.getStringExtra(EXTRA_FILENAME));
        assertEquals(LoadStatus.CANCELLED_LOADING, readStatus(host.app));
        assertFalse(isLoadingOrExpanding(host.app));
        // The cancelled load did not replace the playlist that was loaded before it.
        assertSame(kept, getLoadedPlaylist());
    }

    private Intent intent(String action, String filename) {
        return new Intent(host.app, Audioplayer_1595597475_00b5199bce_PlaylistManager.class)
            .setAction(action).putExtra(EXTRA_FILENAME, filename);
    }

    /** Starts the intents, runs the host and returns the one broadcast, which must be action. */
    private Intent only(String action, Intent... intents) throws Exception {
        // Clearing first means the count below covers only what these intents caused.
        host.broadcasts.clear();
        for (Intent intent : intents) {
            host.app.startService(intent);
        }
        host.run();
        // Exactly one broadcast is expected, so an extra status or error broadcast fails the test.
        assertEquals(1, host.broadcasts.size());
        assertEquals(action, host.broadcasts.get(0).getAction());
        return host.broadcasts.get(0);
    }

    private void write(String name, String text) throws Exception {
        // Files go into the app's files directory, where the manager resolves bare file names.
        Files.write(new File(host.app.getFilesDir(), name).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * A FIFO where the worker waits until, with the status busy, the checks are noted and text is
     * written in (or, for null, what comes is read).
     */
    private FutureTask<String> fifo(String name, LoadStatus busy, String text) throws Exception {
        File file = new File(host.app.getFilesDir(), name);
        // Needs a mkfifo command on the machine running the tests; exit code 0 means the pipe now
        // exists.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        FutureTask<String> task = new FutureTask<String>(() -> {
            // Polls every 2 ms for up to 10 s until the stored status equals busy; after a timeout
            // it goes on and records whatever it sees.
            for (long end = System.currentTimeMillis() + 10000; (readStatus(host.app) != busy)
                    && (System.currentTimeMillis() < end); Thread.sleep(2)) { }
            // The recorded line reads status, loading-or-expanding, saving-or-expanding and
            // expanding, for example LOADING true false false.
            String seen = readStatus(host.app) + " " + isLoadingOrExpanding(host.app) + " "
                + isSavingOrExpanding(host.app) + " " + isExpanding(host.app);
            if (text != null) {
                // Opening a FIFO for writing blocks until the worker opens it to read, so the
                // worker stays busy until this point.
                Files.write(file.toPath(), text.getBytes("UTF-8"));
                return seen;
            }
            // Reads until the worker closes its writing end, so the text is the whole of what the
            // save wrote.
            return seen + " " + new String(Files.readAllBytes(file.toPath()), "UTF-8");
        });
        Thread thread = new Thread(task);
        thread.setDaemon(true); // never holds the JVM if the worker does not come
        thread.start();
        return task;
    }

    /**
     * Lists every field in a fixed order, so two playlists with equal contents give equal strings.
     */
    private static String describe(Playlist p) {
        String s = p.id + " " + p.name + " " + p.description + " " + p.selection + " " + p.position
            + " " + p.options;
        for (Playlist.Track t : p.tracks) {
            s += " [" + t.file + "|" + t.title + "|" + t.description + "|" + t.type + "]";
        }
        return s;
    }
}
