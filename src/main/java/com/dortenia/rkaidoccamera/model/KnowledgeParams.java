package com.dortenia.rkaidoccamera.model;

/**
 * One knowledge request: the image of the marked question and the text read from it.
 */
public class KnowledgeParams {

    private String imgPath;     // 错题图片存储位置
    private String text;        // 识别到的文本

    public KnowledgeParams(String imgPath, String text) {
        this.imgPath = imgPath;
        this.text    = text;
    }

    public String getImgPath() {
        return imgPath;
    }

    public String getText() {
        return text;
    }
}
