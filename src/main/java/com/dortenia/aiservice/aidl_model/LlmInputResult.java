/*
 * Parcelable holder of an int count and an error message string, written and read in the same
 * field order so it can be passed through a Parcel.
 */
package com.dortenia.aiservice.aidl_model;

import android.os.Parcel;
import android.os.Parcelable;

public class LlmInputResult implements Parcelable {
    private int count;
    private String errMsg;

    /**
     * Leaves count at 0 and errMsg at null until the setters are called.
     */
    public LlmInputResult()
    {

    }

    public LlmInputResult(int count, String errMsg)
    {
        this.count = count;
        this.errMsg = errMsg;
    }

    /**
     * Reads fields in the order writeToParcel writes them, int then string; swapping either side
     * would misread the Parcel.
     */
    protected LlmInputResult(Parcel in) {
        count = in.readInt();
        errMsg = in.readString();
    }

    public static final Creator<LlmInputResult> CREATOR = new Creator<LlmInputResult>() {
        @Override
        public LlmInputResult createFromParcel(Parcel in) {
            return new LlmInputResult(in);
        }

        @Override
        public LlmInputResult[] newArray(int size) {
            return new LlmInputResult[size];
        }
    };

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(count);
        dest.writeString(errMsg);
    }
}
