/*
 * Joystick that is visible only while a finger is down. On touch-down the base circle (100 dp
 * radius) and the knob (16 dp radius) appear centred on the finger. Dragging moves the knob by the
 * finger's movement, and its centre is clamped to the base radius. Its position is posted to
 * IPointPost as fractions of the base square, from 0 to 1, with 0.5, 0.5 as the centre. On release
 * or cancel the view hides the stick and posts the centre.
 */
package com.melbelio.jinxingda.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melbelio.jinxingda.R;
import com.melbelio.jinxingda.utils.DensityUtils;

/**
 * 隐藏的摇杆
 */

public class RockerHideView extends View {


    /**
     * 摇杆背景的Bitmap
     */
    public Bitmap mBmpRockerBg;
    /**
     * 摇杆的Btn的Bitmap
     */
    public Bitmap mBmpRockerBtn;
    /**
     * 摇杆Btn的X轴坐标
     */
    private float mRockerBtn_X;
    /**
     * 摇杆Btn的Y轴坐标
     */
    private float mRockerBtn_Y;
    /**
     * x == 0 doubles as the hidden flag, so a touch landing exactly at x = 0 draws nothing.
     */
    private PointF mCenterPoint = new PointF(0, 0);
    /**
     * Top-left of the base square; the knob position is measured from here when posted as
     * fractions.
     */
    private PointF mPointO = new PointF(0, 0);/*左上角坐标*/
    private float lastX = 0;
    private float lastY = 0;
    private float delX = 0;
    private float delY = 0;
    IPointPost listener;
    private boolean isReversal;
    private boolean isStable;
    private boolean isRightView;
    /**
     * One Rect reused for both draws each frame instead of allocating new ones.
     */
    private Rect mRect = new Rect(0, 0, 0, 0);
    private final int mBgR;
    private final int mBtnR;


    public RockerHideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBmpRockerBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.handle_bg);
        mBmpRockerBtn = BitmapFactory.decodeResource(context.getResources(), R.drawable.handle);

        // Radii are converted from dp to pixels once, so they stay fixed for the view's life.
        mBgR = DensityUtils.dp2px(context, 100);
        mBtnR = DensityUtils.dp2px(context, 16);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws only while a touch is active; release sets x back to 0.
        if (mCenterPoint.x != 0) {
            mRect.set((int) (mCenterPoint.x - mBgR), (int) (mCenterPoint.y - mBgR), (int) (mCenterPoint.x + mBgR), (int) (mCenterPoint.y + mBgR));
            canvas.drawBitmap(mBmpRockerBg, null, mRect, null);
            mRect.set((int) (mRockerBtn_X - mBtnR), (int) (mRockerBtn_Y - mBtnR), (int) (mRockerBtn_X + mBtnR), (int) (mRockerBtn_Y + mBtnR));
            canvas.drawBitmap(mBmpRockerBtn, null, mRect, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                lastX = event.getX();
                lastY = event.getY();
                mCenterPoint.x = event.getX();
                mCenterPoint.y = event.getY();
                mPointO.x = mCenterPoint.x - mBgR;/*左上角*/
                mPointO.y = mCenterPoint.y - mBgR;/*左上角*/
                // The knob starts on the base centre, so the first move starts from zero offset.
                mRockerBtn_X = event.getX();
                mRockerBtn_Y = event.getY();

                break;
            // A cancelled gesture is handled like a release, so the stick hides and the centre is
            // posted.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                // Only x is cleared, because the hidden check reads x alone.
                mCenterPoint.x = 0;

                if (listener != null) {
                    listener.post(.5f, .5f);
                }

                break;
            case MotionEvent.ACTION_MOVE:

                delX = event.getX() - lastX;
                delY = event.getY() - lastY;
                mRockerBtn_X += delX;
                mRockerBtn_Y += delY;
                limtInCircle();
                if (listener != null) {
                    // Example: mBgR 200 and centre (500,500) give a corner at (300,300); a knob
                    // clamped at (700,500) posts (400/400, 200/400) = (1.0, 0.5).
                    listener.post((mRockerBtn_X - mPointO.x) / (mBgR * 2), (mRockerBtn_Y - mPointO.y) / (mBgR * 2));
                }
                lastX = event.getX();
                lastY = event.getY();

                break;
        }
        // The view also redraws on release or cancel, so the stick disappears.
        invalidate();
        return true;
    }

    /**
     * 限制摇杆Btn在摇杆背景的内部
     */
    private void limtInCircle() {
        // Clamping keeps the knob centre within mBgR of the touch-down point, so the posted
        // fractions stay between 0 and 1.
        if (Math.sqrt(Math.pow((mCenterPoint.x - mRockerBtn_X), 2) +
                Math.pow((mCenterPoint.y - mRockerBtn_Y), 2)) >= mBgR) {
            double tempRad = getRad(mCenterPoint.x, mCenterPoint.y, mRockerBtn_X, mRockerBtn_Y);
            getXY(mCenterPoint.x, mCenterPoint.y, mBgR, tempRad);
        }
    }

    public void setStable(boolean isStable) {
        this.isStable = isStable;
    }

    /**
     * 将摇杆恢复至原点
     */
    public void resetPostion() {
        // Moves the knob to the view's centre, not the touch centre, but still posts the neutral
        // 0.5, 0.5.
        mRockerBtn_X = getWidth() / 2;
        mRockerBtn_Y = getHeight() / 2;
        if (listener != null)
            listener.post(.5f, .5f);
        invalidate();
    }


    public void setFlag(boolean isRight) {
        this.isRightView = isRight;
    }

    /**
     * 是否反转
     */
    public void setReversal(boolean reversal) {
        this.isReversal = reversal;
    }


    /**
     * 获取摇杆偏移角度 (弧度)
     *
     * @param px1 外圆圆心坐标x
     * @param py1 外圆心坐标y
     * @param px2 内圆圆心坐标x
     * @param py2 内圆圆心坐标y
     * @return
     */
    public double getRad(float px1, float py1, float px2, float py2) {
        //得到两点X的距离
        float x = px2 - px1;
        //得到两点Y的距离
        float y = py1 - py2;
        //算出斜边长度
        float xie = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        //得到这个夹角的余弦值
        float cosAngle = x / xie;
        // acos gives 0 to π; the sign is flipped for points above the centre, giving −π to π in
        // screen coordinates where y grows downward.
        float rad = (float) Math.acos(cosAngle);
        //当触屏的位置Y坐标<摇杆的圆心Y坐标时 (第一,二象限) 此时Y轴的值应该是负值
        if (py2 < py1) {
            rad = -rad;
        }
        //获取到摇杆偏移角度
        return rad;
    }


    /**
     * 回调方法获取摇杆偏移位置
     */
    public interface IPointPost {
        /**
         * Receives fractions of the base square: 0 at its left or top edge, 1 at its right or
         * bottom edge.
         */
        void post(float x, float y);
    }


    /**
     * 获取内圆运动的坐标
     *
     * @param centerX      摇杆外圆的x坐标
     * @param centerY      摇杆外圆的Y坐标
     * @param regionRadius 摇杆活动区域半径
     * @param rad          摇杆偏移角度 (弧度)
     */
    public void getXY(float centerX, float centerY, float regionRadius, double rad) {
        //获取圆周运动的X坐标
        mRockerBtn_X = (float) (regionRadius * Math.cos(rad)) + centerX;
        //获取圆周运动的Y坐标
        mRockerBtn_Y = (float) (regionRadius * Math.sin(rad)) + centerY;
    }

    /**
     * 设置接口回调
     *
     * @param point
     */
    public void setListener(IPointPost point) {
        // Replaces any earlier listener; with none set, positions are not reported.
        this.listener = point;
    }

}
