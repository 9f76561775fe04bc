package com.music.tonykakkarsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads title, artist, album and year of a track given by URL string or file path.
 */
class UrlMetadataTask extends TrackInfoTask<String, String[]> {
    private final TrackMetadataCallback callback;

    UrlMetadataTask(TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... params) {
        String url = params.length > 0 ? params[0] : null;
        if (url == null || url.length() == 0) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("/")) {
                // A file on storage is opened by this process.
                retriever.setDataSource(url);
            } else {
                // Remote sources need the header map form.
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            return readMetadata(retriever);
        } catch (RuntimeException exception) {
            // No readable metadata; the dialog shows the item's own values.
            exception.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    void deliver(String[] values) {
        callback.onMetadata(values);
    }
}
