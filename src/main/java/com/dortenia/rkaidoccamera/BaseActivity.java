/*
 * Abstract base for activities: keeps the screen on, appends the app version to the title, and
 * offers a progress dialog, toasts, immersive mode and string storage in the "state"
 * SharedPreferences. Subclasses implement dealMessage, which receives messages sent to mHandler;
 * the handler holds mHandlerLock and drops any message arriving after onDestroy has set
 * mIsDestroy. onDestroy also clears the keep-screen-on flag and cancels a showing dialog.
 */
package com.dortenia.rkaidoccamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public abstract class BaseActivity extends Activity implements View.OnClickListener {
    /**
     * Taken from the runtime class, so each subclass logs under its own simple name.
     */
    protected String TAG = getClass().getSimpleName();
    protected ProgressDialog mProgressDialog;
    protected boolean mIsDestroy;
    /**
     * Lock held by mHandler while it checks mIsDestroy and dispatches, so subclasses can
     * synchronize on it to avoid running alongside message handling.
     */
    protected Object mHandlerLock = new Object();
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // android sharepreference
        mSharedPreferences = getSharedPreferences("state", Context.MODE_PRIVATE);
        // getVersionName returns "--" plus the versionName, or an empty string, so a title
        // "Camera" with version "1.2" becomes "Camera--1.2".
        setTitle(getTitle() + getVersionName(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mIsDestroy = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        cancelProgressDialog();
    }

    /**
     * Returns an empty string when versionName is empty or the package lookup throws
     * NameNotFoundException.
     */
    private String getVersionName(Context context) {
        String packageName = context.getPackageName();// 包名
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            if (!TextUtils.isEmpty(pi.versionName)) {
                versionName = "--" + pi.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    abstract void dealMessage(Message msg);

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the activity.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            synchronized (mHandlerLock) {
                // Messages sent before but delivered after onDestroy are logged and skipped
                // instead of reaching a destroyed activity.
                if (mIsDestroy) {
                    Log.e(BaseActivity.this.TAG, "dealMessage but already destroy");
                    return;
                }
                dealMessage(msg);
            }
        }
    };

    protected void showProgressDialog(String warnInfo, boolean isCancellable) {
        // The dialog is built once, so isCancellable only takes effect on the first call; later
        // calls reuse it and only change the message.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(BaseActivity.this);
            mProgressDialog.setCancelable(isCancellable);
            mProgressDialog.setCanceledOnTouchOutside(isCancellable);
        }

        // A null or empty warnInfo falls back to the generic loading text.
        if (TextUtils.isEmpty(warnInfo)) {
            mProgressDialog.setMessage(getString(R.string.txt_warn_loading));
        } else {
            mProgressDialog.setMessage(warnInfo);
        }
        mProgressDialog.show();
    }

    protected void cancelProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
    }

    protected void hideSystemUI() {
        getWindow()
                .getDecorView()
                .getRootView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                // Set the content to appear under the system bars so that the
                                // content
                                // doesn't resize when the system bars hide and show.
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                // Hide the nav bar and status bar
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    protected void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    protected void saveSPString(String key, String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread before returning.
        editor.commit();
        Log.i(TAG, "save " + key + "," + value);
    }

    protected String getSPString(String key, String defaultValue) {
        String value = mSharedPreferences.getString(key, defaultValue);
        Log.i(TAG, "get " + key + "," + value);
        return value;
    }
}
