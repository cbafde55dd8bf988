/*
 * Describes one track and how tracks compare: two items are the same track when kind and uri
 * match, whatever their titles. The item can cross process and intent boundaries as a Parcelable.
 * AudioService uses isAsset to choose between opening an asset and a network source.
 */
package com.mivorio.dev413647.app993348;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist's folder) for
 * ASSET tracks, and a web address for the others.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named as in the R.array.*_track_types arrays.
     */
    public enum TrackType {
        /** a file shipped in the app's assets */
        ASSET,
        /** an audio file on a web server */
        REMOTE_FILE,
        /** an endless stream on a web (Shoutcast-style) server */
        LIVE_STREAM,
        /** a remote .m3u playlist; the playlist manager's EXPAND replaces it with its tracks */
        REMOTE_PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable() {
            return this == REMOTE_PLAYLIST;
        }
    }

    /**
     * artist, album and year are not set by the constructor and stay null until assigned.
     */
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public TrackType trackType;

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    /** A placeholder that matches no real track. */
    public static AudioItem empty() {
        // Its empty uri makes matches false even against another empty item.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /** The uri is a web address that can be handed to others. */
    public boolean hasShareableUrl() {
        // The "http" prefix test covers both http and https addresses.
        return trackType != TrackType.ASSET && uri != null && uri.startsWith("http");
    }

    /** A remote file, which can be cached on the device (live streams cannot). */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** The same track: same kind and uri (titles may be edited, the source stays). */
    public boolean matches(AudioItem other) {
        // An empty or null uri never matches anything, so placeholder items are never taken for
        // each other.
        return other != null && trackType == other.trackType
                && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Identity comes first, so two null references, or one item compared with itself, count as
        // the same even with an empty uri.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The read order in createFromParcel must match this write order exactly.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        // The enum goes as its name, so reading it back needs the same constant in TrackType; an
        // unknown name makes valueOf throw.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String description = in.readString();
            // Java evaluates arguments left to right, so uri is read before the track type,
            // matching the write order.
            AudioItem item = new AudioItem(title, description, in.readString(), TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
