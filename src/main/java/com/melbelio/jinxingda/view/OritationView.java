/*
 * Draws a compass-style face: a background image stretched over the whole view, with one of eight
 * arrow images drawn on top so that it touches the view's centre. The constructor decodes only the
 * background. A one-shot pre-draw listener then uses the known size to decode and shrink each
 * arrow, and to precompute where each arrow is drawn. It stores each bitmap and its rectangle at
 * the same index of two parallel lists. setOritation picks one pair by index and redraws, so it
 * needs those lists to be filled first.
 */
package com.melbelio.jinxingda.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.melbelio.jinxingda.R;

import java.util.ArrayList;

/**
 * 指南针
 */

public class OritationView extends View {
    /**
     * Shared by every decode in this view; RGB_565 stores each pixel in 2 bytes.
     */
    private BitmapFactory.Options mOptions;
    private Bitmap mOritationBitmap;
    private Bitmap mBg_bitmap;
    /**
     * Ratio of the background bitmap's pixel size to the view's size; arrows are divided by it so
     * they keep the proportion they have to the background in the source images.
     */
    private float mScaleX, mScaleY;
    private int mWidth, mHeight;
    private Point mCenterPoint;
    /**
     * mOritation_rectf is the rectangle for the arrow drawn now; mBg_rectf covers the whole view.
     */
    private RectF mBg_rectf, mOritation_rectf;
    /**
     * The order is clockwise from up in 45 degree steps, and must match the cases of the placement
     * switch below.
     */
    int[] mArrowIds = new int[]{R.drawable.up, R.drawable.right_up, R.drawable.right, R.drawable.right_down, R.drawable.down, R.drawable.left_down, R.drawable.left, R.drawable.left_up};//0,45,...,315
    /**
     * Parallel lists: index i of mRectFs is the placement of the bitmap at index i of mBitmaps.
     */
    ArrayList<RectF> mRectFs = new ArrayList<RectF>();
    ArrayList<Bitmap> mBitmaps = new ArrayList<Bitmap>();


    public OritationView(Context context) {
        super(context);
        init();
    }

    public OritationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mOptions = new BitmapFactory.Options();
        mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        mBg_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_oritation, mOptions);
        getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removing the listener first makes the setup run once; otherwise every
                        // frame would decode eight more arrows and insert them into the lists.
                        getViewTreeObserver().removeOnPreDrawListener(this);
                        mWidth = getWidth();
                        mHeight = getHeight();
                        // Needs a non-zero view size: a width of 0 gives an infinite scale, then a
                        // scaled width of 0, which createScaledBitmap rejects.
                        mScaleX = (float) mBg_bitmap.getWidth() / mWidth;
                        mScaleY = (float) mBg_bitmap.getHeight() / mHeight;

                        mCenterPoint = new Point(mWidth / 2, mHeight / 2);
                        mBg_rectf = new RectF(0, 0, mWidth, mHeight);
                        for (int i = 0; i < 8; i++) {
                            mOritationBitmap = BitmapFactory.decodeResource(getResources(), mArrowIds[i], mOptions);
                            // Example: background 600 px wide in a 300 px view gives scale 2, so a
                            // 100 px arrow becomes 50 px; fractions are cut off by the int cast.
                            mOritationBitmap = Bitmap.createScaledBitmap(mOritationBitmap, (int) (mOritationBitmap.getWidth() / mScaleX), (int) (mOritationBitmap.getHeight() / mScaleY), true);
                            // Each case puts the arrow's inner edge or corner on the centre so it
                            // points outward. Example with centre (150,150) and a 40x60 arrow:
                            // case 0 gives (130,90,170,150), and case 3 puts its top-left corner
                            // at the centre.
                            switch (i) {
                                case 0:
                                    mOritation_rectf = new RectF(mCenterPoint.x - mOritationBitmap.getWidth() / 2, mCenterPoint.y - mOritationBitmap.getHeight(), mCenterPoint.x + mOritationBitmap.getWidth() / 2, mCenterPoint.y);
                                    break;
                                case 1:
                                    mOritation_rectf = new RectF(mCenterPoint.x, mCenterPoint.y - mOritationBitmap.getHeight(), mCenterPoint.x + mOritationBitmap.getWidth(), mCenterPoint.y);
                                    break;
                                case 2:
                                    mOritation_rectf = new RectF(mCenterPoint.x, mCenterPoint.y - mOritationBitmap.getHeight() / 2, mCenterPoint.x + mOritationBitmap.getWidth(), mCenterPoint.y + mOritationBitmap.getHeight() / 2);
                                    break;
                                case 3:
                                    mOritation_rectf = new RectF(mCenterPoint.x, mCenterPoint.y, mCenterPoint.x + mOritationBitmap.getWidth(), mCenterPoint.y + mOritationBitmap.getHeight());
                                    break;
                                case 4:
                                    mOritation_rectf = new RectF(mCenterPoint.x - mOritationBitmap.getWidth() / 2, mCenterPoint.y, mCenterPoint.x + mOritationBitmap.getWidth() / 2, mCenterPoint.y + mOritationBitmap.getHeight());
                                    break;
                                case 5:
                                    mOritation_rectf = new RectF(mCenterPoint.x - mOritationBitmap.getWidth(), mCenterPoint.y, mCenterPoint.x, mCenterPoint.y + mOritationBitmap.getHeight());
                                    break;
                                case 6:
                                    mOritation_rectf = new RectF(mCenterPoint.x - mOritationBitmap.getWidth(), mCenterPoint.y - mOritationBitmap.getHeight() / 2, mCenterPoint.x, mCenterPoint.y + mOritationBitmap.getHeight() / 2);
                                    break;
                                case 7:
                                    mOritation_rectf = new RectF(mCenterPoint.x - mOritationBitmap.getWidth(), mCenterPoint.y - mOritationBitmap.getHeight(), mCenterPoint.x, mCenterPoint.y);
                                    break;
                            }
                            // Index i always equals the current list size here, so add(i, …)
                            // appends.
                            mBitmaps.add(i, mOritationBitmap);
                            mRectFs.add(i, mOritation_rectf);
                        }
                        // The loop leaves the last arrow (index 7) selected; this switches to
                        // index 0 before the first frame is drawn.
                        setOritation(0);
                        return true;
                    }
                });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A null source rectangle draws the whole bitmap, stretched to the view's size whatever
        // its aspect ratio.
        canvas.drawBitmap(mBg_bitmap, null, mBg_rectf, null);
        // The arrow stays null until the pre-draw listener has run.
        if (mOritationBitmap != null) {
            canvas.drawBitmap(mOritationBitmap, null, mOritation_rectf, null);
        }
    }

    /**
     * 设置方向位置 0,1,2...7
     *
     * @param position
     */
    public void setOritation(int position) {
        // Valid positions are 0 to 7; before the first pre-draw pass the lists are empty, so any
        // index throws IndexOutOfBoundsException.
        mOritationBitmap = mBitmaps.get(position);
        mOritation_rectf = mRectFs.get(position);
        invalidate();
    }
}
