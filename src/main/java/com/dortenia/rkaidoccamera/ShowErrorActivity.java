/*
 * Shows the ErrorData list passed in the "errorDataList" parcelable extra as a vertical
 * RecyclerView. ErrorDataAdapter binds the rows, and a divider decoration separates them.
 */
package com.dortenia.rkaidoccamera;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortenia.rkaidoccamera.model.ErrorData;

import java.util.ArrayList;

public class ShowErrorActivity extends AppCompatActivity {
    private static final String TAG = "ShowErrorActivity";

    private RecyclerView mRecyclerView;
    private ErrorDataAdapter mAdapter;
    private ArrayList<ErrorData> mErrorDataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_error);

        Intent intent = getIntent();
        // The extra replaces the empty list from the field initialiser.
        mErrorDataList = intent.getParcelableArrayListExtra("errorDataList");

        Log.d(TAG, "---zc mErrorDataList.size(): " + mErrorDataList.size());
        mRecyclerView = findViewById(R.id.recyclerView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ErrorDataAdapter(this, mErrorDataList);
        mRecyclerView.setAdapter(mAdapter);

        // DividerItemDecoration is a class from this package, not imported, and takes only a
        // Context.
        DividerItemDecoration mDecoration = new DividerItemDecoration(this);
        mRecyclerView.addItemDecoration(mDecoration);
    }
}
