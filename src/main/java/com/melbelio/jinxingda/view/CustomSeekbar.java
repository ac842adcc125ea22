/*
 * A stepped horizontal selector: a line with one spot per label, a thumb bitmap on the selected
 * index, and the labels drawn underneath. initData sets the labels and requests a new layout, and
 * onMeasure then works out the spacing between spots from the width and the label count. A touch
 * is mapped to the nearest index through goDraw, and that index is reported to the UpEventListener
 * only when the finger lifts. setProgress sets the index directly without clamping it.
 */
package com.melbelio.jinxingda.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melbelio.jinxingda.R;
import com.melbelio.jinxingda.utils.DensityUtils;

import java.util.ArrayList;

/**
 * 自定义Seekbar
 */
public class CustomSeekbar extends View {

    private final String TAG = "CustomSeekbar";
    /**
     * Decoded once in the constructor. Half the thumb's height sets both the thumb radius and the
     * height of the line.
     */
    private Bitmap thumb, spot;
    private Paint mPaint, mTextPaint, buttonPaint;//分别为线、文字、按钮的画笔
    private int mTextBaseLine;
    /**
     * The x position that last caused a redraw during a drag. The movement threshold is measured
     * from this point.
     */
    private int lastX = 0;
    /**
     * Index into sectionList of the spot drawn as the thumb.
     */
    private int cur_sections = 0;//标记当前按钮处于哪个等音阶点上
    private int mThumRadius = 0;
    private int mSpotRadius;
    private int mSpaceWidth;
    private int textSize;
    private int textMove = 0;
    /**
     * Width is the measured width less 10, set in onMeasure. Until the view is measured it is
     * zero.
     */
    private int width, height;

    private ArrayList<String> sectionList = new ArrayList<>();
    private UpEventListener mListener;
    private Rect mBounds = new Rect();

    public CustomSeekbar(Context context) {
        this(context, null);
    }

    public CustomSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    //param  str 等音阶分别对应的文字
    public void initData(String[] str) {
        // Replaces the labels instead of adding to them. requestLayout is needed so that onMeasure
        // recomputes mSpaceWidth for the new count. cur_sections is kept, so it may be past the
        // new end.
        sectionList = new ArrayList<>();
        for (int i = 0; i < str.length; i++) {
            this.sectionList.add(str[i]);
        }
        requestLayout();
        invalidate();
    }

    public CustomSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cur_sections = 0;
        thumb = BitmapFactory.decodeResource(getResources(), R.drawable.seekbar_point_pressed);
        mThumRadius = thumb.getHeight() / 2;
        spot = BitmapFactory.decodeResource(getResources(), R.drawable.point_white);
        mSpotRadius = spot.getWidth() / 2;
        //文字上下不覆盖
        textMove = mThumRadius + 22;
        textSize = DensityUtils.sp2px(context, 10.0f);
        mPaint = new Paint(Paint.DITHER_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(3.0f);
        mTextPaint = new Paint(Paint.DITHER_FLAG);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(textSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.getTextBounds("text", 0, 1, mBounds);//测量基线展示最佳位置
        // Puts the label baseline below the thumb. Only the first character, "t", is measured, and
        // 12px of gap is added.
        mTextBaseLine = thumb.getHeight() + mBounds.height() + 12;
        buttonPaint = new Paint(Paint.DITHER_FLAG);
        buttonPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // The height is fixed by the label baseline plus 10px, and the parent's height spec is
        // ignored.
        height = mTextBaseLine + 10;
        setMeasuredDimension(widthSize, height);
        width = widthSize - 10;
        // Even spacing between section centres. For example, with a widthSize of 610, width
        // becomes 600; with a 40px thumb and three labels, (600 - 40) / 2 = 280, so the centres
        // sit at 20, 300 and 580. A single label gets the width less the thumb as its one space.
        mSpaceWidth = (width - thumb.getWidth()) / Math.max(sectionList.size() - 1, 1);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        // The line runs through the thumb's vertical centre, from the first spot centre to the
        // right edge less one radius.
        canvas.drawLine(mThumRadius, mThumRadius, width - mThumRadius, mThumRadius, mPaint);    //画横线
        for (int i = 0; i < sectionList.size(); i++) {
            int x = mThumRadius + mSpaceWidth * i;
            // 画按钮及点的bitmap
            if (i == cur_sections) {
                //画按钮
                canvas.drawBitmap(thumb, null,
                        new Rect(x - mThumRadius, 0, x + mThumRadius, mThumRadius * 2),
                        buttonPaint);

            } else {
                canvas.drawBitmap(spot, null,
                        new Rect(x - mSpotRadius, mThumRadius - mSpotRadius, x + mSpotRadius, mThumRadius + mSpotRadius),
                        buttonPaint);
            }
            // 绘制文字
            String text = sectionList.get(i);
            mTextPaint.getTextBounds(text, 0, text.length(), mBounds);
            // The first and last labels are pinned to the edges so they are not clipped: the first
            // is centred at half its own width, so its left edge is at 0, and the last is centred
            // at width minus half its width. With a single label, the i == 0 branch is used.
            if (i == 0) {
                canvas.drawText(text, mBounds.width() / 2, mTextBaseLine, mTextPaint);
            } else if (i == sectionList.size() - 1) {
                canvas.drawText(text, width - mBounds.width() / 2, mTextBaseLine, mTextPaint);
            } else {
                canvas.drawText(text, x, mTextBaseLine, mTextPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the MOVE and UP events coming after a DOWN.
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = (int) event.getX();
                goDraw(lastX);
                break;

            case MotionEvent.ACTION_MOVE:
                int curX = (int) event.getX();
                // Redraws only after more than 10px of horizontal movement since the last redraw,
                // to avoid a redraw for every small move.
                if (Math.abs(curX - lastX) > 10) {
                    goDraw(curX);
                    lastX = curX;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                int x = (int) event.getX();
                goDraw(x);
                if (mListener != null) {
                    // The position is reported only on ACTION_UP or ACTION_CANCEL, never while
                    // dragging.
                    mListener.upEvent(cur_sections);//回调使用者提供的监听器
                }
                break;
        }
        return true;
    }

    /**
     * 本方法为实现画点算法的核心, 限制画点范围
     */
    public void goDraw(int x) {
        // Rounds to the nearest spot. With a radius of 20 and spacing of 280, x = 170 gives 150 /
        // 280 + 0.5 ≈ 1.04, so index 1, and x = 150 gives ≈ 0.96, so index 0. The clamps below
        // cover touches past either end.
        cur_sections = (int) (((x - mThumRadius) / (mSpaceWidth + 0.0f) + 0.5));
        if (cur_sections < 0) {
            cur_sections = 0;
        }
        if (cur_sections > sectionList.size() - 1) {
            cur_sections = sectionList.size() - 1;
        }
        invalidate();//ui层刷新
    }

    public void setProgress(int progress) {
        // Not clamped. An index outside the labels matches no spot in onDraw, so no thumb is
        // drawn.
        cur_sections = progress;
        invalidate();
    }

    public void setUpEventListener(UpEventListener listener) {
        this.mListener = listener;
    }

    public interface UpEventListener {
        void upEvent(int value);
    }
}
