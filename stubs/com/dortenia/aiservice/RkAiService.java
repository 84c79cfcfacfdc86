package com.dortenia.aiservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.dortenia.aiservice.aidl_model.OcrResult;
import com.dortenia.aiservice.aidl_model.RK_INIT_STATE;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the AI service app (com.dortenia.aiservice, another app on the device). Its OCR
 * reads the image with Debian's tesseract and answers one OcrResult per recognised word.
 */
public class RkAiService extends Service {
    private final Map<String, IRkAiCallback> mCallbacks = new ConcurrentHashMap<>();

    private final IRkAiService.Stub mBinder = new IRkAiService.Stub() {
        @Override
        public void registerCallback(String packageName, IRkAiCallback callback) {
            mCallbacks.put(packageName, callback);
        }

        @Override
        public void requestOcr(String packageName, String imagePath) throws RemoteException {
            IRkAiCallback callback = mCallbacks.get(packageName);
            if (callback != null) {
                callback.ocrCallBack(ocr(imagePath));
            }
        }

        @Override
        public RK_INIT_STATE getOcrInitState() {
            return RK_INIT_STATE.INIT_SUCCESS;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** The words of tesseract's tsv output: rows of level 5, the text in the last column. */
    private static OcrResult[] ocr(String imagePath) throws RemoteException {
        try {
            Process process = new ProcessBuilder("tesseract", imagePath, "stdout", "-l", "chi_sim", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            List<OcrResult> words = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    String[] columns = line.split("\t");
                    if (columns.length == 12 && columns[0].equals("5") && !columns[11].trim().isEmpty()) {
                        words.add(new OcrResult(columns[11].trim()));
                    }
                }
            }
            process.waitFor();
            return words.toArray(new OcrResult[0]);
        } catch (IOException | InterruptedException e) {
            throw new RemoteException(e.toString());
        }
    }
}
