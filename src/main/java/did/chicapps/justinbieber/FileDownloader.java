/*
 * Downloads one url per intent on an IntentService worker thread, streaming it to a file and
 * announcing each stage by local broadcast: DOWNLOADING, PROGRESS after each buffer, then one of
 * DOWNLOADED, CANCELLED or ERROR. Any IOException, including a non-2xx status or a refused content
 * type, deletes the target file. onDestroy sets the volatile cancelled flag, which the copy loop
 * checks between buffers.
 */
package did.chicapps.justinbieber;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH and reports through FileDownloader broadcasts, each carrying
 * FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME back.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA = "did.chicapps.justinbieber.extra.";
	private volatile boolean cancelled; // set when the service is stopped mid-download

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override protected void onHandleIntent(Intent i) {
		File file = new File(i.getStringExtra(EXTRA + "TO_PATH"));
		ArrayList<String> unacceptableMimeTypes = i.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		HttpURLConnection connection = null;
		try {
			// Sent before connecting, so receivers learn of the attempt even if the connection
			// fails.
			send(result(i, "DOWNLOADING"));
			connection = (HttpURLConnection)new URL(i.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			String accept = i.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// getResponseCode performs the request; a 404, for example, becomes an IOException and
			// therefore an ERROR broadcast.
			if(code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			// Parameters after the ';' are dropped before comparing, so text/html; charset=utf-8
			// is matched as text/html.
			if(type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
				throw new IOException("Unacceptable content type " + type);
			}
			// getContentLength returns -1 when the server sends no length, and that -1 goes out as
			// TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				// After a stop, the loop ends at its next check and drops the buffer it just read.
				for(int n; (n = in.read(buffer)) > 0 && !cancelled; ) {
					out.write(buffer, 0, n);
					progressBytes += n;
					send(result(i, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", progressBytes).putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
				}
			} finally {
				out.close();
				in.close();
			}
			if(cancelled) {
				file.delete();
				send(result(i, "CANCELLED"));
				return;
			}
			// The AUTOPLAY flag, defaulting to false, and the optional AUTOPLAY_INTENT ride only
			// on DOWNLOADED.
			Intent downloaded = result(i, "DOWNLOADED").putExtra(EXTRA + "AUTOPLAY", i.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			if(i.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
				downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", i.<PendingIntent>getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
			}
			send(downloaded);
		} catch(IOException e) {
			file.delete(); // no partial file is left
			send(result(i, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	} // onHandleIntent

	private Intent result(Intent i, String name) {
		Intent r = new Intent("did.chicapps.justinbieber.FileDownloader.broadcast." + name);
		r.addCategory(Intent.CATEGORY_DEFAULT);
		r.putExtra(EXTRA + "FROM_URI", i.getStringExtra(EXTRA + "FROM_URI"));
		r.putExtra(EXTRA + "TO_PATH", i.getStringExtra(EXTRA + "TO_PATH"));
		r.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", i.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return r;
	} // result

	private void send(Intent i) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	} // send

	@Override public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	} // onDestroy
}
