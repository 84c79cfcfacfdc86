/*
 * Parcelable enum of four init states, marshalled by name: writeToParcel writes name() and CREATOR
 * maps it back through valueOf.
 */
package com.dortenia.aiservice.aidl_model;

import android.os.Parcel;
import android.os.Parcelable;

public enum RK_INIT_STATE implements Parcelable {
    UN_INIT,
    INIT_ING,
    INIT_FAILED,
    INIT_SUCCESS;

    @Override
    public int describeContents() {
        return 0 ;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Creator<RK_INIT_STATE> CREATOR = new Creator<RK_INIT_STATE>() {
        @Override
        public RK_INIT_STATE createFromParcel(Parcel source) {
            // Because lookup is by name, renaming a constant breaks reading Parcels written with
            // the old name, while reordering constants does not.
            return RK_INIT_STATE.valueOf(source.readString());
        }

        @Override
        public RK_INIT_STATE[] newArray(int size) {
            return new RK_INIT_STATE[size];
        }
    };
}
