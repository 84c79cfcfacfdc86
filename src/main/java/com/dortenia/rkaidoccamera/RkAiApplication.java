/*
 * Binds to a remote AI service, starts two native engines off the main thread, and passes results
 * to the rest of the app as broadcasts. onCreate opens, counts and closes the database, binds the
 * service, then uses a HandlerThread to run knowledge init while a single-thread executor runs PQ
 * init alongside it. OCR text from the service callback is joined and broadcast as "knowledge".
 * Calls to knowledge() run extraction in an AsyncTask. The AsyncTask also broadcasts the result
 * and then "dismiss_progress". The two init flags are set by the init methods and cleared by the
 * de-init tasks on the main thread.
 */
package com.dortenia.rkaidoccamera;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.dortenia.aiservice.IRkAiCallback;
import com.dortenia.aiservice.IRkAiService;
import com.dortenia.aiservice.aidl_model.ASR_CALL_STATE;
import com.dortenia.aiservice.aidl_model.LLM_CALL_STATE;
import com.dortenia.aiservice.aidl_model.OcrResult;
import com.dortenia.rkaidoccamera.jni.RkAiKnowledgeJNI;
import com.dortenia.rkaidoccamera.jni.RkAiPqJNI;
import com.dortenia.rkaidoccamera.model.KnowledgeParams;
import com.dortenia.rkaidoccamera.model.KnowledgeResult;
import com.dortenia.rkaidoccamera.util.MyDbDao;
import com.dortenia.rkaidoccamera.util.StringUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RkAiApplication extends Application {

    private static final String TAG = "RkAiApplication";

    private IRkAiService mRkAiService;
    private String mPackageName;
    private RkAiKnowledgeJNI mRkAiKnowledgeJNI;
    private RkAiPqJNI mRkAiPqJNI;
    private MyDbDao mDbDao;
    private boolean mIsAiKnowledgeInit = false;
    private boolean mIsAiPqInit = false;
    /**
     * Held only for callers through getIndex and setIndex; nothing in this class reads it.
     */
    private int mIndex = 0;
    /**
     * Lets initAiPq show its toasts from the executor thread by posting them to the main looper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Joins each result's text in array order with no separator, e.g. results "ab" and "cd" give
     * "abcd". An empty array still sends a broadcast, with empty text.
     */
    public void ocrCallBack(OcrResult[] info) {
        // Concatenating the array prints its identity, not its texts; the joined text is logged
        // below.
        Log.d(TAG, "ocrCallBack info: " + info);
        String data = "";
        for (int x = 0; x < info.length; x++) {
            data += info[x].getStr();
        }
        Log.d(TAG, "ocrCallBack text: " + data);

        Intent intent = new Intent();
        intent.setAction("knowledge");
        intent.putExtra("text", data);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
        // 进行JNI对接
        mRkAiKnowledgeJNI = new RkAiKnowledgeJNI();
        mRkAiPqJNI = new RkAiPqJNI();

        // 创建数据库对象
        mDbDao = new MyDbDao(this);
        // 打开数据库
        mDbDao.openDatabase();
        // 查询数据数量
        mDbDao.querySize();
        // 关闭数据库
        mDbDao.closeDatabase();

        // Must be set before binding, because onServiceConnected registers the callback under this
        // name.
        mPackageName = getPackageName();
        connectRkAiService();

        // Knowledge init runs on this thread while PQ init runs on the executor's thread, so the
        // two native inits overlap and neither blocks the main thread.
        HandlerThread handlerThread = new HandlerThread("InitHandlerThread");
        handlerThread.start();

        Handler handler = new Handler(handlerThread.getLooper());
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();

        handler.post(() -> {
            newSingleThreadExecutor.submit(this::initAiPq);
            initKnowledge();
        });
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. mRkAiService stays null until
     * onServiceConnected fires.
     */
    private void connectRkAiService()
    {
        Intent intentService = new Intent();
        intentService.setAction("com.dortenia.aiservice.remote");
        intentService.setPackage("com.dortenia.aiservice");
        bindService(intentService, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "onTerminate: ");
        // Both de-init calls return at once; the flags are cleared only when each task's
        // onPostExecute runs.
        deInitKnowledge();
        deInitAiPq();
    }

    /**
     * Returns null before the service connects and after it disconnects, so callers must check.
     */
    public IRkAiService getRkAiService() {
        return mRkAiService;
    }

    public String getPkgName() {
        return mPackageName;
    }

    public MyDbDao getDbDao() {
        return mDbDao;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public boolean isAiKnowledgeInit() {
        return mIsAiKnowledgeInit;
    }

    public RkAiKnowledgeJNI getRkAiKnowledgeJNI(){
        return mRkAiKnowledgeJNI;
    }

    /**
     * Wraps the binder and registers a callback that handles only OCR results; the ASR and LLM
     * callbacks do nothing. If registration throws, the stack trace is printed and the proxy is
     * still kept.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.w(TAG, "onServiceConnected " + componentName);
            mRkAiService = IRkAiService.Stub.asInterface(iBinder);
            try {
                mRkAiService.registerCallback(mPackageName, new IRkAiCallback.Stub() {
                    @Override
                    public void ocrCallBack(OcrResult[] info) throws RemoteException {
                        // Runs on a binder thread, so the "knowledge" broadcast is sent from that
                        // thread.
                        RkAiApplication.this.ocrCallBack(info);
                    }

                    @Override
                    public void asrCallBack(String info, ASR_CALL_STATE state) throws RemoteException {
                    }

                    @Override
                    public void llmCallBack(String info, LLM_CALL_STATE state) throws RemoteException {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.w(TAG, "onServiceDisconnected " + componentName);
            mRkAiService = null;
        }
    };


    /**
     * 智能知识库初始化函数
     */
    public void initKnowledge() {
        // The three paths come from string resources. A return of 0 counts as success, as the
        // toast choice below shows.
        int ret = mRkAiKnowledgeJNI.native_init(getString(R.string.knowledge_model_path),
                getString(R.string.dict_path), getString(R.string.licence_path));
        Log.d(TAG, "initKnowledge ret: " + ret);
        // The flag is set whatever ret holds, so isAiKnowledgeInit reports that native_init was
        // called, not that it returned a particular code; the toast tells which.
        mIsAiKnowledgeInit = true;

        // Sent whether or not init succeeded, so any progress display waiting on init is closed
        // either way.
        Intent intentService = new Intent();
        intentService.setAction("dismiss_progress");
        sendBroadcast(intentService);

        Toast.makeText(getApplicationContext(), getString(ret == 0 ? R.string.knowledge_init_succeed
                : R.string.knowledge_init_failed), Toast.LENGTH_LONG).show();

    }

    /**
     * 智能知识库分析函数
     * @param params 图片路径与待分析的文本
     */
    public void knowledge(KnowledgeParams params) {
        // Each call starts a new task. Only the first params element is read.
        new KnowledgeAsyncTask().execute(params);
    }

    //异步方式反初始化
    public void deInitKnowledge() {
        new KnowledgeDeInitAsyncTask().execute();
    }

    //初始化智能PQ
    public boolean initAiPq() {
        // Runs on the executor thread, so the flag is written from that thread.
        mIsAiPqInit = mRkAiPqJNI.native_init();
        Log.d(TAG, "initAiPq mIsAiPqInit: "+ mIsAiPqInit);
        if (mIsAiPqInit)
        {
            // The toast is posted to the main looper because this method runs on the executor
            // thread.
            mMainHandler.post(() -> Toast.makeText(getApplicationContext(), getString(R.string.ai_pq_init_succeed), Toast.LENGTH_LONG).show());
        }
        else
        {
            mMainHandler.post(() -> Toast.makeText(getApplicationContext(), getString(R.string.ai_pq_init_failed), Toast.LENGTH_LONG).show());
            Log.e(TAG, "initAiPq failed.");
        }

        return mIsAiPqInit;
    }

    public void deInitAiPq()
    {
        new AiPqDeInitAsyncTask().execute();
    }


    private class KnowledgeAsyncTask extends AsyncTask<KnowledgeParams, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "任务开始执行");
        }

        @Override
        protected String doInBackground(KnowledgeParams... knowledgeParams) {
            KnowledgeParams params = knowledgeParams[0];
            KnowledgeResult result;

            // Built before extraction, but sent only if extraction succeeds.
            Intent intentService = new Intent();
            intentService.setAction("start_analyze_action");
            intentService.putExtra("path",params.getImgPath());

            String knowledgeResult = mRkAiKnowledgeJNI.native_knowledge_extraction(params.getText());
            result = StringUtils.getKnowledgeResult(params.getText(), knowledgeResult);
            // Success needs a non-empty native string and a non-null parsed result. Otherwise no
            // analyze broadcast is sent and only the failure string is returned.
            if (knowledgeResult != null && !knowledgeResult.isEmpty() && result != null) {

                intentService.putExtra("KnowledgeResult",result);
                sendBroadcast(intentService);
                return "任务完成";
            } else {
                return "任务失败";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d(TAG, result);
            Intent intentService = new Intent();
            intentService.setAction("dismiss_progress");
            sendBroadcast(intentService);
        }
    }

    //核心层反初始化
    private class KnowledgeDeInitAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "start");

        }

        @Override
        protected String doInBackground(Void... voids) {
            // A return of 0 is reported as success.
            int ret = mRkAiKnowledgeJNI.native_destroy();
            Log.d(TAG, "native_destroy ret: "+ret);
            if (ret == 0)
            {
                return "success";
            }
            return "failed";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Cleared whatever native_destroy returned, so isAiKnowledgeInit reads false even if
            // destroy failed.
            mIsAiKnowledgeInit = false;
            Log.d(TAG, result);
        }
    }

    //核心层反初始化
    private class AiPqDeInitAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "start");

        }

        @Override
        protected String doInBackground(Void... voids) {
            // Unlike the knowledge engine, this engine reports success as a boolean rather than an
            // int code.
            boolean result = mRkAiPqJNI.native_destroy();
            Log.d(TAG, "native_destroy result: "+result);
            if (result)
            {
                return "success";
            }
            return "failed";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Cleared on the main thread whatever native_destroy returned.
            mIsAiPqInit = false;
            Log.d(TAG, result);
        }
    }
}
