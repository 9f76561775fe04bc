package com.music.tonykakkarsongs;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thread safe map of audio URIs to their cache items, holding at most capacity items. When an
 * item is added beyond capacity, the least recently used items that are not kept (and not queued
 * or downloading) are dropped and their files deleted. The map is saved as JSON in the app's
 * private files.
 */
public class AudioCacheMap {

    /**
     * Receives the result of a file deletion done by the map.
     */
    interface DeleteCallback {
        void onDeleted(String from, String toPath, boolean deleted);
    }

    /**
     * Placeholder for "no cache": it has no capacity, so it never holds an item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Object FILE_LOCK = new Object(); // serializes reads and writes of cache files

    volatile DeleteCallback deleteCallback;              // told about deletions of dropped items
    volatile AudioCacheApi.StatusListener statusListener; // told about status changes
    private final int capacity;                          // maximum number of items
    private final Map<String,CacheItem> items = new HashMap<>(); // guarded by this

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    //
    // Queries
    //

    synchronized boolean contains(String from) {
        return (from != null && items.containsKey(from));
    }

    /**
     * Checks if the item has a downloaded file: downloaded or kept, with a path.
     *
     * @param from URI
     * @return true if cached
     */
    synchronized boolean isCached(String from) {
        CacheItem item = (from != null ? items.get(from) : null);
        return (item != null && item.isCached());
    }

    /**
     * Gets a copy of the item and marks it as accessed.
     *
     * @param from URI
     * @return copy of the item, or CacheItem.empty() when absent
     */
    synchronized CacheItem getItem(String from) {
        CacheItem item = (from != null ? items.get(from) : null);
        if (item == null)
            return CacheItem.empty();
        item.accessTime = System.currentTimeMillis();
        return new CacheItem(item);
    }

    synchronized CacheItem.Status getStatus(String from) {
        CacheItem item = (from != null ? items.get(from) : null);
        return (item != null ? item.status : CacheItem.Status.NONE);
    }

    /**
     * Gets the absolute path of the item's file. A bare file name resolves inside getFolder().
     *
     * @param from URI
     * @return path, or "" when absent or without a path
     */
    String getPath(String from) {
        String path;
        synchronized (this) {
            CacheItem item = (from != null ? items.get(from) : null);
            path = (item != null && item.filePath != null ? item.filePath : "");
        }
        if (path.length() > 0 && !new File(path).isAbsolute() && getFolder().length() > 0)
            path = new File(getFolder(), path).getAbsolutePath();
        return path;
    }

    /**
     * Gets the file name (last path segment) of the item's file.
     *
     * @param from URI
     * @return file name, or "" when there is no path
     */
    String getFilename(String from) {
        String path = getPath(from);
        return (path.length() > 0 ? new File(path).getName() : "");
    }

    /**
     * Gets the folder for downloaded audio: the "audio_cache" folder in the app's external files,
     * or in its internal files when there is no external storage.
     *
     * @return absolute folder path, or "" when no application is running
     */
    String getFolder() {
        // asked each time: the folder belongs to the running application
        Application app = ActivityThread.currentApplication();
        if (app == null)
            return "";
        File dir = app.getExternalFilesDir("audio_cache");
        if (dir == null)
            dir = new File(app.getFilesDir(), "audio_cache");
        return dir.getAbsolutePath();
    }

    /**
     * Creates a unique file path inside getFolder() from the URI's last path segment. Neither an
     * existing file nor another item's path is reused.
     *
     * @param from URI
     * @return absolute path, or "" when there is no folder
     */
    String createPath(String from) {
        String folder = getFolder();
        if (folder.length() == 0)
            return "";
        // make a safe file name from the last segment
        String name = (from != null ? Uri.parse(from).getLastPathSegment() : null);
        if (name == null)
            name = "";
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 100)
            name = name.substring(name.length() - 100);
        if (name.length() == 0 || name.matches("\\.*"))
            name = "audio";
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name);
        String extension = (dot > 0 ? name.substring(dot) : "");
        // add a counter until the path is free
        synchronized (this) {
            String path = new File(folder, name).getAbsolutePath();
            for (int n = 1; new File(path).exists() || isPathUsed(path, from); n++)
                path = new File(folder, base + "_" + n + extension).getAbsolutePath();
            return path;
        }
    }

    // true if an item other than from uses the path; caller holds the lock
    private boolean isPathUsed(String path, String from) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath) && !item.uri.equals(from))
                return true;
        }
        return false;
    }

    //
    // Changes
    //

    /**
     * Sets the status, creating the item if needed, and tells the status listener.
     *
     * @param from URI
     * @param status new status
     */
    void setStatus(String from, CacheItem.Status status) {
        setProgressStatus(from, -1, status);
    }

    /**
     * Sets the progress and the status, creating the item if needed, and tells the status listener.
     *
     * @param from URI
     * @param progress new progress, or below 0 to leave it
     * @param status new status
     */
    void setProgressStatus(String from, int progress, CacheItem.Status status) {
        if (from == null || from.length() == 0 || status == null)
            return;
        List<CacheItem> dropped;
        synchronized (this) {
            CacheItem item = getOrCreate(from);
            if (item == null)
                return; // no capacity
            item.status = status;
            if (progress >= 0)
                item.progress = progress;
            dropped = trim(from);
        }
        deleteFiles(dropped);
        // tell the listener outside the lock
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(from, status);
    }

    void setProgress(String from, int progress) {
        if (from == null || from.length() == 0)
            return;
        List<CacheItem> dropped;
        synchronized (this) {
            CacheItem item = getOrCreate(from);
            if (item == null)
                return;
            item.progress = progress;
            dropped = trim(from);
        }
        deleteFiles(dropped);
    }

    void setKeep(String from, boolean keep) {
        if (from == null || from.length() == 0)
            return;
        List<CacheItem> dropped;
        synchronized (this) {
            CacheItem item = getOrCreate(from);
            if (item == null)
                return;
            item.keep = keep;
            dropped = trim(from);
        }
        deleteFiles(dropped);
    }

    void setPath(String from, String path) {
        if (from == null || from.length() == 0)
            return;
        List<CacheItem> dropped;
        synchronized (this) {
            CacheItem item = getOrCreate(from);
            if (item == null)
                return;
            item.filePath = (path != null ? path : "");
            dropped = trim(from);
        }
        deleteFiles(dropped);
    }

    /**
     * Merges another map into this one. Entries only in other are added; for entries in both the
     * cached one wins, else the more recently accessed one.
     *
     * @param other map to merge in
     */
    void merge(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        // copy the other map first so the two locks are never held together
        List<CacheItem> others = other.copyItems();
        List<CacheItem> dropped;
        synchronized (this) {
            if (capacity <= 0)
                return;
            for (CacheItem item : others) {
                CacheItem mine = items.get(item.uri);
                if (mine == null || isPreferred(item, mine))
                    items.put(item.uri, item);
            }
            dropped = trim(null);
        }
        deleteFiles(dropped);
    }

    // true when a should replace b
    private static boolean isPreferred(CacheItem a, CacheItem b) {
        if (a.isCached() != b.isCached())
            return a.isCached();
        return a.accessTime > b.accessTime;
    }

    synchronized List<CacheItem> copyItems() {
        List<CacheItem> list = new ArrayList<>(items.size());
        for (CacheItem item : items.values())
            list.add(new CacheItem(item));
        return list;
    }

    // gets the item, creating it when absent; null without capacity. Caller holds the lock.
    private CacheItem getOrCreate(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            if (capacity <= 0)
                return null;
            item = new CacheItem(from);
            items.put(from, item);
        }
        item.accessTime = System.currentTimeMillis();
        return item;
    }

    // drops the oldest items beyond capacity that are not kept, queued or downloading, and never
    // the item just changed. Caller holds the lock. Returns the dropped items.
    private List<CacheItem> trim(String changed) {
        if (items.size() <= capacity)
            return Collections.emptyList();
        List<CacheItem> candidates = new ArrayList<>();
        for (CacheItem item : items.values()) {
            if (!item.keep && item.status != CacheItem.Status.QUEUED && item.status != CacheItem.Status.DOWNLOADING
                    && !item.uri.equals(changed))
                candidates.add(item);
        }
        Collections.sort(candidates, new Comparator<CacheItem>() {
            @Override
            public int compare(CacheItem a, CacheItem b) {
                return Long.compare(a.accessTime, b.accessTime);
            }
        });
        List<CacheItem> dropped = new ArrayList<>();
        for (int i = 0; i < candidates.size() && items.size() > capacity; i++) {
            CacheItem item = candidates.get(i);
            items.remove(item.uri);
            dropped.add(item);
        }
        return dropped;
    }

    // deletes the files of dropped items in the background and reports each deletion
    private void deleteFiles(List<CacheItem> dropped) {
        for (final CacheItem item : dropped) {
            String path = item.filePath;
            if (path == null || path.length() == 0)
                continue;
            if (!new File(path).isAbsolute() && getFolder().length() > 0)
                path = new File(getFolder(), path).getAbsolutePath();
            if (!new File(path).exists())
                continue;
            final String toPath = path;
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean result) {
                    DeleteCallback callback = deleteCallback;
                    if (callback != null)
                        callback.onDeleted(item.uri, toPath, result);
                }
            }).execute(toPath);
        }
    }

    //
    // Serialization
    //

    /**
     * Reads a map from the app's private files.
     *
     * @param context context to use
     * @param filename cache filename
     * @param capacity capacity of the new map
     * @return map without callbacks
     * @throws java.io.FileNotFoundException when the file does not exist
     * @throws IOException on read errors
     * @throws JSONException on a malformed file
     */
    static AudioCacheMap load(Context context, String filename, int capacity) throws IOException, JSONException {
        String text;
        synchronized (FILE_LOCK) {
            FileInputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, count);
                text = new String(bytes.toByteArray(), "UTF-8");
            } finally {
                in.close();
            }
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        map.fromJson(new JSONObject(text));
        return map;
    }

    /**
     * Writes the map to the app's private files, through a temporary file renamed at the end.
     *
     * @param context context to use
     * @param filename cache filename
     * @throws IOException on write errors
     * @throws JSONException when the map cannot be encoded
     */
    void save(Context context, String filename) throws IOException, JSONException {
        byte[] data = toJson().toString().getBytes("UTF-8");
        synchronized (FILE_LOCK) {
            String tempName = filename + ".tmp";
            FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            try {
                out.write(data);
                out.getFD().sync();
            } finally {
                out.close();
            }
            File temp = context.getFileStreamPath(tempName);
            if (!temp.renameTo(context.getFileStreamPath(filename))) {
                temp.delete();
                throw new IOException("Unable to replace " + filename);
            }
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject entry = new JSONObject();
            entry.put("uri", item.uri);
            entry.put("keep", item.keep);
            entry.put("status", item.status.name());
            entry.put("path", item.filePath);
            entry.put("progress", item.progress);
            entry.put("accessTime", item.accessTime);
            array.put(entry);
        }
        JSONObject json = new JSONObject();
        json.put("version", 1);
        json.put("items", array);
        return json;
    }

    // adds the items of a saved map, without telling the listener
    void fromJson(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("items");
        List<CacheItem> dropped;
        synchronized (this) {
            if (capacity <= 0)
                return;
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                String uri = entry.optString("uri", "");
                if (uri.length() == 0)
                    continue;
                CacheItem item = new CacheItem(uri);
                item.keep = entry.optBoolean("keep", false);
                item.status = CacheItem.Status.fromName(entry.optString("status", null));
                // a download running when the map was saved has to be queued again
                if (item.status == CacheItem.Status.DOWNLOADING)
                    item.status = CacheItem.Status.QUEUED;
                item.filePath = entry.optString("path", "");
                item.progress = entry.optInt("progress", 0);
                item.accessTime = entry.optLong("accessTime", 0);
                items.put(uri, item);
            }
            dropped = trim(null);
        }
        deleteFiles(dropped);
    }
}
