/*
 * Checks, and if needed requests in one batch, the storage read, storage write and camera
 * permissions for an activity.
 */
package com.dortenia.rkaidoccamera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class PermissionUtils {
    private static String[] PERMISSIONS_CAMERA_AND_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};
    private static final int REQUEST_CODE = 1;
    private static final String TAG = "PermissionUtils";

    /**
     * Returns false at the first permission not granted; an empty array returns true.
     */
    public static boolean isGrantPermission(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity) {
        Context rootContext = activity.getBaseContext();
        if (isGrantPermission(rootContext, PERMISSIONS_CAMERA_AND_STORAGE)) {
            Log.d(TAG, "Permissions got.");
        } else {
            // The result arrives in the activity's onRequestPermissionsResult with request code 1;
            // this call does not wait for the user.
            activity.requestPermissions(PERMISSIONS_CAMERA_AND_STORAGE, REQUEST_CODE);
            Log.d(TAG, "Request permissions.");
        }
    }
}
