/*
 * Holds the server's key material for password encryption and passes it through a parcel as hash,
 * publicKey and timestamp, reading them back in that order. The no-argument constructor leaves all
 * three at null or 0 for callers to fill.
 */
package com.valrelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The server's password key: the hash sent before the password, the public key and the server's
 * timestamp.
 */
public class RSAModel implements Parcelable {
    public String hash;
    public String publicKey;
    public int timestamp;

    public RSAModel() {
    }

    protected RSAModel(Parcel in) {
        // This read order must match the write order in writeToParcel.
        hash = in.readString();
        publicKey = in.readString();
        timestamp = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hash);
        dest.writeString(publicKey);
        dest.writeInt(timestamp);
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
