package com.dortenia.rkaidoccamera.jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for librkaiknowledgejni, the device firmware's knowledge engine: a Robolectric shadow of
 * RkAiKnowledgeJNI that looks the text up in a small keyword table. Model, dictionary and licence
 * paths are not read.
 */
@Implements(RkAiKnowledgeJNI.class)
public class ShadowRkAiKnowledgeJNI {
    private static final String[][] KEYWORDS = {
            {"三角形", "四年级数学:三角形的内角和"},
            {"分数", "五年级数学:分数的加减法"},
            {"古诗", "三年级语文:古诗词鉴赏"},
            {"单词", "英语单词拼写"},
    };

    /** The engine's init code: 0, success, unless a test sets an error. */
    private int initResult;

    @Implementation
    protected int native_init(String taskName, String graphPath, String ipaddr) {
        return initResult;
    }

    @Implementation
    protected int native_destroy() {
        return 0;
    }

    /** "<grade><subject>:<knowledge>" of the first keyword in the text, or "" for none. */
    @Implementation
    protected String native_knowledge_extraction(String str) {
        for (String[] keyword : KEYWORDS) {
            if (str.contains(keyword[0])) {
                return keyword[1];
            }
        }
        return "";
    }
}
