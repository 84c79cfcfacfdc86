package camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

/**
 * Stand-in for the device's camera, with ShadowCaptureSession and ShadowCameraFrame: as on
 * Android, a session created without a handler reports on the calling thread's looper.
 */
@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowCameraDevice extends ShadowCameraDeviceImpl {

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
            Handler handler) throws CameraAccessException {
        super.createCaptureSession(outputs, callback, ShadowCaptureSession.handlerOrMyLooper(handler));
    }
}
