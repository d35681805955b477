/*
 * An immutable playlist value with two helpers: FileHandler moves its JSON form to and from a
 * private app file, and Builder assembles one from parallel string arrays. A loaded FileHandler
 * feeds the public constructor, and a Playlist feeds FileHandler's saving constructor, so the JSON
 * keys written and read must match. Both helpers carry a volatile state that another thread may
 * set to CANCELLED; their loops check it between steps and stop early.
 */
package did.chicapps.justinbieber;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. Its file, written by FileHandler, is one JSON object that also holds
 * the time of saving.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final String description;
    public final int selection;
    public final int position;
    public final int options;
    public final List<Track> tracks;

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Makes the playlist that the handler loaded.
     */
    public Playlist(FileHandler loaded, Context context) {
        // Expects a handler whose load has finished. Missing keys give empty strings and zeros,
        // and a missing tracks array gives an empty list.
        JSONObject json = loaded.json;
        id = json.optString("id");
        name = json.optString("name");
        description = json.optString("description");
        selection = json.optInt("selection");
        position = json.optInt("position");
        options = json.optInt("options");
        List<Track> list = new ArrayList<Track>();
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; (array != null) && (i < array.length()); i++) {
            JSONObject t = array.optJSONObject(i);
            list.add(new Track(t.optString("file"), t.optString("title"),
                t.optString("description"), t.optString("type")));
        }
        // The unmodifiable wrapper keeps the list from being changed through tracks.
        tracks = Collections.unmodifiableList(list);
    }

    private Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        description = builder.description;
        selection = builder.selection;
        position = builder.position;
        options = builder.options;
        // Copies the builder's list, so tracks added to the builder later do not reach this
        // playlist.
        tracks = Collections.unmodifiableList(new ArrayList<Track>(builder.tracks));
    }

    /**
     * Loads (constructor ()) or saves (constructor (Playlist)) a playlist file in the app's files.
     * state may be set to CANCELLED from another thread while it works.
     */
    public static class FileHandler {
        public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        public volatile State state = State.PENDING;
        public long timestampMillis;
        /**
         * Set by the saving constructor or by load; save writes it after adding the timestamp to
         * it.
         */
        private JSONObject json;

        public FileHandler() {
        }

        public FileHandler(Playlist playlist) {
            try {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                        .put("description", track.description).put("type", track.type));
                }
                json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("description", playlist.description).put("selection", playlist.selection)
                    .put("position", playlist.position).put("options", playlist.options)
                    .put("tracks", array);
            } catch (JSONException exception) {
                throw new IllegalStateException(exception); // only thrown for numbers that are not valid
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Moves PENDING to RUNNING and returns true only while running, so after DONE, FAILED or
         * CANCELLED a further load or save does nothing.
         */
        private boolean run() {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            return state == State.RUNNING;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for a broken one. Returns
         * early, with state CANCELLED, when cancelled.
         */
        public void load(Context context, String name) throws IOException {
            if (!run()) {
                return;
            }
            InputStream in = context.openFileInput(name);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel flag is checked between reads of at most 8192 bytes; a 20000-byte
                // file, for example, takes at least three reads.
                for (int n; ((n = in.read(buffer)) > 0) && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    // The state is left CANCELLED, and json and timestampMillis keep their earlier
                    // values.
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without timestampMillis fails here with a JSONException and so ends
                // FAILED.
                timestampMillis = json.getLong("timestampMillis");
                state = State.DONE;
            } catch (JSONException exception) {
                state = State.FAILED;
                throw new IOException("Broken playlist file " + name, exception);
            } finally {
                in.close();
            }
        }

        /**
         * Writes the playlist with the time of saving.
         */
        public void save(Context context, String name) throws IOException {
            if (!run()) {
                return;
            }
            // openFileOutput in MODE_PRIVATE replaces any earlier content of the file.
            OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                timestampMillis = System.currentTimeMillis();
                // The timestamp is put into json itself, so it stays there after saving.
                json.put("timestampMillis", timestampMillis);
                out.write(json.toString().getBytes("UTF-8"));
                state = State.DONE;
            } catch (JSONException exception) {
                state = State.FAILED;
                throw new IOException(exception);
            } finally {
                out.close();
            }
        }
    }

    /**
     * Builds a playlist from string arrays of tracks. cancel() may be called from another thread
     * while it works; build() then returns null.
     */
    public static class Builder {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public volatile State state = State.PENDING;
        public String description = "";
        public int selection;
        public int position;
        public int options;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<Track>();

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            // Only the state changes; addTracks and build see it at their next check.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Adds one track for each index of files.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Index i reads every array, so titles, descriptions and trackTypes must be at least
            // as long as files. A cancel stops the loop before the next track.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Returns this for chaining; later calls append to the same list.
            return this;
        }

        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // build also works straight from PENDING, giving a playlist with no tracks.
            state = State.DONE;
            return new Playlist(this);
        }
    }
}
