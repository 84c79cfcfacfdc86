/*
 * Robolectric tests of the application object and the first screens, each run against the
 * application that Robolectric builds for the test. They wait through waitFor for the engines to
 * start in the background, reach private fields and shadow state through ReflectionHelpers, and
 * seed rows through the same MyDbDao that the app reads from.
 */
package com.dortenia.rkaidoccamera;

import static com.dortenia.rkaidoccamera.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortenia.rkaidoccamera.model.ErrorData;
import com.dortenia.rkaidoccamera.util.MyDbDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** Start, main screen, error book and engine release. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final RkAiApplication app = (RkAiApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startOpensDatabaseBindsServiceAndInitialisesEngines() {
        // Both success toasts are needed before the checks, because the knowledge and pq engines
        // each finish starting on their own.
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.knowledge_init_succeed))
                && ShadowToast.showedToast(app.getString(R.string.ai_pq_init_succeed)));
        assertTrue(app.isAiKnowledgeInit());
        assertTrue(app.getDatabasePath("aihomework.db").exists());
        assertNotNull(app.getRkAiService());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "dismiss_progress".equals(intent.getAction())));

        // After the shadow JNI's initResult is forced to -1, starting the knowledge engine again
        // must show the failure toast.
        ReflectionHelpers.setField(Shadow.extract(app.getRkAiKnowledgeJNI()), "initResult", -1);
        app.initKnowledge();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.knowledge_init_failed)));
    }

    @Test
    public void mainScreenAsksPermissionsAndOpensCameraAndErrorBook() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume, so the permission request made in onCreate has
        // already happened when it is checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertNotNull(shadowOf(activity).getLastRequestedPermission());

        activity.findViewById(R.id.doc_camera_btn).performClick();
        assertEquals(DocEnhanceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        MyDbDao dbDao = app.getDbDao();
        dbDao.openDatabase();
        // The second row stores a null grade and subject, which the expected toString shows as the
        // text null. The rows come back in insertion order, index 3 before 4.
        dbDao.insert(3, "topic", "四年级", "数学", "三角形的内角和", "/a.jpg");
        dbDao.insert(4, "topic", null, null, "英语单词拼写", "/b.jpg");
        dbDao.closeDatabase();
        activity.findViewById(R.id.error_book_btn).performClick();
        Intent book = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowErrorActivity.class.getName(), book.getComponent().getClassName());
        ArrayList<ErrorData> rows = book.getParcelableArrayListExtra("errorDataList");
        assertEquals(2, rows.size());
        assertEquals("ErrorData{index=3, grade='四年级', subject='数学', knowledge='三角形的内角和', imgPath='/a.jpg'}",
                rows.get(0).toString());
        assertEquals("ErrorData{index=4, grade='null', subject='null', knowledge='英语单词拼写', imgPath='/b.jpg'}",
                rows.get(1).toString());
    }

    @Test
    public void errorBookBindsEachRow() {
        ArrayList<ErrorData> rows = new ArrayList<>();
        // The image path names no existing file, so binding the rows must not depend on the
        // picture loading.
        rows.add(new ErrorData(1, "四年级", "数学", "三角形的内角和", "/missing.jpg"));
        rows.add(new ErrorData(2, "三年级", "语文", "古诗词鉴赏", "/missing.jpg"));
        ShowErrorActivity activity = Robolectric.buildActivity(ShowErrorActivity.class,
                new Intent(app, ShowErrorActivity.class).putParcelableArrayListExtra("errorDataList", rows))
                .setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Both rows are laid out as children and one item decoration is attached; the second child
        // shows each field after its label.
        assertEquals(2, list.getChildCount());
        assertEquals(1, list.getItemDecorationCount());
        View second = list.getChildAt(1);
        assertEquals("题目编号: 2", text(second, R.id.indexTextView));
        assertEquals("年级: 三年级", text(second, R.id.gradeTextView));
        assertEquals("科目: 语文", text(second, R.id.subjectTextView));
        assertEquals("知识点: 古诗词鉴赏", text(second, R.id.knowledgeTextView));
    }

    @Test
    public void terminateReleasesBothEngines() {
        // The first wait makes sure release is tested on engines that have started, and the second
        // wait lets the release of both finish before the flags are checked.
        waitFor(() -> app.isAiKnowledgeInit() && ReflectionHelpers.<Boolean>getField(app, "mIsAiPqInit"));
        app.onTerminate();
        waitFor(() -> !app.isAiKnowledgeInit() && !ReflectionHelpers.<Boolean>getField(app, "mIsAiPqInit"));
        assertFalse(app.isAiKnowledgeInit());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
