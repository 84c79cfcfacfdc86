package com.dortenia.rkaidoccamera.util;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

public class SystemPropUtils {

    private static String TAG = "SystemPropUtils";

    /**
     * Reads the hidden android.os.SystemProperties class through reflection. Any failure returns
     * defaultValue.
     */
    public static String getProperty(String key, String defaultValue) {
        try {
            final String KEY_ANDROID_OS_SYSTEM_PROPERTIES = "android.os.SystemProperties";
            final String KEY_GET = "get";
            Class<?> SystemProperties = Class.forName(KEY_ANDROID_OS_SYSTEM_PROPERTIES);
            Method get = SystemProperties.getMethod(KEY_GET, String.class, String.class);
            return (String) get.invoke(SystemProperties, key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        } catch (Throwable throwable) {
        }
        return defaultValue;
    }

    /**
     * Failures are only printed, and the caller gets no result to check.
     */
    public static void setProperty(String key, String value) {
        try {
            final String KEY_ANDROID_OS_SYSTEM_PROPERTIES = "android.os.SystemProperties";
            final String KEY_SET = "set";
            Class<?> SystemProperties = Class.forName(KEY_ANDROID_OS_SYSTEM_PROPERTIES);
            Method set = SystemProperties.getMethod(KEY_SET, String.class, String.class);
            set.invoke(SystemProperties, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runtime.exec splits cmd on whitespace and runs it without a shell, so pipes and redirects
     * are not interpreted. It returns true whenever the process starts. With a positive timeout
     * the process is destroyed after the wait, which also closes its pipes; a timeout of zero or
     * less does not wait.
     */
    public static boolean execCmd(String cmd, long timeout) {
        Log.w(TAG, "execCmd " + cmd);
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            if (timeout > 0) {
                p.waitFor(timeout, TimeUnit.MILLISECONDS);
                p.destroy();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
