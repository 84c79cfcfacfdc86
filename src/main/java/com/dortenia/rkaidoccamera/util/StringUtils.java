/*
 * Splits recognized text of the form grade + subject + ":" + knowledge into a KnowledgeResult. The
 * result always keeps the path and the raw text. Its three fields are filled and its status set to
 * true only when the pattern matches.
 */
package com.dortenia.rkaidoccamera.util;

import android.util.Log;

import com.dortenia.rkaidoccamera.model.KnowledgeResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    private static final String TAG = "StringUtils";
    /**
     * Example: "三年级语文:古诗" gives grade "三年级", subject "语文" and knowledge "古诗". The colon must be
     * ASCII, so a full-width "：" fails and returns status false with null fields. find() also
     * accepts text before the grade.
     */
    public static KnowledgeResult getKnowledgeResult(String path, String str){
        // 定义匹配模式
        String patternStr = "(?<grade>[\\u4e00-\\u9fa5]{1,2}年级)" +  // 年级：如"三年级"
                "(?<subject>[\\u4e00-\\u9fa5]+):" +  // 科目：如"语文"
                "(?<knowledge>.+)";                 // 知识点：冒号后全部内容

        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(str);
        // 创建结果对象（保持参数）
        KnowledgeResult result = new KnowledgeResult(
                path,
                null,  // grade将在matcher.find()中设置
                null,  // subject将在matcher.find()中设置
                null,  // knowledge将在matcher.find()中设置
                str,
                false
        );
        if (matcher.find()) {
            String grade = matcher.group("grade");
            String subject = matcher.group("subject");
            String knowledge = matcher.group("knowledge");

            result.setGrade(grade);
            result.setSubject(subject);
            result.setKnowledge(knowledge);
            result.setKnowledgeStatus(true);
            Log.d(TAG, result.toString());
        }else {
            Log.d(TAG, "提取年级/科目/知识点失败");
        }
        return result;
    }
}
