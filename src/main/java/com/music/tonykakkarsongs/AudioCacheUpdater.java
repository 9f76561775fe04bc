package com.music.tonykakkarsongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Marks a finished download in a cache that is not the current one and saves that cache. The
 * registered map of the cache is updated, or else the map read from its file.
 */
public class AudioCacheUpdater extends IntentService {

    private final AtomicInteger pending = new AtomicInteger(); // requests not handled yet
    private volatile boolean cancelled;                         // set when the service is stopped

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // every start from startForegroundService needs a startForeground call
        pending.incrementAndGet();
        // notification id of the updater, distinct from the saver and download notifications
        startForeground(0x5ca7e002, AudioCacheSaver.createNotification(this, android.R.drawable.stat_sys_download_done));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null && "com.music.tonykakkarsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
                setDownloaded(intent);
        } finally {
            // leave the foreground once the queue is done
            if (pending.decrementAndGet() <= 0)
                stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        // an update not started when the service is stopped reports CANCELLED
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Marks KEY as downloaded at PATH in the cache named AUDIO_CACHE_FILENAME and saves it.
     *
     * @param intent request
     */
    private void setDownloaded(Intent intent) {
        String filename = intent.getStringExtra("com.music.tonykakkarsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.music.tonykakkarsongs.extra.KEY");
        String path = intent.getStringExtra("com.music.tonykakkarsongs.extra.PATH");
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            broadcast("com.music.tonykakkarsongs.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }
        if (cancelled) {
            broadcast("com.music.tonykakkarsongs.AudioCacheUpdater.broadcast.CANCELLED", intent);
            return;
        }
        try {
            // use the registered map, else the saved one, else a new one
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null || map == AudioCacheMap.EMPTY) {
                if (getFileStreamPath(filename).exists())
                    map = AudioCacheMap.load(this, filename, AudioCacheService.getCacheSize());
                else
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            }
            map.setKeep(key, true);
            map.setPath(key, path);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            broadcast("com.music.tonykakkarsongs.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException | JSONException e) {
            broadcast("com.music.tonykakkarsongs.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }

    /**
     * Broadcasts an updater result with the request's KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
     *
     * @param action broadcast action
     * @param request updater request
     */
    private void broadcast(String action, Intent request) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.tonykakkarsongs.extra.KEY", request.getStringExtra("com.music.tonykakkarsongs.extra.KEY"));
        intent.putExtra("com.music.tonykakkarsongs.extra.PATH", request.getStringExtra("com.music.tonykakkarsongs.extra.PATH"));
        intent.putExtra("com.music.tonykakkarsongs.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.music.tonykakkarsongs.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.music.tonykakkarsongs.extra.AUTOPLAY",
                request.getBooleanExtra("com.music.tonykakkarsongs.extra.AUTOPLAY", false));
        PendingIntent autoplay = request.getParcelableExtra("com.music.tonykakkarsongs.extra.AUTOPLAY_INTENT");
        if (autoplay != null)
            intent.putExtra("com.music.tonykakkarsongs.extra.AUTOPLAY_INTENT", autoplay);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
