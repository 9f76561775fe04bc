package com.music.tonykakkarsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is played from and how it is described.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The track type strings of the playlist arrays name these.
     */
    enum Source {
        ASSET, FILE, URL, LIVE;

        boolean isLive() {
            return this == LIVE;
        }

        /**
         * Reads a track type such as "asset", "file", "url" or "live"; an unknown type counts as
         * an asset.
         */
        static Source fromType(String type) {
            if (type != null) {
                for (Source source : values()) {
                    if (source.name().equalsIgnoreCase(type.trim())) {
                        return source;
                    }
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    Source source;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source != null ? source : Source.ASSET;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean hasAsset() {
        return source == Source.ASSET;
    }

    boolean hasFile() {
        return source == Source.FILE;
    }

    boolean hasUrl() {
        return source == Source.URL || source == Source.LIVE;
    }

    /**
     * Only plain URL tracks can be downloaded into the cache; live streams never end.
     */
    boolean isDownloadable() {
        return source == Source.URL;
    }

    /**
     * Trims a uri and drops a trailing slash, so equal addresses compare equal ignoring case.
     */
    static String normalize(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Whether two items stand for the same track: equal, or with the same normalized uri.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b) || (a.uri != null && b.uri != null
                && normalize(a.uri).equalsIgnoreCase(normalize(b.uri)));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem)other;
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(description, item.description) && ObjectUtils.equal(artist, item.artist)
                && ObjectUtils.equal(album, item.album) && ObjectUtils.equal(year, item.year)
                && source == item.source;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, source});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
