package com.dortenia.rkaidoccamera.jni;

import android.hardware.HardwareBuffer;

import com.dortenia.rkaidoccamera.model.DdFrameData;

public class RkAiPqJNI {

    public RkAiPqJNI() {
        getClassLoader();
        // The native methods resolve only after this load, so create an instance before the first
        // native call.
        System.loadLibrary("rkaipqjni");
    }

    public static ClassLoader getClassLoader() {
        return RkAiPqJNI.class.getClassLoader();
    }

    public native boolean native_init();

    public native boolean native_destroy();

    /**
     * Both hardware buffers go to native code as they are. The corners' X and Y coordinates are
     * passed as plain int arrays.
     */
    public native byte[] native_ai_pq_proc_de(int[] ddRectPointsX, int[] ddRectPointsY, HardwareBuffer input,
            HardwareBuffer output);

    public native DdFrameData native_ai_pq_proc_dd(int frameNumber, HardwareBuffer input,
            HardwareBuffer output);

    public native byte[] native_ai_pq_proc_dhw(HardwareBuffer input,
            HardwareBuffer output);
}
