package com.music.tonykakkarsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the tasks that fetch the track info shown in dialog 2. The activity keeps the
 * running one in trackInfoTask and cancels it when the progress dialog is cancelled or the
 * activity is destroyed; a cancelled task reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    @Override
    protected final void onPostExecute(Result result) {
        // AsyncTask calls onCancelled instead after a cancel, this check covers a late cancel.
        if (!isCancelled()) {
            deliver(result);
        }
    }

    /**
     * Hands the result to the callback, on the main thread.
     */
    abstract void deliver(Result result);

    /**
     * Reads title, artist, album and year from a retriever whose data source is set. Missing
     * entries stay null.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        String[] values = new String[4];
        values[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        values[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        values[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        values[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return values;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException exception) {
            exception.printStackTrace();
        } catch (RuntimeException exception) {
            exception.printStackTrace();
        }
    }
}
