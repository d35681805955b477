/*
 * Saves one registered cache map to its file on an IntentService worker thread while running as a
 * foreground service, then sends one local broadcast with the outcome.
 */
package did.chicapps.justinbieber;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's file of that
 * name, and reports AudioCacheSaver.broadcast.SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	private volatile boolean cancelled; // set when the service is stopped before it writes

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// A service started with startForegroundService must go to the foreground at once
	static void showForeground(Service service) {
		// Uses the notification channel audio_cache. AudioCacheUpdater calls this too, so both
		// services share one notification id.
		service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save).setCategory(NotificationCompat.CATEGORY_SERVICE).build());
	} // showForeground

	@Override public int onStartCommand(Intent i, int flags, int startId) {
		// Runs on every start, before super queues the intent for onHandleIntent.
		showForeground(this);
		return super.onStartCommand(i, flags, startId);
	} // onStartCommand

	@Override protected void onHandleIntent(Intent i) {
		String filename = i.getStringExtra("did.chicapps.justinbieber.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "SAVED";
		// A stop wins over a missing map, and nothing is written once a stop has been seen.
		if(cancelled) {
			result = "CANCELLED";
		}
		else if(map == null) {
			// No map is registered under this name, so there is nothing to write.
			result = "ERROR";
		}
		else {
			try {
				map.write(this, filename);
			} catch(IOException e) {
				result = "ERROR";
			}
		}
		Intent r = new Intent("did.chicapps.justinbieber.AudioCacheSaver.broadcast." + result);
		r.addCategory(Intent.CATEGORY_DEFAULT);
		r.putExtra("did.chicapps.justinbieber.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(r);
	} // onHandleIntent

	@Override public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	} // onDestroy
}
