/*
 * A Robolectric test used as a launcher rather than as a check. It asserts nothing and only drives
 * the services in order, taking its inputs from the system properties cache, urls and playlist.
 * Each batch of startService calls is followed by host.run() before the next step reads what that
 * batch produced.
 */
package did.chicapps.justinbieber;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see the README): under Robolectric as the host, starts the audio cache with the cache
 * file named by -Dcache, downloads each of the comma-separated -Durls into it, and loads the
 * playlist file named by -Dplaylist, expanding a new one from the shipped tracks when there is none.
 * Prints every local broadcast that the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost(true);
        host.app.startService(new Intent("did.chicapps.justinbieber.AudioCache.action.START", null,
            host.app, AudioCacheService.class));
        host.run();
        @SuppressWarnings("unchecked")
        AudioCacheService cache =
            ((LocalBinder<AudioCacheService>) host.bind(AudioCacheService.class)).getService();
        cache.openCache(System.getProperty("cache"), false);
        host.run();
        // Each url becomes one DOWNLOAD start. All of them are queued ahead of the playlist load
        // and run together at the next host.run().
        for (String url : System.getProperty("urls", "").split(",")) {
            host.app.startService(new Intent("did.chicapps.justinbieber.AudioCache.action.DOWNLOAD",
                null, host.app, AudioCacheService.class)
                .putExtra("did.chicapps.justinbieber.extra.FROM_URI", url));
        }
        String playlist = System.getProperty("playlist");
        host.app.startService(
            Audioplayer_1595597475_00b5199bce_PlaylistManager.createLoadIntent(host.app, playlist));
        host.run();
        // PLAYLIST_NOT_LOADED means no playlist came from the file, so one is built from the
        // shipped resource arrays instead.
        if (!host.received("PLAYLIST_NOT_LOADED").isEmpty()) {
            // Registers an empty playlist, with id 1 and the file name as its name, before
            // expanding.
            Audioplayer_1595597475_00b5199bce_PlaylistManager.setLoadedPlaylist(
                new Playlist.Builder("1", playlist).build());
            host.app.startService(expandIntent(host, playlist));
            host.run();
        }
    }

    /**
     * Names the four parallel track arrays by resource id and asks for the result to be saved to
     * filename after expanding.
     */
    static Intent expandIntent(ServiceHost host, String filename) {
        return new Intent(host.app, Audioplayer_1595597475_00b5199bce_PlaylistManager.class)
            .setAction(Audioplayer_1595597475_00b5199bce_PlaylistManager.ACTION_EXPAND)
            .putExtra(Audioplayer_1595597475_00b5199bce_PlaylistManager.EXTRA_FILES_RES_ID,
                R.array.playlist_track_files)
            .putExtra(Audioplayer_1595597475_00b5199bce_PlaylistManager.EXTRA_TITLES_RES_ID,
                R.array.playlist_track_titles)
            .putExtra(Audioplayer_1595597475_00b5199bce_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.playlist_track_descriptions)
            .putExtra(Audioplayer_1595597475_00b5199bce_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.playlist_track_types)
            .putExtra(Audioplayer_1595597475_00b5199bce_PlaylistManager.EXTRA_FILENAME, filename)
            .putExtra(Audioplayer_1595597475_00b5199bce_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                true);
    }
}
