/*
 * Exercises AudioCacheService end to end under Robolectric against a real local HTTP server. It
 * covers downloads, deletes, access to records by a bound client, eviction, saving and reloading,
 * merging a second cache file, and a download that finishes after the open cache file has changed.
 * Assertions read the app's local broadcasts through host.received and count or inspect them. Each
 * test gets a fresh server and host, and each test that needs the service opens its own cache file
 * name, so files from different tests do not mix.
 */
package did.chicapps.justinbieber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "did.chicapps.justinbieber.extra.";
    /**
     * Filled with seeded random bytes in serve. songA spans several of FileDownloader's 8192-byte
     * buffers, while songB fits in one.
     */
    private final byte[] songA = new byte[50000];
    private final byte[] songB = new byte[7000];
    private HttpServer server;
    private ServiceHost host;

    @Before
    public void serve() throws Exception {
        new Random(1).nextBytes(songA);
        new Random(2).nextBytes(songB);
        // Port 0 takes a free port; url() reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", "audio/mpeg", songA);
        serve("/b.mp3", "audio/mpeg", songB);
        // The type carries a charset parameter, which FileDownloader strips before its
        // content-type check.
        serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        server.start();
        host = new ServiceHost(false);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Giving the body length makes it the Content-Length, so downloads know their total
            // size.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name) {
        return new Intent("did.chicapps.justinbieber.AudioCache.action." + name, null, host.app,
            AudioCacheService.class);
    }

    /** Starts the service, binds it and opens the cache file name, as a client of the app does. */
    @SuppressWarnings("unchecked")
    private AudioCacheService open(String name) throws Exception {
        // START, then bind and openCache, each followed by run, so the next step finds the service
        // running and the cache opened.
        host.app.startService(action("START"));
        host.run();
        AudioCacheService service =
            ((LocalBinder<AudioCacheService>) host.bind(AudioCacheService.class)).getService();
        service.openCache(name, false);
        host.run();
        return service;
    }

    @Test
    public void startMakesTheChannelAndStaysUp() throws Exception {
        AudioCacheService service = open("start");
        NotificationManager notifications =
            (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // audio_cache is the channel that the foreground notification of AudioCacheSaver uses.
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void downloadsIntoTheCacheAndSavesIt() throws Exception {
        AudioCacheService service = open("downloads");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"),
            PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/a.mp3"))
            .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/b.mp3")));
        host.run();
        // Both starts are queued before a single run, so both downloads finish within it.
        assertEquals(2, host.received("AudioCache.broadcast.DOWNLOADED").size());
        assertArrayEquals(songA, Files.readAllBytes(new File(service.getFilePath(url("/a.mp3"))).toPath()));
        assertArrayEquals(songB, Files.readAllBytes(new File(service.getFilePath(url("/b.mp3"))).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url("/b.mp3")).status);
        // The first ordinary app broadcast is the autoplay PendingIntent given with a.mp3.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals("downloads", host.received("AudioCache.broadcast.SAVED").get(0)
            .getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.read(host.app, "downloads").isCached(url("/a.mp3")));
        // After both downloads the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/a.mp3")));
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/page")));
        host.run();
        // a.mp3 is cached already, so the service answers ALREADY_IN_CACHE instead of downloading
        // it again.
        assertEquals(url("/a.mp3"), host.received("ALREADY_IN_CACHE").get(0)
            .getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(2, host.received("AudioCache.broadcast.ERROR").size()); // also for no cache file yet
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("/page")).status);
        // The failed /page download leaves no file, since FileDownloader deletes its target on any
        // IOException.
        assertFalse(new File(service.getFilePath(url("/page"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped()); // no download is left active
    }

    @Test
    public void deleteRemovesTheFileOrReportsTheError() throws Exception {
        AudioCacheService service = open("deletes");
        assertTrue(service.queueDownload(url("/a.mp3")));
        host.run();
        String path = service.getFilePath(url("/a.mp3"));
        host.app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", url("/a.mp3")));
        host.run();
        assertEquals(path, host.received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url("/a.mp3")));

        // File.delete cannot remove a folder that has a child, so this forces the delete error
        // path.
        File folder = new File(service.getCachePath(), "full");
        new File(folder, "inside").mkdirs();
        // Goes through the service's cache map directly, since CacheCallbacks has no setter for
        // the path.
        service.cache.setFilePath("folder", folder.getPath());
        service.setCached("folder", true);
        host.app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", "folder"));
        host.run();
        List<Intent> errors = host.received("AudioCache.broadcast.ERROR");
        // The last ERROR is taken because earlier ERROR broadcasts from opening may already be in
        // the list.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
            errors.get(errors.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the item marked cached.
        assertTrue(service.isCached("folder"));
    }

    @Test
    public void boundClientSetsAndReadsItems() throws Exception {
        AudioCacheService service = open("bound");
        // setItemStatusAt stores the position and then notifies, which reaches clients as a
        // STATUS_CHANGE broadcast with the FILE and STATUS extras.
        service.setItemStatusAt("http://x/one.ogg", 3, CacheItem.Status.QUEUED);
        service.setItemSize("http://x/one.ogg", 1234);
        host.run();
        Intent change = host.received("STATUS_CHANGE").get(0);
        assertEquals("http://x/one.ogg", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        CacheItem item = service.getItem("http://x/one.ogg");
        assertEquals(3, item.position);
        assertEquals(1234, item.size);
        // Setting status and size creates the record, yet cached stays false until it is set.
        assertTrue(service.hasItem("http://x/one.ogg"));
        assertFalse(service.isCached("http://x/one.ogg"));
        assertFalse(service.hasItem("http://x/two.ogg"));
        String path = service.cache.newFilePath("http://x/one.ogg");
        assertTrue(path.startsWith(service.getCachePath()) && path.endsWith(".ogg"));
        // Each newFilePath call draws a new UUID, so two calls for one url differ.
        assertFalse(path.equals(service.cache.newFilePath("http://x/one.ogg")));
    }

    @Test
    public void evictionDeletesTheLeastRecentlyUsedItemsFile() throws Exception {
        final String[] deleted = new String[2];
        // Capacity 2. The listener records the evicted url, and records the path only when its
        // file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, removed) -> {
            deleted[0] = url;
            deleted[1] = removed ? path : null;
        });
        File file = File.createTempFile("evicted", ".mp3");
        map.setFilePath("old", file.getPath());
        map.setCached("newer", true);
        // The order goes [old], then [old, newer], and this get moves old to the end, giving
        // [newer, old].
        map.isCached("old"); // used last, so "newer" is the least recently used
        // A third entry makes size 3 > 2 and evicts newer, whose path is still the default, so
        // there is no file to delete.
        map.setCached("newest", true);
        assertFalse(map.hasItem("newer"));
        assertNull(deleted[0]); // "newer" had no file
        // The order is now [old, newest]. Adding latest evicts old, whose temp file exists, so the
        // file is deleted and reported.
        map.setCached("latest", true);
        assertFalse(map.hasItem("old"));
        assertEquals("old", deleted[0]);
        assertEquals(file.getPath(), deleted[1]);
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheLoadsInANewServiceAndAMissingFileIsAnError() throws Exception {
        AudioCacheService service = open("kept");
        service.setCached("http://x/kept.mp3", true);
        service.setItemStatus("http://x/kept.mp3", CacheItem.Status.READY);
        host.app.startService(action("SAVE_CACHE"));
        host.run();
        // SAVE_CACHE writes the open map, giving one SAVED.
        assertEquals(1, host.received("AudioCache.broadcast.SAVED").size());
        host.app.stopService(action("START"));
        host.run();
        // Clears the registered map so the next open must read the saved file.
        AudioCacheService.putCache("kept", null); // as in a new process

        service = open("kept");
        assertTrue(service.isCached("http://x/kept.mp3"));
        host.app.startService(action("LOAD_CACHE"));
        host.run();
        // Two LOADED in all: one from reopening and one from this LOAD_CACHE.
        assertEquals(2, host.received("AudioCache.broadcast.LOADED").size());
        int errors = host.received("AudioCache.broadcast.ERROR").size();
        // A FILENAME with no file behind it adds exactly one ERROR.
        host.app.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
        host.run();
        assertEquals(errors + 1, host.received("AudioCache.broadcast.ERROR").size());
        // A file other than the current one loads, and loads again when asked again
        new AudioCacheMap(AudioCacheService.defaultCacheSize(), null).write(host.app, "other");
        for (int n = 1; n <= 2; n++) {
            host.app.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"));
            host.run();
            // Indices 0 and 1 of LOADED hold the earlier loads, so runs n = 1 and n = 2 land at
            // indices 2 and 3.
            assertEquals("other", host.received("AudioCache.broadcast.LOADED").get(1 + n)
                .getStringExtra(EXTRA + "FILENAME"));
        }
    }

    @Test
    public void mergeAndDeleteTakesInTheCurrentMapAndDeletesTheFile() throws Exception {
        AudioCacheService service = open("merged-into");
        service.setCached("http://x/current.mp3", true);
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setCached("http://x/other.mp3", true);
        other.write(host.app, "merged-from");
        // The loader is started directly with MERGE_AND_DELETE, which it passes back on its LOADED
        // broadcast for the service to act on.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
            .putExtra(EXTRA + "FILENAME", "merged-from").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();
        assertEquals("merged-from", host.received("AudioCache.broadcast.LOADED").get(0)
            .getStringExtra(EXTRA + "FILENAME"));
        // The current map now holds both urls: its own and the one merged in.
        assertTrue(service.isCached("http://x/current.mp3") && service.isCached("http://x/other.mp3"));
        assertFalse(host.app.getFileStreamPath("merged-from").exists());
        assertNull(AudioCacheService.getCache("merged-from"));
        // The service's preferences hold a notfound_ flag for the merged file name.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0)
            .getBoolean("notfound_merged-from", false));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = open("first");
        // The download starts while first is open but ends after openCache switches to second, so
        // AudioCacheUpdater records it in the first file.
        service.download(url("/b.mp3"), false, false, null);
        service.openCache("second", false);
        host.run();
        assertEquals(url("/b.mp3"), host.received("AudioCacheUpdater.broadcast.SAVED").get(0)
            .getStringExtra(EXTRA + "KEY"));
        assertEquals(1, host.received("AudioCache.broadcast.DOWNLOADED").size());
        AudioCacheMap first = AudioCacheMap.read(host.app, "first");
        assertTrue(first.isCached(url("/b.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url("/b.mp3")).status);
        // The current cache, second, gets no record of it.
        assertFalse(service.hasItem(url("/b.mp3")));
    }
}
