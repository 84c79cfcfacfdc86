package com.dortenia.aiservice.aidl_model;

parcelable LLM_CALL_STATE;
