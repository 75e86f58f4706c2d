/*
 * A Parcelable with no fields: writeToParcel writes nothing and CREATOR builds a new empty Coupon,
 * so a coupon sent through a parcel comes back as an equivalent empty one.
 */
package com.valrelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A coupon slot of ValreLiaAuth; nothing fills it yet.
 */
public class Coupon implements Parcelable {

    public Coupon() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel in) {
            return new Coupon();
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };
}
