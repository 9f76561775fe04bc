package com.music.tonykakkarsongs;

import android.widget.Toast;

/**
 * Posted by onPrepareDialog when the asset of the selected track could not be opened: closes the
 * progress dialog and tells the user which track failed.
 */
class AssetOpenFailedRunnable implements Runnable {
    final Audio524814 activity;
    final AudioItem item;

    AssetOpenFailedRunnable(Audio524814 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        activity.removeDialog(3);
        String message = activity.getString(R.string.error_could_not_get_selected_item);
        // The track's title goes on its own line when it has one.
        if (item != null && item.title != null && item.title.length() > 0) {
            message = item.title + System.getProperty("line.separator") + message;
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
