/*
 * A playlist track that can travel in a Parcel; writeToParcel and CREATOR must keep the field
 * order title, description, source, trackType.
 */
package com.mivovik.islamicringtonemp3offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    String title;
    String description;
    /** The uri of the track's file. */
    String source;
    /**
     * Stored and parcelled as given; nothing in this class interprets it.
     */
    String trackType;

    AudioItem(String title, String description, String source, String trackType) {
        this.title = title;
        this.description = description;
        this.source = source;
        this.trackType = trackType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(source);
        out.writeString(trackType);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads land on title,
            // description, source and trackType in the order they were written.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
