package com.music.tonykakkarsongs;

import android.widget.Toast;

/**
 * Posted by onPrepareDialog when dialog 3 was shown without a pending track item: closes the
 * progress dialog and tells the user.
 */
class MissingTrackItemRunnable implements Runnable {
    final Audio524814 activity;

    MissingTrackItemRunnable(Audio524814 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
