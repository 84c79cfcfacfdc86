/*
 * Carries the outcome of matching a question against a knowledge point: the input question, grade,
 * subject, knowledge point, the recognised string, and whether question and point match. It
 * implements Parcelable so it can pass between Android components. writeToParcel writes five
 * strings and then one byte for the flag. The Parcel constructor must read them back in that same
 * order, and CREATOR calls it when the system rebuilds the object.
 */
package com.dortenia.rkaidoccamera.model;

import android.os.Parcel;
import android.os.Parcelable;

public class KnowledgeResult implements Parcelable {

    /**
     * Required by the Parcelable contract. newArray returns an array of the requested size with
     * every slot null.
     */
    public static final Parcelable.Creator<KnowledgeResult> CREATOR = new Parcelable.Creator<KnowledgeResult>() {
        @Override
        public KnowledgeResult createFromParcel(Parcel in) {
            return new KnowledgeResult(in);
        }

        @Override
        public KnowledgeResult[] newArray(int size) {
            return new KnowledgeResult[size];
        }
    };
    private String  topic;           // 输入题目
    private String  grade;           // 年级
    private String  subject;         // 学科
    private String  knowledge;       // 知识点
    private String  knowledgeStr;    // 识别到的字符串
    private boolean knowledgeStatus; // 题目与知识点是否匹配

    public KnowledgeResult(String topic, String grade, String subject, String knowledge,
            String knowledgeStr, boolean knowledgeStatus) {
        this.topic           = topic;
        this.grade           = grade;
        this.subject         = subject;
        this.knowledge       = knowledge;
        this.knowledgeStr    = knowledgeStr;
        this.knowledgeStatus = knowledgeStatus;
    }

    /**
     * Mirrors writeToParcel field for field. Any change to the field list must be made in both
     * places in the same order, or strings shift into the wrong fields.
     */
    protected KnowledgeResult(Parcel in) {
        topic           = in.readString();
        grade           = in.readString();
        subject         = in.readString();
        knowledge       = in.readString();
        knowledgeStr    = in.readString();
        // The flag travels as a single byte, so any nonzero byte reads back as true and only 0
        // reads as false.
        knowledgeStatus = in.readByte() != 0;
    }

    @Override//实现接口是显示实现的方法
    public int describeContents() {
        // Zero means no file descriptors are inside the parcel.
        return 0;
    }

    @Override//类的属性写入外壳Parcel中
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(topic);
        dest.writeString(grade);
        dest.writeString(subject);
        dest.writeString(knowledge);
        dest.writeString(knowledgeStr);
        // Written as 1 or 0 to match the byte read in the Parcel constructor.
        dest.writeByte((byte) (knowledgeStatus ? 1 : 0));
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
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

    public String getKnowledgeStr() {
        return knowledgeStr;
    }

    public void setKnowledgeStr(String knowledgeStr) {
        this.knowledgeStr = knowledgeStr;
    }

    public boolean isKnowledgeStatus() {
        return knowledgeStatus;
    }

    public void setKnowledgeStatus(boolean knowledgeStatus) {
        this.knowledgeStatus = knowledgeStatus;
    }

    @Override
    public String toString() {
        return "KnowledgeResult{" + "topic='" + topic + '\'' + ", grade='" + grade + '\'' + ", subject='"
                + subject + '\'' + ", knowledge='" + knowledge + '\'' + ", knowledgeStr='"
                + knowledgeStr + '\'' + ", knowledgeStatus=" + knowledgeStatus + '}';
    }

}
