package camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * Stand-in for the device's camera: a repeating request delivers a frame to each of its targets
 * every 33 ms of the device's clock (Robolectric's, which the main looper advances) until it is
 * stopped or replaced; a still request delivers one frame at once.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final long FRAME_INTERVAL_MS = 33;
    private final Handler mClock = new Handler(Looper.getMainLooper());
    private volatile Runnable mRepeatingFrame;

    static Handler handlerOrMyLooper(Handler handler) {
        return handler != null ? handler : new Handler(Looper.myLooper());
    }

    /**
     * Both requests ignore the listener and always return 1, whereas a real session reports each
     * capture to its CaptureCallback and returns a unique sequence ID.
     */
    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener,
            Handler handler) {
        stopRepeating();
        mRepeatingFrame = new Runnable() {
            @Override
            public void run() {
                if (mRepeatingFrame == this) {
                    deliverFrame(request);
                    mClock.postDelayed(this, FRAME_INTERVAL_MS);
                }
            }
        };
        mClock.postDelayed(mRepeatingFrame, FRAME_INTERVAL_MS);
        return 1;
    }

    @Implementation
    protected void stopRepeating() {
        mClock.removeCallbacksAndMessages(null);
        mRepeatingFrame = null;
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler) {
        handlerOrMyLooper(handler).post(() -> deliverFrame(request));
        return 1;
    }

    @Implementation
    @Override
    protected void close() {
        stopRepeating();
        super.close();
    }

    private static void deliverFrame(CaptureRequest request) {
        for (Surface target : request.getTargets()) {
            target.unlockCanvasAndPost(target.lockCanvas(null));
        }
    }
}
