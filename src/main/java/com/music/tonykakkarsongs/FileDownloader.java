package com.music.tonykakkarsongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads one URI per request to a file, through a temporary file renamed at the end. Each
 * broadcast echoes FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT of the
 * request. A CANCEL request stops the running download of its URI and every download of it queued
 * before the cancel.
 */
public class FileDownloader extends IntentService {

    /**
     * Counts the CANCEL requests per URI that onHandleIntent has not reached yet. While a URI has a
     * count, its downloads are cancelled.
     */
    private final Map<String,Integer> cancelRequests = new HashMap<>(); // guarded by itself
    private volatile boolean stopped;                                   // set when the service is stopped

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so the running download and
        // the queued ones see the cancel at once. The cancel intent still reaches onHandleIntent,
        // which ends it.
        if (intent != null && "com.music.tonykakkarsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String from = intent.getStringExtra("com.music.tonykakkarsongs.extra.FROM_URI");
            if (from != null && from.length() > 0) {
                synchronized (cancelRequests) {
                    Integer count = cancelRequests.get(from);
                    cancelRequests.put(from, (count != null ? count + 1 : 1));
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        if ("com.music.tonykakkarsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // downloads queued after this cancel run again
            String from = intent.getStringExtra("com.music.tonykakkarsongs.extra.FROM_URI");
            if (from != null && from.length() > 0) {
                synchronized (cancelRequests) {
                    Integer count = cancelRequests.get(from);
                    if (count != null && count > 1)
                        cancelRequests.put(from, count - 1);
                    else
                        cancelRequests.remove(from);
                }
            }
        }
        else {
            download(intent);
        }
    }

    @Override
    public void onDestroy() {
        // a download still running when the service is stopped is cancelled
        stopped = true;
        super.onDestroy();
    }

    /**
     * Checks if the download of a URI has to stop.
     *
     * @param from URI
     * @return true if cancelled
     */
    private boolean isCancelled(String from) {
        if (stopped)
            return true;
        synchronized (cancelRequests) {
            return cancelRequests.containsKey(from);
        }
    }

    /**
     * Downloads FROM_URI to TO_PATH.
     *
     * @param request download request
     */
    private void download(Intent request) {
        String from = request.getStringExtra("com.music.tonykakkarsongs.extra.FROM_URI");
        String toPath = request.getStringExtra("com.music.tonykakkarsongs.extra.TO_PATH");
        if (from == null || from.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, "No download source or target");
            return;
        }
        if (isCancelled(from)) {
            broadcast(request, "com.music.tonykakkarsongs.FileDownloader.broadcast.CANCELLED");
            return;
        }
        File target = new File(toPath);
        boolean overwrite = request.getBooleanExtra("com.music.tonykakkarsongs.extra.OVERWRITE", false);
        // a file at the target is always complete, since it is only made by renaming
        if (target.exists() && !overwrite) {
            broadcast(request, "com.music.tonykakkarsongs.FileDownloader.broadcast.DOWNLOADED");
            return;
        }
        broadcast(request, "com.music.tonykakkarsongs.FileDownloader.broadcast.DOWNLOADING");

        HttpURLConnection connection = null;
        File temp = null;
        try {
            connection = connect(from, request.getStringExtra("com.music.tonykakkarsongs.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(request, "HTTP " + code + " " + (connection.getResponseMessage() != null ? connection.getResponseMessage() : ""));
                return;
            }
            // refuse unacceptable content, such as an HTML error page
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                int semicolon = mimeType.indexOf(';');
                mimeType = (semicolon >= 0 ? mimeType.substring(0, semicolon) : mimeType).trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = request.getStringArrayListExtra("com.music.tonykakkarsongs.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null) {
                    for (String type : unacceptable) {
                        if (isMatchingType(mimeType, type)) {
                            broadcastError(request, "Unacceptable content type " + mimeType + " for " + from);
                            return;
                        }
                    }
                }
            }
            // total size, 0 when unknown
            long total = 0;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    total = Math.max(0, Long.parseLong(length.trim()));
                } catch (NumberFormatException e) {
                    total = 0;
                }
            }
            // copy into a temporary file next to the target
            File folder = target.getAbsoluteFile().getParentFile();
            if (folder != null)
                folder.mkdirs();
            temp = File.createTempFile("download", ".tmp", folder);
            long written = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            try {
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[16384];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (isCancelled(from)) {
                            broadcast(request, "com.music.tonykakkarsongs.FileDownloader.broadcast.CANCELLED");
                            return;
                        }
                        out.write(buffer, 0, count);
                        written += count;
                        // report progress at most every half second
                        long now = SystemClock.elapsedRealtime();
                        if (now - lastProgressTime >= 500) {
                            lastProgressTime = now;
                            broadcastProgress(request, written, total);
                        }
                    }
                    out.getFD().sync();
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (total > 0 && written < total) {
                broadcastError(request, "Incomplete download of " + from);
                return;
            }
            if (isCancelled(from)) {
                broadcast(request, "com.music.tonykakkarsongs.FileDownloader.broadcast.CANCELLED");
                return;
            }
            broadcastProgress(request, written, (total > 0 ? total : written));
            // move the finished file into place
            if (target.exists() && !target.delete()) {
                broadcastError(request, "Unable to replace " + toPath);
                return;
            }
            if (!temp.renameTo(target)) {
                broadcastError(request, "Unable to write " + toPath);
                return;
            }
            temp = null;
            broadcast(request, "com.music.tonykakkarsongs.FileDownloader.broadcast.DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            if (isCancelled(from))
                broadcast(request, "com.music.tonykakkarsongs.FileDownloader.broadcast.CANCELLED");
            else
                broadcastError(request, (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        } finally {
            if (connection != null)
                connection.disconnect();
            if (temp != null)
                temp.delete();
        }
    }

    /**
     * Opens an HTTP(S) connection, following up to five redirects, also between http and https.
     *
     * @param from URI
     * @param accept Accept header, or null
     * @return connection with a final response
     * @throws IOException on connection errors, other protocols or too many redirects
     */
    private HttpURLConnection connect(String from, String accept) throws IOException {
        URL url = new URL(from);
        for (int redirects = 0; redirects <= 5; redirects++) {
            String protocol = url.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
                throw new IOException("Unsupported protocol " + protocol);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if ((code == 301 || code == 302 || code == 303 || code == 307 || code == 308) && location != null) {
                connection.disconnect();
                url = new URL(url, location);
                continue;
            }
            return connection;
        }
        throw new IOException("Too many redirects for " + from);
    }

    /**
     * Checks a MIME type against a pattern such as "text/html" or "text/*".
     *
     * @param mimeType lower case MIME type without parameters
     * @param pattern pattern
     * @return true if matching
     */
    private static boolean isMatchingType(String mimeType, String pattern) {
        if (pattern == null || pattern.length() == 0)
            return false;
        String type = pattern.trim().toLowerCase(Locale.US);
        if (type.endsWith("/*"))
            return mimeType.startsWith(type.substring(0, type.length() - 1));
        return mimeType.equals(type);
    }

    /**
     * Creates a broadcast echoing the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY
     * and AUTOPLAY_INTENT.
     *
     * @param request download request
     * @param action broadcast action
     * @return broadcast intent
     */
    private static Intent createBroadcast(Intent request, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.tonykakkarsongs.extra.FROM_URI", request.getStringExtra("com.music.tonykakkarsongs.extra.FROM_URI"));
        intent.putExtra("com.music.tonykakkarsongs.extra.TO_PATH", request.getStringExtra("com.music.tonykakkarsongs.extra.TO_PATH"));
        intent.putExtra("com.music.tonykakkarsongs.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.music.tonykakkarsongs.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.music.tonykakkarsongs.extra.AUTOPLAY",
                request.getBooleanExtra("com.music.tonykakkarsongs.extra.AUTOPLAY", false));
        PendingIntent autoplay = request.getParcelableExtra("com.music.tonykakkarsongs.extra.AUTOPLAY_INTENT");
        if (autoplay != null)
            intent.putExtra("com.music.tonykakkarsongs.extra.AUTOPLAY_INTENT", autoplay);
        return intent;
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(request, action));
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        Intent intent = createBroadcast(request, "com.music.tonykakkarsongs.FileDownloader.broadcast.PROGRESS");
        intent.putExtra("com.music.tonykakkarsongs.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.music.tonykakkarsongs.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = createBroadcast(request, "com.music.tonykakkarsongs.FileDownloader.broadcast.ERROR");
        intent.putExtra("com.music.tonykakkarsongs.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
