package com.music.tonykakkarsongs;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The tracks of an audio activity with their play order, repeat and shuffle modes and the track
 * that is current.
 */
public class Playlist {

    enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    enum Origin {
        AUTOMATIC, USER
    }

    /**
     * Why the playlist moves on: a skip by the user, or the end of the current track.
     */
    enum NextReason {
        MANUAL, TRACK_ENDED
    }

    // Whether playlists are expanded through the PlaylistManager; read once from the resources.
    static Boolean sExpandable;
    private static final Random sRandom = new Random();

    String title;
    String playlistId;
    String url;
    String folder;
    String sortOrder;
    String fileName;
    String activityClass;
    ArrayList<AudioItem> items = new ArrayList<>();
    ArrayList<AudioItem> shuffledItems;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Builds the playlist that the storage read from its file.
     */
    Playlist(FileStorage storage, Context context) {
        JSONObject data = storage.data;
        title = data.optString("title", context.getString(R.string.app_name));
        playlistId = optString(data, "playlistId");
        url = optString(data, "url");
        folder = optString(data, "folder");
        sortOrder = optString(data, "sortOrder");
        fileName = optString(data, "fileName");
        activityClass = optString(data, "activityClass");
        shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(data.optString("repeatMode", RepeatMode.OFF.name()));
        playerState = AudioService.PlayerState.valueOf(data.optString("playerState",
                AudioService.PlayerState.Stopped.name()));
        JSONArray tracks = data.optJSONArray("items");
        int count = tracks != null ? tracks.length() : 0;
        for (int j = 0; j < count; j++) {
            JSONObject track = tracks.optJSONObject(j);
            if (track != null) {
                AudioItem item = new AudioItem(optString(track, "uri"), optString(track, "title"),
                        optString(track, "description"), AudioItem.Source.fromType(track.optString("source")));
                item.artist = optString(track, "artist");
                item.album = optString(track, "album");
                item.year = optString(track, "year");
                items.add(item);
            }
        }
        // The shuffle order is stored as indices into the items.
        JSONArray order = data.optJSONArray("shuffled");
        if (order != null && order.length() == items.size()) {
            shuffledItems = new ArrayList<>();
            for (int j = 0; j < order.length(); j++) {
                AudioItem item = getItem(order.optInt(j, -1));
                if (item == null) {
                    shuffledItems = null;
                    break;
                }
                shuffledItems.add(item);
            }
        }
        setCurrentIndex(data.optInt("currentIndex", -1));
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffledItems == null) {
            shuffle();
        }
    }

    private static String optString(JSONObject object, String name) {
        return object.isNull(name) ? null : object.optString(name, null);
    }

    /**
     * Whether the playlist is loaded, expanded and saved by the PlaylistManager, as the app's
     * resources say, rather than built straight from the track arrays.
     */
    static boolean isExpandable(Context context) {
        if (sExpandable == null) {
            sExpandable = context.getResources().getBoolean(R.bool.playlist_expandable);
        }
        return sExpandable;
    }

    /**
     * Drops the setting read by isExpandable, so the next call reads the resources again.
     */
    static void reset() {
        sExpandable = null;
    }

    int size() {
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // -1 clears the selection; other indices outside the list are ignored.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * A track can be played from the given position when it is in the list and has a uri.
     */
    boolean canPlayFrom(int index) {
        AudioItem item = getItem(index);
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    boolean isSameAs(Playlist other) {
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * Puts the items in a new random order, which advance and previous follow while shuffling.
     */
    void shuffle() {
        shuffledItems = new ArrayList<>(items);
        Collections.shuffle(shuffledItems, sRandom);
    }

    /**
     * Moves to the next track by the repeat and shuffle modes.
     *
     * @return false when there is no next track; the current index is then left as it is
     */
    boolean advance(NextReason reason) {
        int count = size();
        if (count == 0) {
            return false;
        }
        int[] order = playOrder();
        if (!isValidIndex(currentIndex)) {
            currentIndex = order[0];
            return true;
        }
        // A track that ended is played again when repeating one track.
        if (reason == NextReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = positionOf(order, currentIndex);
        if (position + 1 < count) {
            currentIndex = order[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track; the first wraps to the last only when repeating all tracks.
     */
    boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        int[] order = playOrder();
        if (!isValidIndex(currentIndex)) {
            currentIndex = order[0];
            return true;
        }
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            currentIndex = order[position - 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[count - 1];
            return true;
        }
        return false;
    }

    /**
     * The item indices in play order: the shuffle order while shuffling, else the list order.
     */
    private int[] playOrder() {
        return orderOf(shuffleMode == ShuffleMode.SHUFFLE);
    }

    /**
     * The item indices in the shuffle order when asked and there is one, else in list order.
     */
    private int[] orderOf(boolean shuffle) {
        int count = size();
        int[] order = new int[count];
        boolean shuffled = shuffle && shuffledItems != null && shuffledItems.size() == count;
        boolean[] used = new boolean[count];
        for (int j = 0; j < count; j++) {
            order[j] = j;
            if (shuffled) {
                // Equal items are told apart by taking each list index once.
                AudioItem item = shuffledItems.get(j);
                int found = -1;
                for (int k = 0; k < count && found == -1; k++) {
                    if (!used[k] && items.get(k).equals(item)) {
                        found = k;
                    }
                }
                // A shuffle order of other items than these is not followed.
                if (found == -1) {
                    return orderOf(false);
                }
                used[found] = true;
                order[j] = found;
            }
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int j = 0; j < order.length; j++) {
            if (order[j] == index) {
                return j;
            }
        }
        return 0;
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    static class FileStorage {

        enum State {
            PENDING, RUNNING, SUCCEEDED, FAILED, CANCELLED
        }

        volatile State state = State.PENDING;
        long savedAtMillis;
        JSONObject data;
        private final Playlist playlist;

        FileStorage() {
            this(null);
        }

        FileStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file; a file that is not valid JSON leaves the state FAILED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                data = new JSONObject(bytes.toString("UTF-8"));
                savedAtMillis = data.getLong("savedAtMillis");
                if (!isCancelled()) {
                    state = State.SUCCEEDED;
                }
            } catch (JSONException e) {
                data = null;
                state = State.FAILED;
            }
        }

        void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            savedAtMillis = System.currentTimeMillis();
            try {
                data = toJson(playlist);
                data.put("savedAtMillis", savedAtMillis);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(data.toString().getBytes("UTF-8"));
                out.getFD().sync();
            } finally {
                out.close();
            }
            state = State.SUCCEEDED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject object = new JSONObject();
            object.put("title", playlist.title);
            object.put("playlistId", playlist.playlistId);
            object.put("url", playlist.url);
            object.put("folder", playlist.folder);
            object.put("sortOrder", playlist.sortOrder);
            object.put("fileName", playlist.fileName);
            object.put("activityClass", playlist.activityClass);
            object.put("shuffleMode", playlist.shuffleMode.name());
            object.put("repeatMode", playlist.repeatMode.name());
            object.put("playerState", playlist.playerState.name());
            object.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("source", item.source.name().toLowerCase());
                tracks.put(track);
            }
            object.put("items", tracks);
            if (playlist.shuffledItems != null && playlist.shuffledItems.size() == playlist.items.size()) {
                JSONArray order = new JSONArray();
                for (int index : playlist.orderOf(true)) {
                    order.put(index);
                }
                object.put("shuffled", order);
            }
            return object;
        }
    }

    /**
     * Builds a playlist from the track arrays of an activity.
     */
    static class PlaylistExpander {

        /**
         * Where the tracks come from.
         */
        enum ExpandState {
            NONE, RESOURCES
        }

        enum State {
            PENDING, RUNNING, SUCCEEDED, CANCELLED
        }

        String playlistId;
        String title;
        String url;
        String folder;
        String activityClass;
        ExpandState file = ExpandState.NONE;
        Origin origin = Origin.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        ArrayList<AudioItem> items = new ArrayList<>();
        int currentIndex = -1;
        volatile State state = State.PENDING;

        PlaylistExpander(Context context) {
            // The playlist is titled after the activity that shows it.
            title = context instanceof Activity ? String.valueOf(((Activity)context).getTitle())
                    : context.getString(R.string.app_name);
        }

        PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = new ArrayList<>();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * Adds one item per track file, with the title, description and type at the same index.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            ArrayList<AudioItem> tracks = new ArrayList<>(items != null ? items : new ArrayList<AudioItem>());
            for (int j = 0; j < files.length && !isCancelled(); j++) {
                tracks.add(new AudioItem(files[j], entry(titles, j), entry(descriptions, j),
                        AudioItem.Source.fromType(entry(types, j))));
            }
            items = tracks;
            return this;
        }

        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * @return the playlist, or null when the expansion was cancelled
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.url = url;
            playlist.folder = folder;
            playlist.activityClass = activityClass;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            playlist.setCurrentIndex(currentIndex);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = State.SUCCEEDED;
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
