/*
 * Wraps one File.delete in an AsyncTask and hands its boolean result to the callback.
 */
package did.chicapps.justinbieber;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute(path) off the main thread, and reports the result
 * on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override protected Boolean doInBackground(String... paths) {
		// Only the first path is used; delete returns false for a missing file or for a folder
		// that still has contents.
		return new File(paths[0]).delete();
	} // doInBackground

	@Override protected void onPostExecute(Boolean success) {
		callback.onComplete(success);
	} // onPostExecute
}
