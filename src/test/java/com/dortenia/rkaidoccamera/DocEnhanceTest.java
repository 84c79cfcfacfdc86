/*
 * Drives the document camera screen under Robolectric, with a shadow camera and a TextureView
 * surface handed over by the test. openPreview brings the activity to a running capture session.
 * frames steps the main looper so that the repeating request delivers preview frames one at a
 * time, and it waits until each frame is at the head of the activity's frame deque. idleCamera
 * drains the camera's background thread when a test needs that queued work done. Private fields
 * and one private method are reached through ReflectionHelpers.
 */
package com.dortenia.rkaidoccamera;

import static com.dortenia.rkaidoccamera.Waits.waitFor;
import static com.dortenia.rkaidoccamera.Waits.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.TextureView;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.dortenia.rkaidoccamera.model.DdFrameData;
import com.dortenia.rkaidoccamera.util.BitmapUtils;
import com.dortenia.rkaidoccamera.util.SystemPropUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Deque;
import java.util.stream.Collectors;

/** The document camera: live page outline, capture and enhance, compare. */
@RunWith(RobolectricTestRunner.class)
public class DocEnhanceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final RkAiApplication app = (RkAiApplication) RuntimeEnvironment.getApplication();
    private final String pictures = app.getString(R.string.ai_homework_jpeg_path);

    @Before
    public void addCamera() {
        // Created up front so that captures can write their JPEG files into the configured
        // directory.
        new File(pictures).mkdirs();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Registers camera 0 with a sensor orientation of 90 degrees and grants the camera
        // permission, so the activity can open the camera without a prompt.
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void previewFrameIsDetectedAndOutlined() {
        DocEnhanceActivity activity = openPreview();
        ImageView canvasView = activity.findViewById(R.id.canvasView);
        // Before any frame the canvas drawable holds no bitmap; after one detected frame it holds
        // a 1280 by 960 outline, the size openPreview gave the surface.
        assertNull(((BitmapDrawable) canvasView.getDrawable()).getBitmap());
        frames(activity, 1);
        waitFor(() -> ((BitmapDrawable) canvasView.getDrawable()).getBitmap() != null);
        Bitmap outline = ((BitmapDrawable) canvasView.getDrawable()).getBitmap();
        assertEquals(1280, outline.getWidth());
        assertEquals(960, outline.getHeight());
    }

    @Test
    public void previewKeepsTheFiveNewestFramesAndEnhancesWithTheNewestDetected() {
        DocEnhanceActivity activity = openPreview();
        frames(activity, 7);
        // Seven frames leave only the five newest, newest first, so the deque is capped at five
        // and older frames drop off its tail.
        assertEquals("[7, 6, 5, 4, 3]", deque(activity).stream().map(DdFrameData::getFrameNumber)
                .collect(Collectors.toList()).toString());

        // Frame 8 is pushed at the head marked as undetected, and getLatestDetectedData must skip
        // it and fill x and y from frame 7.
        deque(activity).addFirst(new DdFrameData(8, false, new int[4], new int[4]));
        int[] x = new int[4];
        int[] y = new int[4];
        assertTrue(ReflectionHelpers.callInstanceMethod(activity, "getLatestDetectedData",
                ClassParameter.from(Deque.class, deque(activity)), ClassParameter.from(int[].class, x),
                ClassParameter.from(int[].class, y)));
        // The expected corners sit a tenth of the way in from each side of the 1280 by 960 frame:
        // 128 = 1280 / 10, 1152 = 1280 - 128, 96 = 960 / 10 and 864 = 960 - 96.
        assertEquals("[128, 1152, 128, 1152]", Arrays.toString(x));
        assertEquals("[96, 96, 864, 864]", Arrays.toString(y));
    }

    @Test
    public void captureSavesUntouchedEnhancedAndHandwritingFreePictures() throws Exception {
        // The pq index property set to 5 becomes the prefix of every saved file name.
        SystemPropUtils.setProperty(app.getString(R.string.pq_index_prop_str), "5");
        DocEnhanceActivity activity = openPreview();
        frames(activity, 1);

        ((CheckBox) activity.findViewById(R.id.dhw_enable_checkbox)).setChecked(true);
        // With handwriting removal checked, the compare screen gets the enhanced picture as its
        // first image and the handwriting-free picture as its second.
        activity.findViewById(R.id.capture_btn).performClick();
        Intent compare = waitForStartedActivity(app);
        assertEquals(ImageActivity.class.getName(), compare.getComponent().getClassName());
        assertEquals(pictures + "5_de.jpg", compare.getStringExtra("none_jpeg_path"));
        assertEquals(pictures + "5_dhw.jpg", compare.getStringExtra("pq_jpeg_path"));
        // All three files are full 3264 by 2448 captures carrying EXIF rotate-180, whatever the
        // 1280 by 960 preview size.
        for (String name : new String[] {"5_none.jpg", "5_de.jpg", "5_dhw.jpg"}) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pictures + name, bounds);
            assertEquals(name, 3264, bounds.outWidth);
            assertEquals(name, 2448, bounds.outHeight);
            assertEquals(name, ExifInterface.ORIENTATION_ROTATE_180, new ExifInterface(pictures + name)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        }

        ((CheckBox) activity.findViewById(R.id.dhw_enable_checkbox)).setChecked(false);
        // With the box unchecked, the pair shifts to the untouched picture and the enhanced one.
        activity.findViewById(R.id.capture_btn).performClick();
        compare = waitForStartedActivity(app);
        assertEquals(pictures + "5_none.jpg", compare.getStringExtra("none_jpeg_path"));
        assertEquals(pictures + "5_de.jpg", compare.getStringExtra("pq_jpeg_path"));
    }

    @Test
    public void failedCapturesDismissTheSpinnerAndKeepThePreview() {
        DocEnhanceActivity activity = openPreview();
        ProgressDialog spinner = ReflectionHelpers.getField(activity, "mProgressDialog");
        // A capture taken before any frame has been detected shows the toast, and the spinner is
        // gone once the next frame arrives.
        activity.findViewById(R.id.capture_btn).performClick();
        idleCamera(activity);
        assertTrue(ShadowToast.showedToast("未检测到试卷顶点"));
        frames(activity, 1);
        assertFalse(spinner.isShowing());

        // A non-numeric index property must also end the capture without opening the compare
        // screen.
        SystemPropUtils.setProperty(app.getString(R.string.pq_index_prop_str), "x");
        activity.findViewById(R.id.capture_btn).performClick();
        idleCamera(activity);
        frames(activity, 1);
        assertFalse(spinner.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        ReflectionHelpers.setField(activity, "captureSession", null);
        activity.findViewById(R.id.capture_btn).performClick();
        // Only the main looper is idled here, so the spinner has to be dismissed without any work
        // on the camera thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(spinner.isShowing());
    }

    @Test
    public void compareShowsBothPicturesTurnedAndGoesOnWithTheEnhancedOne() throws Exception {
        String none = folder.newFile("none.jpg").getPath();
        String pq = folder.newFile("pq.jpg").getPath();
        // The pictures saved with 90 and 270 must be shown turned: 40 by 20 becomes 20 by 40, and
        // 30 by 10 becomes 10 by 30.
        BitmapUtils.saveBitmap2File(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), none, 90);
        BitmapUtils.saveBitmap2File(Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888), pq, 270);
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, new Intent(app, ImageActivity.class)
                .putExtra("none_jpeg_path", none).putExtra("pq_jpeg_path", pq)).setup().get();
        assertShown(activity.findViewById(R.id.none_imageView), 20, 40);
        assertShown(activity.findViewById(R.id.pq_imageView), 10, 30);

        // Moving on passes the enhanced picture's path, not the untouched one, to
        // SelectErrorActivity under the path key.
        activity.findViewById(R.id.jump_select_error_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectErrorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(pq, next.getStringExtra("path"));
    }

    /** The display gives the preview its surface; the camera then opens and starts its session. */
    private DocEnhanceActivity openPreview() {
        DocEnhanceActivity activity = Robolectric.buildActivity(DocEnhanceActivity.class).setup().get();
        TextureView preview = activity.findViewById(R.id.preview_view);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // The listener is called directly with the surface and a 1280 by 960 size, which sets the
        // preview dimensions that the other tests expect.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 960);
        waitFor(() -> ReflectionHelpers.getField(activity, "captureSession") != null);
        // onConfigured stores the session before it starts the repeating request: let it finish.
        idleCamera(activity);
        return activity;
    }

    /** Lets the camera thread finish what it has been handed. */
    private static void idleCamera(DocEnhanceActivity activity) {
        shadowOf(ReflectionHelpers.<HandlerThread>getField(activity, "backgroundThread").getLooper()).idle();
    }

    /**
     * Lets the camera's repeating request deliver the next preview frames, each detected before the
     * next.
     */
    private static void frames(DocEnhanceActivity activity, int count) {
        // Frame numbers carry on from the current head of the deque, or start at 1 when it is
        // empty, so repeated calls keep counting.
        int last = deque(activity).isEmpty() ? 0 : deque(activity).getFirst().getFrameNumber();
        for (int i = last + 1; i <= last + count; i++) {
            int frameNumber = i;
            // Each step moves the main looper's clock forward 33 ms to release the next frame and
            // then waits for it, so one frame is detected before the next is released.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            waitFor(() -> !deque(activity).isEmpty() && deque(activity).getFirst().getFrameNumber() == frameNumber);
        }
    }

    private static Deque<DdFrameData> deque(DocEnhanceActivity activity) {
        return ReflectionHelpers.getField(activity, "mDdFrameDataDeque");
    }

    private static void assertShown(ImageView view, int width, int height) {
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(width, shown.getWidth());
        assertEquals(height, shown.getHeight());
    }
}
