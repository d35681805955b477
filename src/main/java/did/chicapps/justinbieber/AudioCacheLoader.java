/*
 * Runs on an IntentService worker thread, one intent at a time: it reads the named cache file into
 * a new AudioCacheMap, registers that map unless the service was stopped meanwhile, and always
 * ends by sending one local broadcast that names the outcome.
 */
package did.chicapps.justinbieber;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME and registers its map with AudioCacheService.putCache. Reports
 * AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, each with FILENAME and the
 * MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends IntentService {

	private volatile boolean cancelled; // set when the service is stopped mid-load

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override protected void onHandleIntent(Intent i) {
		String filename = i.getStringExtra("did.chicapps.justinbieber.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheMap map = AudioCacheMap.read(this, filename);
			// The flag is checked only after the whole read, so a stop during reading still pays
			// for the read but keeps the map from being registered.
			if(cancelled) {
				result = "CANCELLED";
			}
			else {
				AudioCacheService.putCache(filename, map);
			}
		} catch(FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch(IOException e) {
			result = "ERROR";
		}
		// The result word becomes the action suffix; for example, a missing file gives the action
		// ending in broadcast.FILE_NOT_FOUND.
		Intent r = new Intent("did.chicapps.justinbieber.AudioCacheLoader.broadcast." + result);
		r.addCategory(Intent.CATEGORY_DEFAULT);
		r.putExtra("did.chicapps.justinbieber.extra.FILENAME", filename);
		r.putExtra("did.chicapps.justinbieber.extra.MERGE_AND_DELETE", i.getBooleanExtra("did.chicapps.justinbieber.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(r);
	} // onHandleIntent

	@Override public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	} // onDestroy
}
