/*
 * Carries the server's login notice in public fields and passes it between Android components as a
 * Parcelable. writeToParcel writes the ten fields in constructor-argument order. The Parcel
 * constructor reads them back in the same order through the main constructor, so the two must
 * always change together.
 */
package com.valrelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The login notice the server sends, as ValreLiaAuth.parseNotice reads it.
 */
public class Notice implements Parcelable {
    public int code;
    public String message;
    public int open_login;
    public int has_notice;
    public String title;
    public int type;
    public String image_url;
    public String content;
    public long start_time;
    public long end_time;

    public Notice(int code, String message, int open_login, int has_notice, String title, int type,
                  String image_url, String content, long start_time, long end_time) {
        this.code = code;
        this.message = message;
        this.open_login = open_login;
        this.has_notice = has_notice;
        this.title = title;
        this.type = type;
        this.image_url = image_url;
        this.content = content;
        this.start_time = start_time;
        this.end_time = end_time;
    }

    protected Notice(Parcel in) {
        // Java evaluates arguments left to right, which keeps these reads lined up with the writes
        // below: int, String, int, int, String, int, String, String, long, long.
        this(in.readInt(), in.readString(), in.readInt(), in.readInt(), in.readString(), in.readInt(),
                in.readString(), in.readString(), in.readLong(), in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A field added here needs a matching read at the same position in the Parcel constructor;
        // otherwise every later field is read shifted.
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeInt(open_login);
        dest.writeInt(has_notice);
        dest.writeString(title);
        dest.writeInt(type);
        dest.writeString(image_url);
        dest.writeString(content);
        dest.writeLong(start_time);
        dest.writeLong(end_time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Notice> CREATOR = new Creator<Notice>() {
        @Override
        public Notice createFromParcel(Parcel in) {
            return new Notice(in);
        }

        @Override
        public Notice[] newArray(int size) {
            return new Notice[size];
        }
    };
}
