package com.music.tonykakkarsongs;

/**
 * Receives the metadata read from an asset, file or URL track and shows it in the track info
 * dialog, like showTrackInfo does for live streams.
 */
class TrackMetadataCallback {
    final Audio524814 activity;
    final AudioItem item;

    TrackMetadataCallback(Audio524814 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Called on the main thread with title, artist, album and year, or null when none were read.
     * Null or empty values fall back to the item's own values.
     */
    void onMetadata(String[] values) {
        String title = values != null ? values[0] : null;
        String artist = values != null ? values[1] : null;
        String album = values != null ? values[2] : null;
        String year = values != null ? values[3] : null;
        // The fetch is over, so nothing is pending any more.
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        if (activity.isFinishing()) {
            return;
        }
        activity.removeDialog(3);
        activity.trackInfoTitle = pick(title, item.title);
        activity.trackInfoArtist = pick(artist, item.artist);
        activity.trackInfoAlbum = pick(album, item.album);
        activity.trackInfoYear = pick(year, item.year);
        // Files carry no stream status; the description always comes from the playlist.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // New info starts scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private static String pick(String value, String fallback) {
        if (value != null && value.trim().length() > 0) {
            return value.trim();
        }
        return fallback != null ? fallback : "";
    }
}
