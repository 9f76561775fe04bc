/*
 * An IntentService that works through one request at a time on a worker thread. The requested type
 * is turned into a public folder, a MediaStore flag column and a display name. The track is then
 * read from an asset, a file or an HTTP download, given a file extension and a MIME type, and
 * copied under a name made from its title. The copy is registered in the MediaStore and set as the
 * default sound. Success and each failure are broadcast in-process, and after an I/O failure the
 * partly written copy is deleted.
 */
package com.music.tonykakkarsongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public ringtone, notification or alarm folder, adds it to the
 * MediaStore and makes it the default sound of that type. The result is broadcast locally as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.music.tonykakkarsongs.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.music.tonykakkarsongs.SetRingtoneService.AUDIO_FOLDER");
        // A missing extra gives -1, which no case matches, so it reaches the invalid-type error.
        int type = intent.getIntExtra("com.music.tonykakkarsongs.SetRingtoneService.RINGTONE_TYPE", -1);
        String directoryName;
        String typeColumn;
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryName = Environment.DIRECTORY_RINGTONES;
                typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryName = Environment.DIRECTORY_NOTIFICATIONS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryName = Environment.DIRECTORY_ALARMS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                typeNameId = R.string.alarm_sound;
                break;
            default:
                // The raw number goes in the message because no display name exists for an unknown
                // type.
                sendError("Invalid type: " + String.valueOf(type));
                return;
        }
        // Resolved before the item checks, so their error messages can name the kind of sound.
        String typeName = getString(typeNameId);
        if (item == null || item.uri == null || item.uri.length() == 0) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // A live stream never ends, so it cannot be copied.
        if (item.source.isLive()) {
            sendError(getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            sendError(getString(R.string.unable_to_set_no_external_storage, typeName));
            return;
        }
        // Declared outside the try so the finally block can close them and the IOException handler
        // can remove the file; target stays null until the name is chosen.
        File target = null;
        InputStream input = null;
        HttpURLConnection connection = null;
        try {
            String mimeType = null;
            // An asset under the playlist folder, else a file on storage, else a download.
            if (item.hasAsset()) {
                String filename = item.uri;
                // With folder "songs" and uri "a.mp3", the asset opened is "songs/a.mp3".
                if (folder != null && !"".equals(folder)) {
                    filename = folder + "/" + filename;
                }
                input = getAssets().open(filename);
            } else if (item.hasFile()) {
                input = new FileInputStream(item.uri);
            } else {
                connection = (HttpURLConnection)new URL(item.uri).openConnection();
                // Timeouts in milliseconds: 15 s to connect and 30 s for each read.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                int code = connection.getResponseCode();
                // Any status outside 200–299 becomes an IOException, so it gets the same handling
                // as a network failure.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + String.valueOf(code) + " " + item.uri);
                }
                // Only a download has a server content type; assets and files rely on the uri
                // alone.
                mimeType = connection.getContentType();
                input = connection.getInputStream();
            }
            // The extension comes from the uri first, then from the server's MIME type, then
            // defaults to mp3; "stream?id=3" served as "audio/ogg; codecs=x" gives whatever the
            // platform maps "audio/ogg" to.
            String extension = extensionOf(item.uri);
            if (extension == null && mimeType != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(baseMimeType(mimeType));
            }
            if (extension == null) {
                extension = "mp3";
            }
            String knownType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (knownType != null) {
                mimeType = knownType;
            } else if (mimeType != null && baseMimeType(mimeType).startsWith("audio/")) {
                mimeType = baseMimeType(mimeType);
            } else {
                mimeType = "mp3".equals(extension) ? "audio/mpeg" : "audio/" + extension;
            }
            String title;
            if (item.title != null && item.title.trim().length() > 0) {
                title = item.title.trim();
            } else {
                // Without a title the source file name stands in, minus its extension.
                title = baseName(item.uri);
                if (extensionOf(item.uri) != null) {
                    // extensionOf returned non-null only if the base name has a dot after its
                    // first character, so the cut is valid: "Song One.MP3" gives "Song One".
                    title = title.substring(0, title.lastIndexOf('.'));
                }
            }
            // The same title and extension give the same path, so setting a track again overwrites
            // the earlier copy.
            target = new File(directory, safeFileName(title) + "." + extension);
            // Copied before the MediaStore row is built, so SIZE is the length actually written.
            copy(input, target);
            String path = target.getAbsolutePath();
            // Add the file to the MediaStore, replacing any row for the same path.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.SIZE, target.length());
            // Exactly one of the three flags is true, the one matching the requested type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    MediaStore.Audio.AudioColumns.IS_RINGTONE.equals(typeColumn));
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    MediaStore.Audio.AudioColumns.IS_NOTIFICATION.equals(typeColumn));
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM,
                    MediaStore.Audio.AudioColumns.IS_ALARM.equals(typeColumn));
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            ContentResolver resolver = getContentResolver();
            // Any row already holding this path is removed first, so repeating the request leaves
            // one row instead of two; deleting nothing is fine.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri uri = resolver.insert(contentUri, values);
            if (uri == null) {
                // Thrown so the IOException handler also deletes the copied file.
                throw new IOException("MediaStore insert failed: " + path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent result = new Intent("com.music.tonykakkarsongs.SetRingtoneService.RINGTONE_SET");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("com.music.tonykakkarsongs.SetRingtoneService.RINGTONE_TYPE", type);
            result.putExtra("com.music.tonykakkarsongs.SetRingtoneService.RINGTONE_URI", uri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } catch (IOException exception) {
            exception.printStackTrace();
            // target is null when the failure came before the file was named, and deletePartial
            // accepts that.
            deletePartial(target);
            sendError(exception.toString());
        } catch (RuntimeException exception) {
            // SecurityException without WRITE_SETTINGS, or a provider failure.
            exception.printStackTrace();
            sendError(exception.toString());
        } finally {
            // Closed here on every path, because copy leaves the input stream open.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get it.
     */
    private void sendError(String message) {
        Intent intent = new Intent("com.music.tonykakkarsongs.SetRingtoneService.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.tonykakkarsongs.SetRingtoneService.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Streams in 8 KiB chunks until read returns -1; the output is closed even when a read or
     * write fails.
     */
    private static void copy(InputStream input, File target) throws IOException {
        OutputStream output = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } finally {
            output.close();
        }
    }

    private static void deletePartial(File target) {
        // A half-written copy is not left behind as a sound.
        if (target != null && target.exists() && !target.delete()) {
            // When the delete fails, removal is left until the process ends.
            target.deleteOnExit();
        }
    }

    /**
     * The last path segment of a uri, without query or fragment.
     */
    private static String baseName(String uri) {
        // "a/b/Song.mp3?x=1#t" loses the query, then the fragment, leaving "a/b/Song.mp3", and
        // gives "Song.mp3"; trailing slashes are stripped first, so "dir/" gives "dir".
        String name = uri;
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * "music/Song One.MP3?x=1" gives "mp3"; null without a plausible extension.
     */
    private static String extensionOf(String uri) {
        String name = baseName(uri);
        int dot = name.lastIndexOf('.');
        // A dot at index 0, as in ".mp3", no dot at all, or a trailing dot all give null.
        if (dot <= 0 || dot == name.length() - 1) {
            return null;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        // Longer than five characters or containing anything but a–z and 0–9 gives null, so
        // "file.backup1" has none.
        if (extension.length() > 5 || !extension.matches("[a-z0-9]+")) {
            return null;
        }
        return extension;
    }

    private static String baseMimeType(String contentType) {
        int semicolon = contentType.indexOf(';');
        // "audio/MPEG; charset=x" gives "audio/mpeg".
        String type = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase(Locale.US);
    }

    /**
     * Letters (with their marks), digits, space, '-', '_' and brackets are kept, any other run
     * becomes one '_'.
     */
    private static String safeFileName(String title) {
        // "AC/DC: Live!" becomes "AC_DC_ Live_"; a tab is not in the kept set, so it becomes '_',
        // and the second replace only merges runs of spaces.
        String name = title.replaceAll("[^\\p{L}\\p{M}\\p{N} ()_-]+", "_").replaceAll("\\s+", " ").trim();
        if (name.length() > 64) {
            // Capped at 64 characters, with the trim dropping any space the cut leaves at the end.
            name = name.substring(0, 64).trim();
        }
        // A title made only of underscores, such as "???" turned into "_", gets a name from the
        // current time instead.
        if (name.length() == 0 || name.replace("_", "").length() == 0) {
            name = "sound_" + String.valueOf(System.currentTimeMillis());
        }
        return name;
    }
}
