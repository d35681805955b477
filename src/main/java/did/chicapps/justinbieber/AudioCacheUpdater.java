/*
 * Handles only the SET_DOWNLOADED action as a foreground IntentService. It takes the registered
 * map for the named cache file, or failing that reads the file, or failing that starts an empty
 * map, then records the download in it and writes it back. One local broadcast follows, echoing
 * the key, path and autoplay extras of the download so a receiver can act on it.
 */
package did.chicapps.justinbieber;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: action SET_DOWNLOADED
 * marks KEY cached at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's)
 * and writes the file. Reports AudioCacheUpdater.broadcast.SAVED, ERROR or CANCELLED with KEY.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA = "did.chicapps.justinbieber.extra.";
	private volatile boolean cancelled; // set when the service is stopped before it writes

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override public int onStartCommand(Intent i, int flags, int startId) {
		AudioCacheSaver.showForeground(this);
		return super.onStartCommand(i, flags, startId);
	} // onStartCommand

	@Override protected void onHandleIntent(Intent i) {
		if(!"did.chicapps.justinbieber.AudioCacheUpdater.action.SET_DOWNLOADED".equals(i.getAction())) {
			// Any other action ends here without a broadcast.
			return;
		}
		String filename = i.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String url = i.getStringExtra(EXTRA + "KEY");
		String path = i.getStringExtra(EXTRA + "PATH");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			// A registered map is updated in place, so the map in memory and its file end up
			// matching.
			if(map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch(FileNotFoundException e) {
					// A missing file is not an error: the download is recorded in a new map, and
					// write then creates the file. A broken file still reaches the outer catch and
					// gives ERROR.
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			if(cancelled) {
				result = "CANCELLED";
			}
			else {
				// setStatus comes last because it notifies the map's StatusListener, which then
				// finds the path and the cached flag already set.
				map.setFilePath(url, path);
				map.setCached(url, true);
				map.setStatus(url, CacheItem.Status.DOWNLOADED);
				map.write(this, filename);
			}
		} catch(IOException e) {
			result = "ERROR";
		}
		Intent r = new Intent("did.chicapps.justinbieber.AudioCacheUpdater.broadcast." + result);
		r.addCategory(Intent.CATEGORY_DEFAULT);
		r.putExtra(EXTRA + "KEY", url);
		r.putExtra(EXTRA + "PATH", path);
		r.putExtra(EXTRA + "AUTOPLAY", i.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		if(i.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
			r.putExtra(EXTRA + "AUTOPLAY_INTENT", i.<PendingIntent>getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(r);
	} // onHandleIntent

	@Override public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	} // onDestroy
}
