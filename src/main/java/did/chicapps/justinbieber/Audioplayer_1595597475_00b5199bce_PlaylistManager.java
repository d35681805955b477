/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * one intent at a time, and reports outcomes through local broadcasts. Each step records a
 * LoadStatus both in a volatile field and in private shared preferences, so static helpers such as
 * readStatus and isLoadingOrExpanding can report progress without an instance. The loaded playlist
 * is kept in a static field. EXPAND reads that field and replaces it with a copy that has tracks
 * added from string-array resources, and SAVE writes it out through a Playlist.FileHandler. Cancel
 * requests are acted on in onStartCommand on the main thread, where they set the flags the worker
 * checks.
 */
package did.chicapps.justinbieber;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595597475_00b5199bce_PlaylistManager extends IntentService {
    private static final String PACKAGE_STEM = "did.chicapps.justinbieber";
    private static final String MY_PACKAGE_STEM = PACKAGE_STEM+".Audioplayer_1595597475_00b5199bce";
    /**
     * PREFIX names the shared-preferences file that holds the status. With the trailing dot added
     * by getPrefix, it is also the stem of every action and broadcast name.
     */
    private static final String PREFIX = MY_PACKAGE_STEM+".PlaylistManager";
    public static final String getPrefix() { return PREFIX+"."; }
    /**
     * Extra keys are built from a shorter stem that lacks the Audioplayer segment, so they never
     * share a stem with the action and broadcast names.
     */
    private static final String EXTRA_STEM = PACKAGE_STEM+".PlaylistManager.";
    private static final String ACTION_STEM = getPrefix();
    /**
     * An action that loads a playlist file. Takes a FILENAME extra and an
     * optional MAX_AGE_MILLISECS extra.
     */
    public static final String ACTION_LOAD = ACTION_STEM+"action.LOAD";
    /**
     * An action that expands the loaded playlist from string-array resources.
     * Takes FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and
     * TRACK_TYPES_RES_ID extras, and optional FILENAME and
     * SAVE_AFTER_EXPANDING extras.
     */
    public static final String ACTION_EXPAND = ACTION_STEM+"action.EXPAND";
    /**
     * An action that can be used to save a playlist file.
     */
    public static final String ACTION_SAVE = ACTION_STEM+"action.SAVE";
    /**
     * An action that cancels background thread if running.
     */
    public static final String ACTION_CANCEL = ACTION_STEM+"action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_STEM+"extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_STEM+"extra.MAX_AGE_MILLISECS";
    /**
     * Carries LoadStatus.name() in the NOT_LOADED and ERROR broadcasts, so receivers can tell, for
     * example, STALE from NOT_FOUND.
     */
    public static final String EXTRA_STATUS = EXTRA_STEM+"extra.STATUS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_STEM+"extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_STEM+"extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_STEM+"extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_STEM+"extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_STEM+"extra.SAVE_AFTER_EXPANDING";
    /**
     * Set on LOADED when a playlist is held, on EXPANDED, and on ERROR broadcasts that come from
     * an expand.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_STEM+"extra.PLAYLIST_ID";

    private static final String BROADCAST_STEM = getPrefix()+"broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_STEM+".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_STEM+".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_STEM+".PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_STEM+".PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_STEM+".ERROR";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Holds the FileHandler of the latest load or save. onStartCommand and onDestroy may set its
     * state to CANCELLED from the main thread, and loadPlaylist checks isCancelled after load
     * returns.
     */
    private volatile Playlist.FileHandler loader;
    private volatile Playlist.Builder expander;
    /**
     * Set only by a CANCEL intent. onHandleIntent checks it after a load and before an expand.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance; IntentService stops the instance once its
     * queue is empty.
     */
    private static Playlist loadedPlaylist;

    /**
     * Returns UNKNOWN when nothing has been stored yet under the "STATUS" key.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFIX,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = LoadStatus.valueOf(prefs.getString("STATUS",
                LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context,
            Audioplayer_1595597475_00b5199bce_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);

        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);

        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    /**
     * IntentService uses this string as the name of its worker thread.
     */
    public Audioplayer_1595597475_00b5199bce_PlaylistManager() {
        super("Audioplayer_1595597475_00b5199bce_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a load in progress is cancelled. While status is SAVING, the loader's state is left
        // as it is.
        if ((status != LoadStatus.SAVING) && (loader != null)) {
            if ((loader.state == Playlist.FileHandler.State.PENDING) ||
                    (loader.state == Playlist.FileHandler.State.RUNNING)) {
                loader.state = Playlist.FileHandler.State.CANCELLED;
            }
        }
        if ((expander != null) &&
                ((expander.state == Playlist.Builder.State.PENDING) ||
                 (expander.state == Playlist.Builder.State.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips loading and broadcasts ERROR with status
                // ERROR_LOADING.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested only after the blocking load returns. An expander
                    // left over from an earlier EXPAND in this instance also counts if it was
                    // cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        setLoadedPlaylist(playlist);
                        broadcastPlaylistLoaded(filename);
                    } else {
                        // Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, and it is sent in EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = getLoadedPlaylist();
                // EXPAND needs an earlier successful LOAD. Without one it reports ERROR_EXPANDING
                // and stops.
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                    0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                    0);
                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces false. A null filename still reads the flag, and
                // savePlaylist then reports ERROR_SAVING: with the flag true and no FILENAME
                // extra, listeners get EXPANDED followed by ERROR.
                final boolean saveAfterExpanding = (("".equals(filenameToSave)) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The builder starts from the loaded playlist's id and name. Description,
                        // selection, position and options are copied over so the expanded playlist
                        // keeps them, and addTracks appends tracks from the four parallel resource
                        // arrays.
                        expander = new Playlist.Builder(playlist.id,
                            playlist.name);
                        if (expander != null) {
                            final String [] files = res.getStringArray(filesResId);
                            final String [] titles = res.getStringArray(titlesResId);
                            final String [] descriptions = res.getStringArray(
                                descriptionsResId);
                            final String[] trackTypeStrings =
                                res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.selection = playlist.selection;
                            expander.position = playlist.position;
                            expander.options = playlist.options;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                trackTypeStrings).build();
                        }
                    }
                }
                // A cancel seen during building takes precedence over any playlist that was built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService is handed the expanded playlist, and then the loaded playlist
                    // is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    setLoadedPlaylist(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // Saving runs after the EXPANDED broadcast, so listeners get EXPANDED first
                    // and then SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filenameToSave);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = getLoadedPlaylist();
                // Writes whatever is in the static field; with nothing loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null unless the file loads without being cancelled or failing and is fresh enough.
     * In every other case only the status records why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long currentTime;
        long age;
        Playlist playlist = null;

        loader = new Playlist.FileHandler();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not add to
                // the measured age.
                currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()
                        && loader.state != Playlist.FileHandler.State.FAILED) {
                    age = currentTime - loader.timestampMillis;
                    // With the default one day (86,400,000 ms), a file stamped two days earlier
                    // has age 172,800,000 and is STALE. A timestamp in the future gives a negative
                    // age and is also STALE, while a max age of 0 skips both tests.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // as the loaded playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.state == Playlist.FileHandler.State.FAILED) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exception) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the field that the broadcasts read and the persisted copy that the static helpers
     * read. Because commit writes synchronously, a readStatus made after any broadcast already
     * sees the new value.
     */
    private void setStatus(LoadStatus statusToSave) {
        status = statusToSave;
        saveStatus("STATUS", statusToSave);
    }

    static void setLoadedPlaylist(final Playlist playlistToBeSet) {
        loadedPlaylist = playlistToBeSet;
    }

    private void broadcastPlaylistLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Reads the playlist that onHandleIntent stored just before calling this.
        Playlist playlist = getLoadedPlaylist();
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        setLoadedPlaylist(expandedPlaylist);
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, LoadStatus statusToSave) {
        SharedPreferences prefs = getSharedPreferences(PREFIX,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusToSave.name());
                editor.commit();
            }
        }
    }

    /**
     * Replaces loader with a FileHandler wrapping the playlist, so a later CANCEL marks this
     * saver, while onDestroy leaves it alone because status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        loader = new Playlist.FileHandler(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /* Allows client to cancel */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the queue, so a cancel takes effect
        // while the worker is busy. The intent is still passed to super, and onHandleIntent does
        // nothing with it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.FileHandler.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
