/*
 * Runs under Robolectric so that Bitmap, ExifInterface and Parcel work in a plain JVM, and calls
 * the string, image and bitmap utilities and the model classes directly, one rule per test.
 * parcelled is the only shared helper, and the TemporaryFolder rule gives the rotation test fresh
 * files.
 */
package com.dortenia.rkaidoccamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.dortenia.rkaidoccamera.model.ErrorData;
import com.dortenia.rkaidoccamera.model.KnowledgeResult;
import com.dortenia.rkaidoccamera.util.BitmapUtils;
import com.dortenia.rkaidoccamera.util.ImageUtils;
import com.dortenia.rkaidoccamera.util.StringUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsing, parcelling, colour and orientation rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so files written here
     * never outlive the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void knowledgeStringSplitsIntoGradeSubjectAndKnowledgeOrStaysRaw() {
        // The part before the first colon gives grade and subject, and everything after it, second
        // colon included, stays in the knowledge.
        KnowledgeResult matched = StringUtils.getKnowledgeResult("题目", "五年级数学:分数的加减法:通分");
        assertTrue(matched.isKnowledgeStatus());
        assertEquals("五年级", matched.getGrade());
        assertEquals("数学", matched.getSubject());
        assertEquals("分数的加减法:通分", matched.getKnowledge());

        // With no colon nothing is split: the status is false, grade stays null, and topic and raw
        // text are kept as given.
        KnowledgeResult raw = StringUtils.getKnowledgeResult("题目", "英语单词拼写");
        assertFalse(raw.isKnowledgeStatus());
        assertNull(raw.getGrade());
        assertEquals("题目", raw.getTopic());
        assertEquals("英语单词拼写", raw.getKnowledgeStr());
    }

    @Test
    public void resultsAndRowsSurviveAParcel() {
        KnowledgeResult result = new KnowledgeResult("题目", "三年级", "语文", "古诗词鉴赏", "三年级语文:古诗词鉴赏", true);
        // The check compares toString output, so it covers exactly the fields that toString
        // prints.
        assertEquals(result.toString(), parcelled(result, KnowledgeResult.CREATOR).toString());
        // Null grade, subject and knowledge must also survive the round trip.
        KnowledgeResult raw = new KnowledgeResult("题目", null, null, null, "英语单词拼写", false);
        assertEquals(raw.toString(), parcelled(raw, KnowledgeResult.CREATOR).toString());
        ErrorData row = new ErrorData(7, "四年级", null, "三角形的内角和", "/sdcard/ai_homework/7_error.jpg");
        assertEquals(row.toString(), parcelled(row, ErrorData.CREATOR).toString());
    }

    @Test
    public void nv12PixelsBecomeClampedRgb() {
        // Two 2x2 blocks: the first grey (U = V = 128), the second red (U = 90, V = 240).
        byte[] nv12 = {16, (byte) 235, 81, 81, 16, (byte) 235, 81, 81, (byte) 128, (byte) 128, 90, (byte) 240};
        // Width 4 and height 2 give eight Y bytes, then one row of U,V pairs, each pair shared by
        // a 2x2 block.
        Bitmap bitmap = ImageUtils.nv12ToBitmap(nv12, 4, 2);
        // In the grey block, Y 16 gives black and Y 235 gives 254 per channel, not 255.
        assertEquals(0xFF000000, bitmap.getPixel(0, 1));
        assertEquals(0xFFFEFEFE, bitmap.getPixel(1, 1));
        // Pixels in both rows of the red block share one U,V pair; green and blue at 0 show the
        // clamp at the low end.
        assertEquals(0xFFFE0000, bitmap.getPixel(2, 0));
        assertEquals(0xFFFE0000, bitmap.getPixel(3, 1));
    }

    @Test
    public void rotationIsStoredAsExifOrientationAndReadBack() throws Exception {
        // Each pair is the rotation written and the rotation expected back; 45 is not a right
        // angle and reads back as 0.
        int[][] cases = {{90, 90}, {180, 180}, {270, 270}, {0, 0}, {45, 0}};
        for (int[] rotation : cases) {
            String path = folder.newFile().getPath();
            BitmapUtils.saveBitmap2File(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888), path, rotation[0]);
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            assertEquals(rotation[1], ImageUtils.getRotationFromExifOrientation(orientation));
        }
        // A mirrored orientation carries no rotation, so it also gives 0.
        assertEquals(0, ImageUtils.getRotationFromExifOrientation(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
        // Saving into a folder that does not exist returns false rather than throwing.
        assertFalse(BitmapUtils.saveBitmap2File(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888),
                folder.getRoot() + "/missing/x.jpg", 90));
    }

    private static <T extends Parcelable> T parcelled(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data; without rewinding, createFromParcel
        // would start reading there.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
