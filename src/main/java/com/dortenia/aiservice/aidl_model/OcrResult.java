/*
 * Carries one recognised text string through a Parcel: writeToParcel writes the single string and
 * the Parcel constructor, reached through CREATOR, reads it back, so both sides must keep the same
 * one-field order.
 */
package com.dortenia.aiservice.aidl_model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One piece of text that the AI service recognised in an image.
 */
public class OcrResult implements Parcelable {
    private String str;

    public OcrResult(String str)
    {
        this.str = str;
    }

    /**
     * Reads the string that writeToParcel wrote, and a null written there comes back as null.
     */
    protected OcrResult(Parcel in) {
        str = in.readString();
    }

    public static final Creator<OcrResult> CREATOR = new Creator<OcrResult>() {
        @Override
        public OcrResult createFromParcel(Parcel in) {
            return new OcrResult(in);
        }

        @Override
        public OcrResult[] newArray(int size) {
            return new OcrResult[size];
        }
    };

    public String getStr() {
        return str;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(str);
    }
}
