package com.dortenia.aiservice.aidl_model;

parcelable ASR_CALL_STATE;
