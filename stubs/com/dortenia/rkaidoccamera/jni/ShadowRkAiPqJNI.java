package com.dortenia.rkaidoccamera.jni;

import android.hardware.HardwareBuffer;

import com.dortenia.rkaidoccamera.model.DdFrameData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Stand-in for librkaipqjni, the device firmware's NPU page detection (dd), enhancement (de) and
 * handwriting removal (dhw): a Robolectric shadow of RkAiPqJNI.
 */
@Implements(RkAiPqJNI.class)
public class ShadowRkAiPqJNI {

    @Implementation
    protected boolean native_init() {
        return true;
    }

    @Implementation
    protected boolean native_destroy() {
        return true;
    }

    /**
     * Finds the page as the rectangle inset by a tenth of the frame on each side, corners in the
     * order 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
     */
    @Implementation
    protected DdFrameData native_ai_pq_proc_dd(int frameNumber, HardwareBuffer input, HardwareBuffer output) {
        int left = input.getWidth() / 10;
        int top = input.getHeight() / 10;
        int right = input.getWidth() - left;
        int bottom = input.getHeight() - top;
        return new DdFrameData(frameNumber, true, new int[] {left, right, left, right},
                new int[] {top, top, bottom, bottom});
    }

    @Implementation
    protected byte[] native_ai_pq_proc_de(int[] ddRectPointsX, int[] ddRectPointsY, HardwareBuffer input,
            HardwareBuffer output) {
        return whitePage(input);
    }

    @Implementation
    protected byte[] native_ai_pq_proc_dhw(HardwareBuffer input, HardwareBuffer output) {
        return whitePage(input);
    }

    /** An NV12 white page of the input's width and height. */
    private static byte[] whitePage(HardwareBuffer input) {
        int size = input.getWidth() * input.getHeight();
        byte[] nv12 = new byte[size * 3 / 2];
        Arrays.fill(nv12, 0, size, (byte) 235);
        Arrays.fill(nv12, size, nv12.length, (byte) 128);
        return nv12;
    }
}
