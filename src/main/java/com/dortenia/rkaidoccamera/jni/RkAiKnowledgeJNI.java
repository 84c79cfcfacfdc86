/*
 * Wraps the native library rkaiknowledgejni: constructing an instance loads it, and the instance
 * then reaches native_init, native_knowledge_extraction and native_destroy inside that library.
 */
package com.dortenia.rkaidoccamera.jni;

public class RkAiKnowledgeJNI {

    public RkAiKnowledgeJNI() {
        getClassLoader();
        System.loadLibrary("rkaiknowledgejni");
    }

    public static ClassLoader getClassLoader() {
        return RkAiKnowledgeJNI.class.getClassLoader();
    }

    public native int native_init(
            String taskName, String graphPath, String ipaddr);

    public native int native_destroy();

    public native String native_knowledge_extraction(String str);
}
