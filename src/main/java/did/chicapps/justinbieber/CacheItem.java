/*
 * A plain mutable record that AudioCacheMap keeps per url and turns into JSON.
 */
package did.chicapps.justinbieber;

/**
 * One cached url: where its file is, whether it is cached, and its status.
 */
public class CacheItem {

	public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

	public String path = "";
	public boolean cached;
	public Status status = Status.READY;
	public int position = -1; // the list position last given with setItemStatusAt
	public int size; // as given with setItemSize

	/**
	 * Returns a new object on every call, so changing it affects nothing else.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	} // empty
}
