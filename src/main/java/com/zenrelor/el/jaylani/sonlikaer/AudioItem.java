package com.zenrelor.el.jaylani.sonlikaer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * One track of a playlist. The uri is either a file name inside the playlist's asset folder or a
 * full URL (a remote file or a live stream).
 */
public class AudioItem implements Parcelable {
    public enum Type
    {
        FILE, LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    // RFC 3986 scheme followed by its colon
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:");

    public String title, description, uri, artist, album, year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in)
    {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Reads in the order writeToParcel writes. A null type comes back as null.
        String t = in.readString();
        type = t != null ? Type.valueOf(t) : null;
    }

    /**
     * A bundled track: a plain file name in the playlist's folder.
     */
    public boolean isAsset()
    {
        // "a.mp3" and "dir/a.mp3" are assets. "x:a.mp3" is not, because it starts with a scheme;
        // "1:a.mp3" is, because a scheme cannot begin with a digit.
        return uri != null && !SCHEME.matcher(uri.trim()).find();
    }

    public boolean isRemote()
    {
        return uri != null && SCHEME.matcher(uri.trim()).find() && uri.contains("://");
    }

    public boolean isWebLink()
    {
        String u = normalizeUri(uri).toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * Stands in for "no track": its empty uri matches no real track.
     */
    public static AudioItem empty()
    {
        return new AudioItem("", "", "", Type.FILE);
    }

    /**
     * Whether two items point at the same track. URIs are compared ignoring case, as the activity
     * does when it matches the service's track against its list.
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls are the same; a null and an item are not.
        if (a == null || b == null) {
            return a == b;
        }
        // Looser than equals, which needs the exact uri plus equal title, description and type.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public static String normalizeUri(String uri)
    {
        return uri == null ? "" : uri.trim();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // artist, album and year are left out. hashCode uses the same four fields, and the two
        // must stay in step.
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode()
    {
        return java.util.Objects.hash(uri, title, description, type);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Order must match the Parcel constructor.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
