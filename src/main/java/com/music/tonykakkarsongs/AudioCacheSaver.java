package com.music.tonykakkarsongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes the map registered with AudioCacheService under the requested filename to the app's
 * private files. It is started with startForegroundService, so it runs in the foreground until
 * its queue is done.
 */
public class AudioCacheSaver extends IntentService {

    private final AtomicInteger pending = new AtomicInteger(); // requests not handled yet
    private volatile boolean cancelled;                         // set when the service is stopped

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // every start from startForegroundService needs a startForeground call
        pending.incrementAndGet();
        // notification id of the saver, distinct from the download notification
        startForeground(0x5ca7e001, createNotification(this, android.R.drawable.stat_notify_sync));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String filename = (intent != null ? intent.getStringExtra("com.music.tonykakkarsongs.extra.FILENAME") : null);
            if (filename == null || filename.length() == 0) {
                broadcast("com.music.tonykakkarsongs.AudioCacheSaver.broadcast.ERROR", filename);
                return;
            }
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // the empty placeholder is never written over a saved cache
            if (map == null || map == AudioCacheMap.EMPTY) {
                if (map != null)
                    AudioCacheService.registerCache(filename, null);
                broadcast("com.music.tonykakkarsongs.AudioCacheSaver.broadcast.ERROR", filename);
                return;
            }
            if (cancelled) {
                broadcast("com.music.tonykakkarsongs.AudioCacheSaver.broadcast.CANCELLED", filename);
                return;
            }
            try {
                map.save(this, filename);
                broadcast("com.music.tonykakkarsongs.AudioCacheSaver.broadcast.SAVED", filename);
            } catch (IOException | JSONException e) {
                broadcast("com.music.tonykakkarsongs.AudioCacheSaver.broadcast.ERROR", filename);
            }
        } finally {
            // leave the foreground once the queue is done
            if (pending.decrementAndGet() <= 0)
                stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        // a save not started when the service is stopped reports CANCELLED
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Broadcasts a saver result.
     *
     * @param action broadcast action
     * @param filename cache filename
     */
    private void broadcast(String action, String filename) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.tonykakkarsongs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Creates the small foreground notification of the cache services on the "audio_cache"
     * channel, creating the channel if needed.
     *
     * @param context context to use
     * @param icon small icon
     * @return notification
     */
    static Notification createNotification(Context context, int icon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // same settings as AudioCacheService; no change if already installed
            if (manager != null && manager.getNotificationChannel("audio_cache") == null) {
                NotificationChannel channel = new NotificationChannel("audio_cache",
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(icon)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
