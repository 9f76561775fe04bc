/*
 * Drives the track info flow of Audio524814 end to end. A test long-presses a row and picks the
 * group 6 context item. A progress dialog then shows while the fetch waits in the background
 * queue, and runTasks runs that work and delivers the info dialog. Asset metadata comes from
 * ShadowMediaMetadataRetriever under a key built from the asset's offset. Live-stream cases use a
 * local HTTP server that counts its requests. A playlist file written before start replaces the
 * screen's tracks. The order matters: setUp installs the executor and descriptor transform before
 * the Device exists, and serve or savePlaylist must run before start.
 */
package com.music.tonykakkarsongs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileDescriptor;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
// The extra package only gives this class a sandbox of its own: Robolectric caches each class's
// shadow per sandbox, so Audio524814 would keep the plain ShadowActivity of earlier test classes.
@Config(shadows = TrackInfoTest.ShadowManagedDialogs.class, instrumentedPackages = "com.music.tonykakkarsongs.dialogs")
public class TrackInfoTest {
    /**
     * FIFO queue of AsyncTask work; the executor in setUp fills it and runTasks empties it.
     */
    private final ArrayDeque<Runnable> background = new ArrayDeque<>();
    /**
     * Counts every request the local server receives, whatever the path.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private Device device;
    /**
     * Kept so a test can recreate the activity to simulate a rotation.
     */
    private ActivityController<Audio524814> controller;
    /**
     * Stays null unless serve ran; tearDown stops it only then.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // AsyncTask work waits here until runTasks, so a test can act before it runs.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // Work is only queued here, never run, so each test decides when the fetch
                // happens.
                background.add(command);
            }
        });
        // Asset descriptors are keyed by their offset in the package, which differs per asset.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // The key is "asset@" plus the start offset, the same form the first test builds
                // to register its metadata.
                return "asset@" + offset;
            }
        });
        device = new Device();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of zero stops the server at once, so no exchange outlives the test.
            server.stop(0);
        }
    }

    @Test
    public void trackInfoShowsProgressThenTheAssetsMetadata() throws Exception {
        // The descriptor is opened only to read the asset's start offset for the metadata key, and
        // then closed.
        AssetFileDescriptor fd = device.app.getAssets().openFd("tone_a.ogg");
        String key = "asset@" + fd.getStartOffset();
        fd.close();
        // The metadata must be registered before start so the fetch finds it when it runs.
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio524814 activity = start();
        trackInfo(activity, 0);
        // Before runTasks the fetch has not run, so the latest dialog is still the progress
        // dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());

        // Running the queued fetch closes the progress dialog and shows the info dialog.
        runTasks();
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertTrue(info.isShowing());
        assertEquals("Concert A", text(info, R.id.title_text));
        assertEquals("Sox", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A 440 Hz sine tone, three seconds", text(info, R.id.description_text));
        // No album metadata was registered and the track is not a live stream, so the album and
        // stream status parts stay hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void infoDialogIsShownAgainAfterRotation() {
        Audio524814 activity = start();
        trackInfo(activity, 1);
        runTasks();
        Dialog before = ShadowDialog.getLatestDialog();
        // Without metadata the playlist's own title stands in.
        assertEquals("Tone C", text(before, R.id.title_text));
        assertEquals(View.GONE, before.findViewById(R.id.artist_text).getVisibility());

        // Recreating the activity destroys it and builds a new instance, as a rotation would; the
        // managed dialog must come back through the restored platform dialog handling.
        controller.recreate();
        device.settle();
        runTasks();
        Dialog after = ShadowDialog.getLatestDialog();
        // The restored dialog is a new instance but shows the same content.
        assertNotSame(before, after);
        assertTrue(after.isShowing());
        assertEquals("Tone C", text(after, R.id.title_text));
        assertEquals("A 523 Hz sine tone, four seconds", text(after, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        Audio524814 activity = start();
        trackInfo(activity, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling before runTasks means the fetch is cancelled while it is still queued.
        progress.cancel();
        runTasks();
        assertFalse(progress.isShowing());
        // The latest dialog is still the progress dialog, so no info dialog was created after the
        // cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void liveStreamShowsServerStatus() throws Exception {
        // The fields are, in order, current listeners, online flag, peak, maximum, unique
        // listeners, bitrate and name, so this page gives 12, 1, 40, 100, 9, 128 and "Radio &
        // Talk" once the entity is decoded.
        serve(200, "<html><body>12,1,40,100,9,128,Radio &amp; Talk</body></html>");
        Audio524814 activity = start();
        trackInfo(activity, 0);
        runTasks();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String newline = System.getProperty("line.separator");
        // The title field holds the playlist title, a blank line, and then the stream's name.
        assertEquals("Radio Live" + newline + newline + "Radio & Talk", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
        // The current-listeners string is formatted with 12 current and 9 unique listeners.
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_peak_listeners, 40)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
        // Exactly one request shows that the status page was fetched once and nothing else was
        // requested.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void streamWithoutStatusPageIsNotAskedAgain() throws Exception {
        // The status page answers 404, so the stream has no usable status.
        serve(404, "not found");
        Audio524814 activity = start();
        trackInfo(activity, 0);
        runTasks();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Radio Live", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(1, statusRequests.get());
        info.dismiss();

        // A second request for the same track must not contact the server again, as the count
        // below checks.
        trackInfo(activity, 0);
        runTasks();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio Live", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void rotationWhileFetchingFetchesAgain() {
        start();
        // The screen is rotated while the fetch for row 2 is still queued and has not run.
        trackInfo(controller.get(), 2);
        controller.recreate();
        device.settle();
        // runTasks drains whatever work is queued after recreation; the new activity must still
        // end with a showing dialog for this row.
        runTasks();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone E", text(info, R.id.title_text));
    }

    @Test
    public void missingAssetIsReportedWithItsTitle() throws Exception {
        // This file path does not exist among the assets, so the fetch fails.
        savePlaylist("missing.ogg", "Lost Tone", "asset");
        Audio524814 activity = start();
        trackInfo(activity, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        runTasks();
        assertFalse(progress.isShowing());
        // The failure only closes the progress dialog; no other dialog is shown.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals("Lost Tone" + System.getProperty("line.separator")
                + activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shoutcastStatusLineRules() {
        // Upper-case tags and spaces around the body are accepted; the fields map to current 5,
        // online 0, peak 7, max 50, unique 4 and bitrate 64.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><BODY> 5,0,7,50,4,64,A, B &lt;C&gt; </BODY></HTML>");
        assertEquals(5, info.currentListeners);
        assertEquals(0, info.online);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        // The title is the last field and keeps its commas.
        assertEquals("A, B <C>", info.getName());
        // Six numeric fields with no name parse to an empty name rather than null.
        assertEquals("", ShoutcastInfo.parse("<body>1,1,1,1,1,32</body>").getName());
        // Text outside a body element, an unclosed body, five fields, a non-numeric field or null
        // input all give null.
        assertNull(ShoutcastInfo.parse("1,1,1,1,1,32,Title"));
        assertNull(ShoutcastInfo.parse("<body>1,1,1,1,1,32,Title"));
        assertNull(ShoutcastInfo.parse("<body>1,1,1,1,32</body>"));
        assertNull(ShoutcastInfo.parse("<body>1,x,1,1,1,32,Title</body>"));
        assertNull(ShoutcastInfo.parse(null));
    }

    private Audio524814 start() {
        // setup runs create, start and resume in order.
        controller = Robolectric.buildActivity(Audio524814.class).setup();
        device.settle();
        // Drains background work queued at startup, so the rows exist before a test long-presses
        // one.
        runTasks();
        return controller.get();
    }

    /**
     * Long-presses the row and picks "Track info" (group 6) from its context menu.
     */
    private static void trackInfo(Audio524814 activity, int position) {
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        // The row fills this builder through its own context-menu callback, as a real long press
        // would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.getChildAt(position).createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        // The first item must be in group 6, so the test fails if the menu order changes.
        assertEquals(6, item.getGroupId());
        assertTrue(activity.onContextItemSelected(item));
    }

    /**
     * Runs the queued background work of AsyncTasks and delivers their results.
     */
    private void runTasks() {
        // Pending main-thread messages run first, so any work they hand to the queue is picked up
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        Runnable work;
        while ((work = background.poll()) != null) {
            // Background work runs on the test thread; idling afterwards delivers the result
            // posted to the main thread, which may queue more work for this loop.
            work.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        device.settle();
    }

    /**
     * Serves the status page of a live stream and saves a fresh playlist holding that stream.
     */
    private void serve(final int code, final String page) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                statusRequests.incrementAndGet();
                // Only the path /7.html gets the given page and code; any other path gets an empty
                // body with status 404.
                boolean status = "/7.html".equals(exchange.getRequestURI().getPath());
                byte[] body = (status ? page : "").getBytes("UTF-8");
                exchange.sendResponseHeaders(status ? code : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // The stream URL uses the address and port the server actually bound to.
        String stream = "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/stream";
        savePlaylist(stream, "Radio Live", "live");
    }

    /**
     * Saves a fresh playlist file of one track, which the screen loads at start.
     */
    private void savePlaylist(String uri, String title, String source) throws Exception {
        // Values go into the JSON unescaped, so a URI or title with a quote or backslash would
        // break the file; savedAtMillis carries the current time.
        String json = "{\"title\":\"Saved\",\"playlistId\":\"Audio524814/playlist_0\",\"items\":[{\"uri\":\""
                + uri + "\",\"title\":\"" + title + "\",\"source\":\"" + source + "\"}],"
                + "\"savedAtMillis\":" + System.currentTimeMillis() + "}";
        // MODE_PRIVATE overwrites any earlier file of this name in the app's private storage.
        OutputStream out = device.app.openFileOutput("Audio524814_playlist.json", Context.MODE_PRIVATE);
        out.write(json.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Robolectric's ShadowActivity keeps its own dialog map: removeDialog does not dismiss, and
     * showDialog prepares only new dialogs and saves none. This restores the platform's managed
     * dialogs, which the screen relies on.
     */
    @Implements(Activity.class)
    public static class ShadowManagedDialogs extends ShadowActivity {
        /**
         * Each method here forwards to the real Activity method, so the platform keeps track of
         * managed dialogs and restores them across recreation.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).showDialog(id);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    /**
     * The field must be visible before its text is read, so a hidden field fails the test instead
     * of yielding its old text.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView)dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
