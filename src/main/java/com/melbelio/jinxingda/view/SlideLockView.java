/*
 * Draws a rounded grey track and a red round thumb whose diameter equals the view's height, and
 * moves the thumb by the finger's horizontal travel since touch-down. onTouchEvent updates mThumbX
 * and mDragging and invalidates after every event, so onDraw shows the new position. Only a
 * release whose travel reaches the track's end calls the listener.
 */
package com.melbelio.jinxingda.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slide-to-unlock bar: the thumb dragged from the left end to the right end opens the lock.
 * Released anywhere else, it springs back.
 */
public class SlideLockView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mThumbX;
    private float mDownX;
    private boolean mDragging;
    private OnLockListener mLockListener;

    public SlideLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnLockListener {
        void onOpenLockSuccess();
    }

    public void setLockListener(OnLockListener listener) {
        mLockListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        mPaint.setColor(Color.DKGRAY);
        canvas.drawRoundRect(0, 0, getWidth(), h, h / 2, h / 2, mPaint);
        mPaint.setColor(Color.RED);
        canvas.drawCircle(mThumbX + h / 2, h / 2, h / 2, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Farthest thumb offset, since the thumb is as wide as the view is tall: width 500 and
        // height 100 give 400.
        float end = getWidth() - getHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag only starts when the finger lands at or left of the thumb's right edge.
                mDragging = event.getX() <= mThumbX + getHeight();
                mDownX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    mThumbX = Math.max(0, Math.min(end, event.getX() - mDownX));
                }
                break;
            case MotionEvent.ACTION_UP:
                // Success is judged by the finger's travel, not by the clamped thumb: with end
                // 400, down at 30 and up at 440 gives 410 ≥ 400, which opens the lock.
                if (mDragging && event.getX() - mDownX >= end && mLockListener != null) {
                    mLockListener.onOpenLockSuccess();
                }
                mDragging = false;
                // Every release puts the thumb back at the start, whether it opened the lock or
                // not.
                mThumbX = 0;
                break;
        }
        invalidate();
        return true;
    }
}
