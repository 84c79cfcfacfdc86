package com.dortenia.aiservice.aidl_model;

parcelable OcrResult;
