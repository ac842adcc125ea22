/*
 * Joystick with a fixed base circle at the view's centre and a knob that is moved either by
 * dragging or by orientation-sensor events. A one-shot pre-draw listener sets the centre and
 * splits the view width between the base and knob radii. Dragging moves the knob by the finger's
 * movement, not to the finger. The knob's centre is clamped to the base radius, and its absolute
 * pixel position is posted to the IPointPost listener. On release it snaps back to the centre.
 * While sensor mode is on, touches are ignored and setSensorListener drives the knob from tilt
 * angles.
 */
package com.melbelio.jinxingda.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.melbelio.jinxingda.R;

/**
 * 复制的 不隐藏的摇杆
 */

public class RockerCopy extends View {

    private final static String TAG = RockerCopy.class.getSimpleName();

    /**
     * 摇杆背景的Bitmap
     */
    public Bitmap mBmpRockerBg;
    /**
     * 摇杆的Btn的Bitmap
     */
    public Bitmap mBmpRockerBtn;
    /**
     * 摇杆背景的半径
     */
    public float mRockerBg_R;
    /**
     * 摇杆背景X轴坐标
     */
    private float mRockerBg_X = 0;
    /**
     * 摇杆背景Y轴坐标
     */
    private float mRockerBg_Y = 0;
    /**
     * 摇杆Btn的半径
     */
    public float mRockerBtn_R;
    /**
     * 摇杆Btn的X轴坐标
     */
    private float mRockerBtn_X = 0;
    /**
     * 摇杆Btn的Y轴坐标
     */
    private float mRockerBtn_Y = 0;
    private PointF mCenterPoint;
    private float lastX = 0;
    private float lastY = 0;
    private float delX = 0;
    private float delY = 0;

    private boolean isSensor;

    public static final int SENSOR_MAX_ROTATE = 70;
    public static final int SENSOR_MIN_ROTATE = 10;
    /**
     * Span between the two limits: 70 - 10 = 60.
     */
    public static final int SENSOR_ROTATE_LEVEL = SENSOR_MAX_ROTATE - SENSOR_MIN_ROTATE;
    IPointPost listener;
    private IPostWidthVaule iPostWidthVaule;
    private boolean isReversal;
    private boolean isStable;
    private boolean isRightView;

    /**
     * Extra pixels added to the half-size before it is scaled by the sine of the tilt angle.
     */
    private int responseSpeed = 200;
    /**
     * Supplied through setAccValues; element 1 is read as radians when the roll is steep.
     */
    private float[] accValues;

    public RockerCopy(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBmpRockerBg = BitmapFactory.decodeResource(context.getResources(), R.mipmap.flywaycontrolrange);
        mBmpRockerBtn = BitmapFactory.decodeResource(context.getResources(), R.mipmap.btn_down);

        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                mCenterPoint = new PointF(getWidth() / 2, getHeight() / 2);
                mRockerBg_X = mCenterPoint.x;
                mRockerBg_Y = mCenterPoint.y;
                mRockerBtn_X = mCenterPoint.x;
                mRockerBtn_Y = mCenterPoint.y;
                // The two diameters add up to the view width. Example: base bitmap 300 px and knob
                // bitmap 100 px give bgShare 0.75, so a 400 px view gets radii 150 and 50. Height
                // plays no part.
                float bgShare = (float) mBmpRockerBg.getWidth() / (mBmpRockerBg.getWidth() + mBmpRockerBtn.getWidth());
                mRockerBg_R = getWidth() * bgShare / 2;
                mRockerBtn_R = getWidth() * (1 - bgShare) / 2;
                // Called only once, so the listener must be set before the first pre-draw pass to
                // receive the size.
                if (iPostWidthVaule != null) {
                    iPostWidthVaule.getViewWidth(getWidth(), mRockerBtn_R);
                }

                return true;
            }
        });


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both destination squares are rebuilt each frame from the current centres, with
        // coordinates cut off to ints.
        canvas.drawBitmap(mBmpRockerBg, null, new Rect((int) (mRockerBg_X - mRockerBg_R), (int) (mRockerBg_Y - mRockerBg_R), (int) (mRockerBg_X + mRockerBg_R), (int) (mRockerBg_Y + mRockerBg_R)), null);
        canvas.drawBitmap(mBmpRockerBtn, null, new Rect((int) (mRockerBtn_X - mRockerBtn_R), (int) (mRockerBtn_Y - mRockerBtn_R), (int) (mRockerBtn_X + mRockerBtn_R), (int) (mRockerBtn_Y + mRockerBtn_R)), null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In sensor mode the touch is not consumed, so the view receives no further events of that
        // gesture.
        if (isSensor) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // Only records the finger; the knob does not jump to where the finger lands.
                lastX = event.getX();
                lastY = event.getY();

                break;

            case MotionEvent.ACTION_UP:

                // Snaps back to the centre set in the pre-draw pass and posts that position.
                mRockerBtn_X = mCenterPoint.x;
                mRockerBtn_Y = mCenterPoint.y;
                if (listener != null) {
                    listener.post(mRockerBtn_X, mRockerBtn_Y);
                }
                invalidate();

                break;
            case MotionEvent.ACTION_MOVE:

                // Relative drag: the knob moves by the finger's travel since the last event.
                delX = event.getX() - lastX;
                delY = event.getY() - lastY;
                mRockerBtn_X += delX;
                mRockerBtn_Y += delY;
                // After clamping, lastX and lastY still move to the finger, so later deltas start
                // from the clamped knob position.
                limitInCircle();

                if (listener != null) {
                    listener.post(mRockerBtn_X, mRockerBtn_Y);
                }

                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                break;

        }
        return true;
    }

    /**
     * 限制摇杆Btn在摇杆背景的内部
     */
    private void limitInCircle() {
        // Example: centre (200,200) with radius 150 and knob at (500,200) gives distance 300,
        // angle 0, so the knob is moved to (350,200). Only the knob's centre is kept on the
        // circle, so its image can reach past the base edge by its own radius.
        if (Math.sqrt(Math.pow((mRockerBg_X - mRockerBtn_X), 2) +
                Math.pow((mRockerBg_Y - mRockerBtn_Y), 2)) >= mRockerBg_R) {
            double tempRad = getRad(mRockerBg_X, mRockerBg_Y, mRockerBtn_X, mRockerBtn_Y);
            getXY(mRockerBg_X, mRockerBg_Y, mRockerBg_R, tempRad);

        }
    }

    public void setStable(boolean isStable) {
        this.isStable = isStable;
    }

    /**
     * 将摇杆恢复至原点
     */
    public void resetPostion() {
        // Same point as mCenterPoint, since both use integer halves of the size.
        mRockerBtn_X = getWidth() / 2;
        mRockerBtn_Y = getHeight() / 2;
        if (listener != null)
            listener.post(mRockerBtn_X, mRockerBtn_Y);
        invalidate();
    }


    /**
     * 设置是否由传感器控制 (此时不响应触摸)
     *
     * @param sensor
     */
    public void setSensor(boolean sensor) {
        this.isSensor = sensor;
    }

    /**
     * 设置是否为右侧摇杆
     *
     * @param isRight
     */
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
     * Only TYPE_ORIENTATION events are handled; values[1] and values[2] are the pitch and roll
     * angles in degrees.
     */
    public void setSensorListener(SensorEvent event) {
        float[] values = event.values;
        int sensorType = event.sensor.getType();
        switch (sensorType) {
            case Sensor.TYPE_ORIENTATION:

                float xAngle = values[1];
                float yAngle = values[2];
                int x = getWidth() / 2;
                int y = getHeight() / 2;
                // When the roll exceeds 35 degrees either way and accelerometer-derived values are
                // available, pitch is taken from accValues[1] instead, converted from radians.
                if (Math.abs(yAngle) > 35 && accValues != null) {
                    xAngle = (float) Math.toDegrees(accValues[1]);
                }

                // Example: width 400 gives x = 200; pitch 30 degrees gives sin 0.5, so x += (200 +
                // 200) * 0.5 and x becomes 400. The compound assignment truncates to int.
                x += (responseSpeed + x) * Math.sin(Math.toRadians(xAngle));
                y += (responseSpeed + y) * Math.sin(Math.toRadians(yAngle));
                // Reversed mode places x directly and mirrors y against the view width; normal
                // mode mirrors x against the width and uses y directly.
                if (isReversal) {
                    mRockerBtn_X = x;
                    mRockerBtn_Y = getWidth() - y;
                } else {
                    mRockerBtn_X = getWidth() - x;
                    mRockerBtn_Y = y;
                }

                // A tilt far enough to push the knob outside the base is pulled back onto the base
                // circle.
                limitInCircle();
                if (listener != null) {
                    listener.post(mRockerBtn_X, mRockerBtn_Y);
                }

                invalidate();
                break;
        }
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

        // acos gives 0 to π; the sign is flipped for points above the centre, since screen y grows
        // downward. Example: straight up gives π/2, then −π/2, and getXY's sin(−π/2) = −1 puts the
        // knob above. The caller only gets here when the distance is at least the radius, so xie
        // is non-zero whenever the radius is positive.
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
         * Receives the knob centre in this view's pixel coordinates.
         */
        void post(float x, float y);
    }

    /**
     * 回调方法获取View宽度
     */
    public interface IPostWidthVaule {
        /**
         * Receives the view width and the knob radius from the first pre-draw pass.
         */
        void getViewWidth(int width, float btnRadius);
    }

    /**
     * 获取内圆运动的坐标
     *
     * @param centerX   摇杆外圆的x坐标
     * @param centerY   摇杆外圆的Y坐标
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
        this.listener = point;
    }

    /**
     * Must be set before the first pre-draw pass, because the width is reported only then.
     */
    public void setOnWidthListener(IPostWidthVaule listener) {
        this.iPostWidthVaule = listener;
    }

    /**
     * The array reference is kept, not copied, so later writes into the same array are seen on the
     * next orientation event.
     */
    public void setAccValues(float[] values) {
        this.accValues = values;
    }


}
