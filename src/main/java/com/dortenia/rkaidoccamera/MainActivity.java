/*
 * Launch screen that requests permissions as soon as it is created and sends both buttons to the
 * shared onClick. The camera button starts DocEnhanceActivity directly. The error-book button
 * first reads every row of the error table through the application's MyDbDao, then hands the rows
 * to ShowErrorActivity as a parcelable list under the errorDataList key.
 */
package com.dortenia.rkaidoccamera;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.dortenia.rkaidoccamera.model.ErrorData;
import com.dortenia.rkaidoccamera.util.MyDbDao;
import com.dortenia.rkaidoccamera.util.MyDbHelper;

import java.util.ArrayList;

/**
 * Launcher: asks for the permissions, then opens the document camera or the error book.
 */
public class MainActivity extends BaseActivity {
    private Button mDocCameraBtn;
    private Button mErrorBookBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        PermissionUtils.requestPermissions(this);

        mDocCameraBtn = findViewById(R.id.doc_camera_btn);
        mDocCameraBtn.setOnClickListener(this);
        mErrorBookBtn = findViewById(R.id.error_book_btn);
        mErrorBookBtn.setOnClickListener(this);
    }

    @Override
    void dealMessage(Message msg) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.doc_camera_btn:
                startActivity(new Intent(this, DocEnhanceActivity.class));
                break;
            case R.id.error_book_btn:
                Intent intent = new Intent(this, ShowErrorActivity.class);
                // The list is read on the main thread at each click, so rows saved since the last
                // visit are included.
                intent.putParcelableArrayListExtra("errorDataList", queryErrorDataList());
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Reads every saved row of the error table.
     */
    private ArrayList<ErrorData> queryErrorDataList() {
        ArrayList<ErrorData> errorDataList = new ArrayList<>();
        // The database is opened here and closed after the cursor is closed, so the DAO is left
        // closed between reads.
        MyDbDao dbDao = ((RkAiApplication) getApplication()).getDbDao();
        dbDao.openDatabase();
        Cursor cursor = dbDao.queryAllAiInfo(MyDbHelper.COLUMN_INDEX, MyDbHelper.COLUMN_GRADE,
                MyDbHelper.COLUMN_SUBJECT, MyDbHelper.COLUMN_KNOWLEDGE, MyDbHelper.COLUMN_IMG_PATH);
        // Column indexes 0 to 4 follow the order of the column names passed to queryAllAiInfo, and
        // reordering those names would shift every field of ErrorData. An empty table gives an
        // empty list.
        while (cursor.moveToNext()) {
            errorDataList.add(new ErrorData(cursor.getInt(0), cursor.getString(1),
                    cursor.getString(2), cursor.getString(3), cursor.getString(4)));
        }
        cursor.close();
        dbDao.closeDatabase();
        return errorDataList;
    }
}
