package com.music.tonykakkarsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads title, artist, album and year of an asset track. Executed with the asset's
 * AssetFileDescriptor, which it closes when done.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackMetadataCallback callback;

    AssetMetadataTask(TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params.length > 0 ? params[0] : null;
        if (descriptor == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a slice of the package file, so offset and length are needed.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException exception) {
            // No readable metadata; the dialog shows the item's own values.
            exception.printStackTrace();
            return null;
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    void deliver(String[] values) {
        callback.onMetadata(values);
    }
}
