/*
 * Follows a wrong question from choosing its picture to saving it, with the AI service bound by
 * the application and the knowledge engine started before each test. Screens are built with
 * Robolectric, and the screen-capture service is started directly. Its overlay is driven with
 * synthetic touch events, and broadcasts are read back through the application's shadow. Gallery
 * answers media queries so that a picked image can be checked.
 */
package com.dortenia.rkaidoccamera;

import static com.dortenia.rkaidoccamera.Waits.waitFor;
import static com.dortenia.rkaidoccamera.Waits.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortenia.aiservice.IRkAiService;
import com.dortenia.rkaidoccamera.model.KnowledgeParams;
import com.dortenia.rkaidoccamera.model.KnowledgeResult;
import com.dortenia.rkaidoccamera.service.ScreenCaptureService;
import com.dortenia.rkaidoccamera.util.BitmapUtils;
import com.dortenia.rkaidoccamera.util.StringUtils;
import com.dortenia.rkaidoccamera.util.SystemPropUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/** Picking, marking, reading, analysing and saving a wrong question. */
@RunWith(RobolectricTestRunner.class)
public class ErrorFlowTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final RkAiApplication app = (RkAiApplication) RuntimeEnvironment.getApplication();

    @Before
    public void startApp() {
        new File(app.getString(R.string.ai_homework_jpeg_path)).mkdirs();
        // Waits until the service is bound and the knowledge engine reports success, because the
        // flows below need one or both.
        waitFor(() -> app.getRkAiService() != null
                && ShadowToast.showedToast(app.getString(R.string.knowledge_init_succeed)));
    }

    @Test
    public void pickingScreenShowsPathOrGalleryImageTurnedByExif() throws Exception {
        String turned = folder.newFile("turned.jpg").getPath();
        // Saved with 90 as its rotation, the 40 by 20 picture must be shown as 20 by 40.
        BitmapUtils.saveBitmap2File(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), turned, 90);
        SelectErrorActivity activity = Robolectric.buildActivity(SelectErrorActivity.class,
                new Intent(app, SelectErrorActivity.class).putExtra("path", turned)).setup().get();
        assertSize(20, 40, activity);

        activity.findViewById(R.id.select_system_picture_btn).performClick();
        // The pick request's data URI is reused with an id appended; Gallery ignores the id and
        // answers from its static path.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Gallery.path = folder.newFile("picked.jpg").getPath();
        BitmapUtils.saveBitmap2File(Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888), Gallery.path);
        // Registering under MediaStore.AUTHORITY sends the activity's media query to Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(pick.getData(), "7")));
        assertSize(30, 10, activity);

        // With no path Gallery returns an empty cursor, and the screen must keep the previous 30
        // by 10 image.
        Gallery.path = null;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(pick.getData(), "8")));
        assertSize(30, 10, activity);
    }

    @Test
    public void markingCropsTheScreenAndBroadcastsTheScreenshot() {
        ActivityController<SelectErrorActivity> screen = Robolectric.buildActivity(SelectErrorActivity.class).setup();
        // Cleared so that the next started service is the one the marking button starts.
        shadowOf(app).clearStartedServices();
        screen.get().findViewById(R.id.select_error_btn).performClick();
        assertEquals(ScreenCaptureService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        ScreenCaptureService sizeless = startCaptureService();
        // A screenshot with zero width and height is rejected with a toast, and the service stops
        // itself.
        sizeless.onScreenshotFinish("/sdcard/shot.jpg", 0, 0);
        waitFor(() -> ShadowToast.showedToast("框选区域异常，请重新框选"));
        assertTrue(shadowOf(sizeless).isStoppedBySelf());
        screen.destroy();

        View overlay = startOverlay();
        // Dragging from (20, 30) to (300, 190) marks 280 by 160, and a tap inside confirms it, so
        // the broadcast carries that size and a cropped file of the same size.
        drag(overlay, 20, 30, 300, 190);
        tap(overlay, 100, 100);
        Intent shot = waitForBroadcast("screenshot");
        assertEquals(280, shot.getIntExtra("width", 0));
        assertEquals(160, shot.getIntExtra("height", 0));
        Bitmap crop = BitmapFactory.decodeFile(shot.getStringExtra("path"));
        assertEquals(280, crop.getWidth());
        assertEquals(160, crop.getHeight());
    }

    @Test
    public void overlayClampsToTheScreenRejectsEmptyAreasAndCancels() {
        View overlay = startOverlay();
        // The drag runs past the left and bottom of the test screen, and the broadcast size shows
        // the rectangle clipped to 320 by 470: x from -30 to 400 becomes 0 to 320, and y from 40
        // to 600 becomes 40 to 470, which gives 320 by 430.
        drag(overlay, -30, 40, 400, 600);
        tap(overlay, 100, 100);
        Intent shot = waitForBroadcast("screenshot");
        assertEquals(320, shot.getIntExtra("width", 0));
        assertEquals(430, shot.getIntExtra("height", 0));

        ScreenCaptureService service = startCaptureService();
        overlay = overlayOf(service);
        // This drag lies wholly left of the screen. The tap at (-20, 200) falls inside it and
        // confirms, and nothing is left after clipping, so the service stops.
        drag(overlay, -40, 100, 0, 300);
        tap(overlay, -20, 200);
        assertTrue(shadowOf(service).isStoppedBySelf());

        service = startCaptureService();
        // A tap with nothing marked goes to onCancel, which also stops the service.
        tap(overlayOf(service), 100, 100);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void screenshotIsReadByTheAiServiceAndAnalysed() {
        IRkAiService service = app.getRkAiService();
        ReflectionHelpers.setField(app, "mRkAiService", null);
        Robolectric.buildActivity(SelectErrorActivity.class).setup();
        ReflectionHelpers.setField(app, "mRkAiService", service);
        // The path is resolved against the working directory; the service must read text
        // containing the expected phrase, and AnalyzeActivity must open afterwards.
        app.sendBroadcast(new Intent("screenshot").putExtra("path", new File("stubs/question.png").getAbsolutePath())
                .putExtra("width", 320).putExtra("height", 470));
        Intent knowledge = waitForBroadcast("knowledge");
        assertTrue(knowledge.getStringExtra("text"), knowledge.getStringExtra("text").contains("三角形内角和"));
        assertEquals(AnalyzeActivity.class.getName(), waitForStartedActivity(app).getComponent().getClassName());
    }

    @Test
    public void knowledgePointOpensAnalysisOrOnlyDismissesTheSpinner() {
        Robolectric.buildActivity(SelectErrorActivity.class).setup();
        // Cleared first so that actions() sees only the broadcasts from this call.
        shadowOf(app).clearBroadcastIntents();
        app.knowledge(new KnowledgeParams("/q.jpg", "三角形内角和是多少度?"));
        waitForBroadcast("dismiss_progress");
        Intent analyze = shadowOf(app).getNextStartedActivity();
        assertEquals(AnalyzeActivity.class.getName(), analyze.getComponent().getClassName());
        assertEquals("/q.jpg", analyze.getStringExtra("path"));
        KnowledgeResult result = analyze.getParcelableExtra("KnowledgeResult");
        assertEquals("四年级", result.getGrade());
        assertEquals("数学", result.getSubject());
        assertEquals("三角形的内角和", result.getKnowledge());

        shadowOf(app).clearBroadcastIntents();
        // Text with no recognised knowledge point only dismisses the spinner: dismiss_progress is
        // the sole broadcast and no activity starts.
        app.knowledge(new KnowledgeParams("/q.jpg", "今天天气很好"));
        waitForBroadcast("dismiss_progress");
        assertEquals(List.of("dismiss_progress"), actions());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void analysisShowsTheResultSavesItUnderTheIndexAndReturns() {
        String indexKey = app.getString(R.string.pq_index_prop_str);
        // Saving under index 3 must store the row with error_index 3 and move the property on to
        // 4.
        SystemPropUtils.setProperty(indexKey, "3");
        AnalyzeActivity activity = analyze(StringUtils.getKnowledgeResult("题目", "四年级数学:三角形的内角和"));
        assertEquals("四年级", text(activity, R.id.grade_text));
        assertEquals("数学", text(activity, R.id.subject_text));
        assertEquals("三角形的内角和", text(activity, R.id.knowledge_text));

        activity.findViewById(R.id.save_error_btn).performClick();
        assertEquals("4", SystemPropUtils.getProperty(indexKey, "0"));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.save_error_success)));
        app.getDbDao().openDatabase();
        // The newest row is last in the cursor, and try-with-resources closes the cursor before
        // the database is closed.
        try (Cursor row = app.getDbDao().queryAllAiInfo("error_index", "str", "grade", "knowledge", "img_path")) {
            row.moveToLast();
            assertEquals(3, row.getInt(0));
            assertEquals("题目", row.getString(1));
            assertEquals("四年级", row.getString(2));
            assertEquals("三角形的内角和", row.getString(3));
            assertEquals("/q.jpg", row.getString(4));
        }
        app.getDbDao().closeDatabase();

        activity.findViewById(R.id.return_btn).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A knowledge string without the grade and subject prefix leaves the grade empty and
        // becomes the whole knowledge point.
        activity = analyze(StringUtils.getKnowledgeResult("题目", "英语单词拼写"));
        assertEquals("", text(activity, R.id.grade_text));
        assertEquals("英语单词拼写", text(activity, R.id.knowledge_text));
    }

    private AnalyzeActivity analyze(KnowledgeResult result) {
        return Robolectric.buildActivity(AnalyzeActivity.class, new Intent(app, AnalyzeActivity.class)
                .putExtra("path", "/q.jpg").putExtra("KnowledgeResult", result)).setup().get();
    }

    private static View startOverlay() {
        return overlayOf(startCaptureService());
    }

    private static ScreenCaptureService startCaptureService() {
        // create and then startCommand with flags 0 and start id 1 run it as a started service,
        // which adds the overlay window that overlayOf reads.
        return Robolectric.buildService(ScreenCaptureService.class, new Intent()).create().startCommand(0, 1).get();
    }

    private static View overlayOf(ScreenCaptureService service) {
        // The overlay is taken from the most recently added window, so each new service's view is
        // the one that later touches reach.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windowManager.getViews();
        return views.get(views.size() - 1).findViewById(R.id.msv);
    }

    private static void drag(View view, int fromX, int fromY, int toX, int toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        // For the distances used here the halfway move already passes the touch slop, so the
        // gesture becomes a drag, and the final move sets the far corner.
        touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    private static void tap(View view, int x, int y) {
        // A down and an up at one point with no move in between never pass the slop, so
        // MarkSizeView treats them as a tap.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Dispatching straight to the view skips the parent's hit testing, so points outside the
        // view, such as a negative x, still reach it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private Intent waitForBroadcast(String action) {
        waitFor(() -> actions().contains(action));
        // Returns the first broadcast with the action, which is why tests clear old broadcasts
        // when an earlier one could match.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).findFirst().get();
    }

    private List<String> actions() {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private static void assertSize(int width, int height, Activity activity) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_view)).getDrawable()).getBitmap();
        assertEquals(width, shown.getWidth());
        assertEquals(height, shown.getHeight());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The device's gallery: one image, its file in the DATA column, or none. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so that a test can change the answer after the provider is registered; null means
         * no image.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // addRow needs one value for each projected column, so the query must ask for exactly
            // one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (path != null) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
