package com.dortenia.aiservice;

import com.dortenia.aiservice.IRkAiCallback;
import com.dortenia.aiservice.aidl_model.RK_INIT_STATE;

interface IRkAiService {
    void registerCallback(String packageName, IRkAiCallback callback);

    void requestOcr(String packageName, String imagePath);

    RK_INIT_STATE getOcrInitState();
}
