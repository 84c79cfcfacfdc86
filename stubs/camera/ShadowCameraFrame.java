package camera;

import android.hardware.HardwareBuffer;
import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the device's camera: a frame that an ImageReader acquires has a HardwareBuffer of
 * its size and a mid-grey picture in Y, U and V planes laid out as the camera's NV21 (V and U
 * interleaved, pixel stride 2).
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowCameraFrame extends ShadowImageReader.ShadowSurfaceImage {
    private HardwareBuffer mHardwareBuffer;
    private Image.Plane[] mPlanes;

    @Implementation
    protected HardwareBuffer getHardwareBuffer() {
        if (mHardwareBuffer == null) {
            mHardwareBuffer = HardwareBuffer.create(getWidth(), getHeight(), HardwareBuffer.YCBCR_420_888, 1,
                    HardwareBuffer.USAGE_CPU_READ_OFTEN);
        }
        return mHardwareBuffer;
    }

    @Implementation
    protected Image.Plane[] getPlanes() {
        if (mPlanes == null) {
            // Every frame is a uniform mid-grey, 128 in all three planes, whereas a real camera
            // image holds the captured scene.
            byte[] luma = new byte[getWidth() * getHeight()];
            byte[] chroma = new byte[luma.length / 2];
            Arrays.fill(luma, (byte) 128);
            Arrays.fill(chroma, (byte) 128);
            mPlanes = new Image.Plane[] {
                    new Plane(ByteBuffer.wrap(luma), 1),
                    new Plane(ByteBuffer.wrap(chroma, 1, chroma.length - 1).slice(), 2),
                    new Plane(ByteBuffer.wrap(chroma, 0, chroma.length - 1).slice(), 2)};
        }
        return mPlanes.clone();
    }

    private class Plane extends Image.Plane {
        private final ByteBuffer mBuffer;
        private final int mPixelStride;

        Plane(ByteBuffer buffer, int pixelStride) {
            mBuffer = buffer;
            mPixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return getWidth();
        }

        @Override
        public int getPixelStride() {
            return mPixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return mBuffer.duplicate();
        }
    }
}
