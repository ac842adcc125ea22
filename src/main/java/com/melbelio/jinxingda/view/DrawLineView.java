/*
 * Records a finger stroke as a Path and draws it with a thick stroke with rounded joins and caps.
 * A DOWN event starts the path and tells the listener, MOVE events add line segments once the
 * finger moves more than 5px, and an UP event tells the listener and then clears the path. The
 * PathMeasure is rebound after every change so that getPathMeasure reflects the current stroke.
 */
package com.melbelio.jinxingda.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawLineView extends View {

    private int mWidth;
    private int mHeight;
    private int mLastX;
    private int mLastY;
    private PathMeasure mPathMeasure;
    private Path mPath;
    private Paint mNavigatePaint;

    public DrawLineView(Context context) {
        super(context);
        init();
    }

    public DrawLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPath = new Path();
        mPathMeasure = new PathMeasure();
        // A PathMeasure works from the path it was last given, so it is set again after each
        // change to mPath.
        mPathMeasure.setPath(mPath,false);

        mNavigatePaint = new Paint();
        mNavigatePaint.setColor(Color.parseColor("#4ed3b8"));
        mNavigatePaint.setStyle(Paint.Style.STROKE);
        mNavigatePaint.setStrokeJoin(Paint.Join.ROUND);
        mNavigatePaint.setStrokeCap(Paint.Cap.ROUND);
        mNavigatePaint.setStrokeWidth(16f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(mPath,mNavigatePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action){
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                // Starts a new contour at the touch point, so a new stroke is not joined to
                // earlier points.
                mPath.moveTo(mLastX,mLastY);
                if (mListener!=null){
                    mListener.onClickDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = Math.abs(x - mLastX);
                int dy = Math.abs(y - mLastY);
                // Segments are added only when either axis has moved more than 5px since the last
                // added point, which keeps the path from filling with tiny steps.
                if (dx > 5 || dy > 5) {
                    //绘制路线
                    mPath.lineTo(x,y);
                    mLastX = x;
                    mLastY = y;
                    mPathMeasure.setPath(mPath,false);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // The listener is called before the reset, so onClickUp can still read the
                // finished stroke through getPathMeasure. After it returns, the path and the
                // measure are empty.
                if (mListener!=null){
                    mListener.onClickUp();
                }
                mPath.reset();
                mPathMeasure.setPath(mPath, false);
                invalidate();
                break;
        }
        // Returning true keeps the MOVE and UP events coming after a DOWN.
        return true;
    }

    public PathMeasure getPathMeasure() {
        // Returns the live object. Callers holding on to it will see it emptied on the next
        // ACTION_UP.
        return mPathMeasure;
    }

    public void setClickDownListener(ClickDown listener){
        mListener = listener;
    }
    private ClickDown mListener;
    public interface ClickDown{
        void onClickDown();
        void onClickUp();
    }
}
