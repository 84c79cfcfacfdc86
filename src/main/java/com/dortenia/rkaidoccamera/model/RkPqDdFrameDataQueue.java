/*
 * Pairs a length value with a Deque of DdFrameData records. Nothing here ties the two together:
 * size holds whatever the caller sets and is not compared with the deque's element count. The
 * deque is kept by reference, so changes made through getDeque are seen by every holder.
 */
package com.dortenia.rkaidoccamera.model;

import java.util.Deque;

public class RkPqDdFrameDataQueue {

    int              size;  // 队列长度
    Deque<DdFrameData> deque; // 队列对象，由DdFrameData组成

    public RkPqDdFrameDataQueue(int size, Deque<DdFrameData> deque) {
        this.size  = size;
        this.deque = deque;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Deque<DdFrameData> getDeque() {
        return deque;
    }

    public void setDeque(Deque<DdFrameData> deque) {
        this.deque = deque;
    }

    @Override
    public String toString() {
        return "RkPqDdFrameDataQueue{" + "size=" + size + ", deque=" + deque + '}';
    }
}
