/*
 * Carries three strings across Android parcels. writeToParcel writes them in a fixed order.
 * CREATOR rebuilds an instance through the protected Parcel constructor, which must read them back
 * in that same order.
 */
package com.talralin.iforces.data;

import android.os.Parcel;
import android.os.Parcelable;

public class BluetoothParceleable implements Parcelable {

    /**
     * Android finds this public static CREATOR field by name when it unparcels the type.
     */
    public static final Parcelable.Creator<BluetoothParceleable> CREATOR =
            new Parcelable.Creator<BluetoothParceleable>() {
                public BluetoothParceleable createFromParcel(Parcel in) {
                    return new BluetoothParceleable(in);
                }

                public BluetoothParceleable[] newArray(int size) {
                    return new BluetoothParceleable[size];
                }
            };
    private final String uuid;
    private final String password;
    private final String distance;

    public BluetoothParceleable(String uuid, String password, String distance) {
        this.uuid = uuid;
        this.password = password;
        this.distance = distance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(password);
        dest.writeString(distance);
    }

    /**
     * Reads must follow the write order exactly: all three fields are strings, so swapping two
     * reads would put values in the wrong fields with no error.
     */
    protected BluetoothParceleable(Parcel in) {
        this.uuid = in.readString();
        this.password = in.readString();
        this.distance = in.readString();
    }
}
