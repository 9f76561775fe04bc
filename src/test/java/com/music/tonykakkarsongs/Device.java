package com.music.tonykakkarsongs;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the device's part under Robolectric: a media decoder that knows every source, and the
 * system's work of creating services, binding them and handing them their started intents.
 */
final class Device {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Device() {
        // Each test is a new process: the app's statics start empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sCacheMap", null);
        Audio524814_PlaylistManager.setCurrentPlaylist(null);
        Playlist.reset();
        // The decoder stand-in: every source opens, prepares at once and lasts TRACK_MILLIS.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        bindable(AudioService.class, "com.music.tonykakkarsongs.audio.action.START");
        bindable(AudioService.class, "com.music.tonykakkarsongs.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.music.tonykakkarsongs.AudioCache.action.START");
    }

    /**
     * The running instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T)service;
    }

    /**
     * Lets the screen bind the service with intents of that action.
     */
    private void bindable(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    /**
     * Collects the local broadcasts that match the filter, in the order they are sent.
     */
    List<Intent> record(IntentFilter filter) {
        final List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    /**
     * Delivers every started intent, waiting for IntentService workers, until all is idle.
     */
    void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new AssertionError("services never settled");
    }

    /**
     * Hands one intent to its service as the system would.
     */
    void deliver(Intent intent) {
        Class<? extends Service> serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Service service = service(serviceClass);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
            // An IntentService stops once its queue is empty; the next start makes a new one.
            service.onDestroy();
            services.remove(serviceClass);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
