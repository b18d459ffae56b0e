package com.miritix.tatiana;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset path relative to the playlist's folder for an asset,
 * and a URL for everything else.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track the *_track_types arrays name. Only a remote playlist is expanded into
     * the tracks it lists.
     */
    public enum Type {
        ASSET("asset"), FILE("file"), LIVE_STREAM("stream"), PLAYLIST("playlist");

        final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * An unknown or missing name is read as a remote file.
         */
        static Type fromName(String name) {
            for (Type type : values()) {
                if (type.typeName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Where an asset lies in the app's assets: under the playlist's folder, when it has one.
     */
    public String assetPath(String folder) {
        return (folder == null || folder.length() == 0) ? uri : folder + "/" + uri;
    }

    /**
     * True for anything fetched over the network.
     */
    public boolean isRemote() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A remote track has a link that can be shared; a packaged asset has none.
     */
    public boolean hasLink() {
        return isRemote();
    }

    /**
     * Two items are the same track when they have the same uri and title.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && equalStrings(uri, other.uri) && equalStrings(title, other.title);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameAs(second));
    }

    private static boolean equalStrings(String first, String second) {
        return first == null ? second == null : first.equals(second);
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
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
