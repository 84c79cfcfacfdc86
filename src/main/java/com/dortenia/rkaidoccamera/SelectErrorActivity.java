/*
 * Shows an image chosen by file path or from the gallery, rotated to match its EXIF orientation,
 * and acts on broadcasts from the rest of the app. The select-error button starts
 * ScreenCaptureService. Later broadcasts drive the rest of the flow: "screenshot" stores an image
 * path in mImgPath and starts an OCR worker thread. That thread waits for the AI service to finish
 * initialising and then sends it the path. "knowledge" pairs received text with the stored path,
 * passes both to the application and clears the path, so a "screenshot" must come before its
 * "knowledge". "start_analyze_action" opens AnalyzeActivity, and the progress and toast actions
 * are routed through mSelectErrorHandler.
 */
package com.dortenia.rkaidoccamera;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dortenia.aiservice.IRkAiService;
import com.dortenia.aiservice.aidl_model.RK_INIT_STATE;
import com.dortenia.rkaidoccamera.model.KnowledgeParams;
import com.dortenia.rkaidoccamera.model.KnowledgeResult;
import com.dortenia.rkaidoccamera.service.ScreenCaptureService;
import com.dortenia.rkaidoccamera.util.ImageUtils;
import com.dortenia.rkaidoccamera.util.ScreenCaptureTool;
import com.dortenia.rkaidoccamera.view.MarkSizeView;

import java.io.IOException;

public class SelectErrorActivity extends BaseActivity implements ScreenCaptureTool.ScreenShotCallBack{
    /**
     * Sent to the inherited mHandler and read in dealMessage. Because it goes to a different
     * handler from the MSG_* codes below, its value can overlap theirs without clashing.
     */
    private static final int MSG_WHAT_CAPTURE_RESULT = 0;
    private static final String TAG = "SelectErrorActivity";
    private Button mSelectErrorBtn;
    private Button mSelectSystemPicBtn;
    private ImageView mImageView;
    private static final int PICK_IMAGE = 1;
    private MarkSizeView markSizeView;
    private WindowManager mWm;
    private int mScreenWidth;
    private int mScreenHeight;
    private MyBroadcastReceiver myBroadcastReceiver;
    private IntentFilter intentFilter;
    private ProgressDialog mProgressDialog;
    private RkAiApplication mRkAiApplication;
    private IRkAiService mRkAiService;
    /**
     * Set by a "screenshot" broadcast and cleared by the next usable "knowledge" broadcast, so
     * each captured path is sent to the knowledge request at most once.
     */
    private String mImgPath = null;

    /**
     * These codes are only for mSelectErrorHandler. PICK_IMAGE shares the value 1, but it is a
     * request code, not a message code.
     */
    private static final int MSG_SHOW_PROGRESS_DIALOG = 1;
    private static final int MSG_DISMISS_PROGRESS_DIALOG = 2;
    private static final int MSG_SHOW_TOAST = 3;
    private static final int MSG_OCR_DONE = 4;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity. Dialog and
     * toast work posted here therefore runs on that thread, whichever thread posted it.
     */
    private Handler mSelectErrorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_SHOW_PROGRESS_DIALOG:
                    mProgressDialog.show();
                    break;
                case MSG_DISMISS_PROGRESS_DIALOG:
                    mProgressDialog.dismiss();
                    break;
                case MSG_SHOW_TOAST:
                    Toast.makeText(getApplicationContext(), "框选区域异常，请重新框选", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent decor background lets whatever is behind this window show around the
        // layout.
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_select_error);

        initView();

        Point point = new Point();
        mWm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = mWm.getDefaultDisplay();
        // getRealSize includes the system bars, so these are the full physical pixel bounds that
        // startScreenCapture clamps a selection to.
        display.getRealSize(point);
        mScreenWidth  = point.x;
        mScreenHeight = point.y;

        myBroadcastReceiver = new MyBroadcastReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("start_analyze_action");
        intentFilter.addAction("knowledge");
        intentFilter.addAction("show_progress");
        intentFilter.addAction("dismiss_progress");
        intentFilter.addAction("screenshot");
        intentFilter.addAction("toast");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The receiver is
        // removed in onDestroy, so it also handles actions while the activity is paused.
        ContextCompat.registerReceiver(this, myBroadcastReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // The dialog is created before onResume, whose showProgress message depends on it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        mRkAiApplication = (RkAiApplication) getApplication();
        // The service may be null here. getOcrInitState reads it again and reports a null service
        // as INIT_ING.
        mRkAiService = mRkAiApplication.getRkAiService();
    }

    /**
     * Displays the image named by the "path" extra, turned by the angle that ImageUtils derives
     * from the EXIF orientation tag. Buttons are wired afterwards whether or not an image loaded.
     */
    private void initView() {
        mImageView = findViewById(R.id.img_view);
        // 接收Intent传递的参数
        Intent intent = getIntent();
        String filePath = intent.getStringExtra("path");

        if (filePath != null && !filePath.isEmpty()) {
            try {
                ExifInterface exif = new ExifInterface(filePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int angle = ImageUtils.getRotationFromExifOrientation(orientation);

                // 加载图像并显示
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                if (angle != 0) {
                    Log.d(TAG, "---zc rotation:" + angle);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(angle);
                    // Rotating with a Matrix swaps the dimensions for 90 or 270 degrees, so a
                    // 4000x3000 bitmap comes back as 3000x4000. The final true turns on bilinear
                    // filtering.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    if (rotatedBitmap != null) {
                        Log.e(TAG, "rotatedBitmap is null");
                        mImageView.setImageBitmap(rotatedBitmap);
                    }
                } else {
                    if (bitmap != null) {
                        Log.e(TAG, "bitmap is null");
                        mImageView.setImageBitmap(bitmap);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "file error.");
        }

        mSelectErrorBtn = findViewById(R.id.select_error_btn);
        // Both buttons share the activity as their listener, and onClick tells them apart by view
        // id.
        mSelectErrorBtn.setOnClickListener(this);

        mSelectSystemPicBtn = findViewById(R.id.select_system_picture_btn);
        mSelectSystemPicBtn.setOnClickListener(this);
    }

    /**
     * Clamps the rectangle in place to the screen, so the caller's Rect object is changed. On a
     * 1080x2400 screen, (-20, 100, 1200, 500) becomes (0, 100, 1080, 500).
     */
    private void startScreenCapture(Rect rect) {
        if(rect==null){
            Log.e(TAG, "startScreenCapture rect is null");
            showToast("获取不到截图");
            return;
        }

        if(rect.left < 0) {
            rect.left = 0;
        }

        if(rect.top  < 0) {
            rect.top  = 0;
        }

        if(rect.right  > mScreenWidth) {
            rect.right  = mScreenWidth;
        }

        if(rect.bottom > mScreenHeight) {
            rect.bottom = mScreenHeight;
        }

        // A selection is rejected only when both vertical edges are 0 or both horizontal edges are
        // 0, after clamping.
        if((rect.top==0 && rect.bottom==0)
                ||(rect.left==0 && rect.right==0)) {
            Log.e(TAG, "rect area empty " + rect);
            showToast("重新选择区域");
        } else {
            Log.i(TAG, "startScreenCapture " + rect);
            ScreenCaptureTool screenCaptureTool = new ScreenCaptureTool(getApplicationContext(), rect);
            // The tool reports back through onScreenshotFinish on this activity.
            screenCaptureTool.startScreenShot(SelectErrorActivity.this);
        }
    }

    /**
     * Runs for messages delivered to the inherited mHandler. A null or empty path shows the
     * generic capture-failed string; otherwise the toast shows the path itself.
     */
    @Override
    void dealMessage(Message msg) {
        if(msg.what == MSG_WHAT_CAPTURE_RESULT) {
            String result = msg.obj==null ? "" : (String) msg.obj;
            if(TextUtils.isEmpty(result)) {
                showToast(getString(R.string.err_capture_failed));
            } else {
                showToast(result);
            }
        }
    }

    @Override
    public void onClick(View view){
        Log.d(TAG, "---zc onClick: ");
        switch (view.getId()) {
            case R.id.select_error_btn:
                // startService returns at once, and nothing here waits for the service.
                Intent serviceIntent = new Intent(this, ScreenCaptureService.class);
                startService(serviceIntent);
                break;
            case R.id.select_system_picture_btn:
                openFileChooser();
                break;
            default:
                break;
        }
    }

    public void openFileChooser() {
        // The gallery result comes back to onActivityResult under PICK_IMAGE.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "---zc onActivityResult: ");

        // A cancelled pick, another request code or a result without a URI is ignored silently.
        if(requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri selectedImageUri = data.getData();
            // May be null when the media store has no file path for the URI. In that case only an
            // error is logged.
            String imagePath = getImagePathFromUri(selectedImageUri);

            if (imagePath != null && !imagePath.isEmpty()) {
                try {
                    ExifInterface exif = new ExifInterface(imagePath);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int angle = ImageUtils.getRotationFromExifOrientation(orientation);

                    // 加载图像并显示
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    if (angle != 0) {
                        Log.d(TAG, "---zc rotation:" + angle);
                        Matrix matrix = new Matrix();
                        matrix.postRotate(angle);
                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        if (rotatedBitmap != null) {
                            Log.e(TAG, "rotatedBitmap is null");
                            mImageView.setImageBitmap(rotatedBitmap);
                        }
                    } else {
                        if (bitmap != null) {
                            Log.e(TAG, "bitmap is null");
                            mImageView.setImageBitmap(bitmap);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "file error.");
            }
        }
    }

    /**
     * Returns null when the query gives no cursor, no DATA column or no row.
     */
    private String getImagePathFromUri(Uri uri) {
        String imagePath = null;
        String[] projection = {MediaStore.Images.Media.DATA};

        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (columnIndex >= 0 && cursor.moveToFirst()) {
                imagePath = cursor.getString(columnIndex);
            }
            // The cursor is closed whether or not a row was read. Only the first row is used.
            cursor.close();
        }

        return imagePath;
    }

    @Override
    public void onScreenshotFinish(String filePath, int width, int height) {

    }

    @Override
    public void onScreenshotFinish(String filePath) {
        Message msg = new Message();
        msg.what = MSG_WHAT_CAPTURE_RESULT;
        msg.obj  = filePath;
        mHandler.sendMessage(msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the application reports knowledge as uninitialised, every resume shows the
        // spinner. It is hidden only by a "dismiss_progress" broadcast or by onDestroy.
        boolean isInit = mRkAiApplication.isAiKnowledgeInit();

        if(!isInit) {
            Log.d(TAG, "---zc onResume: ");
            showProgress();
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: ");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate. Unregistering twice, or without registering,
        // throws IllegalArgumentException.
        unregisterReceiver(myBroadcastReceiver);
        // This only flags the worker for cancellation. A worker already past its wait loop still
        // sends its request.
        stopOcrThread();
        // Dismissing here keeps a showing dialog from outliving its window.
        mProgressDialog.dismiss();
    }

    /**
     * Posting instead of calling show directly keeps dialog work on the handler's thread and runs
     * it after the current callback.
     */
    private void showProgress() {
        Message msg = new Message();
        msg.what = MSG_SHOW_PROGRESS_DIALOG;
        mSelectErrorHandler.sendMessage(msg);
    }

    private void dismissProgress() {
        Message msg = new Message();
        msg.what = MSG_DISMISS_PROGRESS_DIALOG;
        mSelectErrorHandler.sendMessage(msg);
    }

    private void showToast() {
        Message msg = new Message();
        msg.what = MSG_SHOW_TOAST;
        mSelectErrorHandler.sendMessage(msg);
    }

    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "---zc action=" + intent.getAction());
            if (intent.getAction().equals("start_analyze_action")) {
                String filePath = intent.getStringExtra("path");
                KnowledgeResult result = intent.getParcelableExtra("KnowledgeResult");
                Log.d(TAG, "---zc filePath: " + filePath);
                Intent startIntent = new Intent(context, AnalyzeActivity.class);
                // NEW_TASK is set because the start uses the receiver's Context, which need not be
                // an activity.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.putExtra("path", filePath);
                startIntent.putExtra("KnowledgeResult", result);
                context.startActivity(startIntent);
            }  else if (intent.getAction().equals("screenshot")) {
                String path = intent.getStringExtra("path");
                int width   = intent.getIntExtra("width", 0);
                int height  = intent.getIntExtra("height", 0);
                // A non-positive size drops the screenshot, and any path stored earlier stays in
                // mImgPath.
                if(width <=0 || height<=0) {
                    Log.d(TAG, "---zc Width or height error.");
                    return;
                }
                mImgPath = path;

                //识别文本
                startOcrThread(mImgPath);
            }  else if (intent.getAction().equals("knowledge")) {
                String text  = intent.getStringExtra("text");

                // Text with no pending image, or a missing "text" extra, is dropped. The stored
                // path is kept for a later broadcast.
                if(mImgPath==null || mImgPath.isEmpty() || text==null) {
                    return;
                }

                // 构造知识库检索请求
                KnowledgeParams params = new KnowledgeParams(mImgPath, text);
                // 调用知识库检索接口
                mRkAiApplication.knowledge(params);
                // Clearing the path means a repeated "knowledge" broadcast does nothing until the
                // next screenshot.
                mImgPath = null;
            }  else if (intent.getAction().equals("show_progress")) {
                showProgress();
            }  else if (intent.getAction().equals("dismiss_progress")) {
                dismissProgress();
            }  else if (intent.getAction().equals("toast")) {
                showToast();
            }
        }
    }

    private MyOcrThread mOcrThread;
    private boolean mIsOcring;
    /**
     * Flags the previous worker as cancelled before starting a new one. The old thread stops only
     * if it is still in its wait loop.
     */
    private void startOcrThread(String image) {
        stopOcrThread();
        mIsOcring = true;
        mOcrThread = new MyOcrThread(image);
        mOcrThread.start();
    }

    private void stopOcrThread() {
        Log.i(TAG, "stopOcrThread");

        if(mOcrThread != null) {
            mOcrThread.setCancel(true);
        }
        mIsOcring = false;
    }

    private class MyOcrThread extends Thread{
        /**
         * volatile lets the worker see a cancel set from the main thread.
         */
        private volatile boolean cancel;
        private String input;

        public MyOcrThread(String input) {
            this.input = input;
        }

        public void setCancel(boolean cancel) {
            this.cancel = cancel;
        }

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            RK_INIT_STATE initState = getOcrInitState();

            Log.d(TAG, "initState: " + initState);

            while (initState == RK_INIT_STATE.INIT_ING) {
                try {
                    Thread.sleep(100);
                    initState = getOcrInitState();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "happen err skip ocr init check");
                    return;
                }

                // Cancel is checked only after each sleep. A thread that finds the service ready
                // on its first check never looks at it.
                if(cancel) {
                    Log.w(TAG, "exit ocr thread with cancel");
                    return;
                }
            }

            Log.i(TAG, "check ocr init cost "
                    + (System.currentTimeMillis() - startTime) + "ms");
            if(initState != RK_INIT_STATE.INIT_SUCCESS) {
                Log.e(TAG, "exit thread with ocr init state=" + initState);
                return;
            }

            if(TextUtils.isEmpty(input)) {
                Log.e(TAG, "无法获取选中内容");
                return;
            }

            try {
                Log.d(TAG, "---zc getPkgName: " + mRkAiApplication.getPkgName());
                // Uses the service reference refreshed by the last getOcrInitState call. The
                // result is not returned here; the request is only sent.
                mRkAiService.requestOcr(mRkAiApplication.getPkgName(), input);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the service from the application, which binds it. A null service maps to INIT_ING,
     * so callers keep waiting. Any exception from the service maps to INIT_FAILED.
     */
    private RK_INIT_STATE getOcrInitState() {
        // Writes the shared field that run() later uses for requestOcr. Because of that, this call
        // must come before the request.
        mRkAiService = mRkAiApplication.getRkAiService();
        if(mRkAiService==null) {
            return RK_INIT_STATE.INIT_ING;
        }

        // The INIT_FAILED default ensures a failing remote call ends run()'s wait loop instead of
        // extending it.
        RK_INIT_STATE initState = RK_INIT_STATE.INIT_FAILED;
        try {
            initState = mRkAiService.getOcrInitState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return initState;
    }
}
