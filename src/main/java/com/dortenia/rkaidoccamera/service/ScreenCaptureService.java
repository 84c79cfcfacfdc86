/*
 * Shows a full-screen overlay holding a MarkSizeView, lets the user mark a rectangle, and captures
 * that part of the screen with ScreenCaptureTool. A start command builds the overlay once.
 * Confirming a rectangle records the time, clamps the rectangle to the display size that
 * setWindowView stores, and starts the tool with this service as callback. The three-argument
 * onScreenshotFinish broadcasts show_progress and posts the result to mHandler. The handler
 * removes the overlay, then broadcasts "screenshot" or "toast", or shows an error toast for an
 * empty path. Each branch, and cancelling, ends in exit().
 */
package com.dortenia.rkaidoccamera.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.dortenia.rkaidoccamera.R;
import com.dortenia.rkaidoccamera.util.ScreenCaptureTool;
import com.dortenia.rkaidoccamera.view.MarkSizeView;

/**
 * Screen capture service
 **/

public class ScreenCaptureService extends Service implements
        ScreenCaptureTool.ScreenShotCallBack{
    private final String TAG = this.getClass().getSimpleName();
    private final int MSG_WHAT_CAPTURE_RESULT  = 0;
    private final int MSG_SHOW_PROGRESS_DIALOG = 1;
    private final Object mLock                 = new Object();
    /**
     * Set in onDestroy. mHandler checks it and drops a capture result that arrives after the
     * service is gone.
     */
    private boolean mIsDestroy;
    private boolean mIsForceExit;
    /**
     * The real display size in pixels, refreshed by every setWindowView call. startScreenCapture
     * clamps the marked rectangle to it.
     */
    private int     mScreenWidth;
    private int     mScreenHeight;
    private Rect    mRect;
    private WindowManager mWm;
    private MarkSizeView  markSizeView;
    private View          rootView;
    /**
     * Set on confirm. The handler subtracts it from the current time to log how long the capture
     * took.
     */
    private long          mScreenShotStartTimeMs;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w(TAG, "---zc onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i(TAG, "---zc start onStartCommand()");

        // A null intent skips building the overlay, and nothing here stops the service, so it
        // stays started with no window shown.
        if (intent == null) {
            Log.e(TAG, "---zc end onStartCommand(): intent = null");
        } else {
            createFloatingView();
            Log.i(TAG, "---zc end onStartCommand()");
        }
        // If the process is killed, the system does not recreate the service unless start intents
        // are still pending.
        return START_NOT_STICKY;
    }

    private void createFloatingView() {
        // The mWm guard means a repeated start command, while this instance already has its
        // overlay, does not inflate or add a second one.
        if (mWm == null) {
            mWm                 = (WindowManager)
                    getApplicationContext().getSystemService(WINDOW_SERVICE);
            LayoutInflater inflater = LayoutInflater.from(this);
            View vMainContainer = inflater.inflate(R.layout.screen_capture_win, null);
            rootView = vMainContainer.findViewById(R.id.root_view);
            markSizeView = vMainContainer.findViewById(R.id.msv);
            markSizeView.setmOnClickListener(new MarkSizeView.onClickListener() {
                @Override
                public void onConfirm(Rect rect) {
                    Log.i(TAG, "onConfirm " + rect);
                    mScreenShotStartTimeMs = System.currentTimeMillis();
                    // Copies the rectangle so the clamping in startScreenCapture edits this
                    // service's copy, not the one the view handed over.
                    mRect   = new Rect(rect);
                    markSizeView.reset();
                    markSizeView.setUnmarkedColor(Color.TRANSPARENT);
                    markSizeView.setEnabled(false);
                    startScreenCapture(mRect);
                }

                @Override
                public void onConfirm(MarkSizeView.GraphicPath path) {
                    Log.i(TAG, "onConfirm " + path);
                }

                @Override
                public void onCancel() {
                    // Stopping leads to onDestroy, which removes the overlay.
                    exit();
                }

                @Override
                public void onTouch() {
                }
            });
            setWindowView();
        }
    }

    private void setWindowView() {
        if (mWm == null) {
            Log.e(TAG, "setWindowView but wm is null");
            return;
        }

        // Removing first lets this method run again after a configuration change without adding
        // the view twice. On the first call the view is not attached, and the exception this
        // throws is caught and ignored.
        try {
            mWm.removeView(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Point point = new Point();
        // getRealSize includes system bar areas, so the window spans the whole physical display.
        // For example, a 1080x1920 portrait screen becomes 1920x1080 after rotation, and the
        // overlay is re-added at that size.
        mWm.getDefaultDisplay().getRealSize(point);
        mScreenWidth  = point.x;
        mScreenHeight = point.y;
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        // TYPE_SYSTEM_ALERT lets a service with no activity put a window above other apps.
        // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath, and the layout flags let
        // the window extend over the decor areas.
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        wmParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        wmParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        wmParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wmParams.gravity = Gravity.TOP;
        wmParams.format  = PixelFormat.RGBA_8888;

        wmParams.width = mScreenWidth;
        wmParams.height = mScreenHeight;

        Log.w(TAG, "window " + wmParams.width + ", " + wmParams.height);
        mWm.addView(rootView, wmParams);
    }

    private void startScreenCapture(Rect rect) {
        if (rect == null) {
            Log.e(TAG, "startScreenCapture rect is null");
            exit();
            return;
        }

        // Clamps the rectangle to the screen. On a 1080x1920 display, (-20, 100, 1200, 2000)
        // becomes (0, 100, 1080, 1920).
        if (rect.left < 0) {
            rect.left = 0;
        }

        if (rect.top < 0) {
            rect.top = 0;
        }

        if (rect.right > mScreenWidth) {
            rect.right = mScreenWidth;
        }

        if (rect.bottom > mScreenHeight) {
            rect.bottom = mScreenHeight;
        }

        // Only these coordinate pairs are tested: top and bottom both 0, or left and right both 0,
        // as in (0, 0, 0, 0). Such a rect counts as empty and ends the service.
        if ((rect.top == 0 && rect.bottom == 0) || (rect.left == 0 && rect.right == 0)) {
            Log.e(TAG, "rect area empty " + rect);
            exit();
            return;
        }
        Log.i(TAG, "startScreenCapture " + rect);
        // The tool reports back through this service's ScreenShotCallBack methods.
        ScreenCaptureTool screenCaptureTool = new ScreenCaptureTool(getApplicationContext(), rect);
        screenCaptureTool.startScreenShot(this);
    }

    private void exit() {
        Log.w(TAG, "exit()");
        // Clears the marking before stopSelf, which triggers onDestroy and the overlay removal.
        markSizeView.reset();
        stopSelf();
    }

    private void showToast(String content) {
        // Catches any exception from showing the toast, so a failed message cannot crash the
        // service during exit.
        try {
            Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.w(TAG, "onConfigurationChanged " + newConfig);
        setWindowView();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "onDestroy");
        // Set before the overlay is removed so a result still queued in mHandler is ignored.
        // removeView throws if the handler already removed the overlay, and the catch absorbs
        // that.
        mIsDestroy = true;

        try {
            rootView.setVisibility(View.GONE);
            mWm.removeView(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mIsForceExit) {
            System.exit(0);
        }
    }

    @Override
    public void onScreenshotFinish(String imgPath, int actualAreaWidth, int actualAreaHeight) {
        // Broadcasts show_progress at once, then passes path and area size to mHandler in a
        // Bundle. mHandler was built during service construction, so it runs the overlay removal
        // and broadcasts on the main thread's Looper.
        Intent intent = new Intent();
        intent.setAction("show_progress");
        sendBroadcast(intent);
        Log.d(TAG, "---zc sendBroadcast show_progress");

        Message msg = new Message();
        msg.what = MSG_WHAT_CAPTURE_RESULT;
        Bundle b = new Bundle();
        b.putString("path", imgPath);
        b.putInt("width", actualAreaWidth);
        b.putInt("height", actualAreaHeight);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onScreenshotFinish(String imgPath){

    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // After onDestroy the overlay and window manager are no longer valid to use, so late
            // results are dropped.
            if (mIsDestroy) {
                return;
            }
            if (msg.what == MSG_WHAT_CAPTURE_RESULT) {
                long useTime = System.currentTimeMillis() - mScreenShotStartTimeMs;
                Bundle data = msg.getData();
                // A null path is turned into "", so the single isEmpty check covers both cases.
                String imgPath = data.getString("path") == null ? "" : data.getString("path");

                Log.i(TAG, "screen shot used " + useTime + "ms, " + imgPath);
                try {
                    // The overlay is removed before any broadcast, so whatever reacts to the
                    // result does not find it still covering the screen.
                    rootView.setVisibility(View.GONE);
                    mWm.removeView(rootView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (TextUtils.isEmpty(imgPath)) {
                    showToast(getString(R.string.err_capture_failed));
                    exit();
                } else {
                    int actualAreaWidth = data.getInt("width");
                    int actualAreaHeight = data.getInt("height");
                    Log.d(TAG, "---zc width: " + actualAreaWidth + ",height:" + actualAreaHeight);
                    // Both sizes must be positive. For example, a 300x0 area takes the "toast"
                    // branch instead of "screenshot".
                    if (actualAreaWidth > 0 && actualAreaHeight > 0){
                        Intent intent = new Intent();
                        intent.setAction("screenshot");
                        intent.putExtra("path", imgPath);
                        intent.putExtra("width", actualAreaWidth);
                        intent.putExtra("height", actualAreaHeight);
                        sendBroadcast(intent);
                        Log.d(TAG, "---zc sendBroadcast knowledge");
                        exit();
                    } else{
                        // The overlay is already removed, so the service stops; the next start
                        // builds a new one.
                        Intent intent = new Intent();
                        intent.setAction("toast");
                        sendBroadcast(intent);
                        exit();
                    }
                }
            }
        }
    };
}
