package com.dortenia.aiservice;

import com.dortenia.aiservice.aidl_model.ASR_CALL_STATE;
import com.dortenia.aiservice.aidl_model.LLM_CALL_STATE;
import com.dortenia.aiservice.aidl_model.OcrResult;

interface IRkAiCallback {
    void ocrCallBack(in OcrResult[] info);

    void asrCallBack(String info, in ASR_CALL_STATE state);

    void llmCallBack(String info, in LLM_CALL_STATE state);
}
