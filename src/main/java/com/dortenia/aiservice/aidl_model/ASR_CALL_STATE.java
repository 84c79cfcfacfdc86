/*
 * Enum of ASR call states that goes through a Parcel as its constant name: writeToParcel writes
 * name() and CREATOR reads it back with valueOf, so sender and receiver must declare the same
 * constant names.
 */
package com.dortenia.aiservice.aidl_model;

import android.os.Parcel;
import android.os.Parcelable;

public enum ASR_CALL_STATE implements Parcelable {
    ASR_STATE_NONE,
    ASR_STATE_FIRST,
    ASR_STATE_RUNNING,
    ASR_STATE_FINISH;

    @Override
    public int describeContents() {
        return 0 ;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Creator<ASR_CALL_STATE> CREATOR = new Creator<ASR_CALL_STATE>() {
        @Override
        public ASR_CALL_STATE createFromParcel(Parcel source) {
            return ASR_CALL_STATE.valueOf(source.readString());
        }

        @Override
        public ASR_CALL_STATE[] newArray(int size) {
            return new ASR_CALL_STATE[size];
        }
    };

}
