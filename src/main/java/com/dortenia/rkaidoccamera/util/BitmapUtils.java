/*
 * Crops bitmaps, given either in memory or as a file path, and writes bitmaps to disk as
 * quality-100 JPEG, optionally tagging the file with an EXIF orientation. The path-based crop
 * decodes the file, delegates to the in-memory crop, then frees the decoded bitmap. Both save
 * methods compress and close the stream the same way; the rotation variant then reopens the
 * written file to set the orientation tag and log it. Failures show up as a null or false result
 * plus a log or stack trace, except for what Bitmap.createBitmap itself throws.
 */
package com.dortenia.rkaidoccamera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    private static final String TAG = "BitmapUtil";

    /**
     * Converts the Rect edges into an origin and a size for Bitmap.createBitmap. For example,
     * Rect(10, 20, 110, 70) yields a 100x50 crop starting at (10, 20). The region must lie inside
     * the source and have a positive width and height, or createBitmap throws
     * IllegalArgumentException. When the region covers the whole bitmap, createBitmap may return
     * the source object itself.
     */
    public static Bitmap cutBitmap(Bitmap source, Rect region) {
        if (source == null) {
            Log.e(TAG, "cutBitmap but source is null");
            return null;
        }
        if (region == null) {
            Log.e(TAG, "cutBitmap but rect is null");
            return null;
        }
        int left = region.left;
        int top = region.top;
        int width = region.right - region.left;
        int height = region.bottom - region.top;
        Log.i(TAG, "cutBitmap " + left + ", " + top + "===" + width + ", " + height);
        return Bitmap.createBitmap(source, left, top, width, height);
    }

    /**
     * The whole file is decoded before cropping, so memory use matches the full image. The decoded
     * bitmap is recycled once the crop has been made, unless the crop is that bitmap itself.
     */
    public static Bitmap cutBitmap(String sourceFile, Rect region) {
        if (TextUtils.isEmpty(sourceFile)) {
            Log.e(TAG, "cutBitmap but source is null");
            return null;
        }
        if (region == null) {
            Log.e(TAG, "cutBitmap but rect is null");
            return null;
        }
        Bitmap source = BitmapFactory.decodeFile(sourceFile);
        if (source == null) {
            Log.e(TAG, "cutBitmap but decodeFile return null");
            return null;
        }
        // The identity check matters because the crop can be the decoded bitmap itself when the
        // region spans the whole image, and recycling it would then hand back an unusable bitmap.
        Bitmap newBm = cutBitmap(source, region);
        if (newBm != source && !source.isRecycled()) {
            source.recycle();
        }
        return newBm;
    }

    /**
     * Writes a JPEG at quality 100 whatever the extension of targetPath, replacing any file
     * already there. Returns false for a null bitmap, an empty path, or an exception while opening
     * or writing. A failure while closing is only printed, and the method still returns true.
     */
    public static boolean saveBitmap2File(Bitmap source, String targetPath) {
        if (source == null || TextUtils.isEmpty(targetPath)) {
            return false;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(targetPath);
            source.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Writes the same JPEG, then records rotation (in degrees) as an EXIF orientation tag. The
     * pixels themselves are not rotated. A write error returns false; EXIF errors are only
     * logged.
     */
    public static boolean saveBitmap2File(Bitmap source, String targetPath, int rotation) {
        Log.d(TAG, "---zc saveBitmap2File path:" + targetPath + ",rotation:" + rotation);
        if (source == null || TextUtils.isEmpty(targetPath)) {
            return false;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(targetPath);
            source.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs only after the JPEG has been fully written and closed, because ExifInterface reads
        // the file from its path and rewrites it on saveAttributes.
        try {
            ExifInterface exif = new ExifInterface(targetPath);
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // Any other rotation, such as 0, 360 or a negative value, is stored as normal.
            switch (rotation) {
                case 90:
                    orientation = ExifInterface.ORIENTATION_ROTATE_90;
                    break;
                case 180:
                    orientation = ExifInterface.ORIENTATION_ROTATE_180;
                    break;
                case 270:
                    orientation = ExifInterface.ORIENTATION_ROTATE_270;
                    break;
            }
            Log.d(TAG, "---zc saveBitmap2File orientation: " + orientation);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reopens the file to read back the tag just stored; the value is only logged and does not
        // change the result.
        try {
            ExifInterface exif1 = new ExifInterface(targetPath);
            int orientation1 = exif1.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.d(TAG, "---zc saveBitmap2File orientation1: " + orientation1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }
}
