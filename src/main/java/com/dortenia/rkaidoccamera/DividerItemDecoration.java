/*
 * Draws a one-pixel gray line under every non-GONE child of a RecyclerView, spanning the list's
 * width inside its left and right padding.
 */
package com.dortenia.rkaidoccamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();

    public DividerItemDecoration(Context context) {
        paint.setColor(context.getResources().getColor(android.R.color.darker_gray, null));
        paint.setStrokeWidth(1f);  // 设置分割线的宽度
        this.height = 1;  // 设置分割线的高度
    }

    private final int height;  // 分割线的高度

    /**
     * onDrawOver runs after the children are drawn, so the line is painted on top of item content.
     */
    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < parent.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(parent.getChildAt(i));

            // holder.itemView.getVisibility() != View.GONE 表示只绘制可见的项
            if (holder.itemView.getVisibility() != View.GONE) {
                int top = holder.itemView.getBottom();
                int bottom = top + height;
                // The Paint keeps its default FILL style, so drawRect makes the line height pixels
                // thick regardless of stroke width; an item whose bottom is 120 gets a rectangle
                // from 120 to 121.
                c.drawRect(left, top, right, bottom, paint);  // 使用 drawRect 实现
            }
        }
    }

}
