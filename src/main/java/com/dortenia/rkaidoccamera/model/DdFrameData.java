/*
 * Holds one frame's detection result: the frame number, whether a target was found, and the corner
 * coordinates split into parallel X and Y arrays. It is the return type of native_ai_pq_proc_dd in
 * RkAiPqJNI, and its fields are package-private with no setters.
 */
package com.dortenia.rkaidoccamera.model;

import java.util.Arrays;

public class DdFrameData {

    int     frameNumber;     // 周期数
    boolean isDetected;      // 当前是目标: true  空: false
    int[]   ddRectPointsX;   // 目标4个点的坐标X
    int[]   ddRectPointsY;   // 目标4个点的坐标Y

    public DdFrameData(int frameNumber, boolean isDetected, int[] ddRectPointsX,
            int[] ddRectPointsY) {
        this.frameNumber   = frameNumber;
        this.isDetected    = isDetected;
        // Both arrays are stored by reference, and the getters return those same objects, so a
        // caller that edits a returned array changes this record too.
        this.ddRectPointsX = ddRectPointsX;
        this.ddRectPointsY = ddRectPointsY;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public boolean isDetected() {
        return isDetected;
    }

    public int[] getDdRectPointsX() {
        return ddRectPointsX;
    }

    public int[] getDdRectPointsY() {
        return ddRectPointsY;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for a missing array rather than throwing.
        return "DdFrameData{" +
                "frameNumber=" + frameNumber +
                ", isDetected=" + isDetected +
                ", ddRectPointsX=" + Arrays.toString(ddRectPointsX) +
                ", ddRectPointsY=" + Arrays.toString(ddRectPointsY) +
                '}';
    }
}
