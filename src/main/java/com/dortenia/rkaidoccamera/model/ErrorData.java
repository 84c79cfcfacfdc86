/*
 * Describes one stored wrong question, with its position in a JSON list, grade, subject, knowledge
 * point and image path, and lets it move between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor form a pair: the int goes first and is followed by the four strings
 * in a fixed order. CREATOR calls that constructor when the system rebuilds the object on the
 * receiving side.
 */
package com.dortenia.rkaidoccamera.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorData implements Parcelable {

    /**
     * The Parcelable contract needs this public static CREATOR. newArray only allocates an array
     * of the given size filled with nulls.
     */
    public static final Creator<ErrorData> CREATOR = new Creator<ErrorData>() {
        @Override
        public ErrorData createFromParcel(Parcel in) {
            return new ErrorData(in);
        }

        @Override
        public ErrorData[] newArray(int size) {
            return new ErrorData[size];
        }
    };
    private int    index;       // 记录Json中的索引值记录错题位置
    private String grade;       // 年级
    private String subject;     // 学科
    private String knowledge;   // 知识点

    private String imgPath;     // 错题图片存储位置

    public ErrorData(int index, String grade, String subject,
                     String knowledge, String imgPath) {
        this.index     = index;
        this.grade     = grade;
        this.subject   = subject;
        this.knowledge = knowledge;
        this.imgPath   = imgPath;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field means changing both methods, or values land in the wrong fields or the read runs
     * past the data.
     */
    protected ErrorData(Parcel in) {
        index     = in.readInt();
        grade     = in.readString();
        subject   = in.readString();
        knowledge = in.readString();
        imgPath   = in.readString();
    }

    @Override//实现接口是显示实现的方法
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override//类的属性写入外壳Parcel中
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(grade);
        dest.writeString(subject);
        dest.writeString(knowledge);
        dest.writeString(imgPath);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getKnowledge() {
        return knowledge;
    }

    public void setKnowledge(String knowledge) {
        this.knowledge = knowledge;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    @Override
    public String toString() {
        return "ErrorData{" + "index=" + index + ", grade='" + grade + '\'' + ", subject='" + subject
                + '\'' + ", knowledge='" + knowledge + '\'' + ", imgPath='" + imgPath + '\'' + '}';
    }

}
