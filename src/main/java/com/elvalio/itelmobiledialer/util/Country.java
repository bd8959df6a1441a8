/*
 * Plain value holder that Android components can pass to each other as a Parcel; its three strings
 * are written and read back in one fixed order.
 */
package com.elvalio.itelmobiledialer.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One country: ISO name code ("BD"), dial code without plus ("880") and English name.
 */
public class Country implements Parcelable {
    public final String nameCode;
    public final String phoneCode;
    public final String name;

    public Country(String nameCode, String phoneCode, String name) {
        this.nameCode = nameCode;
        this.phoneCode = phoneCode;
        this.name = name;
    }

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote: name code, dial code, name, which is also
            // the constructor's argument order.
            return new Country(in.readString(), in.readString(), in.readString());
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are held, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nameCode);
        dest.writeString(phoneCode);
        dest.writeString(name);
    }
}
