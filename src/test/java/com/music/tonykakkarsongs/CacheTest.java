/*
 * Robolectric tests for the audio cache: the shared cache file, downloads, errors, cancelling,
 * deleting, saving and loading, and the eviction and merge rules of AudioCacheMap. A Device stands
 * in for the system: it creates services, delivers their started intents and records local
 * broadcasts into a list in the order they are sent. A loopback HTTP server serves a fixed
 * 40000-byte body, an HTML page, a 404 and a slow body that the test can hold back. AsyncTasks are
 * made to run inline, so a call to settle leaves every resulting broadcast and file write in place
 * before the assertions run.
 */
package com.music.tonykakkarsongs;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every action and extra name used here; actions() strips it off to make assertions
     * shorter.
     */
    private static final String P = "com.music.tonykakkarsongs.";
    /**
     * The pattern j % 251 varies the byte values along the body, so comparing the saved file with
     * assertArrayEquals catches missing, repeated or reordered chunks.
     */
    private static final byte[] SONG = new byte[40000];

    static {
        for (int j = 0; j < SONG.length; j++) {
            SONG[j] = (byte)(j % 251);
        }
    }

    /**
     * The server thread counts this down once the first 1000 bytes of slow.mp3 are flushed, so the
     * test knows the download is under way.
     */
    private final CountDownLatch bodyStarted = new CountDownLatch(1);
    /**
     * The slow handler waits on this before writing the rest; tearDown also releases it, so a
     * handler left waiting does not hold up server.stop.
     */
    private final CountDownLatch bodyRelease = new CountDownLatch(1);
    /**
     * Filled by the receiver registered in setUp, in the order the broadcasts arrive.
     */
    private List<Intent> broadcasts;
    private HttpServer server;
    private String base;
    private Device device;

    @Before
    public void setUp() throws IOException {
        // AsyncTasks run at once on the caller
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the default size.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        device = new Device();
        IntentFilter filter = new IntentFilter();
        // Only the actions listed here get recorded; a broadcast with any other action never
        // reaches the list.
        for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + name);
        }
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // A filter matches only when it lists every category the intent carries, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts = device.record(filter);
    }

    @After
    public void tearDown() {
        // Released before stopping, so a slow.mp3 handler still in await can finish its write and
        // close.
        bodyRelease.countDown();
        server.stop(0);
    }

    /**
     * Routes by path: missing.mp3 gets a 404 with no body, page.mp3 gets a short text/html page,
     * slow.mp3 gets SONG in two parts, and any other path gets SONG in one write as audio/mpeg.
     */
    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                // A length of -1 tells HttpServer the response has no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            boolean page = path.equals("/page.mp3");
            byte[] body = page ? "<html><body>Sign in</body></html>".getBytes("UTF-8") : SONG;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length equals the body length, so the client knows the full size before
            // the bytes arrive.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            if (path.equals("/slow.mp3")) {
                // hold the rest of the body back until the test lets it go
                out.write(body, 0, 1000);
                out.flush();
                bodyStarted.countDown();
                // Bounded at 10 seconds, so a test that never releases the body still ends.
                bodyRelease.await(10, TimeUnit.SECONDS);
                out.write(body, 1000, body.length - 1000);
            } else {
                out.write(body);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared when it threw.
            Thread.currentThread().interrupt();
        } finally {
            // Closing in finally ends the exchange on every path, including the 404 return and a
            // failed write.
            exchange.close();
        }
    }

    /**
     * setup() takes the activity through its start lifecycle; settle then delivers the service
     * intents it started. Calling this again on the same Device reuses the same service instances.
     */
    private Audio524814 start() {
        Audio524814 activity = Robolectric.buildActivity(Audio524814.class).setup().get();
        device.settle();
        return activity;
    }

    /**
     * An explicit intent to AudioCacheService whose action is prefixed with P, carrying the track
     * URL as the FROM_URI extra.
     */
    private static Intent cacheIntent(Context context, String action, String from) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, context, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", from);
        return intent;
    }

    /**
     * Settling after the start lets the downloads, broadcasts and saves that follow from the
     * intent finish before the caller asserts.
     */
    private void send(Intent intent) {
        device.app.startService(intent);
        device.settle();
    }

    /**
     * Returns the action names without the prefix, in arrival order, e.g.
     * "AudioCache.broadcast.DOWNLOADED".
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(P.length()));
        }
        return actions;
    }

    /**
     * Returns the extra from the last matching broadcast, since later matches overwrite earlier
     * ones; gives null when none matched.
     */
    private String lastExtra(String action, String extra) {
        String value = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                value = intent.getStringExtra(P + "extra." + extra);
            }
        }
        return value;
    }

    /**
     * Seeds a cache file with one item through AudioCacheMap.save, so a test can set up state
     * before start() runs.
     */
    private void saveCacheFile(String filename, String uri, String path, boolean keep, CacheItem.Status status)
            throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(uri, path);
        map.setKeep(uri, keep);
        map.setStatus(uri, status);
        map.save(device.app, filename);
    }

    /**
     * Each URL becomes a URL item titled by its last path segment, e.g. base + "slow.mp3" is
     * titled "slow.mp3".
     */
    private void savePlaylist(String... uris) throws IOException {
        Playlist playlist = new Playlist();
        playlist.playlistId = "Audio524814/playlist_0";
        for (String uri : uris) {
            playlist.items.add(new AudioItem(uri, uri.substring(uri.lastIndexOf('/') + 1), "", AudioItem.Source.URL));
        }
        new Playlist.FileStorage(playlist).save(device.app, "Audio524814_playlist.json");
    }

    @Test
    public void startLoadsSharedCacheAndMergesOldCacheOnce() throws Exception {
        // The file is written with real content, so the DOWNLOADED item's path points at an
        // existing file.
        File kept = new File(AudioCacheMap.EMPTY.getFolder(), "kept.mp3");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), SONG);
        // audio_cache.dat holds the kept item, and Audio524814_cache.dat holds a second item that
        // the first start is expected to merge in.
        saveCacheFile("audio_cache.dat", base + "kept.mp3", kept.getPath(), true, CacheItem.Status.DOWNLOADED);
        saveCacheFile("Audio524814_cache.dat", base + "old.mp3", "", false, CacheItem.Status.READY);

        start();
        AudioCacheService service = device.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", service.currentFilename);
        assertTrue(service.isItemCached(base + "kept.mp3"));
        assertTrue(service.containsItem(base + "old.mp3"));
        assertFalse(device.app.getFileStreamPath("Audio524814_cache.dat").exists());
        // After the merge, the old per-screen file is gone and is recorded as not found.
        assertTrue(AudioCacheService.isNotFound(device.app, "Audio524814_cache.dat"));

        // a left-over file showing up later is not merged again
        saveCacheFile("Audio524814_cache.dat", base + "later.mp3", "", false, CacheItem.Status.READY);
        // The same service instance answers on the second start; the reappearing old file stays on
        // disk and its item is not added.
        start();
        assertFalse(service.containsItem(base + "later.mp3"));
        assertTrue(device.app.getFileStreamPath("Audio524814_cache.dat").exists());
    }

    @Test
    public void downloadSavesFileBroadcastsAndAutoplays() throws Exception {
        // The download goes through the network check, so this makes sure the test environment
        // reports a network before the test relies on it.
        assertTrue(NetworkChecker.isAvailable());
        start();
        AudioCacheService service = device.service(AudioCacheService.class);
        String uri = base + "song.mp3";
        // The autoplay PendingIntent is an ordinary broadcast, so it is checked through the
        // application shadow rather than the local broadcast list.
        PendingIntent autoplay = PendingIntent.getBroadcast(device.app, 1, new Intent(P + "test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        Intent download = cacheIntent(device.app, "DOWNLOAD", uri);
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        send(download);

        // containsAll is used rather than equality because PROGRESS may arrive any number of
        // times; the message prints the actions actually seen.
        assertTrue(actions().toString(), actions().containsAll(Arrays.asList("FileDownloader.broadcast.DOWNLOADING",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED")));
        String path = lastExtra("AudioCache.broadcast.DOWNLOADED", "TO_PATH");
        // The file is named after the last URL segment and placed in the cache folder.
        assertEquals(new File(service.getCacheFolder(), "song.mp3").getPath(), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.getItem(uri).keep);
        assertEquals(P + "test.AUTOPLAY", shadowOf(device.app).getBroadcastIntents().get(0).getAction());

        // asked again, the cached file is answered at once
        broadcasts.clear();
        // Only this second request's broadcasts are in the list, since it was cleared just before.
        send(cacheIntent(device.app, "DOWNLOAD", uri));
        // Exactly one broadcast: no download events take place for a cached file.
        assertEquals(Arrays.asList("AudioCache.broadcast.ALREADY_IN_CACHE"), actions());
        assertEquals(path, lastExtra("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH"));
        assertNull(shadowOf(service).getLastForegroundNotification());

        // a new download after it still ends with the save and without the notification
        send(cacheIntent(device.app, "DOWNLOAD", base + "next.mp3"));
        // The next download, answered with the same SONG body, must still end in DOWNLOADED and
        // SAVED.
        assertTrue(actions().toString(), actions().containsAll(Arrays.asList("AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.SAVED")));
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Besides no foreground notification, the notification manager holds none at all.
        assertEquals(0, shadowOf((NotificationManager)device.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /**
     * page.mp3 answers 200 but with an HTML body, and missing.mp3 answers 404; each must end as
     * ERROR with no file at the item's path.
     */
    @Test
    public void htmlAnswerAndMissingFileEndInError() {
        start();
        AudioCacheService service = device.service(AudioCacheService.class);
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            broadcasts.clear();
            send(cacheIntent(device.app, "DOWNLOAD", base + name));
            assertTrue(actions().containsAll(Arrays.asList("FileDownloader.broadcast.ERROR", "AudioCache.broadcast.ERROR")));
            assertFalse(actions().contains("FileDownloader.broadcast.DOWNLOADED"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(base + name).status);
            assertFalse(new File(service.getItemPath(base + name)).exists());
        }
        // missing.mp3 comes last in the loop, so the last ERROR broadcast is its own, and its FILE
        // extra mentions the 404.
        assertTrue(lastExtra("AudioCache.broadcast.ERROR", "FILE").contains("404"));
    }

    @Test
    public void cancelFromTheScreenStopsTheRunningDownload() throws Exception {
        String uri = base + "slow.mp3";
        savePlaylist(uri);
        Audio524814 activity = start();
        AudioCacheService service = device.service(AudioCacheService.class);
        // Only the cache service's intent is delivered, without settling, so the downloader's
        // start stays queued for the manual steps below.
        device.deliver(cacheIntent(device.app, "DOWNLOAD", uri));
        // the downloader runs on its worker while the server holds the body back
        FileDownloader downloader = device.service(FileDownloader.class);
        // Posts the download to the downloader's worker thread, with start id 1.
        downloader.onStartCommand(shadowOf(device.app).getNextStartedService(), 0, 1);
        // Waits until the server has sent the first 1000 bytes, so the cancel below hits a
        // download that is still running.
        assertTrue(bodyStarted.await(10, TimeUnit.SECONDS));
        // The cancel is made from the screen through a context item in group 13.
        RoboMenuItem cancel = new RoboMenuItem(0);
        cancel.setGroupId(13);
        activity.onContextItemSelected(cancel);
        // The downloader's next started intent, caused by the cancel, is delivered while the first
        // download is still blocked.
        downloader.onStartCommand(shadowOf(device.app).getNextStartedService(), 0, 2);
        // The body is released only after the cancel has been handed over, so the worker sees the
        // cancel while the transfer is still open.
        bodyRelease.countDown();
        // Running the worker looper until idle finishes all work queued on it before the service
        // is destroyed.
        shadowOf((Looper)ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        downloader.onDestroy();
        // Delivers whatever the cache service started in reply to the cancel.
        device.settle();

        assertTrue(actions().toString(), actions().contains("FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        // list() returns null for a missing folder, so this passes only if the folder exists and
        // holds no partial file.
        assertArrayEquals(new String[0], new File(service.getCacheFolder()).list());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        start();
        AudioCacheService service = device.service(AudioCacheService.class);
        String uri = base + "song.mp3";
        File file = new File(service.getCacheFolder(), "song.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        // The file and path are set directly on the map, so no download is needed.
        service.cache.setPath(uri, file.getPath());
        service.setItemKeep(uri, true);
        broadcasts.clear();
        // deleting needs no network
        shadowOf((ConnectivityManager)device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Sent with no active network, so the delete must not depend on one.
        send(cacheIntent(device.app, "DELETE", uri));
        assertEquals(Arrays.asList("AudioCache.broadcast.DELETED"), actions());
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).keep);
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void saveCacheWritesItAndLoadCacheReadsItInANewService() throws Exception {
        start();
        AudioCacheService service = device.service(AudioCacheService.class);
        String uri = base + "song.mp3";
        // Progress 42 and PAUSED are values a fresh load can be checked against.
        service.setItemProgressStatus(uri, 42, CacheItem.Status.PAUSED);
        send(new Intent(P + "AudioCache.action.SAVE_CACHE", null, device.app, AudioCacheService.class));
        assertTrue(actions().contains("AudioCache.broadcast.SAVED"));
        // Reading the file back through AudioCacheMap.load checks what was written, separately
        // from the service's own map.
        assertEquals(42, AudioCacheMap.load(device.app, "audio_cache.dat", 10).getItem(uri).progress);

        // the process ends; a new one reads the file back
        service.onDestroy();
        // Clearing the static map means the new service cannot see the old one and has to read the
        // file.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sCacheMap", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, device.app, AudioCacheService.class);
        load.putExtra(P + "extra.FILENAME", "audio_cache.dat");
        fresh.onStartCommand(load, 0, 1);
        device.settle();
        CacheItem loaded = AudioCacheService.getCacheMap("audio_cache.dat").getItem(uri);
        assertEquals(CacheItem.Status.PAUSED, loaded.status);
        assertEquals(42, loaded.progress);
    }

    @Test
    public void cacheSyncDropsKeepOfATrackWhoseFileIsGone() throws Exception {
        String uri = base + "gone.mp3";
        savePlaylist(uri);
        saveCacheFile("audio_cache.dat", uri, new File(AudioCacheMap.EMPTY.getFolder(), "gone.mp3").getPath(), true,
                CacheItem.Status.DOWNLOADED);
        start();
        // back on the screen, the cache the service holds is checked against the files
        start();
        // The item itself survives the check; only its keep flag is dropped, because its file was
        // never written.
        assertTrue(device.service(AudioCacheService.class).containsItem(uri));
        assertFalse(device.service(AudioCacheService.class).getItem(uri).keep);
    }

    @Test
    public void mapEvictsLeastRecentUnkeptItemsAndMergePrefersCachedThenRecent() throws Exception {
        // Records each deletion the map reports, as "uri done".
        final List<String> deleted = new ArrayList<>();
        // Capacity 3: a fourth item evicts the least recently stamped item that is not kept.
        AudioCacheMap map = new AudioCacheMap(3, new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDeleted(String from, String toPath, boolean done) {
                deleted.add(from + " " + done);
            }
        });
        // The old item gets a real file, so its eviction has something to delete.
        File old = new File(device.app.getFilesDir(), "old.mp3");
        Files.write(old.toPath(), SONG);
        map.setPath("old", old.getPath());
        map.setStatus("old", CacheItem.Status.DOWNLOADED);
        // tick keeps the stamps strictly increasing: old, then mid, then kept, then queued, then
        // new.
        tick();
        map.setStatus("mid", CacheItem.Status.READY);
        tick();
        map.setKeep("kept", true);
        map.setPath("kept", "kept.mp3");
        tick();
        map.setStatus("queued", CacheItem.Status.QUEUED);
        // With four items, old, the oldest and not kept, is evicted; mid stays.
        assertTrue(map.contains("mid"));
        assertFalse(map.contains("old"));
        tick();
        map.setStatus("new", CacheItem.Status.READY);
        // Adding new pushes the count to four again, and mid is now the oldest unkept item, so it
        // goes.
        assertFalse(map.contains("mid"));
        assertTrue(map.contains("kept") && map.contains("queued") && map.contains("new"));
        // The deletion is reported on the main looper, so it runs only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(old.exists());
        // Only old's deletion is reported, marked done.
        assertEquals(Arrays.asList("old true"), deleted);
        // kept has a path and counts as cached; new has none and does not.
        assertTrue(map.isCached("kept"));
        assertFalse(map.isCached("new"));

        // merge checks: a is DOWNLOADED in other but a newer ERROR in mine, b is an older READY in
        // other and a newer PAUSED in mine, and c exists only in other.
        AudioCacheMap mine = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("a", "a.mp3");
        other.setStatus("a", CacheItem.Status.DOWNLOADED);
        other.setStatus("b", CacheItem.Status.READY);
        tick();
        mine.setStatus("a", CacheItem.Status.ERROR);
        mine.setStatus("b", CacheItem.Status.PAUSED);
        tick();
        other.setStatus("c", CacheItem.Status.STOPPED);
        mine.merge(other);
        // The cached DOWNLOADED entry beats the newer ERROR entry.
        assertEquals(CacheItem.Status.DOWNLOADED, mine.getStatus("a"));
        // With neither entry cached, the more recent PAUSED wins over READY.
        assertEquals(CacheItem.Status.PAUSED, mine.getStatus("b"));
        // An item found only in other is taken over as it is.
        assertEquals(CacheItem.Status.STOPPED, mine.getStatus("c"));
    }

    // lets the clock the map stamps its items with move on
    private static void tick() throws InterruptedException {
        long now = System.currentTimeMillis();
        // Sleeps 1 ms at a time until the clock moves on, at most 1000 rounds, so a stuck clock
        // cannot hang the test.
        for (int j = 0; j < 1000 && System.currentTimeMillis() == now; j++) {
            Thread.sleep(1);
        }
    }
}
