package com.music.tonykakkarsongs;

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

//
// AudioCacheService is an Android Service that manages an in-memory cache of audio URIs and the
//  downloaded files of the cache. Most interaction with the cache is through this service.
//
// The service provides
//  1. The cache broadcast receivers.
//  2. The service API for interacting with the cache.
//
public class AudioCacheService extends Service implements AudioCacheApi {

    /////////////
    // Members //
    /////////////

    private static Map<String,AudioCacheMap> sCacheMap; // thread safe map of all registered caches

    /**
     * Receives file deletion results from the cache
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        // Invoked by the cache map after a file deletion. The result is only broadcast, and the
        // map is not changed here.
        @Override
        public void onDeleted(String from, String toPath, boolean deleted) {

            // these broadcasts are just for notifications
            if (deleted)
                broadcastDeleted(from, toPath);
            else
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Built at field initialization with deleteCallback, which is declared above and so is already
     * set. onCreate attaches the status listener.
     */
    AudioCacheMap cache = new AudioCacheMap(getCacheSize(), deleteCallback); // current cache
    String currentFilename = "";                        // filename of current cache
    LocalBroadcastManager broadcaster;                  // local broadcast sender
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder; // single notification builder
    /**
     * null means no pending downloads.
     */
    private Set<String> pendingDownloads;               // URIs of downloads not finished yet
    /**
     * Raised by showForegroundNotification and lowered by end broadcasts. It is kept at 0 or
     * above.
     */
    private int activeDownloads;                        // number of active downloads
    private AudioCacheSaverReceiver saverReceiver;      // AudioCacheSaver broadcast receiver
    private String savingFilename;                      // name of file currently saving
    private AudioCacheLoaderReceiver loaderReceiver;    // AudioCacheLoader broadcast receiver
    private String loadingFilename;                     // name of file currently loading
    private String queuedFilename = "";                 // file to load after current save
    private FileDownloaderReceiver downloaderReceiver;  // FileDownloader broadcast receiver
    private AudioCacheUpdaterReceiver updaterReceiver;  // AudioCacheUpdater broadcast receiver
    /**
     * Both times are System.currentTimeMillis values compared by hasUnsavedChanges and start at 0.
     */
    private long lastChangeTime;                        // last time cache modified
    private long lastSavedTime;                         // last time cache saved
    private AudioCacheApi.StatusListener listener;      // listening object for status changes

    //////////////////////////
    // Broadcast receivers //
    //////////////////////////


    /**
     * Receives the loaded broadcast from the loader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.music.tonykakkarsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // get the filename
                String filename = intent.getStringExtra("com.music.tonykakkarsongs.extra.FILENAME");
                // A broadcast without a filename cannot be matched to any cache and is dropped.
                if (filename == null || filename.length() == 0)
                    return; // ignore broadcast

                // check if merge and delete specified
                if (intent.getBooleanExtra("com.music.tonykakkarsongs.extra.MERGE_AND_DELETE", false)) {

                    // switch to new map if needed
                    boolean switched = false;
                    AudioCacheMap map = null;
                    // The switch happens only when the loaded file differs from the current one
                    // and is registered. Otherwise nothing changes and nothing is broadcast.
                    if (filename.length() > 0 && !filename.equals(currentFilename) && (map = getCacheMap(filename)) != null) {

                        // The loaded map may carry callbacks from another service instance.
                        // Rebinding them makes status changes and deletions report to this
                        // service.
                        map.deleteCallback = deleteCallback; // need new delete callback
                        map.statusListener = statusListener; // need new status listener
                        // Merging a map into itself is skipped when the loaded name already maps
                        // to the current instance.
                        if (map != cache && cache != null) // prevent merging with itself
                            map.merge(cache);
                        cache = map; // use new map
                        // The loaded map now holds the merged entries but stays under the current
                        // filename. The loaded file's own registration is removed below, so only
                        // one name refers to this map.
                        registerCache(currentFilename, cache); // register for future lookup
                        // delete file from disk
                        File f = getFileStreamPath(filename);
                        final String path = f.getAbsolutePath();
                        if (f.exists())
                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    // nothing to do once the merged file is deleted
                                }
                            }).execute(path);
                        // After its contents are merged in and its file is deleted, the loaded
                        // file is flagged in preferences so isNotFound reports it from now on.
                        AudioCacheService.markNotFound(AudioCacheService.this, filename);
                        // remove file from the registered caches since we've merged it in
                        if (filename.length() > 0 && sCacheMap != null)
                            sCacheMap.remove(filename);
                        switched = true;
                    }

                    // notify of change
                    if (switched) {

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }

                // else check if replacing a single active map
                else if (filename.equals(currentFilename)) {

                    // tell map to switch to the new file and merge in any additions
                    // to the existing active map that occurred since start loading
                    // to prevent any lost changes as the new manager replaces the old
                    switchCache(filename, true);

                    // check if queued cache
                    if (filename.equals(queuedFilename)) queuedFilename = "";

                    // notify of change
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Cleared only after switchCache. If no map is registered under this name,
                    // switchCache calls startLoader, which skips a file equal to loadingFilename.
                    // So while this is still set, no second load of the same file starts.
                    loadingFilename = ""; // no longer a current task
                }
            }

            // check if cancel intent
            else if ("com.music.tonykakkarsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // get the filename
                String filename = intent.getStringExtra("com.music.tonykakkarsongs.extra.FILENAME");
                // Only a cancel for the file currently loading is reported; others are ignored.
                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);
                    loadingFilename = ""; // no longer a current task
                }
            }

            // check if file not found
            else if ("com.music.tonykakkarsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.music.tonykakkarsongs.extra.FILENAME");
                // A missing file during a merge is not an error. It is flagged so isNotFound
                // reports it later.
                if (intent.getBooleanExtra("com.music.tonykakkarsongs.extra.MERGE_AND_DELETE", false)) { // nothing to merge
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = ""; // no longer a current task
                }
            }

            // check if error intent
            else if ("com.music.tonykakkarsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // get the filename
                String filename = intent.getStringExtra("com.music.tonykakkarsongs.extra.FILENAME");
                // Errors from a merge load are not reported and leave loadingFilename unchanged.
                if (!intent.getBooleanExtra("com.music.tonykakkarsongs.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = ""; // no longer a current task
                }
            }
        }
    }

    /**
     * Receives the broadcasts from the updater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.music.tonykakkarsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String from = intent.getStringExtra("com.music.tonykakkarsongs.extra.KEY");
                if (from == null || from.length() == 0)
                    return; // ignore this broadcast

                // get saved file path
                String path = intent.getStringExtra("com.music.tonykakkarsongs.extra.PATH");

                // The autoplay intent fires before the pending check, so it runs even for saves
                // this service did not track.
                if (intent.getBooleanExtra("com.music.tonykakkarsongs.extra.AUTOPLAY", false)) {

                    PendingIntent autoplay = intent.getParcelableExtra("com.music.tonykakkarsongs.extra.AUTOPLAY_INTENT");
                    if (autoplay != null) {

                        try {
                            // A cancelled PendingIntent only means autoplay is skipped; the save
                            // is still handled.
                            autoplay.send();
                        } catch (PendingIntent.CanceledException e) {
                            // pass
                        }
                    }
                }

                // if there's an active task broadcast the result
                if (isPending(from)) {

                    // remove from pending downloads
                    if (pendingDownloads != null) {
                        // The set is dropped to null when emptied, which isPending treats as no
                        // pending downloads.
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // notify of downloaded item
                    broadcastDownloaded(from, path);

                    // check if no more active downloads
                    if (--activeDownloads <= 0) {

                        // reset count just in case then save cache and stop foreground notification
                        activeDownloads = 0;
                        // The count is clamped to 0 so a surplus end broadcast cannot leave it
                        // negative. Any unsaved change is saved once the last download ends.
                        saveIfChanged(); // make sure we're not losing anything in our cache
                        // true also removes the notification shown by showForegroundNotification.
                        stopForeground(true);
                    }
                }

                // otherwise just broadcast downloaded
                else {

                    // Saves not tracked as pending are still announced but leave the counter
                    // alone.
                    broadcastDownloaded(from, path);
                }
            }

            // check if cancel intent
            else if ("com.music.tonykakkarsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // if active decrement the active download counter
                String from = intent.getStringExtra("com.music.tonykakkarsongs.extra.KEY");
                // Only a pending key lowers the counter, so a repeated cancel for one key counts
                // once.
                if (from != null && from.length() > 0 && isPending(from)) {

                    // remove from pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // check if no more active downloads
                    if (--activeDownloads <= 0) {

                        // reset count just in case then save cache and stop foreground notification
                        activeDownloads = 0;
                        saveIfChanged(); // make sure we're not losing anything in our cache
                        stopForeground(true);
                    }
                }
            }

            // check if error intent
            else if ("com.music.tonykakkarsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // if active decrement the active download counter
                String from = intent.getStringExtra("com.music.tonykakkarsongs.extra.KEY");
                if (from != null && from.length() > 0 && isPending(from)) {

                    // remove from pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // check if no more active downloads
                    if (--activeDownloads <= 0) {

                        // reset count just in case then save cache and stop foreground notification
                        activeDownloads = 0;
                        saveIfChanged(); // make sure we're not losing anything in our cache
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives the broadcasts from the saver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.music.tonykakkarsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                // get the filename
                String filename = intent.getStringExtra("com.music.tonykakkarsongs.extra.FILENAME");
                // Broadcasts for any file other than the one being saved are ignored, so stale
                // results do not clear the active task.
                if (filename != null && filename.equals(savingFilename)) {

                    // update save time then notify of saved result
                    lastSavedTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("com.music.tonykakkarsongs.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.music.tonykakkarsongs.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(saved);
                    savingFilename = ""; // no longer a current task

                    // if there's a queued load run it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {

                        // A load waiting behind this save starts only after the save finishes, so
                        // it reads the saved file.
                        startLoader(queuedFilename); // this starts a queued load
                        // Cleared even when startLoader skipped the file because it was already
                        // loading.
                        queuedFilename = ""; // clear the queued filename
                    }
                }
            }

            // check if cancel intent
            else if ("com.music.tonykakkarsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // get the filename
                String filename = intent.getStringExtra("com.music.tonykakkarsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // notify of cancel result
                    broadcastCancelled(filename);
                    savingFilename = ""; // no longer a current task

                    // if there's a queued load run it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {

                        startLoader(queuedFilename); // this starts a queued load
                        queuedFilename = ""; // clear the queued filename
                    }
                }
            }

            // check if error intent
            else if ("com.music.tonykakkarsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                // get the filename
                String filename = intent.getStringExtra("com.music.tonykakkarsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // notify of error result
                    broadcastError();
                    savingFilename = ""; // no longer a current task

                    // if there's a queued load run it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {

                        startLoader(queuedFilename); // this starts a queued load
                        queuedFilename = ""; // clear the queued filename
                    }
                }
            }
        }
    }

    /**
     * Receives the downloaded broadcast from the downloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename = intent.getStringExtra("com.music.tonykakkarsongs.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while this same cache filename was current.
            // A later switch makes its broadcasts count as foreign.
            boolean current = filename != null && filename.equals(currentFilename);

            // set downloading status
            if ("com.music.tonykakkarsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // get the URI and toPath
                String from = intent.getStringExtra("com.music.tonykakkarsongs.extra.FROM_URI");
                // Handled only for downloads tagged with the current cache, or for URIs the
                // current cache already contains.
                if (from != null && from.length() > 0 && (current || cache.contains(from))) {

                    String toPath = intent.getStringExtra("com.music.tonykakkarsongs.extra.TO_PATH");

                    // set the cache item status to downloading started
                    AudioCacheService.this.cache.setStatus(from, CacheItem.Status.DOWNLOADING);

                    // make sure we add the key to the current pending downloads
                    addPending(from);

                    // notify of downloading
                    broadcastDownloading(from, toPath);
                }
            }

            // check if download completed broadcast intent
            if ("com.music.tonykakkarsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String from = intent.getStringExtra("com.music.tonykakkarsongs.extra.FROM_URI");
                // Without a source URI, neither the current cache nor the updater can be updated.
                if (from == null || from.length() == 0)
                    return;

                // check if either the download belongs to the current cache or the current
                // cache contains this item
                if (current || cache.contains(from)) {

                    // get the downloaded file path
                    String path = intent.getStringExtra("com.music.tonykakkarsongs.extra.TO_PATH");

                    // update the current cache
                    cache.setKeep(from, true);
                    cache.setStatus(from, CacheItem.Status.DOWNLOADED);

                    if (intent.getBooleanExtra("com.music.tonykakkarsongs.extra.AUTOPLAY", false)) {

                        PendingIntent autoplay = intent.getParcelableExtra("com.music.tonykakkarsongs.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {

                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // pass
                            }
                        }
                    }

                    // if this key is still active then the active download count drops
                    boolean active = current || isPending(from);

                    // remove from the pending list
                    if (pendingDownloads != null) {
                        // The active flag above is read before this removal. Removing first would
                        // make isPending false, so a download from another cache would never lower
                        // activeDownloads.
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // notify of downloaded item
                    broadcastDownloaded(from, path);

                    // check if no more active downloads
                    if (active && --activeDownloads <= 0) {

                        // reset count just in case then save cache and stop foreground notification
                        activeDownloads = 0;
                        saveIfChanged(); // make sure we're not losing anything in our cache
                        stopForeground(true);
                    }
                }

                // if the download belongs to another cache let the updater
                // mark the item downloaded in that cache
                if (!current) {

                    // A download from another cache is handed to AudioCacheUpdater so that cache's
                    // registered map marks the item downloaded. If the current cache also contains
                    // the URI, the branch above has already updated it, so both caches are
                    // updated.
                    String toPath = intent.getStringExtra("com.music.tonykakkarsongs.extra.TO_PATH");
                    // The updater is started only when the cache filename, URI and target path are
                    // all non-empty.
                    if ((filename != null && filename.length() > 0) && (from != null && from.length() > 0) &&
                            (toPath != null && toPath.length() > 0)) {

                        // start updater in background that will update the registered cache
                        Intent updaterIntent = new Intent("com.music.tonykakkarsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.music.tonykakkarsongs.extra.AUDIO_CACHE_FILENAME", filename);
                        // The KEY and PATH extras are the ones AudioCacheUpdaterReceiver reads
                        // back from the updater's SAVED broadcast.
                        updaterIntent.putExtra("com.music.tonykakkarsongs.extra.KEY", from);
                        updaterIntent.putExtra("com.music.tonykakkarsongs.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            // check if download progress broadcast intent
            else if ("com.music.tonykakkarsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // get the URI
                String from = intent.getStringExtra("com.music.tonykakkarsongs.extra.FROM_URI");
                if (from != null && from.length() > 0 && (current || cache.contains(from))) {

                    // Both values default to 0 when the extra is missing.
                    long progress = intent.getLongExtra("com.music.tonykakkarsongs.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.music.tonykakkarsongs.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.music.tonykakkarsongs.extra.TO_PATH");
                    if (path == null) path = ""; else {
                        // Only the last path segment is shown. For example,
                        // "/data/files/a/song.mp3" becomes "song.mp3". Backslash is tried only
                        // when no '/' occurs, and a path with neither separator is shown whole.
                        int index = path.lastIndexOf('/');
                        if (index < 0) index = path.lastIndexOf('\\');
                        if (index >= 0)
                            path = path.substring(index + 1);
                    }


                    // update the progress notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(path) // filename
                            .setProgress((int)total, (int)progress, false) // max, progress, indeterminate
                            .build();
                    // Same id as the foreground notification, so this updates it in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // check if cancel intent
            else if ("com.music.tonykakkarsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // get the URI
                String from = intent.getStringExtra("com.music.tonykakkarsongs.extra.FROM_URI");
                if (from != null && from.length() > 0 && (current || cache.contains(from))) {

                    // set the cache item status to cancelled
                    cache.setStatus(from, CacheItem.Status.CANCELLED);

                    // if there's an active task update the active downloads
                    if (current || isPending(from)) {

                        // remove from the pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // Only downloads still pending, or tagged with the current cache, lower
                        // the count. This avoids counting one download twice.
                        --activeDownloads;

                        // check if no more active downloads
                        if (activeDownloads <= 0) {

                            // reset count just in case then save cache and stop foreground notification
                            activeDownloads = 0;
                            saveIfChanged(); // make sure we're not losing anything in our cache
                            stopForeground(true);
                        }
                    }
                }
            }

            // check if error intent
            else if ("com.music.tonykakkarsongs.FileDownloader.broadcast.ERROR".equals(action)) {

                // get the URI
                String from = intent.getStringExtra("com.music.tonykakkarsongs.extra.FROM_URI");
                if (from != null && from.length() > 0 && (current || cache.contains(from))) {

                    // set the cache item status to error
                    cache.setStatus(from, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.music.tonykakkarsongs.extra.ERROR_MESSAGE");
                    // A non-empty message goes out through the one-argument overload; otherwise a
                    // generic error is sent.
                    if (error != null && error.length() > 0) broadcastErrorMessage(error);
                    else broadcastError();

                    // if there's an active task update the active downloads
                    if (current || isPending(from)) {

                        // remove from the pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;

                        // check if no more active downloads
                        if (activeDownloads <= 0) {

                            // reset count just in case then save cache and stop foreground notification
                            activeDownloads = 0;
                            saveIfChanged(); // make sure we're not losing anything in our cache
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    ////////////////////////////////////
    // Lifecycle callbacks for service //
    ////////////////////////////////////
    
    @Override
    public IBinder onBind(Intent intent) {

        // A new binder is returned on each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {

        // initialize the service
        super.onCreate();
        
        // initialize the Local Broadcast Manager and the Notification Manager
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // we must use a notification channel available as of Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Channel id "audio_cache" is also used by getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", // channel id
                    getString(R.string.audio_manager_notification_channel), // user visible name
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET); // hide on lock screen
            channel.setShowBadge(false); // don't show badge
            channel.enableLights(false); // no lights
            channel.enableVibration(false); // no vibration

            // install the notification channel - no change if already installed
            notificationManager.createNotificationChannel(channel);
        }

        // create a new cache if there is none or only the empty placeholder
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getCacheSize(), deleteCallback);
        // Set here rather than in the field initializer because statusListener is declared below
        // cache. Field initializers run in textual order, so statusListener is still null when
        // cache is first built.
        cache.statusListener = statusListener;

        // register the downloader broadcast listener
        if (downloaderReceiver == null) {
            // Each receiver is registered at most once, and only after broadcaster is set above.
            IntentFilter filter = new IntentFilter("com.music.tonykakkarsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.music.tonykakkarsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.music.tonykakkarsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.music.tonykakkarsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.tonykakkarsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (downloaderReceiver == null) {
                downloaderReceiver = new FileDownloaderReceiver();
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        // register the file saver broadcast listener
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.tonykakkarsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.music.tonykakkarsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.music.tonykakkarsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (saverReceiver == null) {
                saverReceiver = new AudioCacheSaverReceiver();
                broadcaster.registerReceiver(saverReceiver, filter);
                // Set to "" so no save counts as in progress.
                savingFilename = ""; // not saving yet
            }
        }

        // register the file loader broadcast listener
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.tonykakkarsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.music.tonykakkarsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.music.tonykakkarsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.music.tonykakkarsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (loaderReceiver == null) {
                loaderReceiver = new AudioCacheLoaderReceiver();
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Set to "" so no load counts as in progress.
                loadingFilename = ""; // not loading yet
            }
        }

        // register the cache updater broadcast listener
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.tonykakkarsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.music.tonykakkarsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.music.tonykakkarsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (updaterReceiver == null) {
                updaterReceiver = new AudioCacheUpdaterReceiver();
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        
        // unregister the cache updater broadcast listener
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            // Nulled so a later onCreate on this instance registers the receiver again.
            updaterReceiver = null;
        }

        // unregister the loader broadcast listener
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null; // don't care about loading
            loadingFilename = ""; // not loading yet
        }

        // unregister the saver broadcast listener
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null; // don't care about saving
            savingFilename = ""; // not saving yet
        }

        // unregister the downloader broadcast listener
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null; // don't care about downloads
        }
        
        // check if there are unsaved changes
        saveIfChanged();

        // clear out the cache
        if (cache != null) {
            // saveIfChanged runs first because startSaver ignores a null map, and clearing cache
            // earlier would lose unsaved changes. The callbacks are detached because the map can
            // stay reachable through the static registry after this service is gone.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null; // get rid of the cache for GC before dereferencing the service
            
        // stop service and perform standard clean up
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        
        // Returning true makes the system call onRebind when a client binds again.
        return true; // true to get onRebind to get called next time
    }

    @Override
    public void onLowMemory() {
        
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Both the intent and its action must be non-null here. getAction().equals would throw
        // otherwise.
        String action = intent.getAction();

        if (action.equals("com.music.tonykakkarsongs.AudioCache.action.START")) {
            // nothing to do, the service is running
        }

        else if (action.equals("com.music.tonykakkarsongs.AudioCache.action.SAVE_CACHE")) {
            
            // get the cache filename from the intent - use current cache if not specified
            String file = intent.getStringExtra("com.music.tonykakkarsongs.extra.FILENAME");
            // A missing or empty filename falls back to the current cache's name. With neither
            // set, saveCache does nothing.
            if ((file == null || file.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
                file = currentFilename;
            // only save if changed when requested
            boolean onlyIfChanged = intent.getBooleanExtra("com.music.tonykakkarsongs.extra.ONLY_IF_CHANGED", false);
            // hasUnsavedChanges compares timestamps. A change at 5000 ms after a save at 4000 ms
            // counts as unsaved. Both start at 0, so nothing counts until lastChangeTime is first
            // updated.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(file);
        }

        else if (action.equals("com.music.tonykakkarsongs.AudioCache.action.LOAD_CACHE")) {

            // get the cache filename from the intent - use current cache if not specified
            String file = intent.getStringExtra("com.music.tonykakkarsongs.extra.FILENAME");
            // Same fallback as SAVE_CACHE. An empty result makes startLoader do nothing.
            if ((file == null || file.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
                file = currentFilename;
            startLoader(file);
        }

        else if (action.equals("com.music.tonykakkarsongs.AudioCache.action.SET_ITEM")) {

            // not handled
        }

        else if (action.equals("com.music.tonykakkarsongs.AudioCache.action.DOWNLOAD")) {

            // queue the download
            download(
                    intent.getStringExtra("com.music.tonykakkarsongs.extra.FROM_URI"),
                    intent.getBooleanExtra("com.music.tonykakkarsongs.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.music.tonykakkarsongs.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.music.tonykakkarsongs.extra.AUTOPLAY_INTENT")
            );
        }

        else if (action.equals("com.music.tonykakkarsongs.AudioCache.action.DELETE")) {

            // delete the file
            deleteItem(intent.getStringExtra("com.music.tonykakkarsongs.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not recreate this service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }
    
    //////////////////////////////////////
    // AudioCacheApi interface methods //
    //////////////////////////////////////

    static int getCacheSize() {

        // use fixed cache size
        return 1024; // maximum number of Audio Cache audio files supported
    }

    @Override
    public final boolean queueDownload(String from) {

        // queue the download URI
        return download(from, false, false, null);
    }

    @Override
    public final boolean download(String from, boolean force, boolean autoplay, PendingIntent autoplayIntent) {

        // check if already pending
        if (isPending(from))
            return true;
        
        // check acceptable cache and URI
        if (cache == null || from == null || from.length() == 0)
            return false; // download not started
        
        //////////////////////////////////////////
        // check if URI is already in the cache //
        //////////////////////////////////////////
        
        if (!force && cache.isCached(from)) {

            // get path for existing download
            String toPath = cache.getPath(from);
            // Reported as already cached only when the file is still on disk. A cached entry whose
            // file is gone falls through and is downloaded again.
            if (new File(toPath).exists()) {

                // already downloaded - broadcast directly
                cache.setStatus(from, CacheItem.Status.READY);
                broadcastAlreadyInCache(from, toPath);
                return true;
            }
        }
        
        // return false to indicate no download queued at this time
        if (!NetworkChecker.isAvailable())
            return false;
        
        ///////////////////////////////////
        // start the download            //
        ///////////////////////////////////
        
        // queue the download URI - first set the cache item status to QUEUED
        cache.setStatus(from, CacheItem.Status.QUEUED);
        // create the local caching folder
        File folder = new File(cache.getFolder());
        // mkdirs returns false when the folder already exists, so its result is not checked.
        folder.mkdirs();
        // create the download target and update cache item with it
        String tempPath = cache.createPath(from);
        // The path is stored in the item before getPath is read for the downloader's TO_PATH
        // extra.
        cache.setPath(from, tempPath);
        // send off download
        Intent downloader = new Intent(this, FileDownloader.class);
        downloader.putExtra("com.music.tonykakkarsongs.extra.FROM_URI", from);
        downloader.putExtra("com.music.tonykakkarsongs.extra.TO_PATH", cache.getPath(from));
        downloader.putExtra("com.music.tonykakkarsongs.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("com.music.tonykakkarsongs.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache that was current when it started. The downloader
        // receiver compares this tag with currentFilename to tell whether the download still
        // belongs to the active cache.
        downloader.putExtra("com.music.tonykakkarsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloader.putExtra("com.music.tonykakkarsongs.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            downloader.putExtra("com.music.tonykakkarsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloader.putExtra("com.music.tonykakkarsongs.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        // The downloader is told to reject text/html responses, so an HTML page is not saved as an
        // audio file.
        downloader.putStringArrayListExtra("com.music.tonykakkarsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // Shown only here, where the download is sent off, so an early return above leaves the
        // count alone. The empty content text clears any file name left in the shared builder by
        // an earlier progress update.
        showForegroundNotification(
                // start notification since the download is starting
                getNotificationBuilder()
                        .setContentText("").build() // empty status text until progress arrives
        );
        startService(downloader);
        // track the active download keys
        addPending(from);
        // return true to indicate download queued (i.e. started)
        return true;
    }
    
    @Override
    public final boolean deleteItem(final String from) {

        // check if file is in the cache
        if (cache == null || from == null || from.length() == 0 || !cache.isCached(from))
            return false; // nothing to delete
        
        // get the cached file path
        final String path = cache.getPath(from);
        // An entry without a path counts as deleted, and nothing is changed.
        if (path == null || path.length() == 0)
            return true; // file path not found
        
        // check if delete is needed
        File f = new File(path);
        if (f.exists()) {

            // request file deletion in background
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean result) {

                    // Runs after the background deletion. The keep flag and status change only
                    // when the file was removed.
                    if (result) {

                        // remove from cache
                        cache.setKeep(from, false);

                        // set status to ready
                        cache.setStatus(from, CacheItem.Status.READY);

                        // broadcast deleted result
                        broadcastDeleted(from, path);
                    }
                    else {
                        broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
        }
        
        // remove from cache
        else {
            // With no file on disk, the entry is released at once and no deleted broadcast is
            // sent.
            cache.setKeep(from, false);

            // set status to ready
            cache.setStatus(from, CacheItem.Status.READY);
        }
        
        // return true to indicate success
        return true;
    }
    
    /**
     * Returns CacheItem.empty() rather than null when no cache exists.
     */
    @Override
    public final CacheItem getItem(String from) {

        // return cache item if available
        return (cache != null ? cache.getItem(from) : CacheItem.empty());
    }

    @Override
    public final boolean containsItem(String from) {
        // return true if item is in the cache
        return (cache != null && cache.contains(from));
    }
    
    @Override
    public final boolean isItemCached(String from) {

        // return true if item is in the cache and fully downloaded
        return (cache != null && cache.isCached(from));
    }
    
    @Override
    public final String getItemPath(String from) {

        // return the item path if item is in the cache
        return (cache != null ? cache.getPath(from) : "");
    }
    
    @Override
    public final String getItemFilename(String from) {

        // return item filename
        return (cache != null ? cache.getFilename(from) : "");
    }
    
    @Override
    public final String getCacheFolder() {

        // return the cache folder
        return (cache != null ? cache.getFolder() : "");
    }
    
    @Override
    public final void setItemStatus(String from, CacheItem.Status status) {

        // set the cache item status
        if (cache != null)
            cache.setStatus(from, status);
    }

    @Override
    public final void setItemProgress(String from, int progress) {

        // set the cache item progress
        if (cache != null)
            cache.setProgress(from, progress);
    }

    @Override
    public final void setItemProgressStatus(String from, int progress, CacheItem.Status status) {

        // set the cache item progress and status
        if (cache != null)
            cache.setProgressStatus(from, progress, status);
    }

    @Override
    public final void setItemKeep(String from, boolean keep) {

        // set the cache item keep flag
        if (cache != null)
            cache.setKeep(from, keep);
    }

    //////////////////////////////////
    // Internal methods and classes //
    //////////////////////////////////

    private StatusListener statusListener = new StatusListener() {
        // Any status change stamps lastChangeTime, which makes hasUnsavedChanges true until the
        // next successful save.
        @Override
        public void onStatusChanged(String from, CacheItem.Status status) {
            // update last change time for saving later
            lastChangeTime = System.currentTimeMillis();

            // broadcast status change to listeners
            Intent intent = new Intent();
            intent.setAction("com.music.tonykakkarsongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum constant name.
            intent.putExtra("com.music.tonykakkarsongs.extra.STATUS", status.name());
            intent.putExtra("com.music.tonykakkarsongs.extra.FILE", from);
            broadcaster.sendBroadcast(intent);

            // The direct listener is called after the local broadcast.
            if (listener != null)
                listener.onStatusChanged(from, status);
        }
    };

    /**
     * Returns a reference to the selected cache if available
     *
     * @param filename filename of the cache
     * @return map instance or null
     */
    public static AudioCacheMap getCacheMap(String filename) {

        AudioCacheMap map = null;
        // Returns null for a null or empty name, before anything is registered, or for an
        // unregistered name.
        if (filename != null && filename.length() > 0 && sCacheMap != null)
            map = sCacheMap.get(filename);
        return map;
    }

    /**
     * Stores a reference to the selected cache
     *
     * @param filename filename of the cache
     * @param map map instance or null if being deleted
     */
    public static void registerCache(String filename, AudioCacheMap map) {

        // add new cache to load map
        if (filename != null && filename.length() > 0) {

            // allocate cache map if needed
            if (sCacheMap == null)
                sCacheMap = new ConcurrentHashMap<>(); // thread safe
            // ConcurrentHashMap rejects null keys and values, so a null map removes the entry
            // instead of being stored.
            if (sCacheMap != null) {

                // add to cache
                if (map != null)
                    sCacheMap.put(filename, map);

                // remove from cache
                else
                    sCacheMap.remove(filename);
            }
        }
    }

    /**
     * Checks if file can be found
     *
     * @param context context to use
     * @param filename filename
     * @return true if marked as not found previously
     */
    static boolean isNotFound(Context context, String filename) {

        // Defaults to false when the key is absent.
        boolean notFound = false;
        // filename must be non-null; only the empty string is guarded.
        if (filename.length() > 0) {
            // get existing settings
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_"+filename, false);
        }
        return notFound;
    }

    /**
     * Marks file as not found (nothing to load or merge)
     *
     * @param context context to use
     * @param filename filename
     */
    private static void markNotFound(Context context, String filename) {

        if (filename != null && filename.length() > 0) {
            // get existing settings
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {

                // update mark not found flag
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The key is the filename with a "notfound_" prefix; for example,
                    // "songs.cache" gives "notfound_songs.cache".
                    editor.putBoolean("notfound_"+filename, true);
                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the contents of the current cache under the given filename
     *
     * @param filename output filename
     */
    final void saveCache(String filename) {

        // The current map is saved under whatever name is given, even if it differs from
        // currentFilename.
        startSaver(filename, cache);
    }

    /**
     * Closes the given cache if it is the current one. The map stays registered so a pending saver
     * can still read it.
     *
     * @param filename AudioCache filename
     */
    final void closeCache(String filename) {

        if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
            // detach the callbacks, then leave no current cache
            if (cache != null) {
                cache.statusListener = null;
                cache.deleteCallback = null;
            }
            cache = AudioCacheMap.EMPTY;
            currentFilename = "";
        }
    }

    /**
     * Gets the absolute path of a cached file
     *
     * @param path absolute path, or file name inside the cache folder
     * @return absolute path
     */
    final String getFilePath(String path) {

        // an absolute path stays as it is, a bare name resolves inside the cache folder
        if (path == null || path.length() == 0 || new File(path).isAbsolute() || getCacheFolder().length() == 0)
            return path;
        return new File(getCacheFolder(), path).getAbsolutePath();
    }

    /**
     * Makes the requested AudioCache filename the current one
     *
     * @param filename AudioCache filename
     * @param async true to merge the current cache into an already registered one
     */
    final void switchCache(String filename, boolean async) {

        // get a reference to the requested cached map instance
        AudioCacheMap existing = getCacheMap(filename);
        // With no registered map, a fresh one is registered first and then filled by the loader.
        // Until the load finishes, the current cache is empty.
        if (existing == null) {

            // create new cache instance and register
            cache = new AudioCacheMap(getCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            registerCache(filename, cache);

            // start the loader to read in the file contents
            startLoader(filename);
        }

        // use existing cache map
        else {

            existing.deleteCallback = deleteCallback; // may have new delete callback to use
            existing.statusListener = statusListener;

            // merge the cache being replaced into the requested one
            if (async && cache != null && existing != cache) {

                // Entries from the replaced map are merged only when async is true and the two are
                // different instances.
                existing.merge(cache);
            }

            // existing is about to become the current cache
            cache = existing;
        }

        // Updated in both branches, after cache is replaced, so currentFilename always names the
        // map in cache.
        currentFilename = filename;
    }

    /**
     * Starts AudioCacheLoader to load an AudioCache filename into memory
     *
     * @param filename AudioCache filename
     */
    final void startLoader(String filename) {

        // An empty name, or the file already loading, starts nothing. A repeated request during a
        // load therefore does not restart it.
        if ((filename != null && filename.length() > 0) && !filename.equals(loadingFilename)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.music.tonykakkarsongs.extra.FILENAME", filename);
            // Set before the service starts, so load broadcasts for this file are matched by the
            // loader receiver.
            loadingFilename = filename; // mark as active task
            startService(loader);

            // mark queued file is loading
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    /**
     * Counts a new active download and shows the foreground notification.
     *
     * @param notification foreground service notification
     */
    private void showForegroundNotification(Notification notification) {
        // Each call counts one more active download. The receivers lower the count on completion,
        // cancel or error, and remove the foreground notification at zero.
        ++activeDownloads;
        // Uses the same id as the progress notify in FileDownloaderReceiver, so progress updates
        // replace this foreground notification instead of adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the cache file if there have been any changes
     */
    private void saveIfChanged() {

        // nothing to do if no changes
        if (hasUnsavedChanges())
            saveCache(currentFilename);
    }

    /**
     * Checks if the cache has unsaved changes.
     *
     * @return true if there are changes
     */
    private boolean hasUnsavedChanges() {

        // changes if modification date is newer than saved date
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Gets the channel notification builder used for the active download progress notification.
     *
     * @return channel notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is reused for every download, so text set for one download stays until it is
        // overwritten.
        if (notificationBuilder == null) {
            // The channel id must match the one created in onCreate. On Oreo and later, a
            // notification posted to an unknown channel is not shown.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("") // left blank
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false); // disable timestamp
        }
        return notificationBuilder;
    }

    /**
     * Adds a download to the list of pending downloads.
     *
     * @param from pending download URI
     */
    private void addPending(String from) {
        // Created lazily. Receivers reset it to null when it empties, so null means no pending
        // downloads.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        // ArraySet ignores duplicates, so repeated DOWNLOADING broadcasts for one URI leave a
        // single entry.
        pendingDownloads.add(from);
    }

    /**
     * Checks if a download URI is currently pending and has not completed yet.
     *
     * @param from download URI to check
     * @return true if pending and still downloading
     */
    final boolean isPending(String from) {
        // A null URI or a null set counts as not pending.
        return (pendingDownloads != null && from != null && pendingDownloads.contains(from));
    }

    //
    // Broadcasts
    //

    /**
     * Broadcasts a notification that the file has already been downloaded and able to be viewed.
     *
     * @param from URI
     * @param toPath path to downloaded file
     */
    private void broadcastAlreadyInCache(String from, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.music.tonykakkarsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.tonykakkarsongs.extra.FROM_URI", from);
        intent.putExtra("com.music.tonykakkarsongs.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts a notification that the file has been fully downloaded and is ready to be viewed.
     *
     * @param from URI
     * @param toPath path to downloaded file
     */
    final void broadcastDownloaded(String from, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.music.tonykakkarsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.tonykakkarsongs.extra.FROM_URI", from);
        intent.putExtra("com.music.tonykakkarsongs.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts a notification that the file was deleted from local storage.
     *
     * @param from URI
     * @param toPath file location
     */
    final void broadcastDeleted(String from, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.music.tonykakkarsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.tonykakkarsongs.extra.FROM_URI", from);
        intent.putExtra("com.music.tonykakkarsongs.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts a notification that the file is being downloaded right now using the FileDownloader.
     *
     * @param from URI
     * @param toPath path to downloaded file
     */
    private void broadcastDownloading(String from, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.music.tonykakkarsongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.tonykakkarsongs.extra.FROM_URI", from);
        intent.putExtra("com.music.tonykakkarsongs.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts a notification that a task encountered an error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.music.tonykakkarsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty FILE extra and no message.
        intent.putExtra("com.music.tonykakkarsongs.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts a notification that the cache save or load request was cancelled
     *
     * @param filename cache filename
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.music.tonykakkarsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.tonykakkarsongs.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts a notification that the cache file has been loaded
     *
     * @param filename current file
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.music.tonykakkarsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.tonykakkarsongs.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts a notification that the download was unable to complete and encountered an error.
     *
     * @param error error message, sent in the file extra
     */
    private void broadcastErrorMessage(String error) {
        Intent intent = new Intent();
        intent.setAction("com.music.tonykakkarsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This overload sends the message in the FILE extra. The two-argument overload sends it in
        // ERROR_MESSAGE and puts the filename in FILE.
        intent.putExtra("com.music.tonykakkarsongs.extra.FILE", error);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts a notification that a task for the given file encountered an error.
     *
     * @param filename file with error
     * @param error error to broadcast
     */
    final void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.music.tonykakkarsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename goes in FILE and the message in ERROR_MESSAGE, unlike the one-argument
        // overload.
        intent.putExtra("com.music.tonykakkarsongs.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.music.tonykakkarsongs.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Starts the AudioCacheSaver service to save the cache to a file
     *
     * @param filename cache filename
     * @param map map to save
     */
    private void startSaver(String filename, AudioCacheMap map) {

        // A request for the file already being saved is dropped, not queued. A null or empty
        // filename or a null map also does nothing.
        if ((filename != null && filename.length() > 0) && map != null && !filename.equals(savingFilename)) {

            // start the saver service
            Intent saver = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the target filename before the saver starts. When saving
            // under another name, the current map becomes reachable through getCacheMap by that
            // name.
            AudioCacheService.registerCache(filename, map);
            saver.putExtra("com.music.tonykakkarsongs.extra.FILENAME", filename);
            savingFilename = filename; // mark as active task
            ContextCompat.startForegroundService(this, saver);
        }
    }

}
