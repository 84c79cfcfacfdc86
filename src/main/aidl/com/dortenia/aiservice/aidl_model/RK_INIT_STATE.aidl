package com.dortenia.aiservice.aidl_model;

parcelable RK_INIT_STATE;
