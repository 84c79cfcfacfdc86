/*
 * Shows one captured image with its grade, subject and knowledge analysis, taken from the
 * launching Intent's "path" and "KnowledgeResult" extras, and lets the user save it as an error
 * record. Saving opens the application's DAO, inserts a record numbered by a system property,
 * closes the DAO, and on success advances that property by one. The return button starts
 * MainActivity.
 */
package com.dortenia.rkaidoccamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortenia.rkaidoccamera.model.KnowledgeResult;
import com.dortenia.rkaidoccamera.util.SystemPropUtils;

public class AnalyzeActivity extends Activity {
    private static final String TAG = "AnalyzeActivity";
    private ImageView mImgView;
    private TextView mGradeTextView;
    private TextView mSubjectTextView;
    private TextView mKnowledgeTextView;

    private Button mReturnBtn;
    private Button mSaveErrorBtn;

    private String mImgPath;
    private KnowledgeResult mKnowledgeResult;

    private RkAiApplication mRkAiApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyze);
        mRkAiApplication = (RkAiApplication) getApplication();

        Intent intent = getIntent();
        // File path of the image; it is both decoded for display and stored with the saved record.
        mImgPath = intent.getStringExtra("path");

        mImgView = findViewById(R.id.sub_imgview);
        mGradeTextView = findViewById(R.id.grade_text);
        mSubjectTextView = findViewById(R.id.subject_text);
        mKnowledgeTextView = findViewById(R.id.knowledge_text);

        // decodeFile returns null for a missing or undecodable file, in which case the image view
        // keeps its layout default.
        Bitmap bitmap = BitmapFactory.decodeFile(mImgPath);
        if (bitmap != null) {
            mImgView.setImageBitmap(bitmap);
        }

        mKnowledgeResult = intent.getParcelableExtra("KnowledgeResult");
        // A true knowledge status fills the three fields from the parsed values; otherwise only
        // the raw knowledge string is shown and the grade and subject views stay unchanged.
        if (mKnowledgeResult.isKnowledgeStatus()) {
            mGradeTextView.setText(mKnowledgeResult.getGrade());
            mSubjectTextView.setText(mKnowledgeResult.getSubject());
            mKnowledgeTextView.setText(mKnowledgeResult.getKnowledge());
        } else {
            mKnowledgeTextView.setText(mKnowledgeResult.getKnowledgeStr());
        }

        mReturnBtn = findViewById(R.id.return_btn);
        mReturnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AnalyzeActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
        mSaveErrorBtn = findViewById(R.id.save_error_btn);
        mSaveErrorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pqIndexDefaultStr = "0";
                String pqIndexPropStr = getString(R.string.pq_index_prop_str);
                // The property must hold a decimal integer for parseInt to succeed; "0" is passed
                // as the fallback value.
                String pqIndexStr = SystemPropUtils.getProperty(pqIndexPropStr, pqIndexDefaultStr);
                int pqIndex = Integer.parseInt(pqIndexStr);

                mRkAiApplication.getDbDao().openDatabase();
                boolean insertRet = false;
                if (mKnowledgeResult.isKnowledgeStatus()) {
                    insertRet = mRkAiApplication.getDbDao().insert(
                            pqIndex,
                            mKnowledgeResult.getTopic(),
                            mKnowledgeResult.getGrade(),
                            mKnowledgeResult.getSubject(),
                            mKnowledgeResult.getKnowledge(),
                            mImgPath);
                } else {
                    // With no parsed knowledge, the raw knowledge string is stored in its place.
                    insertRet = mRkAiApplication.getDbDao().insert(
                            pqIndex,
                            mKnowledgeResult.getTopic(),
                            mKnowledgeResult.getGrade(),
                            mKnowledgeResult.getSubject(),
                            mKnowledgeResult.getKnowledgeStr(),
                            mImgPath);
                }
                // Closed right after the single insert, so the open/close pair brackets each save.
                mRkAiApplication.getDbDao().closeDatabase();
                if (insertRet) {
                    Toast.makeText(getApplicationContext(), getString(R.string.save_error_success), Toast.LENGTH_LONG).show();
                    // The index only advances after a successful insert, e.g. property "3" saves
                    // the record with 3 and becomes "4"; a failed insert shows no toast and keeps
                    // "3" for the next try.
                    SystemPropUtils.setProperty(pqIndexPropStr, String.valueOf(pqIndex + 1));
                }
            }
        });
    }
}
