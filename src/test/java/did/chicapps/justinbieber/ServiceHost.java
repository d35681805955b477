package did.chicapps.justinbieber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The part of Android's host that Robolectric leaves out, used by the start and the tests: it
 * delivers each intent that the app's code starts to its declared service, one live instance per
 * service class, runs the main looper and waits for the services' workers until nothing is left,
 * destroying a service that stopped itself or was stopped. Every local broadcast of the app is
 * kept (and printed).
 */
class ServiceHost {
    /**
     * The first entry of each row is the sender; the rest are action suffixes, joined as
     * did.chicapps.justinbieber.<sender>.broadcast.<suffix>, for example
     * did.chicapps.justinbieber.FileDownloader.broadcast.PROGRESS.
     */
    private static final String[][] BROADCASTS = {
        {"AudioCache", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
            "SAVED", "LOADED", "CANCELLED", "ERROR"},
        {"FileDownloader", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"},
        {"AudioCacheSaver", "SAVED", "CANCELLED", "ERROR"},
        {"AudioCacheLoader", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"},
        {"AudioCacheUpdater", "SAVED", "CANCELLED", "ERROR"},
        {"Audioplayer_1595597475_00b5199bce.PlaylistManager", "PLAYLIST_LOADED",
            "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Keyed by the class's name, the same string that a started or stopped intent's component
     * carries, so both lookups reach the same controller.
     */
    private final Map<String, ServiceController<? extends Service>> services =
        new HashMap<String, ServiceController<? extends Service>>();
    /**
     * One counter for all services, so each delivered start gets a new id, starting at 1.
     */
    private int startId;

    ServiceHost(final boolean print) {
        // A new host is a new process: its LocalBroadcastManager starts with no receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // An AsyncTask's work runs where it is executed; its result still comes on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String[] sender : BROADCASTS) {
            for (int i = 1; i < sender.length; i++) {
                filter.addAction("did.chicapps.justinbieber." + sender[0] + ".broadcast." + sender[i]);
            }
        }
        // The receiver is never removed; it lives as long as this host's broadcast manager
        // instance does.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) {
                    System.out.println(intent.getAction() + " " + intent.getExtras());
                }
            }
        }, filter);
    }

    /** The live instance of a service, made (onCreate) if there is none. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            // create runs onCreate once; later starts of the same class reuse this instance until
            // it is destroyed.
            controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
            services.put(cls.getName(), controller);
        }
        // The entry for this name was built from cls, so the stored instance is of that class.
        return (T) controller.get();
    }

    IBinder bind(Class<? extends Service> cls) {
        // Calls onBind on the live instance directly, with no connection or callback in between.
        return service(cls).onBind(new Intent(app, cls));
    }

    /** Delivers what the app has started, and what that starts, until all is done. */
    void run() throws ClassNotFoundException, InterruptedException {
        Looper main = Looper.getMainLooper();
        // One pass can start new work, such as a broadcast that starts a service or a service that
        // stops itself, so passes repeat until none is left.
        do {
            shadowOf(main).idle();
            // Drains every start queued so far, in the order they were made.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> cls = Class.forName(
                    intent.getComponent().getClassName()).asSubclass(Service.class);
                // Flags are 0, as for a first, non-redelivered start.
                service(cls).onStartCommand(intent, 0, ++startId);
            }
            // No timeout: the wait ends only when every worker looper is idle or its thread has
            // ended, polling every 5 ms.
            for (boolean busy = true; busy; Thread.sleep(5)) { // waits for the workers
                busy = false;
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    // The main looper is left out because it is idled at the top of each pass; a
                    // looper whose thread has died cannot run work and is not waited for.
                    busy |= (looper != main) && looper.getThread().isAlive()
                        && !shadowOf(looper).isIdle();
                }
            }
            // Iterates over a copy because matching entries are removed from the map inside the
            // loop.
            for (ServiceController<? extends Service> controller :
                    new ArrayList<ServiceController<? extends Service>>(services.values())) {
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    services.values().remove(controller);
                    controller.destroy();
                }
            }
            // Handles stopService calls: a stop for a class with no live instance is ignored.
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> controller =
                    services.remove(intent.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
            }
        } while (!shadowOf(main).isIdle() || (shadowOf(app).peekNextStartedService() != null));
    }

    /** The broadcasts kept with this action, oldest first. */
    List<Intent> received(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : broadcasts) {
            // Matching by suffix lets callers pass just the tail, so ERROR matches the ERROR
            // broadcast of every sender.
            if (intent.getAction().endsWith(action)) {
                found.add(intent);
            }
        }
        return found;
    }
}
