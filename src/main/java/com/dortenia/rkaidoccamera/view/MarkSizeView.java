/*
 * Draws a translucent layer over the whole view, leaving a hole with a red outline where the
 * marked rectangle is. Touch handling tells a drag from a tap by the system touch slop, and each
 * move of a drag rebuilds the rectangle from the down point. Only taps are reported to the
 * listener, and each down first calls onTouch while a listener is set. reset clears the mark and
 * redraws.
 */
package com.dortenia.rkaidoccamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Full-screen selection view. A drag marks a rectangle in the view's coordinates, a tap inside the
 * marked rectangle confirms it and a tap anywhere else cancels.
 */
public class MarkSizeView extends View {
    private final Paint mUnmarkedPaint = new Paint();
    private final Paint mMarkPaint     = new Paint();
    private final Rect  mMarkedRect    = new Rect();
    private final int   mTouchSlop;
    private boolean mIsMarked;
    private boolean mIsDragging;
    private int     mDownX;
    private int     mDownY;
    private onClickListener mOnClickListener;

    public MarkSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mUnmarkedPaint.setColor(0x80000000);
        mMarkPaint.setColor(Color.RED);
        mMarkPaint.setStyle(Paint.Style.STROKE);
        mMarkPaint.setStrokeWidth(4);
    }

    public void setmOnClickListener(onClickListener listener) {
        mOnClickListener = listener;
    }

    public void setUnmarkedColor(int color) {
        mUnmarkedPaint.setColor(color);
        invalidate();
    }

    public void reset() {
        mIsMarked = false;
        mMarkedRect.setEmpty();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // clipOutRect leaves the marked rectangle out of the dim fill; save and restore drop that
        // clip before the outline is drawn, so the stroke lands on both sides of the edge.
        canvas.save();
        if (mIsMarked) {
            canvas.clipOutRect(mMarkedRect);
        }
        canvas.drawPaint(mUnmarkedPaint);
        canvas.restore();
        if (mIsMarked) {
            canvas.drawRect(mMarkedRect, mMarkPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mIsDragging = false;
                if (mOnClickListener != null) {
                    mOnClickListener.onTouch();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the finger has passed the slop on either axis, the gesture stays a drag for
                // the rest of it, even if it comes back near the start. Example: down at (20, 30)
                // and a move to (300, 190) give the rectangle 20, 30, 300, 190, which is 280 by
                // 160.
                if (mIsDragging || Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop) {
                    mIsDragging = true;
                    mIsMarked = true;
                    mMarkedRect.set(Math.min(mDownX, x), Math.min(mDownY, y), Math.max(mDownX, x), Math.max(mDownY, y));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A finished drag does nothing on release, so the mark is kept for a later tap.
                // Rect.contains counts the left and top edges but not the right and bottom ones,
                // and an empty rectangle contains no point.
                if (!mIsDragging && mOnClickListener != null) {
                    if (mIsMarked && mMarkedRect.contains(x, y)) {
                        mOnClickListener.onConfirm(new Rect(mMarkedRect));
                    } else {
                        mOnClickListener.onCancel();
                    }
                }
                break;
            default:
                break;
        }
        // Consuming every event while enabled, the down included, keeps the move and up events of
        // the same gesture coming to this view.
        return true;
    }

    public interface onClickListener {
        void onConfirm(Rect rect);

        void onConfirm(GraphicPath path);

        void onCancel();

        void onTouch();
    }

    public static class GraphicPath {
    }
}
