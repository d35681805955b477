/*
 * Runs a service that keeps one current AudioCacheMap (URL keys mapped to downloaded audio files)
 * and drives helper services through local broadcasts: AudioCacheSaver and AudioCacheLoader write
 * and read maps by cache filename, FileDownloader fetches files, and AudioCacheUpdater records a
 * finished download into a cache file that is no longer the open one. Requests arrive through
 * onStartCommand actions or through the public methods of a bound client. Results return to four
 * receivers that are registered in onCreate and removed in onDestroy, and these rebroadcast
 * AudioCache.broadcast events. Shared state sequences this work: timestamps decide when to save,
 * filename fields stop duplicate saves and loads, and the pending set plus a counter keep the
 * foreground notification up until every counted download has finished.
 */
package did.chicapps.justinbieber;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients that bind get a LocalBinder wrapping this instance, so the public methods below run
 * directly on the service's current map.
 */
public class AudioCacheService extends Service implements CacheCallbacks {
	
	/**
	 * Bumped on every item status change and after each successful load, so any change after the
	 * last completed save makes isSaveNeeded true.
	 */
	private long lastRequestTime;
	private long lastSaveTime; // if lastSaveTime < lastRequestTime, then cached events need to be saved to disk before shutdown
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private String saveFilename; // prevents duplicate saves
	private String loadFilename; // prevents duplicate loads
	/**
	 * Package-private name of the cache file behind the current map; while it is empty,
	 * saveIfChanged has nothing to save because startSaving rejects empty names.
	 */
	String currentFilename = "";
	private String queuedFilename = ""; // load to start once the running save has finished
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Set to null rather than left empty once the last URL is removed; addPending recreates it on
	 * demand.
	 */
	private Set<String> pendingDownloads; // should contain from_uri for all active (starting, downloading) files
	/**
	 * Incremented once per started download in showForeground and decremented when a counted
	 * download ends, clamped at zero; reaching zero triggers a save and removes the foreground
	 * notification.
	 */
	private int activeDownloads;
	/**
	 * Static, so registered maps outlive a single service instance in the process; putCache
	 * creates the ConcurrentHashMap lazily and getCache returns null until then.
	 */
	private static Map<String,AudioCacheMap> caches; // cache maps by filename

	// Reports the outcome of cache file deletions
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

		// When removed is false the error broadcast carries a localized message naming the path
		// that could not be deleted.
		@Override public void onDeleted(String filename, String filepath, boolean removed) {
			if(removed) {
				broadcastDeleted(filename, filepath);
			}
			else {
				broadcastErrorFor(filename, getString(R.string.unable_to_delete_file,filepath));
			}
		}
	};
	/**
	 * Field initializers run in textual order, so deleteListener is already set here; the status
	 * listener is attached later, in onCreate.
	 */
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(),deleteListener); // the cache currently in use

	/**
	 * Assigned in onCreate; every broadcast helper and receiver below depends on onCreate having
	 * run first.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Optional second listener; broadcastListener forwards each status change to it when it is
	 * non-null.
	 */
	private StatusListener statusListener;

	// Saves cache events to disk
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		/**
		 * Each of the three branches ignores results whose filename differs from saveFilename, so
		 * replies for other saves change nothing. Only SAVED advances lastSaveTime; after a cancel
		 * or an error isSaveNeeded stays true and a later save will retry. Every accepted outcome
		 * clears saveFilename and starts the load queued behind the save.
		 */
		@Override public void onReceive(Context context, Intent i) {
			String action = i.getAction();
			if("did.chicapps.justinbieber.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = i.getStringExtra("did.chicapps.justinbieber.extra.FILENAME");
				if(filename != null && filename.equals(saveFilename)) { // only the requested save counts
					lastSaveTime = System.currentTimeMillis();
					Intent i2 = new Intent();
					i2.setAction("did.chicapps.justinbieber.AudioCache.broadcast.SAVED");
					i2.addCategory(Intent.CATEGORY_DEFAULT);
					i2.putExtra("did.chicapps.justinbieber.extra.FILENAME",filename);
					localBroadcastManager.sendBroadcast(i2);
					// Cleared so a later startSaving for the same name is no longer rejected as a
					// duplicate.
					saveFilename = "";
					// Start a load that waited for this save
					if(queuedFilename != null && queuedFilename.length() > 0) {
						startLoading(queuedFilename);
						// Cleared here as well, because startLoading only clears queuedFilename
						// when it accepts the request, and it rejects a name that equals
						// loadFilename.
						queuedFilename = "";
					}
				}
			}
			else
			// accept cancelled or errors and remove its filename to unblock
			if("did.chicapps.justinbieber.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = i.getStringExtra("did.chicapps.justinbieber.extra.FILENAME");
				if(filename != null && filename.equals(saveFilename)) {
					broadcastCancelled(filename);
					saveFilename = "";
					// Start a load that waited for this save
					if(queuedFilename != null && queuedFilename.length() > 0) {
						startLoading(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else
			// accept cancelled or errors and remove its filename to unblock
			if("did.chicapps.justinbieber.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = i.getStringExtra("did.chicapps.justinbieber.extra.FILENAME");
				if(filename != null && filename.equals(saveFilename)) {
					// Unlike the cancelled case, the error broadcast carries an empty FILE extra
					// rather than this filename.
					broadcastError();
					saveFilename = "";
					// Start a load that waited for this save
					if(queuedFilename != null && queuedFilename.length() > 0) {
						startLoading(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	} // AudioCacheSaverReceiver

	// Loads cache events from disk
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		/**
		 * LOADED has two modes. In merge-and-delete mode a loaded file is folded into the current
		 * map and then discarded. In normal mode the map becomes current only when the name
		 * matches currentFilename. The cancel, not-found and error branches unblock loadFilename
		 * except in merge-and-delete mode.
		 */
		@Override public void onReceive(Context context, Intent i) {
			String action = i.getAction();
			if("did.chicapps.justinbieber.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = i.getStringExtra("did.chicapps.justinbieber.extra.FILENAME");
				if(filename != null && filename.length() > 0) {
					// Relies on a map having been registered under filename in the static table;
					// if getCache finds none, ok stays false and no LOADED broadcast is sent.
					if(i.getBooleanExtra("did.chicapps.justinbieber.extra.MERGE_AND_DELETE",false)) { // merge the loaded cache into the current one and delete its file
						boolean ok = false;
						if(filename.length() > 0) {
							// A merge request for the current file itself is skipped, since
							// merging a map into itself would change nothing.
							if(!filename.equals(currentFilename)) {
								AudioCacheMap filecache = AudioCacheService.getCache(filename);
								if(filecache != null) {
									if(filecache != null) {
										filecache.deleteListener = deleteListener;
										filecache.statusListener = broadcastListener;
										if(filecache != cache && cache != null) {
											// The map read from file is handed the current map
											// through merge, and the map read from file then
											// becomes current.
											filecache.merge(cache);
										}
										cache = filecache;
										// Re-registers the combined map under the current name;
										// with an empty currentFilename putCache does nothing.
										putCache(currentFilename, cache);
									}
									// The cache file is no longer needed
									File file = getFileStreamPath(filename);
									final String path = file.getAbsolutePath();
									if(file.exists()) {
										new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
											@Override public void onComplete(boolean success) {
												// No broadcasts needed
											}
										}).execute(path);
									}
									// Records in private preferences that this cache file is gone.
									markNotFound(AudioCacheService.this,filename);
									if(filename != null && filename.length() > 0 && caches != null) {
										// Drops the merged file's entry so getCache no longer
										// returns it under its old name.
										caches.remove(filename);
									}
									ok = true;
								}
							}
						}
						if(ok) {
							// Marks the merged result as unsaved so it is written back to the
							// current file later.
							lastRequestTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else // 'normal' load handler, set as current map
					if(filename.equals(currentFilename)) {
						// Uses whatever map is registered under filename at this point. If that is
						// the same object as the current map, as when openCache registered an
						// empty map and nothing replaced it, the merge is skipped.
						openCache(filename,true); // switch to the loaded cache, merging the current one into it
						if(filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						// A freshly loaded map counts as changed, so shutdown writes it back.
						lastRequestTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadFilename = "";
					}
					else
					if(filename.equals(loadFilename)) {
						// A load of another name only registers its map, which openCache adopts later
						broadcastLoaded(filename);
						// Only clears the guard; currentFilename and the current map are
						// untouched.
						loadFilename = "";
					}
				}
			}
			else
			// accept cancelled or errors and remove its filename to unblock
			if("did.chicapps.justinbieber.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = i.getStringExtra("did.chicapps.justinbieber.extra.FILENAME");
				// Only the outstanding load is reported; stale cancels for other names are
				// dropped.
				if(filename != null && filename.equals(loadFilename)) {
					broadcastCancelled(filename);
					loadFilename = "";
				}
			}
			else
			// accept cancelled or errors and remove its filename to unblock
			if("did.chicapps.justinbieber.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = i.getStringExtra("did.chicapps.justinbieber.extra.FILENAME");
				if(i.getBooleanExtra("did.chicapps.justinbieber.extra.MERGE_AND_DELETE",false)) {
					// A merge-and-delete operation can be assumed ok on any result
					markNotFound(AudioCacheService.this,filename);
				}
				else {
					// A missing file for a normal load is reported as a generic error with an
					// empty FILE extra.
					if(filename != null && filename.equals(loadFilename)) {
						broadcastError();
						loadFilename = "";
					}
				}
			}
			else
			// accept cancelled or errors and remove its filename to unblock
			if("did.chicapps.justinbieber.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = i.getStringExtra("did.chicapps.justinbieber.extra.FILENAME");
				if(i.getBooleanExtra("did.chicapps.justinbieber.extra.MERGE_AND_DELETE",false)) {
					// A merge-and-delete operation can be assumed ok on any result
				}
				else {
					if(filename != null && filename.equals(loadFilename)) {
						broadcastError();
						loadFilename = "";
					}
				}

			}
		}
	} // AudioCacheLoaderReceiver

	/**
	 * Writes the boolean key notfound_ followed by the filename as true into the private
	 * preferences file named AudioCacheService; for example "events.dat" gives the key
	 * "notfound_events.dat". Null or empty names are ignored, and apply writes to disk
	 * asynchronously.
	 */
	private static void markNotFound(Context c, String filename) {
		if(filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences s = c.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
		if(s != null) {
			SharedPreferences.Editor d = s.edit();
			if(d != null) {
				d.putBoolean("notfound_" + filename, true);
				d.apply();
			}
		}
	} // markNotFound

	// Broadcasts item status changes and forwards them to the status listener
	private StatusListener broadcastListener = new StatusListener() {
		// Attached as the status listener of each map made current. Every item change marks the
		// cache dirty and is rebroadcast as STATUS_CHANGE, with the enum name in STATUS so
		// receivers can rebuild it with Status.valueOf.
		@Override public void onStatusChanged(String filename, CacheItem.Status status) {
			lastRequestTime = System.currentTimeMillis(); // all changes must be saved eventually
			// Broadcast the event intent regardless of type
			Intent i = new Intent();
			i.setAction("did.chicapps.justinbieber.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("did.chicapps.justinbieber.extra.STATUS",status.name());
			i.putExtra("did.chicapps.justinbieber.extra.FILE",filename);
			localBroadcastManager.sendBroadcast(i);
			if(statusListener != null) {
				statusListener.onStatusChanged(filename, status);
			}
		}
	}; // broadcastListener

	/**
	 * A strict comparison, so equal timestamps count as saved; for example a request at 1000 and a
	 * save at 1000 gives false, while a request at 1001 gives true.
	 */
	private boolean isSaveNeeded() {
		return lastRequestTime > lastSaveTime;
	} // isSaveNeeded

	/**
	 * Always saves the current map under currentFilename, whichever map changed.
	 */
	private void saveIfChanged() {
		if(isSaveNeeded()) {
			// Start saving cache events to local file, explicit cache name
			startSaving(currentFilename,cache);

		}
	} // saveIfChanged

	/**
	 * A request is dropped, not queued, while a save for the same name is still outstanding. The
	 * intent carries only the filename, so the map is reachable only through the static table,
	 * which is why it is registered before the saver starts.
	 */
	private void startSaving(String filename, AudioCacheMap cachemap) {
		if(filename != null && filename.length() > 0 && cachemap != null && !filename.equals(saveFilename)) {
			Intent i = new Intent(this, AudioCacheSaver.class);
			putCache(filename, cachemap); // keep globally
			i.putExtra("did.chicapps.justinbieber.extra.FILENAME",filename); // save only as requested
			saveFilename = filename; // prevent duplicate saves
			// startForegroundService requires the started service to call startForeground promptly
			// on Android 8 and later.
			ContextCompat.startForegroundService(this, i);
		}
	} // startSaving

	/**
	 * Refuses empty names and a repeat of the outstanding load; unlike saving, the loader is
	 * started as a plain background service.
	 */
	private void startLoading(String filename) {
		if(filename != null && filename.length() > 0 && !filename.equals(loadFilename)) {
			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("did.chicapps.justinbieber.extra.FILENAME",filename);
			loadFilename = filename; // prevent duplicate loads
			startService(i);
			if(filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	} // startLoading

	/**
	 * Dispatches on the intent action. START_NOT_STICKY means the system does not recreate the
	 * service after it is killed unless new start intents are pending.
	 */
	@Override public int onStartCommand(Intent i, int flags, int startId) {
		String action = i.getAction();
		if(action.equals("did.chicapps.justinbieber.AudioCache.action.START")) {
			// Just a signal to start and stay alive
		}
		else
		if("did.chicapps.justinbieber.AudioCache.action.SAVE_CACHE".equals(action)) {
			String filename = i.getStringExtra("did.chicapps.justinbieber.extra.FILENAME");
			// When FILENAME is missing or empty the current name is used; if both are empty,
			// startSaving later ignores the request.
			if((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename; // save current cache
			}
			if(i.getBooleanExtra("did.chicapps.justinbieber.extra.ONLY_IF_CHANGED",false)) { // conditional saving, only save if changed since last save
				if(isSaveNeeded()) {
					// isSaveNeeded reflects the current map only, even when an explicit different
					// filename was given.
					save(filename);
				}
			}
			else { // trigger saving of current
				// save always writes the current map, here under the requested name, which need
				// not be currentFilename.
				save(filename);
			}
		}
		else
		if("did.chicapps.justinbieber.AudioCache.action.LOAD_CACHE".equals(action)) {
			String filename = i.getStringExtra("did.chicapps.justinbieber.extra.FILENAME");
			if((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename; // load into default cache
			}

			// Does not switch currentFilename; the LOADED handler adopts the map only if its name
			// already matches the current one.
			startLoading(filename);
		}
		else
		if("did.chicapps.justinbieber.AudioCache.action.SET_ITEM".equals(action)) {
			// Nothing to do
		}
		else
		if("did.chicapps.justinbieber.AudioCache.action.DOWNLOAD".equals(action)) {
			// Request download and cache of a filename
			String url = i.getStringExtra("did.chicapps.justinbieber.extra.FROM_URI");
			// Missing boolean extras default to false, and download's boolean result is discarded
			// here.
			boolean overwrite = i.getBooleanExtra("did.chicapps.justinbieber.extra.OVERWRITE",false);
			boolean autoplay = i.getBooleanExtra("did.chicapps.justinbieber.extra.AUTOPLAY",false);
			PendingIntent pai = i.getParcelableExtra("did.chicapps.justinbieber.extra.AUTOPLAY_INTENT");
			download(url, overwrite, autoplay, pai);
		}
		else
		if("did.chicapps.justinbieber.AudioCache.action.DELETE".equals(action)) {
			String url = i.getStringExtra("did.chicapps.justinbieber.extra.FROM_URI");
			// The FROM_URI extra serves as the cache key to delete.
			deleteCachedFile(url);
		}

		return START_NOT_STICKY;
	} // onStartCommand

	/**
	 * Each call adds one to the counter; reusing the same notification id means repeated calls
	 * update a single foreground notification.
	 */
	private void showForeground(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	} // showForeground

	/**
	 * Created once and reused, so progress updates only change its text and progress bar.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			// Start a new notification builder
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			// The channel id matches the channel that onCreate creates on Android 8 and later,
			// where notifications need an existing channel.
			notificationBuilder.setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	} // getNotificationBuilder

	@Override public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	} // onTaskRemoved

	@Override public void onLowMemory() {
		super.onLowMemory();
	} // onLowMemory

	@Override public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Low importance keeps download notifications silent; a secret lockscreen visibility
			// hides them on the lock screen.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a null map or the shared EMPTY map with a fresh map holding the default
		// capacity.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(),deleteListener);
		}
		// From here on, every item change in the current map sets lastRequestTime through
		// broadcastListener.
		cache.statusListener = broadcastListener; // this determines when saveIfChanged needs to be called
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("did.chicapps.justinbieber.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("did.chicapps.justinbieber.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("did.chicapps.justinbieber.FileDownloader.broadcast.PROGRESS");
			filter.addAction("did.chicapps.justinbieber.FileDownloader.broadcast.CANCELLED");
			filter.addAction("did.chicapps.justinbieber.FileDownloader.broadcast.ERROR");
			// The local broadcasts these receivers expect carry the default category, and an
			// intent matches only if the filter lists each of its categories.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("did.chicapps.justinbieber.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("did.chicapps.justinbieber.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("did.chicapps.justinbieber.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Clears any stale duplicate-save guard so the first save request is accepted.
				saveFilename = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("did.chicapps.justinbieber.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("did.chicapps.justinbieber.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("did.chicapps.justinbieber.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("did.chicapps.justinbieber.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Clears any stale duplicate-load guard so the first load request is accepted.
				loadFilename = "";
			}
		}
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("did.chicapps.justinbieber.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("did.chicapps.justinbieber.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("did.chicapps.justinbieber.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	} // onCreate

	@Override public void onDestroy() {
		// Save caches to disk and cancel broadcast listeners
		if(downloaderReceiver != null) {
			// Receivers are removed before saving, so helper replies that arrive afterwards no
			// longer touch this instance.
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saveFilename = "";
		}
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadFilename = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run while cache is still set; startSaving registers the map in the static table,
		// which keeps it reachable after the field is cleared below.
		saveIfChanged();
		if(cache != null) {
			// Detaching listeners stops later changes to the still-registered map from
			// broadcasting through this instance.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// After this, the public accessors fall back to their empty defaults.
		cache = null;
		super.onDestroy();
	} // onDestroy

	// Handles file download results
	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * currentFile is true when the download was started while the same cache file was open,
		 * because download stamps currentFilename into AUDIO_CACHE_FILENAME. Events for a URL that
		 * is neither in the current map nor tied to the current file are ignored, except that
		 * DOWNLOADED still forwards it to the updater.
		 */
		@Override public void onReceive(Context context, Intent i) {
			String action = i.getAction();

			// If the downloaded file matches the current immediate filename, then process it as a currentFile download
			String filename = i.getStringExtra("did.chicapps.justinbieber.extra.AUDIO_CACHE_FILENAME");
			boolean currentFile = filename != null && filename.equals(currentFilename);

			if("did.chicapps.justinbieber.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = i.getStringExtra("did.chicapps.justinbieber.extra.FROM_URI");
				if(url != null && url.length() > 0 && (currentFile || cache.hasItem(url))) {
					String filepath = i.getStringExtra("did.chicapps.justinbieber.extra.TO_PATH");
					// Setting the status also marks the cache dirty through broadcastListener;
					// adding a URL already pending has no effect, since the set ignores
					// duplicates.
					cache.setStatus(url, CacheItem.Status.DOWNLOADING);
					addPending(url);

					Intent i2 = new Intent();
					i2.setAction("did.chicapps.justinbieber.AudioCache.broadcast.DOWNLOADING");
					i2.addCategory(Intent.CATEGORY_DEFAULT);
					i2.putExtra("did.chicapps.justinbieber.extra.FROM_URI",url);
					i2.putExtra("did.chicapps.justinbieber.extra.TO_PATH",filepath);
					localBroadcastManager.sendBroadcast(i2);
				}
			}
			// Checked independently of the DOWNLOADING branch above; an action string can match
			// only one of them.
			if("did.chicapps.justinbieber.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = i.getStringExtra("did.chicapps.justinbieber.extra.FROM_URI");
				if(url != null && url.length() > 0) {
					boolean process = false;
					if(currentFile || cache.hasItem(url)) {
						String filepath = i.getStringExtra("did.chicapps.justinbieber.extra.TO_PATH");
						// The file is marked cached before the status changes, so STATUS_CHANGE
						// listeners already see it as cached.
						cache.setCached(url, true);
						cache.setStatus(url, CacheItem.Status.DOWNLOADED);
						if(i.getBooleanExtra("did.chicapps.justinbieber.extra.AUTOPLAY",false)) {
							PendingIntent pi = i.getParcelableExtra("did.chicapps.justinbieber.extra.AUTOPLAY_INTENT");
							if(pi != null) {
								try {
									pi.send();
								} catch(PendingIntent.CanceledException e) {
								}
							}
						}

						// only count the download as finished when it belongs to the current file or was pending
						process = currentFile || isPending(url);

						if(pendingDownloads != null) {
							pendingDownloads.remove(url);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(url, filepath);

						if(process) {
							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								// Save cache now that all downloads have finished
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// The download belongs to another cache file or carries no name. When a name,
					// URL and path are all present, AudioCacheUpdater records it in that file, and
					// its outcome returns through AudioCacheUpdaterReceiver.
					if(!currentFile) {
						// Save downloaded file to its cache file if the filename is provided
						final String filepath = i.getStringExtra("did.chicapps.justinbieber.extra.TO_PATH");
						if(filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && filepath != null && !filepath.isEmpty()) {
							Intent i2 = new Intent("did.chicapps.justinbieber.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if(i != null) {
								// Copies all downloader extras, including the autoplay ones,
								// before the keys the updater reads are set explicitly.
								i2.putExtras(i.getExtras());
							}
							i2.putExtra("did.chicapps.justinbieber.extra.AUDIO_CACHE_FILENAME",filename);
							i2.putExtra("did.chicapps.justinbieber.extra.KEY",url);
							i2.putExtra("did.chicapps.justinbieber.extra.PATH",filepath);
							ContextCompat.startForegroundService(AudioCacheService.this, i2);
						}
					}
				}
			}
			else if("did.chicapps.justinbieber.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = i.getStringExtra("did.chicapps.justinbieber.extra.FROM_URI");
				if(url != null && url.length() > 0 && (currentFile || cache.hasItem(url))) {
					long progressBytes = i.getLongExtra("did.chicapps.justinbieber.extra.PROGRESS_BYTES",0);
					long totalBytes = i.getLongExtra("did.chicapps.justinbieber.extra.TOTAL_BYTES",0);
					String path = i.getStringExtra("did.chicapps.justinbieber.extra.TO_PATH");
					String text = "";
					if(path != null) {
						text = path;
						// Keeps the part after the last slash, for example "/cache/a1.mp3" gives
						// "a1.mp3"; a backslash is tried only when no slash exists.
						int ofs = path.lastIndexOf('/');
						if(ofs < 0) {
							ofs = path.lastIndexOf('\\');
						}
						if(ofs >= 0) { // keep only the file name
							text = text.substring(ofs+1);
						}
					}
					// setProgress takes int values, so the long byte counts are cast down.
					Notification notification = getNotificationBuilder().setContentText(text).setProgress((int)totalBytes,(int)progressBytes,false).build();
					// Uses the same id as startForeground, which updates the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification,notification);
				}
			}
			else if("did.chicapps.justinbieber.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = i.getStringExtra("did.chicapps.justinbieber.extra.FROM_URI");
				if(url != null && url.length() > 0 && (currentFile || cache.hasItem(url))) {
					cache.setStatus(url, CacheItem.Status.CANCELLED);

					// Counted off under the same rule as DOWNLOADED; cancels for untracked URLs
					// only change the item status.
					if(currentFile || isPending(url)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(url);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							// Save cache now that all downloads have finished
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("did.chicapps.justinbieber.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = i.getStringExtra("did.chicapps.justinbieber.extra.FROM_URI");
				if(url != null && url.length() > 0 && (currentFile || cache.hasItem(url))) {
					cache.setStatus(url, CacheItem.Status.ERROR);
					String error = i.getStringExtra("did.chicapps.justinbieber.extra.ERROR_MESSAGE");
					// An empty message yields the generic error broadcast; otherwise the text goes
					// in the FILE extra, not ERROR_MESSAGE.
					if(error == null || error.length() <= 0) {
						broadcastError();
					}
					else {
						Intent i2 = new Intent();
						i2.setAction("did.chicapps.justinbieber.AudioCache.broadcast.ERROR");
						i2.addCategory(Intent.CATEGORY_DEFAULT);
						i2.putExtra("did.chicapps.justinbieber.extra.FILE",error);
						localBroadcastManager.sendBroadcast(i2);
					}

					// Counted off under the same rule as DOWNLOADED, so a failed download still
					// releases the foreground notification.
					if(currentFile || isPending(url)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(url);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							// Save cache now that all downloads have finished
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	} // FileDownloaderReceiver

	/**
	 * Lazily creates the set; it is the only place that makes pendingDownloads non-null.
	 */
	private void addPending(String url) {
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(url);
	} // addPending

	/**
	 * False when no set exists or the url is null; otherwise true when the set holds the url.
	 */
	final boolean isPending(String url) {
		return pendingDownloads != null && url != null ? pendingDownloads.contains(url) : false;
	} // isPending

	/**
	 * Every broadcast below uses the default category so it matches filters that list it.
	 */
	final void broadcastDownloaded(String url, String path) {
		Intent i2 = new Intent();
		i2.setAction("did.chicapps.justinbieber.AudioCache.broadcast.DOWNLOADED");
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra("did.chicapps.justinbieber.extra.FROM_URI",url);
		i2.putExtra("did.chicapps.justinbieber.extra.TO_PATH",path);
		localBroadcastManager.sendBroadcast(i2);
	} // broadcastDownloaded

	final void broadcastError() {
		Intent i2 = new Intent();
		i2.setAction("did.chicapps.justinbieber.AudioCache.broadcast.ERROR");
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra("did.chicapps.justinbieber.extra.FILE","");
		localBroadcastManager.sendBroadcast(i2);
	} // broadcastError

	/**
	 * Unlike broadcastError, this carries both a message and the key it concerns.
	 */
	final void broadcastErrorFor(String filename, String message) {
		Intent i2 = new Intent();
		i2.setAction("did.chicapps.justinbieber.AudioCache.broadcast.ERROR");
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra("did.chicapps.justinbieber.extra.ERROR_MESSAGE",message);
		i2.putExtra("did.chicapps.justinbieber.extra.FILE",filename);
		localBroadcastManager.sendBroadcast(i2);
	} // broadcastErrorFor

	final void broadcastCancelled(String filename) {
		Intent i2 = new Intent();
		i2.setAction("did.chicapps.justinbieber.AudioCache.broadcast.CANCELLED");
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra("did.chicapps.justinbieber.extra.FILENAME",filename);
		localBroadcastManager.sendBroadcast(i2);
	} // broadcastCancelled

	final void broadcastLoaded(String filename) {
		Intent i2 = new Intent();
		i2.setAction("did.chicapps.justinbieber.AudioCache.broadcast.LOADED");
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra("did.chicapps.justinbieber.extra.FILENAME",filename);
		localBroadcastManager.sendBroadcast(i2);
	} // broadcastLoaded

	/**
	 * The key passed as filename travels in the FROM_URI extra.
	 */
	final void broadcastDeleted(String filename, String filepath) {
		Intent i2 = new Intent();
		i2.setAction("did.chicapps.justinbieber.AudioCache.broadcast.DELETED");
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra("did.chicapps.justinbieber.extra.FROM_URI",filename);
		i2.putExtra("did.chicapps.justinbieber.extra.TO_PATH",filepath);
		localBroadcastManager.sendBroadcast(i2);
	} // broadcastDeleted

	private void broadcastAlreadyInCache(String url, String path) {
		Intent i2 = new Intent();
		i2.setAction("did.chicapps.justinbieber.AudioCache.broadcast.ALREADY_IN_CACHE");
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra("did.chicapps.justinbieber.extra.FROM_URI",url);
		i2.putExtra("did.chicapps.justinbieber.extra.TO_PATH",path);
		localBroadcastManager.sendBroadcast(i2);
	} // broadcastAlreadyInCache

	/**
	 * Capacity passed to every new AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	} // defaultCacheSize

	/**
	 * A null map removes the entry and an empty name does nothing; for example, putCache("a",
	 * null) deletes key "a" if the table exists.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		if(filename == null || filename.length() <= 0) {
			return; // NOP
		}
		if(caches == null) {
			caches = new ConcurrentHashMap<String,AudioCacheMap>();
		}
		if(caches != null) {
			if(cache != null) {
				caches.put(filename,cache);
			}
			else {
				caches.remove(filename);
			}
		}
	} // putCache

	/**
	 * Returns null for a null or empty name or before anything has been registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
	} // getCache

	/**
	 * Always writes the current map, under whatever name is given.
	 */
	final void save(String filename) {
		startSaving(filename,cache);
	} // save

	/**
	 * When no map is registered under filename, a fresh empty map becomes current, is registered,
	 * and a disk load starts; the matching LOADED broadcast later calls openCache again. When a
	 * map exists, it gets this service's listeners and, if merge is set, receives the previous map
	 * through merge before becoming current.
	 */
	final void openCache(String filename, boolean merge) {
		AudioCacheMap filecache = getCache(filename);
		if(filecache == null) {
			cache = new AudioCacheMap(defaultCacheSize(),deleteListener);
			cache.statusListener = broadcastListener;
			putCache(filename,cache);
			startLoading(filename);
		}
		else {
			filecache.deleteListener = deleteListener;
			filecache.statusListener = broadcastListener;
			if(merge && cache != null && filecache != cache) {
				filecache.merge(cache);
			}
			cache = filecache;
		}
		// Set in both branches, after the map switch, so download stamps the new name from now on.
		currentFilename = filename;
	} // openCache

	@Override public IBinder onBind(Intent i) {
		return new LocalBinder<>(this);
	} // onBind

	/**
	 * Returning true makes the system call onRebind for later binds instead of onBind.
	 */
	@Override public boolean onUnbind(Intent intent) {
		return true;
	} // onUnbind

	// Broadcasts ALREADY_IN_CACHE, or starts the download which reports through the downloader broadcasts
	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Returns true when already pending, when a download starts, or when the file is already
		// cached. It returns false for a null map or an empty URL, and when connectivity is
		// unavailable for a needed download.
		if(isPending(url)) {
			return true; // already being done, true to indicate queued status
		}
		if(cache != null && url != null && url.length() > 0) {
			// Downloads when overwriting is requested, the URL is not marked cached, or the
			// recorded file no longer exists on disk.
			if(overwrite || !cache.isCached(url) || !(new File(cache.getFilePath(url))).exists()) { // only download files that dont exist
				if(ConnectivityUtil.isAvailable()) {
					// Only a download that starts is counted, as only its result is counted off.
					showForeground(getNotificationBuilder().setContentText("").build());
					cache.setStatus(url, CacheItem.Status.QUEUED);
					String cachepath = cache.getDirectory();
					File file = new File(cachepath);
					// The result of mkdirs is ignored; an existing directory is fine.
					file.mkdirs();
					cachepath = cache.newFilePath(url); // determine new file path
					// A new path is assigned before the intent is built, so TO_PATH reads it back.
					cache.setFilePath(url, cachepath); // update the cache URL->filepath

					// Start download of given url
					Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
					i.putExtra("did.chicapps.justinbieber.extra.FROM_URI", url);
					i.putExtra("did.chicapps.justinbieber.extra.TO_PATH", cache.getFilePath(url));
					i.putExtra("did.chicapps.justinbieber.extra.ACCEPT_HEADER", "audio/*"); // only accept audio files
					i.putExtra("did.chicapps.justinbieber.extra.AUTOPLAY",autoplay);
					i.putExtra("did.chicapps.justinbieber.extra.AUDIO_CACHE_FILENAME", currentFilename); // include filename to allow updating a cached copy of an event
					i.putExtra("did.chicapps.justinbieber.extra.TIMESTAMP", System.currentTimeMillis());
					if(autoplayIntent != null) {
						i.putExtra("did.chicapps.justinbieber.extra.AUTOPLAY_INTENT",autoplayIntent);
					}
					// overwrite only decides here whether to download; the downloader is always
					// sent false.
					i.putExtra("did.chicapps.justinbieber.extra.OVERWRITE",false);

					/* Create a list of unacceptable mime types - this will prevent
						 *  downloading invalid URLs
						 */
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					i.putStringArrayListExtra("did.chicapps.justinbieber.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

					startService(i);
					// Marked pending right after the start, so a repeat call for the same URL
					// returns early.
					addPending(url);
					return true;
				}
			}
			else {
				// No need to download
				String filepath = cache.getFilePath(url);
				// Already-cached files are not counted and show no notification; they only report
				// READY and ALREADY_IN_CACHE.
				cache.setStatus(url, CacheItem.Status.READY);
				broadcastAlreadyInCache(url, filepath);
				return true;
			}
		}
		return false;
	} // download

	// Broadcasts DELETED or ERROR on its own
	public final boolean deleteCachedFile(final String filename) {
		// Returns false with no change when there is no map, the key is empty, or connectivity is
		// unavailable; otherwise the return value only says whether the key was marked cached.
		if(cache == null || filename == null || filename.length() <= 0 || !ConnectivityUtil.isAvailable()) {
			return false;
		}
		if(cache.isCached(filename)) {
			String path = cache.getFilePath(filename);
			if(path != null && path.length() > 0) {
				if((new File(path)).exists()) {
					(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onComplete(boolean success) {
							if(success) {
								// The callback reads the cache field when deletion completes, so
								// it updates whichever map is current at that moment.
								cache.setCached(filename, false);
								cache.setStatus(filename, CacheItem.Status.READY);
								broadcastDeleted(filename, path);
							} else {
								broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
							}
						}
					})).execute(path);
				}
				else {
					// A file already missing is marked uncached quietly, with no DELETED
					// broadcast.
					cache.setCached(filename, false);
					cache.setStatus(filename, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	} // deleteCachedFile


	/**
	 * These thin delegates act on whichever map is current; once onDestroy has cleared it they do
	 * nothing or return empty defaults.
	 */
	public final void setItemStatusAt(String url, int pos, CacheItem.Status status) {
		if(cache != null) {
			cache.setItemStatusAt(url,pos,status);
		}
	} // setItemStatusAt

	public final void setItemSize(String url, int size) {
		if(cache != null) {
			cache.setItemSize(url,size);
		}
	} // setItemSize

	public final void setCached(String url, boolean cached) {
		if(cache != null) {
			cache.setCached(url,cached);
		}
	} // setCached

	public final String getFilePath(String url) {
		return cache != null ? cache.getFilePath(url) : "";
	} // getFilePath

	public final String getFileName(String url) {
		return cache != null ? cache.getFileName(url) : "";
	} // getFileName

	public final boolean isCached(String url) {
		return cache != null ? cache.isCached(url) : false;
	} // isCached

	public final boolean hasItem(String url) {
		return cache != null ? cache.hasItem(url) : false;
	} // hasItem

	/**
	 * Returns CacheItem.empty() instead of null when no map is open.
	 */
	public final CacheItem getItem(String url) {
		return cache != null ? cache.getItem(url) : CacheItem.empty();
	} // getItem

	/**
	 * Queues a plain download, with no overwrite and no autoplay.
	 */
	public final boolean queueDownload(String url) {
		return download(url, false, false, null);
	} // queueDownload

	public final String getCachePath() {
		return cache != null ? cache.getDirectory() : "";
	} // getCachePath

	public final void setItemStatus(String url, CacheItem.Status status) {
		if(cache != null) {
			cache.setStatus(url, status);
		}
	} // setItemStatus

	// Handles results of saving downloads into cache files
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		/**
		 * Handles results for downloads forwarded from FileDownloaderReceiver. A URL still pending
		 * here was not counted off there, for example because the open cache file changed during
		 * the download, so the updater's result finishes its count.
		 */
		@Override public void onReceive(Context context, Intent i) {
			String action = i.getAction();

			if("did.chicapps.justinbieber.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String url = i.getStringExtra("did.chicapps.justinbieber.extra.KEY");
				if(url != null && url.length() > 0) {
					String filepath = i.getStringExtra("did.chicapps.justinbieber.extra.PATH");

					// Fires the autoplay intent when the updater broadcast carries it; a cancelled
					// PendingIntent is ignored.
					if(i.getBooleanExtra("did.chicapps.justinbieber.extra.AUTOPLAY",false)) {
						PendingIntent pi = i.getParcelableExtra("did.chicapps.justinbieber.extra.AUTOPLAY_INTENT");
						if(pi != null) {
							try {
								pi.send();
							} catch(PendingIntent.CanceledException e) {
							}
						}
					}

					if(isPending(url)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(url);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(url, filepath);
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							// Save cache now that all downloads have finished
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						// A URL that was not pending is still reported as downloaded, without
						// touching the counter.
						broadcastDownloaded(url, filepath);
					}
				}
			}
			else if("did.chicapps.justinbieber.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String url = i.getStringExtra("did.chicapps.justinbieber.extra.KEY");
				// A cancel or error only adjusts the pending set and counter; nothing is
				// broadcast.
				if(url != null && url.length() > 0 && isPending(url)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(url);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						// Save cache now that all downloads have finished
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if("did.chicapps.justinbieber.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String url = i.getStringExtra("did.chicapps.justinbieber.extra.KEY");
				if(url != null && url.length() > 0 && isPending(url)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(url);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						// Save cache now that all downloads have finished
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	} // AudioCacheUpdaterReceiver

}
