/*
 * Holds the latest playlist in a volatile static so other threads see it; loading and expanding
 * both simply replace it.
 */
package did.chicapps.justinbieber;

/**
 * A stand-in for the app's audio player, which is not part of this code: it keeps the playlist
 * that the playlist manager hands it.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
