/*
 * Tests how Audio524814 gets its playlist. On first start it is expanded from the track arrays and
 * saved to a JSON file; later starts load that file unless it is damaged or older than a maximum
 * age, and refresh rebuilds it. Most tests drive the activity, then read the file, the rows and
 * the status that Audio524814_PlaylistManager writes to its shared preferences; others send LOAD,
 * EXPAND and CANCEL intents to the manager directly. setUp records the manager's error broadcasts
 * and every status write into lists that the assertions read. tearDown calls Playlist.reset
 * because tests change static state such as Playlist.sExpandable and the manager's current
 * playlist.
 */
package com.music.tonykakkarsongs;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The playlist file in app storage, shared by the activity, the manager and these tests.
     */
    private static final String FILE = "Audio524814_playlist.json";
    /**
     * Prefix of the manager's actions and broadcasts, and also the name of the preferences file
     * the manager writes its status to.
     */
    private static final String MANAGER = "com.music.tonykakkarsongs.Audio524814.PlaylistManager";
    /**
     * Prefix of every extra the manager reads or broadcasts.
     */
    private static final String EXTRA = "com.music.tonykakkarsongs.PlaylistManager.extra.";
    /**
     * Preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private static final String MODES = "com.music.tonykakkarsongs.AudioActivity";
    private static final long HOUR = 3600000L;

    private Device device;
    private String[] titles;
    /**
     * Error and not-loaded broadcasts in the order they arrive, filled by device.record.
     */
    private List<Intent> broadcasts;
    /**
     * Every value written to the manager's preferences, in order; assertSteps compares it and then
     * clears it.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Held in a field because SharedPreferences keeps its change listeners only weakly, so a local
     * listener could be collected and stop reporting.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener statusListener;

    @Before
    public void setUp() {
        device = new Device();
        titles = device.app.getResources().getStringArray(R.array.Audio524814_track_titles);
        IntentFilter filter = new IntentFilter(MANAGER + ".broadcast.ERROR");
        filter.addAction(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED");
        // The filter also lists the default category, so broadcasts sent with that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts = device.record(filter);
        statusListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Records the new value rather than the key, so statuses reads as the sequence of
                // manager steps.
                statuses.add(prefs.getString(key, null));
            }
        };
        device.app.getSharedPreferences(MANAGER, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(statusListener);
    }

    @After
    public void tearDown() {
        // Runs after every test because tests set static state such as Playlist.sExpandable and
        // the manager's current playlist.
        Playlist.reset();
    }

    @Test
    public void firstStartExpandsTheArraysShowsTheRowsAndSavesTheFile() throws Exception {
        // No file exists on first start, so the rows come from the arrays, the file holds one item
        // per title, and the status ends as SAVED.
        Audio524814 activity = start().get();
        assertArrayEquals(titles, rows(activity));
        assertEquals(titles.length, readFile().getJSONArray("items").length());
        assertEquals(titles[2], fileTitle(2));
        assertEquals(PlaylistStatus.SAVED, Audio524814_PlaylistManager.readStatus(device.app));
    }

    @Test
    public void secondStartLoadsTheFileWithTheSavedModesLaidOver() throws Exception {
        // The first start writes the file, and its first title is then edited and its save time
        // set to now; the second start can show the edit only by loading the file.
        startOnceAndEditFile(System.currentTimeMillis());
        // Modes are stored in preferences after the file was written, and they end up laid over
        // the loaded playlist.
        device.app.getSharedPreferences(MODES, Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio524814 activity = start().get();
        assertEquals("Edited title", rows(activity)[0]);
        assertEquals(PlaylistStatus.SAVED, Audio524814_PlaylistManager.readStatus(device.app));
        // The loaded playlist is saved back with the modes from the preferences.
        JSONObject saved = readFile();
        assertEquals("SHUFFLE", saved.getString("shuffleMode"));
        assertEquals("ALL_TRACKS", saved.getString("repeatMode"));
        assertEquals("Edited title", fileTitle(0));
    }

    @Test
    public void fileOlderThanTheMaxAgeIsExpandedAgain() throws Exception {
        // A save time 48 hours back is past the activity's maximum age, so the arrays are expanded
        // again and overwrite the edited title.
        startOnceAndEditFile(System.currentTimeMillis() - 48 * HOUR);
        Audio524814 activity = start().get();
        assertArrayEquals(titles, rows(activity));
        assertEquals(titles[0], fileTitle(0));
    }

    @Test
    public void damagedFileIsNotLoadedAndTheArraysAreExpandedAgain() throws Exception {
        // A truncated JSON document that cannot be parsed.
        Files.write(file().toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
        Audio524814 activity = start().get();
        // The first broadcast reports the file as not loaded, with status ERROR_LOADING; the
        // arrays then replace the file.
        assertEquals(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertArrayEquals(titles, rows(activity));
        assertEquals(titles.length, readFile().getJSONArray("items").length());
    }

    @Test
    public void refreshShowsTheSpinnerExpandsAgainAndHidesIt() throws Exception {
        startOnceAndEditFile(System.currentTimeMillis());
        Audio524814 activity = start().get();
        assertEquals("Edited title", rows(activity)[0]);
        // The action view is expanded as soon as refresh is selected, and it is collapsed again
        // once device.settle has run.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(MenuItemCompat.isActionViewExpanded(menu(activity).findItem(R.id.refresh)));
        device.settle();
        assertFalse(MenuItemCompat.isActionViewExpanded(menu(activity).findItem(R.id.refresh)));
        // Refresh expands the arrays even though the file was fresh, which restores the edited
        // title.
        assertArrayEquals(titles, rows(activity));
        assertEquals(titles[0], fileTitle(0));
    }

    @Test
    public void cancelEndsALoadOrAnExpansionWithItsCancelledStatus() throws Exception {
        Playlist playlist = expanded();
        new Playlist.FileStorage(playlist).save(device.app, FILE);
        // The cancel is queued after the load, yet the load ends with CANCELLED_LOADING, both in
        // the last error broadcast and in the stored status.
        cancelBeforeItRuns(load(0));
        assertEquals("CANCELLED_LOADING", lastError().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio524814_PlaylistManager.readStatus(device.app));

        // Expansion works on the manager's current playlist, set here; when cancelled, it reports
        // the playlist's id p1 and never writes expanded.json.
        Audio524814_PlaylistManager.setCurrentPlaylist(playlist);
        cancelBeforeItRuns(expand("expanded.json"));
        Intent error = lastError();
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("p1", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio524814_PlaylistManager.readStatus(device.app));
        assertFalse(new File(device.app.getFilesDir(), "expanded.json").exists());
    }

    @Test
    public void indicatorsAndMenuItemsSetTheModesWithToastsAndSaveThem() {
        // The shuffle indicator toggles between SHUFFLE and SEQUENTIAL, and the repeat indicator
        // cycles through ONE_TRACK, ALL_TRACKS and OFF; each click shows a toast and stores the
        // mode at once.
        Audio524814 activity = start().get();
        SharedPreferences prefs = activity.getSharedPreferences(MODES, Context.MODE_PRIVATE);
        View shuffle = activity.findViewById(R.id.indicator_shuffle);
        click(shuffle, "Shuffle is on", prefs, "PLAYLIST_MODE", "SHUFFLE");
        click(shuffle, "Shuffle is off", prefs, "PLAYLIST_MODE", "SEQUENTIAL");
        ImageView repeat = (ImageView)activity.findViewById(R.id.indicator_repeat);
        click(repeat, "Repeating the current song", prefs, "REPEAT_MODE", "ONE_TRACK");
        // ONE_TRACK shows the repeat-one icon, checked through the resource the drawable was
        // created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(repeat, "Repeating all songs", prefs, "REPEAT_MODE", "ALL_TRACKS");
        click(repeat, "Repeat is off", prefs, "REPEAT_MODE", "OFF");

        // The menu items store the same preference keys, and onPrepareOptionsMenu checks the items
        // that match the stored modes.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        Menu menu = menu(activity);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void notExpandableBuildsTheRowsFromTheArraysWithoutAFile() {
        // A static flag that turns off expansion to a file; being static, it carries over to later
        // tests unless reset.
        Playlist.sExpandable = false;
        ActivityController<Audio524814> controller = start();
        assertArrayEquals(titles, rows(controller.get()));
        // Without expansion there is nothing to refresh, so the menu lacks that item.
        assertNull(menu(controller.get()).findItem(R.id.refresh));
        // Even after pause, stop and settle, no file exists and the manager has written no status,
        // which reads as UNKNOWN.
        controller.pause().stop();
        device.settle();
        assertFalse(file().exists());
        assertEquals(PlaylistStatus.UNKNOWN, Audio524814_PlaylistManager.readStatus(device.app));
    }

    @Test
    public void maxAgeKeepsAFileFreshWithinAndStaleBeyondAndZeroNeverExpires() throws Exception {
        // Before each load the file's save time is rewritten, keeping the first title, and the
        // status is read after each load.
        new Playlist.FileStorage(expanded()).save(device.app, FILE);
        long now = System.currentTimeMillis();
        // With a 2 h maximum, a file saved 1 h ago is FRESH, one saved 3 h ago is STALE, and one
        // dated 3 h in the future is also STALE; a maximum of 0 keeps even a 1000 h old file
        // FRESH.
        assertEquals(PlaylistStatus.FRESH, loadWithAge(now - HOUR, 2 * HOUR));
        assertEquals(PlaylistStatus.STALE, loadWithAge(now - 3 * HOUR, 2 * HOUR));
        assertEquals(PlaylistStatus.STALE, loadWithAge(now + 3 * HOUR, 2 * HOUR));
        assertEquals(PlaylistStatus.FRESH, loadWithAge(now - 1000 * HOUR, 0));
    }

    @Test
    public void managerWritesTheStatusOfEachStep() throws Exception {
        // Built and created but not started, so onHandleIntent can be called directly.
        Audio524814_PlaylistManager manager = Robolectric.buildService(Audio524814_PlaylistManager.class).create().get();
        // Run on the main thread, so the listener sees each status as it is written.
        manager.onHandleIntent(load(0));
        // No file exists yet, so the load stops at NOT_FOUND.
        assertSteps("LOADING", "NOT_FOUND");
        Audio524814_PlaylistManager.setCurrentPlaylist(expanded());
        // Expanding the current playlist goes through four statuses and writes the file.
        manager.onHandleIntent(expand(FILE));
        assertSteps("EXPANDING", "EXPANDED", "SAVING", "SAVED");
        // A maximum age of 0 makes the file just saved FRESH.
        manager.onHandleIntent(load(0));
        assertSteps("LOADING", "FRESH");
        // With no current playlist, expansion fails and broadcasts ERROR_EXPANDING.
        Audio524814_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(expand(FILE));
        assertSteps("EXPANDING", "ERROR_EXPANDING");
        assertEquals("ERROR_EXPANDING", lastError().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void fileStorageRoundTripKeepsItemsModesCurrentIndexAndShuffleOrder() throws Exception {
        Playlist playlist = expanded();
        // Adds a URL item with a non-ASCII title and a null description, and an asset item equal
        // to one built from the arrays, to cover encoding, nulls and duplicates.
        playlist.items.add(new AudioItem("http://example.com/a.mp3", "Café", null, AudioItem.Source.URL));
        playlist.items.add(new AudioItem("tone_a.ogg", "Tone A", "A 440 Hz sine tone, three seconds", AudioItem.Source.ASSET));
        // Sets an artist, a field that setTracks takes no value for.
        playlist.items.get(1).artist = "Artist";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(3);
        // Shuffled after the items are added, so the saved order covers all of them.
        playlist.shuffle();
        new Playlist.FileStorage(playlist).save(device.app, FILE);

        // A FileStorage made without a playlist reads the file, and the Playlist constructor then
        // builds from it once the state is SUCCEEDED.
        Playlist.FileStorage storage = new Playlist.FileStorage();
        storage.load(device.app, FILE);
        assertEquals(Playlist.FileStorage.State.SUCCEEDED, storage.state);
        Playlist loaded = new Playlist(storage, device.app);
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffledItems, loaded.shuffledItems);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(3, loaded.getCurrentIndex());
        // The id comes from expanded().
        assertEquals("p1", loaded.playlistId);
        // The order is followed by list index, so the two equal items stay apart.
        for (int j = 0; j < loaded.size(); j++) {
            // Both playlists advance in step, size times, and their indices are compared after
            // each step.
            loaded.advance(Playlist.NextReason.MANUAL);
            playlist.advance(Playlist.NextReason.MANUAL);
            assertEquals(playlist.getCurrentIndex(), loaded.getCurrentIndex());
        }
    }

    /**
     * Returns the controller rather than the activity, so tests can drive later lifecycle steps.
     */
    private ActivityController<Audio524814> start() {
        ActivityController<Audio524814> controller = Robolectric.buildActivity(Audio524814.class).setup();
        device.settle();
        return controller;
    }

    /**
     * Runs the activity through to destroy so that the first start's file is written, then edits
     * that file.
     */
    private void startOnceAndEditFile(long savedAtMillis) throws Exception {
        start().pause().stop().destroy();
        device.settle();
        editFile("Edited title", savedAtMillis);
    }

    /**
     * Clicks the view, then checks the latest toast and the mode stored under the key.
     */
    private static void click(View view, String toast, SharedPreferences prefs, String key, String mode) {
        view.performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(mode, prefs.getString(key, null));
    }

    private static String[] rows(Audio524814 activity) {
        // Lets 100 ms of posted main-thread work run, so the rows reflect the latest list before
        // they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        // Only laid-out children are read, so the result matches the whole list only while every
        // row fits on screen.
        String[] rows = new String[recycler.getChildCount()];
        for (int j = 0; j < rows.length; j++) {
            rows[j] = ((TextView)recycler.getChildAt(j).findViewById(R.id.item_title)).getText().toString();
        }
        return rows;
    }

    private static Menu menu(Audio524814 activity) {
        // The options are read from the toolbar's menu.
        return ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu();
    }

    private File file() {
        return new File(device.app.getFilesDir(), FILE);
    }

    private JSONObject readFile() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
    }

    private String fileTitle(int index) throws Exception {
        return readFile().getJSONArray("items").getJSONObject(index).getString("title");
    }

    /**
     * Rewrites the file with the first item's title and the savedAtMillis field replaced, keeping
     * everything else.
     */
    private void editFile(String firstTitle, long savedAtMillis) throws Exception {
        JSONObject data = readFile();
        data.getJSONArray("items").getJSONObject(0).put("title", firstTitle);
        data.put("savedAtMillis", savedAtMillis);
        Files.write(file().toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The array playlist under id p1, built directly rather than by the manager.
     */
    private Playlist expanded() {
        Resources resources = device.app.getResources();
        return new Playlist.PlaylistExpander("p1", "Songs").setTracks(
                resources.getStringArray(R.array.Audio524814_track_files), titles,
                resources.getStringArray(R.array.Audio524814_track_descriptions),
                resources.getStringArray(R.array.Audio524814_track_types)).build();
    }

    /**
     * Rewrites the save time, sends LOAD with the maximum age, and returns the status the manager
     * stored.
     */
    private PlaylistStatus loadWithAge(long savedAtMillis, long maxAgeMillis) throws Exception {
        editFile(titles[0], savedAtMillis);
        device.deliver(load(maxAgeMillis));
        return Audio524814_PlaylistManager.readStatus(device.app);
    }

    // Queues the work and a CANCEL on one manager while its worker is held, then lets it run.
    private void cancelBeforeItRuns(Intent work) {
        Audio524814_PlaylistManager manager = Robolectric.buildService(Audio524814_PlaylistManager.class).create().get();
        // The manager's worker looper, read by reflection from the IntentService field and paused,
        // so that neither intent is handled yet.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        // Start ids 1 and 2 queue the work first and then the cancel.
        manager.onStartCommand(work, 0, 1);
        manager.onStartCommand(new Intent(MANAGER + ".action.CANCEL", null, device.app,
                Audio524814_PlaylistManager.class), 0, 2);
        // Runs the worker with both intents queued, then the main looper, before destroying the
        // manager.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        manager.onDestroy();
    }

    private Intent load(long maxAgeMillis) {
        // LOAD names the file and the maximum age; as the max-age test shows, 0 means no expiry.
        Intent load = new Intent(MANAGER + ".action.LOAD", null, device.app, Audio524814_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return load;
    }

    private Intent expand(String fileName) {
        // EXPAND carries the four array resource ids, the target file, and a flag to save after
        // expanding.
        Intent expand = new Intent(MANAGER + ".action.EXPAND", null, device.app, Audio524814_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio524814_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio524814_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID",
                R.array.Audio524814_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio524814_track_types);
        expand.putExtra(EXTRA + "FILENAME", fileName);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    private void assertSteps(String... steps) {
        // Lets queued main-looper work run so that every status change is reported before the
        // comparison; the list is then cleared for the next step.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(steps), statuses);
        statuses.clear();
    }

    private Intent lastError() {
        // Fails unless the most recent recorded broadcast is ERROR.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(MANAGER + ".broadcast.ERROR", last.getAction());
        return last;
    }
}
