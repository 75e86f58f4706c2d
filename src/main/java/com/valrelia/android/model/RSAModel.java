package com.valrelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The server's password key: a is the hash sent before the password, b the public key, c the
 * server's timestamp.
 */
public class RSAModel implements Parcelable {
    public String a;
    public String b;
    public int c;

    public RSAModel() {
    }

    protected RSAModel(Parcel in) {
        a = in.readString();
        b = in.readString();
        c = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(a);
        dest.writeString(b);
        dest.writeInt(c);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RSAModel> CREATOR = new Creator<RSAModel>() {
        @Override
        public RSAModel createFromParcel(Parcel in) {
            return new RSAModel(in);
        }

        @Override
        public RSAModel[] newArray(int size) {
            return new RSAModel[size];
        }
    };
}
