/*
 * Parcelable enum of LLM run states, sent as the constant's name string and rebuilt by valueOf.
 */
package com.dortenia.aiservice.aidl_model;

import android.os.Parcel;
import android.os.Parcelable;

public enum LLM_CALL_STATE implements Parcelable {
    LLM_RUN_NORMAL,
    LLM_RUN_FINISH,
    LLM_RUN_ERROR;

    @Override
    public int describeContents() {
        return 0 ;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Creator<LLM_CALL_STATE> CREATOR = new Creator<LLM_CALL_STATE>() {
        @Override
        public LLM_CALL_STATE createFromParcel(Parcel source) {
            // A name this enum does not declare makes valueOf throw IllegalArgumentException, so
            // createFromParcel fails on an unknown state.
            return LLM_CALL_STATE.valueOf(source.readString());
        }

        @Override
        public LLM_CALL_STATE[] newArray(int size) {
            return new LLM_CALL_STATE[size];
        }
    };

}
