/*
 * Shows a live camera preview, runs native document detection on each preview frame, and outlines
 * the detected document over the preview. On a button press it takes one still frame and runs
 * native enhancement on it using the corner points from recent preview frames. It saves the
 * untouched and enhanced results as JPEG files and opens ImageActivity to compare two of them.
 * Lifecycle: onResume starts a background thread and opens the camera. The open camera builds a
 * session with display, preview-reader and still-reader surfaces, and a repeating request feeds
 * the preview reader. Both reader listeners share a five-frame detection deque. UI work is routed
 * to the main thread through mHandler.
 */
package com.dortenia.rkaidoccamera;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.HardwareBuffer;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dortenia.rkaidoccamera.jni.RkAiPqJNI;
import com.dortenia.rkaidoccamera.model.DdFrameData;
import com.dortenia.rkaidoccamera.util.BitmapUtils;
import com.dortenia.rkaidoccamera.util.ImageUtils;
import com.dortenia.rkaidoccamera.util.SystemPropUtils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;

/**
 * Holds the camera device, capture session, two ImageReaders, the detection history deque and the
 * native output buffers that the callbacks below share.
 */
public class DocEnhanceActivity extends AppCompatActivity {

    private static final String TAG = "DocEnhanceActivity";
    //相机权限
    private static final int REQUEST_CAMERA_PERMISSION = 200;
    /**
     * Shows the camera preview; it is rotated by mPreviewRotation when the session is built.
     */
    private TextureView mTextureView;

    /**
     * Shows the transparent overlay bitmap with the detected outline, rotated by mResultRotation.
     */
    private ImageView mResultView;

    /**
     * Native bridge for the three steps: detection on preview frames ("dd"), and the "de" and
     * "dhw" steps on still frames.
     */
    private RkAiPqJNI mRkAiPqJNI;

    private ProgressDialog mProgressDialog;

    /**
     * Message codes handled by mHandler; for MSG_SHOW_LINE, obj carries the DdFrameData to draw.
     */
    private final int MSG_SHOW_LINE = 0;

    private final int MSG_SHOW_PROGRESS_DIALOG = 1;

    private final int MSG_DISMISS_PROGRESS_DIALOG = 2;

    /**
     * Kept after the session is built so restartPreview can resend the same repeating request
     * after a still capture.
     */
    private CaptureRequest.Builder previewRequestBuilder;

    /**
     * Receives still captures at pictureSize in YUV_420_888, with at most two images held at once.
     */
    private ImageReader imageReader;

    /**
     * Receives every repeating preview frame at previewSize for detection.
     */
    private ImageReader previewReader;

    /**
     * Created lazily on the first MSG_SHOW_LINE. CLEAR mode is used to wipe the bitmap and SRC
     * mode to draw the new outline.
     */
    private Bitmap mResultBitmap = null;
    private Canvas mResultCanvas = null;
    private Paint mResultPaint = null;
    private PorterDuffXfermode mPorterDuffXfermodeClear;
    private PorterDuffXfermode mPorterDuffXfermodeSRC;

    /**
     * 预览图大小默认1280*960，输出图片大小默认3264*2448
     */
    private Size previewSize = new Size(1280, 960);
    /**
     * Also used as the width and height when turning the native de/dhw output bytes into bitmaps.
     */
    private Size pictureSize = new Size(3264, 2448);

    /**
     * 界面旋转角度，默认180
     */
    private int mResultRotation = 180;

    /**
     * picture旋转角度，默认180
     */
    private int mJpegRotation = 180;

    /**
     * preview旋转角度，默认90
     */
    private int mPreviewRotation = 90;

    /**
     * Read only when a still image is processed, so toggling it mid-capture affects that capture.
     */
    private CheckBox mDhwCheckbox;
    private boolean mDhwEnable = false;
    private Button mCaptureBtn;
    /**
     * 采图的帧序号
     */
    private int mFrameNum;
    /**
     * The three output paths are built as a resource path prefix, then mIndex, a per-kind name and
     * the extension.
     */
    private String mNoneJpegPath;
    private String mDeJpegPath;

    private String mDhwJpegPath;

    /**
     * Re-read from a system property for every still image, so repeated captures with the same
     * property value reuse the same file names.
     */
    private int mIndex;

    /**
     * Maps a display rotation constant to degrees; only getJpegOrientation reads it.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        // For example, ROTATION_0 maps to 90, which getJpegOrientation then adds to the sensor
        // orientation.
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        mTextureView = findViewById(R.id.preview_view);
        // The camera is opened once the texture surface exists; onResume covers the case where it
        // already does.
        mTextureView.setSurfaceTextureListener(mTextureListener);
        mResultView = findViewById(R.id.canvasView);
        mRkAiPqJNI = new RkAiPqJNI();

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        mDhwCheckbox = findViewById(R.id.dhw_enable_checkbox);

        mCaptureBtn = findViewById(R.id.capture_btn);
        // The spinner is shown before the capture request. It is dismissed on every path of the
        // still-image listener, or right away if the camera is not ready.
        mCaptureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress();
                captureStillPicture();
            }
        });
    }

    /**
     * Posting through mHandler lets these be called from the camera background thread while the
     * dialog is touched only on the main thread.
     */
    private void showProgress(){
        Message message = new Message();
        message.what = MSG_SHOW_PROGRESS_DIALOG;
        mHandler.sendMessage(message);
    }

    private void dismissProgress(){
        Message message = new Message();
        message.what = MSG_DISMISS_PROGRESS_DIALOG;
        mHandler.sendMessage(message);
    }

    /**
     * Created during activity construction on the main thread, so it runs on the main looper;
     * preview detection results and dialog changes reach the UI through it.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case MSG_SHOW_LINE:
                    // The overlay is the same size as the preview frames, so corner coordinates
                    // from detection can be drawn without scaling.
                    if (mResultBitmap == null){
                        mResultBitmap = Bitmap.createBitmap(previewSize.getWidth(), previewSize.getHeight(), Bitmap.Config.ARGB_8888);
                        mResultCanvas = new Canvas(mResultBitmap);
                        mResultPaint = new Paint();
                        mResultPaint.setColor(Color.YELLOW);
                        mResultPaint.setStrokeJoin(Paint.Join.ROUND);
                        mResultPaint.setStrokeCap(Paint.Cap.ROUND);
                        mResultPaint.setStrokeWidth(10);
                        mResultPaint.setStyle(Paint.Style.STROKE);
                        mResultPaint.setTextAlign(Paint.Align.LEFT);
                        mResultPaint.setTextSize(10);
                        mResultPaint.setTypeface(Typeface.SANS_SERIF);
                        mResultPaint.setFakeBoldText(false);
                        mPorterDuffXfermodeClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
                        mPorterDuffXfermodeSRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);
                    }
                    // The whole bitmap is cleared on every message, so only the latest outline
                    // remains; SRC is then restored so the stroke draws normally.
                    mResultPaint.setXfermode(mPorterDuffXfermodeClear);
                    mResultCanvas.drawPaint(mResultPaint);
                    mResultPaint.setXfermode(mPorterDuffXfermodeSRC);
                    DdFrameData ddFrameData = (DdFrameData) msg.obj;
                    if (ddFrameData != null){
                        Path path = new Path();
                        // Corners are joined in the order 0, 1, 3, 2 and closed back to 0.
                        path.moveTo(ddFrameData.getDdRectPointsX()[0], ddFrameData.getDdRectPointsY()[0]);
                        path.lineTo(ddFrameData.getDdRectPointsX()[1], ddFrameData.getDdRectPointsY()[1]);
                        path.lineTo(ddFrameData.getDdRectPointsX()[3], ddFrameData.getDdRectPointsY()[3]);
                        path.lineTo(ddFrameData.getDdRectPointsX()[2], ddFrameData.getDdRectPointsY()[2]);
                        path.close();
                        mResultCanvas.drawPath(path, mResultPaint);
                        // The view is updated only when frame data was passed.
                        mResultView.setImageBitmap(mResultBitmap);
                    }

                    break;
                case MSG_SHOW_PROGRESS_DIALOG:
                    mProgressDialog.show();
                    break;
                case MSG_DISMISS_PROGRESS_DIALOG:
                    mProgressDialog.dismiss();
                    break;
            }
        }
    };

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The texture view's rotation is recomputed from the display rotation and the sensor
        // orientation each time the configuration changes.
        adjustTextureViewRotation();
    }

    private void adjustTextureViewRotation() {
        // For example, display ROTATION_0 with a sensor orientation of 90 gives (90 + 90 + 270) %
        // 360 = 90 degrees.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Log.d(TAG, "---zc rotation: " + rotation);
        int jpegOrientation = getJpegOrientation(rotation);
        Log.d(TAG, "---zc jpegOrientation: " + jpegOrientation);
        mTextureView.setRotation(jpegOrientation);
    }

    private final TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };


    /**
     * Creates fresh readers, checks the camera permission, then opens the first camera; session
     * setup continues in stateCallback.onOpened.
     */
    private void openCamera() {
        //重置帧序号
        mFrameNum = 0;

        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // Always uses the first id reported by the camera manager.
            String cameraId = manager.getCameraIdList()[0];
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            int rotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            Log.d(TAG, "---zc Sensor Orientation: " + rotation);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            imageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.YUV_420_888, 2);
            // Both readers post to backgroundHandler, so preview and still processing run one at a
            // time on the same thread and share mDdFrameDataDeque without locking.
            imageReader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler);

            previewReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            previewReader.setOnImageAvailableListener(onPreviewAvailableListener, backgroundHandler);

            // Without the permission, a request is made and the method returns without opening the
            // camera.
            if (ContextCompat.checkSelfPermission(DocEnhanceActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(DocEnhanceActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                return;
            }
            // Device state callbacks arrive on the background thread.
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 调整比例
     */
    public void adjustAspectRatio(TextureView textureView, int previewWidth, int previewHeight, int rotation) {
        // For 90 or 270 the width takes the view's current height and the height is scaled by
        // previewWidth/previewHeight. For example, view height 960 with a 1280x960 preview gives
        // width 960 and height 960*1280/960 = 1280. Otherwise the height is 960 and the width
        // 1280. The multiplication happens before the integer division.
        ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
        if (rotation == 90 || rotation == 270) {
            // 根据屏幕方向调整宽高
            layoutParams.width = textureView.getHeight();
            layoutParams.height = layoutParams.width * previewWidth / previewHeight;
        } else {
            layoutParams.height = textureView.getHeight();
            layoutParams.width = layoutParams.height * previewWidth / previewHeight;
        }
        textureView.setLayoutParams(layoutParams);
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // The device is stored before building the session, because createCameraPreviewSession
            // returns early while it is null.
            cameraDevice = camera;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // On disconnect or error the device is closed and cleared so later checks see no
            // camera.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
        }
    };

    private CameraDevice cameraDevice;

    private CameraCaptureSession captureSession;

    private void createCameraPreviewSession() {
        try {
            // Guards against the device being cleared by a disconnect or error before session
            // setup.
            if (cameraDevice == null) {
                return;
            }

            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            // The display surface is sized to the view, while detection uses the separately sized
            // previewReader.
            texture.setDefaultBufferSize(mTextureView.getWidth(), mTextureView.getHeight());
            Log.d(TAG, "---zc width: " + mTextureView.getWidth() + ",height:" + mTextureView.getHeight());
            Surface previewSurface = new Surface(texture);
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(previewSurface);
            // Every repeating frame goes both to the screen and to detection; imageReader is added
            // only to the still request.
            previewRequestBuilder.addTarget(previewReader.getSurface());

            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            Log.d(TAG, "---zc rotation: " + rotation);
            // Fixed rotations are applied; the display rotation read above is only logged.
            mTextureView.setRotation(mPreviewRotation);
            mResultView.setRotation(mResultRotation);
            // All three surfaces are registered up front so a still request can target imageReader
            // without reconfiguring the session.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface(), previewReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The device may have been closed between the request and this callback.
                    if (cameraDevice == null || session == null) {
                        return;
                    }

                    captureSession = session;
                    previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                    // Continuous autofocus keeps the preview sharp for detection.
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    try {
                        // Preview frames need no per-frame capture callback.
                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Toast.makeText(DocEnhanceActivity.this, "Failed", Toast.LENGTH_SHORT).show();
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs detection on the newest preview frame and bumps the frame counter first.
     */
    private final ImageReader.OnImageAvailableListener onPreviewAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            // acquireLatestImage drops older queued frames, so detection keeps up with the preview
            // instead of falling behind.
            try (Image img = reader.acquireLatestImage()) { // 使用 try-with-resources 确保 Image 关闭
                image = img;
                if (image != null) {
                    //帧序号+1
                    mFrameNum = mFrameNum + 1;
                    //每帧检测试卷轮廓
                    processDdImage(image);
                }
            } finally {
                if (image != null) {
                    image.close();
                    image = null;
                }
            }
        }
    };

    /**
     * Handles the single still image from captureStillPicture: it saves the raw image, runs de
     * (and dhw if checked) and starts ImageActivity. Otherwise it restarts the preview.
     */
    private final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            try {
                // Each still capture produces one image, taken in arrival order.
                image = reader.acquireNextImage();
                if (image != null) {
                    Log.d(TAG, "---zc onImageAvailable: ");
                    // The property defaults to "0". A non-numeric value makes parseInt throw,
                    // which the catch below handles by dismissing the dialog and restarting the
                    // preview.
                    mIndex = Integer.parseInt(SystemPropUtils.getProperty(getString(R.string.pq_index_prop_str), "0"));
                    if (mIndex == 0) {
                        SystemPropUtils.setProperty(getString(R.string.pq_index_prop_str), "0");
                    }

                    // Passes if any of the last five preview frames found the corners;
                    // processDeImage uses the newest of those frames' points.
                    if (isDetectedDataFromDeque(mDdFrameDataDeque)) {
                        //保存不做任何处理的jpeg
                        mNoneJpegPath = getString(R.string.ai_homework_jpeg_path) + mIndex + getString(R.string.none_jpeg_name) + getString(R.string.jpeg_extension);
                        int jpegRotation = Integer.parseInt(SystemPropUtils.getProperty(getString(R.string.camera_picture_rotation_prop_str), "0"));
                        // All saved images use mJpegRotation (180 by default); the property value
                        // read on the line above is not passed on.
                        ImageUtils.saveYUVImageAsJPEG(image, mNoneJpegPath, mJpegRotation);

                        //de处理
                        byte[] deByte = processDeImage(image);
                        //de处理后保存jpeg
                        mDeJpegPath = getString(R.string.ai_homework_jpeg_path) + mIndex + getString(R.string.de_jpeg_name) + getString(R.string.jpeg_extension);
                        // The native de output is read as NV12 at pictureSize.
                        Bitmap bitmap = ImageUtils.nv12ToBitmap(deByte, pictureSize.getWidth(), pictureSize.getHeight());
                        BitmapUtils.saveBitmap2File(bitmap, mDeJpegPath, mJpegRotation);

                        mDhwEnable = mDhwCheckbox.isChecked();
                        if (mDhwEnable){
                            // dhw runs on the original still buffer, not on the de result, and
                            // uses no corner points.
                            byte[] dhwByte = processDhwImage(image);
                            mDhwJpegPath = getString(R.string.ai_homework_jpeg_path) + mIndex + getString(R.string.dhw_jpeg_name) + getString(R.string.jpeg_extension);
                            Bitmap dhwBitmap = ImageUtils.nv12ToBitmap(dhwByte, pictureSize.getWidth(), pictureSize.getHeight());
                            BitmapUtils.saveBitmap2File(dhwBitmap, mDhwJpegPath, mJpegRotation);
                        }

                        // With dhw on, ImageActivity compares the de image against the dhw image;
                        // otherwise it compares the raw image against the de image.
                        Intent intent = new Intent(DocEnhanceActivity.this, ImageActivity.class);
                        if (mDhwEnable){
                            intent.putExtra("none_jpeg_path", mDeJpegPath);
                            intent.putExtra("pq_jpeg_path", mDhwJpegPath);
                        } else {
                            intent.putExtra("none_jpeg_path", mNoneJpegPath);
                            intent.putExtra("pq_jpeg_path", mDeJpegPath);
                        }
                        startActivity(intent);
                        dismissProgress();
                    } else {
                        Toast.makeText(DocEnhanceActivity.this, "未检测到试卷顶点", Toast.LENGTH_SHORT).show();
                        dismissProgress();
                        // Nothing was detected in the last five preview frames, so the preview is
                        // resumed to let the user retry.
                        restartPreview();
                    }
                }

            } catch (Exception e) {
                // Any failure in parsing, native processing or file saving ends the same way as a
                // failed detection.
                e.printStackTrace();
                dismissProgress();
                restartPreview();
            } finally {
                // Closing on every path returns the image to the reader's two-image pool.
                if (image != null) {
                    image.close();
                }
            }
        }
    };

    /**
     * Newest result first; the five-entry limit is kept by addDdFrameData, not by the capacity
     * argument.
     */
    private Deque<DdFrameData> mDdFrameDataDeque = new ArrayDeque<>(5);

    /**
     * Output buffers are allocated once at previewSize in RGBA_8888 and reused by every native
     * call of their kind.
     */
    private HardwareBuffer mDdOutHardwareBuffer = HardwareBuffer.create(previewSize.getWidth(), previewSize.getHeight(),
            HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_DATA_BUFFER | HardwareBuffer.USAGE_CPU_WRITE_OFTEN);

    private HardwareBuffer mDeOutHardwareBuffer = HardwareBuffer.create(previewSize.getWidth(), previewSize.getHeight(),
            HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_DATA_BUFFER | HardwareBuffer.USAGE_CPU_WRITE_OFTEN);
    private HardwareBuffer mDhwOutHardwareBuffer = HardwareBuffer.create(previewSize.getWidth(), previewSize.getHeight(),
            HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_DATA_BUFFER | HardwareBuffer.USAGE_CPU_WRITE_OFTEN);
    /**
     * 预览图帧处理算法函数
     *
     * @param image ImageReader读取的frame
     */
    private void processDdImage(Image image) {
        // Frames without a hardware buffer are skipped, so neither the deque nor the overlay
        // changes for them.
        HardwareBuffer hardwareBuffer = image.getHardwareBuffer();
        if (hardwareBuffer != null) {
            // The native step receives the running frame number, the camera frame and the reused
            // output buffer, and returns the corner data.
            DdFrameData ddFrameData = mRkAiPqJNI.native_ai_pq_proc_dd(mFrameNum, hardwareBuffer, mDdOutHardwareBuffer);
            Log.d(TAG, "---zc ddFrameData: " + ddFrameData.toString());
            // Results are stored whether or not detection succeeded, so the deque always reflects
            // the last five processed frames.
            addDdFrameData(mDdFrameDataDeque, ddFrameData);
            Log.d(TAG, "---zc size: " + mDdFrameDataDeque.size());
            Message message = new Message();
            message.what = MSG_SHOW_LINE;
            message.obj = ddFrameData;
            // Drawing happens on the main thread; this thread only posts the data.
            mHandler.sendMessage(message);
        }
    }

    /**
     * Returns null when the still frame has no hardware buffer or no frame in the deque has
     * detected corners.
     */
    private byte[] processDeImage(Image image) {
        byte[] deByte = null;
        HardwareBuffer hardwareBuffer = image.getHardwareBuffer();
        if (hardwareBuffer != null){
            // Four corners per frame; getLatestDetectedData copies into these, so the source
            // arrays must not be longer.
            int[] rectPonitsX = new int[4];
            int[] rectPonitsY = new int[4];
            // The corner points come from the newest detected preview frame and are handed to the
            // DE step for the still image.
            boolean isDetected = getLatestDetectedData(mDdFrameDataDeque, rectPonitsX, rectPonitsY);
            if (isDetected){
                deByte = mRkAiPqJNI.native_ai_pq_proc_de(rectPonitsX, rectPonitsY, hardwareBuffer, mDeOutHardwareBuffer);
                Log.d(TAG, "---zc processDeImage deByte:" + deByte.length);
            }
        }
        return deByte;
    }

    /**
     * Returns null when the still frame has no hardware buffer.
     */
    private byte[] processDhwImage(Image image){
        byte[] dhwByte = null;
        HardwareBuffer hardwareBuffer = image.getHardwareBuffer();
        if (hardwareBuffer != null){
            Log.d(TAG, "---zc native_ai_pq_proc_dhw start");
            dhwByte = mRkAiPqJNI.native_ai_pq_proc_dhw(hardwareBuffer, mDhwOutHardwareBuffer);
            Log.d(TAG, "---zc native_ai_pq_proc_dhw done.");
        }
        return dhwByte;
    }

    private void captureStillPicture() {
        try {
            // The dialog shown by the click is dismissed here, because no still image will arrive
            // to dismiss it.
            if (cameraDevice == null || captureSession == null) {
                dismissProgress();
                return;
            }

            final CaptureRequest.Builder captureBuilder =
                    cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the still reader is targeted, so this frame does not appear on screen or reach
            // detection.
            captureBuilder.addTarget(imageReader.getSurface());

            // 获取屏幕方向
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // 默认为0，用户可以修改配置改变
            int jpegRotation = Integer.parseInt(SystemPropUtils.getProperty(getString(R.string.camera_picture_rotation_prop_str), "0"));
            Log.d(TAG, "---zc jpegRotation: " + jpegRotation);

            // The orientation comes from a system property that defaults to 0.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegRotation);
            // Autofocus is triggered once on this still request instead of relying on the
            // continuous mode used in preview.
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_AUTO);
            captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START);

            CameraCaptureSession.CaptureCallback captureListener = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                               @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    // Only logged; the frame itself is handled by onImageAvailableListener.
                    Log.d(TAG, "---zc onCaptureCompleted: ");

                }
            };

            // Stops the preview so the still request gets the camera. Starting ImageActivity
            // sends this activity through onPause and onResume, which close the camera and open it
            // again; a capture that starts no ImageActivity restarts the preview itself.
            captureSession.stopRepeating();
            // The result is delivered on the background thread.
            captureSession.capture(captureBuilder.build(), captureListener, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void restartPreview() {
        try {
            // The saved builder reproduces the original preview request. Exceptions, including
            // those from a session or builder that is no longer there, are only printed.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the display-rotation angle, the sensor orientation and 270, modulo 360. For example,
     * ROTATION_90 with sensor 90 gives (0 + 90 + 270) % 360 = 0. It returns 0 if the
     * characteristics cannot be read.
     */
    private int getJpegOrientation(int deviceRotation) {
        // 获取相机特性
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraDevice.getId());

            // 获取传感器方向
            int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            return (ORIENTATIONS.get(deviceRotation) + sensorOrientation + 270) % 360;

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Shared by the readers, the device callbacks and the capture calls; it must exist before
     * openCamera runs.
     */
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;

    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets already queued messages finish, and join waits for them. The fields are
        // cleared only if the join is not interrupted.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Session, device and readers are closed in that order and each is nulled, so a second call
     * does nothing.
     */
    private void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (previewReader != null) {
            previewReader.close();
            previewReader = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes the outline left from before the pause.
        mResultView.setImageBitmap(null);
        // The thread is started before openCamera because the readers and the device callbacks
        // need backgroundHandler.
        startBackgroundThread();
        if (mTextureView.isAvailable()) {
            openCamera();
        } else {
            mTextureView.setSurfaceTextureListener(mTextureListener);
        }
    }

    @Override
    protected void onPause() {
        // The camera and readers are closed before the thread they post to is stopped.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    /**
     * 该方法用于向大小为5的双向链表中增加帧数据，满时移除最旧的一帧
     * @param mDdFrameDataDeque 大小为5的双向链表
     * @param ddFrameData 帧数据
     */
    private void addDdFrameData(Deque<DdFrameData> mDdFrameDataDeque, DdFrameData ddFrameData) {
        // Example: with five entries, the oldest at the tail is removed and the new one goes to
        // the head, so the size stays at five.
        if (mDdFrameDataDeque.size() == 5) {
            mDdFrameDataDeque.removeLast();
        }
        mDdFrameDataDeque.addFirst(ddFrameData);
    }
    /**
     * 取记录帧数据的双向链表中最新的已检测出试卷角点的一帧，用arraycopy方式将角点复制到对应数组
     * @param ddFrameDataDeque 记录帧数据的双向链表
     * @param rectPonitsX 更新角点X坐标数组
     * @param rectPonitsY 更新角点Y坐标数组
     * @return 找到这样的一帧返回true，否则返回false
     */
    private boolean getLatestDetectedData(Deque<DdFrameData> ddFrameDataDeque, int[] rectPonitsX, int[] rectPonitsY){
        // Walks from the newest frame and fills the arrays from the first detected one; with
        // none, they keep what the caller passed in.
        Iterator<DdFrameData> iterator = ddFrameDataDeque.iterator();
        while (iterator.hasNext()){
            DdFrameData frameData = iterator.next();
            if (frameData.isDetected()){
                int[] ddRectPointsX = frameData.getDdRectPointsX();
                int[] ddRectPointsY = frameData.getDdRectPointsY();
                // The whole source array is copied, so the caller's arrays must be at least as
                // long; processDeImage passes length 4.
                System.arraycopy(ddRectPointsX, 0, rectPonitsX, 0, ddRectPointsX.length);
                System.arraycopy(ddRectPointsY, 0, rectPonitsY, 0, ddRectPointsY.length);
                return true;
            }
        }
        return false;
    }


    /**
     * 遍历双向队列，判断其中是否有帧数据检测出试卷轮廓点
     * @param ddFrameDataDeque 双向队列，最多存5帧数据
     * @return 返回true说明检测出了轮廓，返回false说明没有检测出轮廓
     */
    private boolean isDetectedDataFromDeque(Deque<DdFrameData> ddFrameDataDeque){
        // Order does not matter here. An empty deque, such as a capture before any preview frame
        // was processed, gives false.
        for (DdFrameData data : ddFrameDataDeque){
            if (data.isDetected()){
                return true;
            }
        }
        return false;
    }


}
