/*
 * Converts camera frames between Image objects, raw YUV byte arrays, bitmaps and JPEG files, and
 * maps EXIF orientation tags back to degrees. YUV_420_888 Images are flattened by copying each
 * plane's remaining bytes, either to compress as an NV21 JPEG or to interleave into NV12.
 * nv12ToBitmap decodes NV12 on the CPU in the same Y-then-U,V order that imageToNv12 writes.
 * byte2Bitmap decodes NV21 through a RenderScript intrinsic instead.
 */
package com.dortenia.rkaidoccamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.media.Image;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /**
     * Throws IllegalArgumentException for a null or non-YUV_420_888 image. An IOException while
     * writing or tagging is only printed, so the caller gets no sign of failure. The plane bytes
     * are stored in Y, V, U order and handed to YuvImage as NV21, and the JPEG covers the full
     * frame at quality 100. Rotation is stored as an EXIF tag as in BitmapUtils: only 90, 180 and
     * 270 are mapped, and anything else is saved as normal.
     */
    public static void saveYUVImageAsJPEG(Image image, String path, int rotation) {
        if (image == null || image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Image format must be YUV_420_888.");
        }

        int rot;
        //获取Y、U、V平面数据
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();

        // The array size is the sum of the three planes' remaining bytes, so whatever each buffer
        // holds between its position and limit is copied as is.
        byte[] yuv = new byte[ySize + uSize + vSize];
        yBuffer.get(yuv, 0, ySize);
        vBuffer.get(yuv, ySize, vSize);
        uBuffer.get(yuv, ySize + vSize, uSize);

        int width = image.getWidth();
        int height = image.getHeight();

        YuvImage yuvImage = new YuvImage(yuv, ImageFormat.NV21, width, height, null);
        try (
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                FileOutputStream fos = new FileOutputStream(path);
        ) {
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
            byte[] data = baos.toByteArray();
            Log.d(TAG, "---zc saveYUVImageAsJPEG path:" + path);
            fos.write(data);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Tagging happens after the try-with-resources has closed the stream, so ExifInterface
        // opens the complete JPEG.
        try {
            ExifInterface exif = new ExifInterface(path);
            rot = ExifInterface.ORIENTATION_NORMAL;
            switch (rotation) {
                case 90:
                    rot = ExifInterface.ORIENTATION_ROTATE_90;
                    break;
                case 180:
                    rot = ExifInterface.ORIENTATION_ROTATE_180;
                    break;
                case 270:
                    rot = ExifInterface.ORIENTATION_ROTATE_270;
                    break;
            }
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(rot));
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Converts one NV21 frame to an ARGB_8888 bitmap with the RenderScript YUV intrinsic. data
     * should hold width*height*3/2 bytes, e.g. 460800 for 640x480. A new RenderScript context is
     * created and destroyed on every call.
     */
    public static Bitmap byte2Bitmap(Context context, byte[] data, int width, int height) {
        Log.d(TAG, "byte2Bitmap: " + data.length);
        RenderScript rs = RenderScript.create(context);
        // The input type is a width x height U8 allocation flagged as NV21, so RenderScript sizes
        // it for the Y plane plus the half-resolution interleaved chroma.
        Type elementType = new Type.Builder(rs, Element.U8(rs)).setX(width).setY(height).setYuvFormat(ImageFormat.NV21).create();

        Type rgbType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height).create();
        ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic =
                ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

        // 创建输入 Allocation
        Allocation input = Allocation.createTyped(rs, elementType, Allocation.USAGE_SCRIPT);
        input.copyFrom(data);

        // 创建输出 Allocation
        Allocation output = Allocation.createTyped(rs, rgbType,
                Allocation.USAGE_SCRIPT);

        yuvToRgbIntrinsic.setInput(input);
        // forEach runs the conversion over every output element. The RGBA result is copied into an
        // ARGB_8888 bitmap of the same size, and then every RenderScript object is destroyed, so
        // only the bitmap outlives the call.
        yuvToRgbIntrinsic.forEach(output);
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.copyTo(resultBitmap);
        input.destroy();
        output.destroy();
        yuvToRgbIntrinsic.destroy();
        rs.destroy();

        return resultBitmap;
    }

    /**
     * Throws IllegalArgumentException for any format other than YUV_420_888. The output is ySize +
     * uSize + vSize bytes: the Y plane, then U and V interleaved one byte each. For a 4x4 frame
     * whose chroma planes hold 4 bytes each, Y fills indexes 0 to 15, U0 and V0 land at 16 and 17,
     * and U3 and V3 land at 22 and 23.
     */
    public static byte[] imageToNv12(Image image) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Image format must be YUV_420_888");
        }

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();

        // 计算 NV12 数据需要的总空间大小
        int nv12Size = ySize + (uSize + vSize);

        byte[] nv12Data = new byte[nv12Size];
        int offset = 0;

        // 复制 Y 数据
        yBuffer.get(nv12Data, offset, ySize);
        // 将 U 和 V 分量合并后添加到数组中
        byte[] uvData = new byte[uSize + vSize];
        uBuffer.get(uvData, 0, uSize);
        vBuffer.get(uvData, uSize, vSize);
        // 按 UV 顺序交错写入 U 和 V 分量
        for (int i = 0; i < uSize; i++) {
            int index = ySize + i * 2;
            nv12Data[index] = uvData[i]; // U 分量
            nv12Data[index + 1] = uvData[uSize + i]; // V 分量
        }

        return nv12Data;
    }

    /**
     * Decodes NV12 pixel by pixel. The layout is a full-resolution Y plane of width*height bytes,
     * followed by U,V pairs in which each 2x2 block of pixels shares one pair. data must therefore
     * hold at least width*height*3/2 bytes.
     */
    public static Bitmap nv12ToBitmap(byte[] data, int width, int height) {
        long start = System.currentTimeMillis();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int yIndex = i * width + j;
                // Example for a 4x4 frame at row i=3, column j=2: chroma row 1 and chroma column 1
                // give ((1*2)+1)*2 + 16 = 22, so U is data[22] and V is data[23].
                int uvIndex = ((i >> 1) * (width >> 1) + (j >> 1)) * 2 + width * height;
                int y = data[yIndex] & 0xFF;
                int u = data[uvIndex] & 0xFF;
                int v = data[uvIndex + 1] & 0xFF;
                // Applies the BT.601 limited-range conversion: Y is offset by 16 and each chroma
                // value is centred on 128, then every channel is clamped to 0..255.
                y -= 16;
                u -= 128;
                v -= 128;
                int r = (int) (1.164 * y + 1.596 * v);
                int g = (int) (1.164 * y - 0.813 * v - 0.391 * u);
                int b = (int) (1.164 * y + 2.018 * u);
                r = Math.min(255, Math.max(0, r));
                g = Math.min(255, Math.max(0, g));
                b = Math.min(255, Math.max(0, b));
                // Packs an opaque ARGB pixel; for example, r=255, g=0, b=0 gives 0xFFFF0000.
                pixels[yIndex] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        Log.d(TAG, "---zc nv12ToBitmap time cost: " + (System.currentTimeMillis() - start));
        return bitmap;
    }

    /**
     * Inverts the rotation-to-orientation switches in this class and in BitmapUtils: ROTATE_90,
     * ROTATE_180 and ROTATE_270 give their degrees. Any other tag value, including normal,
     * undefined or a flip, gives 0.
     */
    public static int getRotationFromExifOrientation(int orientation) {
        int rotation = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }
        return rotation;
    }
}
