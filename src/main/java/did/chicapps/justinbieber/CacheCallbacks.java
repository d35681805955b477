/*
 * Declares what a bound client may call: start or queue a download, delete a cached file, and read
 * or set a url's cache record, its path and file name, and the cache folder.
 */
package did.chicapps.justinbieber;

import android.app.PendingIntent;

/**
 * The cache calls that AudioCacheService offers its bound clients.
 */
public interface CacheCallbacks {
	boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	boolean queueDownload(String url);
	boolean deleteCachedFile(String url);
	boolean isCached(String url);
	boolean hasItem(String url);
	CacheItem getItem(String url);
	String getFilePath(String url);
	String getFileName(String url);
	String getCachePath();
	void setCached(String url, boolean cached);
	void setItemStatus(String url, CacheItem.Status status);
	void setItemStatusAt(String url, int pos, CacheItem.Status status);
	void setItemSize(String url, int size);
}
