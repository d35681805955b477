/*
 * AudioCacheMap.setStatus calls it after releasing the map's lock.
 */
package did.chicapps.justinbieber;

/**
 * Told of every status change of a cached item, with the item's url.
 */
public interface StatusListener {
	void onStatusChanged(String url, CacheItem.Status status);
}
