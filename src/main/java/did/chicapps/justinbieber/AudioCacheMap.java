/*
 * Keeps per-url cache records in an access-ordered LinkedHashMap whose removeEldestEntry hook
 * evicts past a fixed capacity, deleting the evicted item's file and telling the DeleteListener.
 * Setters create a record on first use through item(), while getters hand back an empty CacheItem
 * for an unknown url without adding one. The map's own lock guards all access to items, and
 * StatusListener calls happen after that lock is released. toJson and putAll convert to and from
 * the JSON form that write and read keep in the app's private files.
 */
package did.chicapps.justinbieber;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The url -> CacheItem map of one cache file. It holds at most maxItems items: past that the least
 * recently used item is dropped and its file deleted. Its file holds the items as one JSON object,
 * least recently used first.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String url, String path, boolean removed);
	}

	/**
	 * Its capacity is 0, so anything put into it is evicted at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteListener deleteListener;
	public StatusListener statusListener;
	private final LinkedHashMap<String,CacheItem> items;

	public AudioCacheMap(final int maxItems, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The third argument true makes iteration follow access order: get and put move an entry
		// to the end, so the first entry is always the least recently used. containsKey does not
		// count as an access.
		items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true) {
			@Override protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest) {
				// Runs after each put. With maxItems 2, for example, a third distinct url makes
				// size 3 and evicts the first entry.
				if(size() <= maxItems) {
					return false;
				}
				String path = eldest.getValue().path;
				// A record that never got a path keeps CacheItem's default path and has no file.
				// For such a record, or for a file that is already gone, the listener is not
				// called.
				if(path.length() > 0 && new File(path).exists()) {
					boolean removed = new File(path).delete();
					DeleteListener listener = AudioCacheMap.this.deleteListener;
					if(listener != null) {
						listener.onDeleted(eldest.getKey(), path, removed);
					}
				}
				// The entry is evicted even when the delete failed; removed tells the listener
				// which of the two happened.
				return true;
			}
		};
	}

	// The item of url, added when missing
	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if(item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	} // item

	public synchronized boolean hasItem(String url) {
		return items.containsKey(url);
	} // hasItem

	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		// An unknown url is not added, so hasItem stays false after a lookup, and changes to the
		// returned empty item are lost.
		return item != null ? item : CacheItem.empty();
	} // getItem

	public synchronized boolean isCached(String url) {
		return getItem(url).cached;
	} // isCached

	public synchronized void setCached(String url, boolean cached) {
		item(url).cached = cached;
	} // setCached

	public void setStatus(String url, CacheItem.Status status) {
		synchronized(this) {
			item(url).status = status;
		}
		// The listener is read once into a local and called outside the lock, so a slow or
		// re-entrant listener does not hold up other callers of the map.
		StatusListener listener = statusListener;
		if(listener != null) {
			listener.onStatusChanged(url, status);
		}
	} // setStatus

	public void setItemStatusAt(String url, int pos, CacheItem.Status status) {
		synchronized(this) {
			item(url).position = pos;
		}
		setStatus(url, status);
	} // setItemStatusAt

	public synchronized void setItemSize(String url, int size) {
		item(url).size = size;
	} // setItemSize

	public synchronized String getFilePath(String url) {
		return getItem(url).path;
	} // getFilePath

	public synchronized void setFilePath(String url, String path) {
		item(url).path = path;
	} // setFilePath

	// A new file in the cache folder, keeping the url's extension
	public String newFilePath(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		return new File(getDirectory(), UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "")).getPath();
	} // newFilePath

	public String getFileName(String url) {
		return new File(getFilePath(url)).getName();
	} // getFileName

	// java.io.tmpdir is the app's cache folder on Android
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	} // getDirectory

	// Takes in the other map's items; for a url in both, the other's item wins
	public void merge(AudioCacheMap other) {
		// other's JSON is taken under other's lock before this lock is taken, so a merge never
		// holds both locks at once.
		JSONObject json = other.toJson();
		synchronized(this) {
			putAll(json);
		}
	} // merge

	public synchronized JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			for(Map.Entry<String,CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				json.put(e.getKey(), new JSONObject().put("path", item.path).put("cached", item.cached)
						.put("status", item.status.name()).put("position", item.position).put("size", item.size));
			}
		} catch(JSONException e) {
			throw new IllegalStateException(e); // only thrown for names or numbers that are not valid
		}
		return json;
	} // toJson

	private void putAll(JSONObject json) {
		for(Iterator<String> urls = json.keys(); urls.hasNext(); ) {
			String url = urls.next();
			JSONObject o = json.optJSONObject(url);
			CacheItem item = new CacheItem();
			// Missing fields fall back to CacheItem's defaults. An unknown status name makes
			// valueOf throw IllegalArgumentException, which read turns into an IOException.
			item.path = o.optString("path");
			item.cached = o.optBoolean("cached");
			item.status = CacheItem.Status.valueOf(o.optString("status", item.status.name()));
			item.position = o.optInt("position", item.position);
			item.size = o.optInt("size");
			// Each put goes through removeEldestEntry, so reading more items than the capacity
			// evicts the earliest ones and deletes their files.
			items.put(url, item);
		}
	} // putAll

	public synchronized void write(Context context, String filename) throws IOException {
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(toJson().toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	} // write

	// Throws FileNotFoundException when there is no such file, IOException when it can't be read
	public static AudioCacheMap read(Context context, String filename) throws IOException {
		// A missing file makes openFileInput throw FileNotFoundException here, before the try, so
		// it reaches the caller unwrapped.
		InputStream in = context.openFileInput(filename);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			for(int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			map.putAll(new JSONObject(bytes.toString("UTF-8")));
			return map;
		} catch(JSONException | RuntimeException e) {
			throw new IOException("Unreadable cache file " + filename, e);
		} finally {
			in.close();
		}
	} // read
}
