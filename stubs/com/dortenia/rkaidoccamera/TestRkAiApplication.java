package com.dortenia.rkaidoccamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.dortenia.aiservice.RkAiService;

/**
 * Robolectric starts this class in place of RkAiApplication. Before the app binds, it does
 * Android's part: the app's bind intent reaches the binder of the AI service stand-in.
 */
public class TestRkAiApplication extends RkAiApplication {
    @Override
    public void onCreate() {
        Intent intent = new Intent("com.dortenia.aiservice.remote").setPackage("com.dortenia.aiservice");
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.dortenia.aiservice", RkAiService.class.getName()),
                new RkAiService().onBind(intent));
        super.onCreate();
    }
}
