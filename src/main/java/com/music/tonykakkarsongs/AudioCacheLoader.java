package com.music.tonykakkarsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file from the app's private files and registers its map with
 * AudioCacheService. When a map is already registered under the filename, the file's entries are
 * merged into that map, so the service's current map object receives them.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean cancelled; // set when the service is stopped

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.music.tonykakkarsongs.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.music.tonykakkarsongs.extra.MERGE_AND_DELETE", false);
        if (filename == null || filename.length() == 0) {
            broadcast("com.music.tonykakkarsongs.AudioCacheLoader.broadcast.ERROR", filename, merge);
            return;
        }
        try {
            // nothing to read if the file was never saved
            if (!getFileStreamPath(filename).exists()) {
                broadcast("com.music.tonykakkarsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, merge);
                return;
            }
            AudioCacheMap loaded = AudioCacheMap.load(this, filename, AudioCacheService.getCacheSize());
            if (cancelled) {
                broadcast("com.music.tonykakkarsongs.AudioCacheLoader.broadcast.CANCELLED", filename, merge);
                return;
            }
            // fill the registered map, or register the loaded one
            AudioCacheMap existing = AudioCacheService.getCacheMap(filename);
            if (existing != null && existing != AudioCacheMap.EMPTY)
                existing.merge(loaded);
            else
                AudioCacheService.registerCache(filename, loaded);
            broadcast("com.music.tonykakkarsongs.AudioCacheLoader.broadcast.LOADED", filename, merge);
        } catch (FileNotFoundException e) {
            broadcast("com.music.tonykakkarsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, merge);
        } catch (IOException | JSONException e) {
            broadcast("com.music.tonykakkarsongs.AudioCacheLoader.broadcast.ERROR", filename, merge);
        }
    }

    @Override
    public void onDestroy() {
        // a load still running when the service is stopped reports CANCELLED
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Broadcasts a loader result.
     *
     * @param action broadcast action
     * @param filename cache filename
     * @param merge MERGE_AND_DELETE flag of the request
     */
    private void broadcast(String action, String filename, boolean merge) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.tonykakkarsongs.extra.FILENAME", filename);
        intent.putExtra("com.music.tonykakkarsongs.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
