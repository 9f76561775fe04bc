/*
 * Tests the row context menu of Audio524814, which copies a track's sound into a public folder and
 * makes it the default ringtone, notification or alarm sound. setUp registers an in-memory media
 * store under the media authority and mounts external storage; RingtoneManager then resolves
 * default sounds into that store, and defaultSoundPath reads the file path back. Tests pick menu
 * entries by group (1 ringtone, 2 notification, 3 alarm). The activity needs the write-settings
 * app op and then the storage permission, and asks for each one that is missing. Refusals for live
 * streams, read-only storage and devices without telephony are also covered.
 */
package com.music.tonykakkarsongs;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Created fresh for each test in setUp.
     */
    private Device device;

    @Before
    public void setUp() {
        device = new Device();
        // The device's media store, which the default sounds point into.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Storage is mounted by default; one test switches it to read-only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void eachSoundIsCopiedToItsFolderAndMadeTheDefault() throws Exception {
        // Both write settings and storage are granted up front, so no dialog or permission request
        // interrupts the copy.
        allowWriteSettings(true);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio524814 activity = start();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] names = {"Tone A", "Tone C", "Tone E"};
        String[] assets = {"tone_a.ogg", "tone_c.ogg", "tone_e.ogg"};
        for (int j = 0; j < 3; j++) {
            // Group 1 is the ringtone, 2 the notification and 3 the alarm; row j holds names[j].
            choose(activity, j, j + 1);
            device.settle();
            // The copy is named after the track title plus .ogg and sits in the folder for its
            // type.
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[j]), names[j] + ".ogg");
            assertArrayEquals(asset(assets[j]), Files.readAllBytes(copy.toPath()));
            // The type's default sound resolves through the media store to that copy.
            assertEquals(copy.getAbsolutePath(), defaultSoundPath(types[j]));
        }
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenComesFirst() {
        allowWriteSettings(false);
        Audio524814 activity = start();
        choose(activity, 0, 1);
        // Missing write access shows a dialog first, and its positive button opens the system
        // screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        // The system settings screen opens for this package, with request code 50.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        assertEquals("package:com.music.tonykakkarsongs", started.intent.getDataString());
        assertEquals(50, started.requestCode);

        // Back from the system screen with the access given, the storage permission is asked.
        allowWriteSettings(true);
        // The result is RESULT_CANCELED, yet the flow goes on, so the activity checks write access
        // again rather than relying on the result code.
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        // The request code is the menu group: 1 for the ringtone here, and 2 for the notification
        // in the next test.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        device.settle();
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "Tone A.ogg").getAbsolutePath(), defaultSoundPath(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void deniedStoragePermissionSetsNothing() {
        allowWriteSettings(true);
        Audio524814 activity = start();
        // Picks row 1 as the notification sound; storage is not granted, so the permission is
        // requested.
        choose(activity, 1, 2);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(2, request.requestCode);
        activity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Denial starts no service and leaves the notification default unset.
        assertNull(shadowOf(device.app).peekNextStartedService());
        device.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamAndMissingStorageAreRefusedWithAToast() throws Exception {
        allowWriteSettings(true);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A saved playlist whose first item has source live, saved now so that it is loaded rather
        // than replaced.
        String json = "{\"title\":\"Radio\",\"playlistId\":\"Audio524814/playlist_0\",\"items\":["
                + "{\"uri\":\"http://localhost/stream\",\"title\":\"Radio Live\",\"source\":\"live\"},"
                + "{\"uri\":\"tone_a.ogg\",\"title\":\"Tone A\",\"source\":\"asset\"}],"
                + "\"savedAtMillis\":" + System.currentTimeMillis() + "}";
        OutputStream out = device.app.openFileOutput("Audio524814_playlist.json", Context.MODE_PRIVATE);
        out.write(json.getBytes("UTF-8"));
        out.close();
        Audio524814 activity = start();

        // A live stream cannot be copied, so choosing it as the ringtone only shows a toast that
        // names the type.
        choose(activity, 0, 1);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // Storage mounted read-only cannot take the copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        choose(activity, 1, 3);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // Neither refusal starts a service.
        assertNull(shadowOf(device.app).peekNextStartedService());
    }

    @Test
    public void ringtoneItemOnlyWithTelephony() {
        Audio524814 activity = start();
        // Group 1 exists on a phone; with phone type NONE only the ringtone entry disappears.
        assertNotNull(menuItem(activity, 0, 1));
        TelephonyManager telephony = (TelephonyManager)device.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(menuItem(activity, 0, 1));
        assertNotNull(menuItem(activity, 0, 2));
        assertNotNull(menuItem(activity, 0, 3));
    }

    private Audio524814 start() {
        Audio524814 activity = Robolectric.buildActivity(Audio524814.class).setup().get();
        device.settle();
        return activity;
    }

    /**
     * Long-presses the row and picks the context menu entry of the group.
     */
    private static void choose(Audio524814 activity, int position, int group) {
        MenuItem item = menuItem(activity, position, group);
        assertNotNull(item);
        // Fails if the activity does not report the item as handled.
        assertTrue(activity.onContextItemSelected(item));
    }

    private static MenuItem menuItem(Audio524814 activity, int position, int group) {
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        // A real context-menu builder, filled by the row's own context-menu creation, as a long
        // press would fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.getChildAt(position).createContextMenu(menu);
        // Returns the first item of the group, or null if the menu has none.
        for (int j = 0; j < menu.size(); j++) {
            if (menu.getItem(j).getGroupId() == group) {
                return menu.getItem(j);
            }
        }
        return null;
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager)device.app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the app op for this uid and package; the assertion confirms that
        // Settings.System.canWrite follows it, which the tests rely on.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(device.app));
    }

    private byte[] asset(String name) throws Exception {
        // Reads the packaged asset fully, in 4 KB chunks, to compare it with the copied file.
        InputStream in = device.app.getAssets().open(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toByteArray();
    }

    /**
     * The file the default sound of the type points at, through the media store.
     */
    private String defaultSoundPath(int type) {
        // Null when no default is set for the type.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(device.app, type);
        if (uri == null) {
            return null;
        }
        // The media store query yields only the data column, so column 0 is the file path; with no
        // matching row the result is null.
        Cursor cursor = device.app.getContentResolver().query(uri, null, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * A media store that keeps its audio rows in memory.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows keyed by id; ids start at 1, rise by one per insert, and are never reused.
         */
        private final Map<Long, ContentValues> rows = new HashMap<>();
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy of the values and returns the collection uri with the new id appended.
            rows.put(++lastId, new ContentValues(values));
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Only deletes by path, as in "_data=?".
            int count = 0;
            // Ignores the selection text and removes every row whose data path equals the first
            // argument, returning how many were removed.
            Iterator<ContentValues> iterator = rows.values().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getAsString(MediaStore.MediaColumns.DATA).equals(selectionArgs[0])) {
                    iterator.remove();
                    count++;
                }
            }
            return count;
        }

        @Override
        public String getType(Uri uri) {
            // Looks up the row by the id at the end of the uri and returns its stored MIME type,
            // or null for an unknown id.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Whatever the projection, the cursor has the single data column, with one row if the
            // id exists and none otherwise.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            ContentValues row = rows.get(ContentUris.parseId(uri));
            if (row != null) {
                cursor.addRow(new Object[]{row.getAsString(MediaStore.MediaColumns.DATA)});
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Changes nothing and reports zero rows updated.
            return 0;
        }
    }
}
