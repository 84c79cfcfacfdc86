/*
 * Shows two versions of one capture side by side, a plain image and a PQ image, whose paths come
 * from the launching Intent's extras. onResume decodes each file, reads its EXIF orientation, and
 * when the angle is nonzero displays a rotated copy made with a Matrix; the two images are handled
 * in separate try blocks so an IOException on the first does not stop the second. The next button
 * passes the PQ path to SelectErrorActivity.
 */
package com.dortenia.rkaidoccamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dortenia.rkaidoccamera.util.ImageUtils;

import java.io.File;
import java.io.IOException;

public class ImageActivity extends AppCompatActivity {
    private ImageView mNoneImgView;
    private ImageView mPqImgView;

    private Bitmap mNoneBitmap;
    private Bitmap mPqBitmap;
    /**
     * Rotated copies are kept apart from the decoded originals and are only assigned when a
     * nonzero rotation applies.
     */
    private Bitmap mRotatedNoneBitmap;
    private Bitmap mRotatedPqBitmap;

    private int mRotation;
    private String mPQJpegFilePath;
    private String mNoneJpegFilePath;

    private Button mNextBtn;

    private static final String TAG = "ImageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        mNoneImgView = findViewById(R.id.none_imageView);
        mPqImgView = findViewById(R.id.pq_imageView);

        mNextBtn = findViewById(R.id.jump_select_error_btn);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ImageActivity.this, SelectErrorActivity.class);
                // mPQJpegFilePath is filled in onResume, which runs before the user can tap, so
                // the path sent is the one read from the Intent.
                intent.putExtra("path", mPQJpegFilePath);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getIntent returns the Intent that started the activity, so paths and bitmaps are reread
        // and decoded on every resume.
        Intent intent = getIntent();
        mNoneJpegFilePath = intent.getStringExtra("none_jpeg_path");
        mPQJpegFilePath = intent.getStringExtra("pq_jpeg_path");

        try {
            File noneFile = new File(mNoneJpegFilePath);
            Log.d(TAG, "---zc mNoneJpegFilePath:" + mNoneJpegFilePath);
            // For a missing file only a toast is shown; mNoneBitmap keeps whatever it held before,
            // null on the first resume.
            if (noneFile.exists()) {
                mNoneBitmap = BitmapFactory.decodeFile(noneFile.getAbsolutePath());
                if (mNoneBitmap != null) {
                    Log.d(TAG, "---zc mNoneBitmap width" + mNoneBitmap.getWidth() + ",mNoneBitmap:" + mNoneBitmap.getHeight());
                }
            } else {
                Toast.makeText(this, "None img not exist.", Toast.LENGTH_SHORT).show();
            }

            // The ExifInterface constructor throws IOException for a missing file. That jumps to
            // the first catch, and the PQ image is still loaded after it.
            ExifInterface noneExifInterface = new ExifInterface(mNoneJpegFilePath);
            // A file without an orientation tag yields ORIENTATION_NORMAL.
            int noneOrientation = noneExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int noneRotation = ImageUtils.getRotationFromExifOrientation(noneOrientation);
            // A nonzero angle is applied with a Matrix. Zero, or a file that did not decode, shows
            // the bitmap as decoded.
            if (noneRotation != 0 && mNoneBitmap != null) {
                // 根据旋转角度创建 Matrix
                Log.d(TAG, "---zc noneRotation:" + noneRotation);
                Matrix matrix = new Matrix();
                matrix.postRotate(noneRotation);
                // 旋转图像
                mRotatedNoneBitmap = Bitmap.createBitmap(mNoneBitmap, 0, 0, mNoneBitmap.getWidth(), mNoneBitmap.getHeight(), matrix, true);
                // 将图像设置到 ImageView 中
                mNoneImgView.setImageBitmap(mRotatedNoneBitmap);
            } else {
                mNoneImgView.setImageBitmap(mNoneBitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Separate try block: the PQ image loads even when the first block ended in an
        // IOException.
        try {
            File pqFile = new File(mPQJpegFilePath);
            if (pqFile.exists()) {
                mPqBitmap = BitmapFactory.decodeFile(pqFile.getAbsolutePath());
                if (mPqBitmap != null) {
                    Log.d(TAG, "---zc mPqBitmap width" + mPqBitmap.getWidth() + ",height:" + mPqBitmap.getHeight());
                }
            } else {
                // Same rule as the plain image: a missing PQ file only raises a toast and leaves
                // mPqBitmap as it was.
                Toast.makeText(this, "PQ img not exist.", Toast.LENGTH_SHORT).show();
            }

            ExifInterface pqExifInterface = new ExifInterface(mPQJpegFilePath);
            int pqOrientation = pqExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int pqRotation = ImageUtils.getRotationFromExifOrientation(pqOrientation);
            // A zero angle or failed decode shows mPqBitmap unrotated, which is null when nothing
            // was decoded yet.
            if (pqRotation != 0 && mPqBitmap != null) {
                // 根据旋转角度创建 Matrix
                Log.d(TAG, "---zc pqRotation:" + pqRotation);
                Matrix matrix = new Matrix();
                matrix.postRotate(pqRotation);
                // 旋转图像
                mRotatedPqBitmap = Bitmap.createBitmap(mPqBitmap, 0, 0, mPqBitmap.getWidth(), mPqBitmap.getHeight(), matrix, true);
                // 将图像设置到 ImageView 中
                mPqImgView.setImageBitmap(mRotatedPqBitmap);
            } else {
                mPqImgView.setImageBitmap(mPqBitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
