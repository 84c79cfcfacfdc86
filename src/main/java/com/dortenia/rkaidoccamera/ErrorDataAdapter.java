/*
 * Adapts a list of saved error records to RecyclerView rows: each row shows index, grade, subject
 * and knowledge behind fixed labels, plus the image decoded from the record's file path. The
 * adapter keeps the caller's list itself, so the item count follows that list's current size.
 */
package com.dortenia.rkaidoccamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dortenia.rkaidoccamera.model.ErrorData;

import java.util.List;

public class ErrorDataAdapter extends RecyclerView.Adapter<ErrorDataAdapter.ViewHolder> {
    private static final String TAG = "ErrorDataAdapter";
    /**
     * Not copied: changes to this list appear at the next bind, but the adapter still has to be
     * notified for rows to rebind.
     */
    private final List<ErrorData> errorDataList;
    private final Context context;

    public ErrorDataAdapter(Context context, List<ErrorData> errorDataList) {
        this.context = context;  // 确保 context 被赋值
        this.errorDataList = errorDataList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_error_data, null, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ErrorDataAdapter.ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder: " + position + ",errorDataList.size:" + errorDataList.size());
        // position is taken to be in the range 0 to size-1, which holds while getItemCount and the
        // list agree.
        ErrorData data = errorDataList.get(position);
        // Labels are fixed prefixes joined with the record's values; a null value prints as
        // "null".
        holder.indexTextView.setText("题目编号: " + data.getIndex());
        holder.gradeTextView.setText("年级: " + data.getGrade());
        holder.subjectTextView.setText("科目: " + data.getSubject());
        holder.knowledgeTextView.setText("知识点: " + data.getKnowledge());

        // When the file is missing or undecodable the image is cleared, so a recycled holder does
        // not keep the image it showed before.
        Bitmap bitmap = BitmapFactory.decodeFile(data.getImgPath());
        if (bitmap != null) {
            holder.imgImageView.setImageBitmap(bitmap);
        } else {
            holder.imgImageView.setImageBitmap(null);
        }
    }

    @Override
    public int getItemCount() {
        // Read on each call, so it reflects the list's size at that moment.
        return errorDataList.size();
    }

    /**
     * Looks up the five child views once per inflated row, so binding only sets their contents.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView indexTextView, gradeTextView, subjectTextView, knowledgeTextView;
        ImageView imgImageView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            indexTextView = itemView.findViewById(R.id.indexTextView);
            gradeTextView = itemView.findViewById(R.id.gradeTextView);
            subjectTextView = itemView.findViewById(R.id.subjectTextView);
            knowledgeTextView = itemView.findViewById(R.id.knowledgeTextView);
            imgImageView = itemView.findViewById(R.id.imgImageView);
        }
    }

}
