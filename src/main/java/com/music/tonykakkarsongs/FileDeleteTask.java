package com.music.tonykakkarsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports the result on the main thread. The result is true
 * when every given path is gone afterwards.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Receives the deletion result.
     */
    interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = (paths != null && paths.length > 0);
        if (paths != null) {
            for (String path : paths) {
                // an empty path names no file
                if (path == null || path.length() == 0) {
                    deleted = false;
                    continue;
                }
                // a file already gone counts as deleted
                File file = new File(path);
                if (!file.delete() && file.exists())
                    deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null)
            listener.onResult(result != null && result);
    }
}
