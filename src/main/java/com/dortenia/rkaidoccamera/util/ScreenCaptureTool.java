/*
 * Captures the screen and saves a cropped region as a JPEG, reporting the result through
 * ScreenShotCallBack. In command mode, which is the default, startScreenShot runs screencap on a
 * new thread, which writes a full-screen PNG, crops it to mCutRect, saves a JPEG and calls the
 * three-argument callback. mScreenshotPrepared is a busy flag: it is cleared when a capture starts
 * and set again when it finishes, and a request made while it is false gets a null result at once.
 * A MediaProjection path mirrors the screen into an ImageReader through a virtual display, copies
 * the second frame into a bitmap on a worker thread, releases the projection resources and posts a
 * finish message to mScreenshotHandler.
 */
package com.dortenia.rkaidoccamera.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.dortenia.rkaidoccamera.R;

import java.nio.ByteBuffer;

public class ScreenCaptureTool implements ImageReader.OnImageAvailableListener {
    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Matched in onActivityResult and reused as the handler message code, with the next value
     * marking capture finish.
     */
    private final int MEDIA_PROJECTION_REQUEST_CODE = 0x11110001;

    private final int SCREEN_SHOT_TIME_OUT = 300;
    private final int MSG_CAPTURE_SCREEN = MEDIA_PROJECTION_REQUEST_CODE;
    private final int MSG_CAPTURE_SCREEN_FINISH = MEDIA_PROJECTION_REQUEST_CODE + 1;

    private final String STORAGE_PATH_NAME = "ai_demo";

    private Context mContext;
    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private ImageReader mImageReader;
    /**
     * Set from the display's real size in createVirtualDisplay; they size both the ImageReader and
     * the bitmap in captureImage.
     */
    private int mScreenShotWidth;
    private int mScreenShotHeight;

    private MyThread mThread;
    /**
     * Set when the virtual display is created and cleared after one frame is taken or in
     * releaseRes, so one capture session yields at most one bitmap.
     */
    private boolean mEnableCapturePic;

    /**
     * Crop rectangle applied to the full-screen PNG in command mode.
     */
    private Rect mCutRect;
    private boolean mScreenshotPrepared = true; //是否准备好开始截图了
    protected boolean mStartScreenShot = false; //是否已开始截图

    private boolean mUseCmdCapture = true; //true ：通过指令截图   false: 通过MediaProjection截图

    /**
     * Only obtains the projection manager; nothing is captured until startScreenShot.
     */
    public ScreenCaptureTool(Context context, Rect cutRect) {
        this.mContext = context;
        this.mCutRect = cutRect;
        mProjectionManager = (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * A null callback is ignored and never called back. If a capture is still running, the
     * one-argument callback gets null. Each accepted call replaces the stored callback.
     */
    public void startScreenShot(ScreenShotCallBack callback) {
        if (callback == null) {
            return;
        }
        if (!mScreenshotPrepared) {
            callback.onScreenshotFinish(null);
            return;
        }
        mScreenshotPrepared = false;
        mScreenShotCallback = callback;
        mStartScreenShot = true;
        // Runs off the caller's thread because execCmd can wait up to 3000 ms and the decoding and
        // writing block; the callback therefore fires on this new thread.
        if (mUseCmdCapture) {
            new Thread() {
                @Override
                public void run() {
                    doCmdScreenShot();
                }
            }.start();
        } else {
            new Intent(mProjectionManager.createScreenCaptureIntent());
        }
    }

    /**
     * execCmd returns true once the process starts, so cmdResult does not prove the PNG exists. If
     * the crop gives no bitmap, the callback gets (null, -1, -1); if only the JPEG write fails,
     * the real size is reported with a null path.
     */
    private void doCmdScreenShot() {
        String pngSavePath = getSavePath(".png");
        //使用cmd指令截全屏
        boolean cmdResult = SystemPropUtils.execCmd("screencap -p " + pngSavePath, 3000);
        String jpgSavePath = null;
        int screenW = -1;
        int screenH = -1;
        if (cmdResult) {
            //将指定区域截取出来保存成jpg
            String savePath = getSavePath(".jpg");
            Bitmap bitmap = BitmapUtils.cutBitmap(pngSavePath, mCutRect);
            if (bitmap!=null) {
                screenW = bitmap.getWidth();
                screenH = bitmap.getHeight();
                boolean fileResult = BitmapUtils.saveBitmap2File(bitmap, savePath);
                if (fileResult) {
                    jpgSavePath = savePath;
                }
                // The bitmap is freed here because callers only receive the file path.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        Log.d(TAG, "---zc doCmdScreenShot width: " + screenW  +",height:" + screenH);
        // The flag is reset before the callback, so the callback itself can start the next
        // screenshot.
        mScreenshotPrepared = true;
        mScreenShotCallback.onScreenshotFinish(jpgSavePath, screenW, screenH);
    }

    /**
     * Builds base path + property level + name + extension; for example, property value "2" and
     * ".png" give base + "2" + name + ".png". The PNG and the JPEG share one stem, and a
     * non-numeric property value throws NumberFormatException out of this method.
     */
    private String getSavePath(String end) {
        //获取当前配置等级
        String levelKey = mContext.getString(R.string.pq_index_prop_str);
        String defaultValue = "0";
        int levelValue = Integer.parseInt(SystemPropUtils.getProperty(levelKey, defaultValue));
        return mContext.getString(R.string.ai_homework_jpeg_path)
                + levelValue
                + mContext.getString(R.string.error_jpeg_name)
                + end;
    }

    /**
     * Null data ends the session with a null result, and the flag is reset only when a callback is
     * stored; otherwise a projection is created and the virtual display started.
     */
    private void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode + ", " + data);
        if (requestCode == (MEDIA_PROJECTION_REQUEST_CODE)) {
            if (data == null) {
                if (mScreenShotCallback != null) {
                    mScreenShotCallback.onScreenshotFinish(null);
                    mScreenshotPrepared = true;
                }
                return;
            }
            mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
            createVirtualDisplay();
        }
    }

    private ScreenShotCallBack mScreenShotCallback;

    /**
     * Both overloads must be implemented: the one-argument form reports failures, and the
     * three-argument form carries the command path's result and cropped size.
     */
    public interface ScreenShotCallBack {
        /**
         * @param path 截图保存的路径，如果截屏失败的话，path 为null
         */
        void onScreenshotFinish(String path);

        void onScreenshotFinish(String path, int w, int h);
    }

    /**
     * 开启一个虚拟屏幕
     */
    private void createVirtualDisplay() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        // getRealSize gives the full panel size, including system bar areas, so the mirror covers
        // the whole screen.
        display.getRealSize(point);
        mScreenShotWidth = point.x;
        mScreenShotHeight = point.y;
        mImageReader = ImageReader.newInstance(mScreenShotWidth, mScreenShotHeight, PixelFormat.RGBA_8888, 60);
        Surface surface = mImageReader.getSurface();
        // AUTO_MIRROR copies the default display's content into the ImageReader surface.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("ai_ocr_llm",
                mScreenShotWidth, mScreenShotHeight, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface, null,null);
        Log.i(TAG, mScreenShotWidth + "x" + mScreenShotHeight + ", " + metrics.densityDpi);
        // Resetting the counter makes this session's capture start on its second frame.
        count = 0;
        mImageReader.setOnImageAvailableListener(this, mScreenshotHandler);
        if (mVirtualDisplay == null) {
            mScreenShotCallback.onScreenshotFinish(null);
            mScreenshotPrepared = true;
        } else {
            mEnableCapturePic = true;
            mScreenshotHandler.removeMessages(MSG_CAPTURE_SCREEN);
            // After 1000 ms, MSG_CAPTURE_SCREEN cancels any running capture thread and takes one
            // pending image off the reader.
            mScreenshotHandler.sendEmptyMessageDelayed(MSG_CAPTURE_SCREEN, 1000);
        }
    }

    private Handler mScreenshotHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (MSG_CAPTURE_SCREEN == message.what) {
                if (mThread != null) {
                    mThread.setCancel(true);
                }
                Log.v(TAG, "handler start acquireNextImage");
                mImageReader.acquireNextImage();//残留的图片自己消耗掉
                Log.v(TAG, "handler end acquireNextImage");
            } else if (MSG_CAPTURE_SCREEN_FINISH == message.what) {
                if (mScreenShotCallback != null) {
                    if (message.obj == null) {
                        mScreenShotCallback.onScreenshotFinish(null);
                    }
                    mScreenshotPrepared = true;
                }
            }
        }
    };

    /**
     * 释放截屏相关资源
     */
    public void destroy() {
        mScreenshotHandler.removeMessages(MSG_CAPTURE_SCREEN);
        //释放图片数据
        releaseRes();
    }

    /**
     * Synchronized because both the capture thread and destroy call it; each field is nulled, so
     * later calls skip what is already released.
     */
    private synchronized void releaseRes() {
        Log.v(TAG, "releaseRes");
        this.mEnableCapturePic = false;
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    int count = 0;

    @Override
    public void onImageAvailable(ImageReader reader) {
        count++;
        Log.v(TAG, "onImageAvailable " + count);

        // Uses == so the first frame is skipped and only the second starts a thread; later frames
        // start nothing until count is reset.
        if (count == 2) {
            mThread = new MyThread();
            mThread.start();
        }
    }

    private class MyThread extends Thread {
        private boolean cancel;

        public void setCancel(boolean value) {
            this.cancel = value;
        }

        @Override
        public void run() {
            Log.v(TAG, "start captureImage");
            captureImage(mImageReader);
            Log.v(TAG, "end captureImage");
        }

        /**
         * Row padding widens the bitmap to match the buffer's row layout: width 1080, pixelStride
         * 4 and rowStride 4352 give padding 32, so the bitmap is 1080 + 8 = 1088 pixels wide.
         */
        private void captureImage(ImageReader reader) {
            if (reader != null && mEnableCapturePic) {
                boolean releaseResources = false;
                Bitmap bitmap = null;
                // acquireLatestImage drops older queued frames, and the try block closes the image
                // after copying.
                try (Image image = reader.acquireLatestImage()) {
                    if (image != null) {
                        Image.Plane[] planes = image.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        int rowPadding = rowStride - pixelStride * mScreenShotWidth;
                        // create bitmap
                        bitmap = Bitmap.createBitmap(mScreenShotWidth + rowPadding / pixelStride, mScreenShotHeight, Bitmap.Config.ARGB_8888);
                        // When the handler has cancelled this thread, the bitmap is recycled
                        // instead of filled.
                        if (cancel) {
                            bitmap.recycle();
                        } else {
                            bitmap.copyPixelsFromBuffer(buffer);
                        }
                        mEnableCapturePic = false;
                        releaseResources = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception also releases resources and posts the finish message; bitmap is
                    // still null if the failure came before createBitmap.
                    releaseResources = true;
                } finally {
                    // If no image was available, nothing is released, no message is sent and
                    // mEnableCapturePic stays true.
                    if (releaseResources) {
                        releaseRes();
                        //通过Handler发送一条消息回UI线程，通知截图完成
                        Message msg = new Message();
                        msg.what = MSG_CAPTURE_SCREEN_FINISH;
                        msg.obj = bitmap;
                        mScreenshotHandler.sendMessage(msg);
                    }
                }
            }
        }
    }
}
