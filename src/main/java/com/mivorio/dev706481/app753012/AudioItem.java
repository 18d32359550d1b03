/*
 * Value object for one playlist track, passed between the screens and AudioService as a
 * Parcelable. For playback, sameness rests on matches, which compares URI, type and title and
 * ignores description, artist, album and year.
 */
package com.mivorio.dev706481.app753012;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset path or a URL), what kind of track it is, and the
 * texts shown for it.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, from its type token in a screen's track_types array: a bundled asset, a
     * downloadable remote file, a live stream, or a podcast feed that expands into tracks.
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == FEED;
        }

        /** The type for a token such as "asset" or "stream"; null for an unknown token. */
        public static TrackType fromToken(String token) {
            for (TrackType type : values()) {
                // The token is trimmed and compared without regard to case, so " Stream " gives
                // STREAM. A null token is compared as the empty string, which matches no name, so
                // the method returns null.
                if (type.name().equalsIgnoreCase(token == null ? "" : token.trim())) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Built with the ASSET type and empty texts; artist, album and year stay null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    /**
     * artist, album and year are not set by the constructor and start out null.
     */
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A remote file that can be downloaded into the cache. */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    /** Whether the URI means something outside the app, so that sharing it helps. */
    public boolean hasShareableUri() {
        // An ASSET item is never shareable, and neither is a REMOTE or STREAM item whose uri is
        // null or empty.
        return !isAsset() && uri != null && uri.length() > 0;
    }

    /** Whether other is the same track: same URI, type and title. */
    public boolean matches(AudioItem other) {
        // Description, artist, album and year are ignored, so two rows that differ only there
        // count as the same track.
        return other != null && trackType == other.trackType && equal(uri, other.uri) && equal(title, other.title);
    }

    /** Null-safe form of matches: two nulls are the same, a null and an item are not. */
    public static boolean isSame(AudioItem first, AudioItem second) {
        return first == null ? second == null : first.matches(second);
    }

    private static boolean equal(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in a fixed order that createFromParcel reads back in the same order; adding a
        // field means changing both.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type travels as its enum name, and null stays null.
        dest.writeString(trackType == null ? null : trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a TrackType.
            item.trackType = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
