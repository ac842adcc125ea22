/*
 * Full-screen pager for browsing the photos in the static GridViewHolder.mGridViewHolderList,
 * opened at the index passed in the "position" extra (0 if absent). The adapter decodes a page's
 * image file when the pager creates that page and removes the view when the pager discards it. A
 * label shows the 1-based page number and the list size and updates on every page change. Tapping
 * any image slides the top bar out of view or back in, and topViewoStatus records which state the
 * bar is in.
 */
package com.melbelio.jinxingda.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbelio.jinxingda.R;
import com.melbelio.jinxingda.bean.GridViewHolder;

/**
 * 照片预览管理
 */
public class PhotoPreviewActivity extends BaseActivity implements View.OnClickListener {

    private int mPosition;  //BrowseActivity 网格中点击的子项的位置
    private TextView mTvPhotoTab;  //显示 GridViewHolder.mGridViewHolderList 的size和当前的预览在list中的position,(例:1/2)
    private View mTopLayout;
    /**
     * True while the top bar is visible; the image click listener reads it to decide whether to
     * hide or show.
     */
    private boolean topViewoStatus = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);
        mPosition = getIntent().getIntExtra("position", 0);
        initView();
    }


    private void initView() {
        //返回按钮
        findViewById(R.id.BtnBack).setOnClickListener(this);
        //显示的list size
        mTvPhotoTab = findViewById(R.id.tv_photo_size);
        //布局隐藏的动画对象
        mTopLayout = findViewById(R.id.top_layout);
        //内部图片滑动显示-pagerAdapter
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new SamplePagerAdapter());
        // The page-change listener is added after this call, so the label is set by hand for the
        // opening page; position 2 in a list of 7 shows "3/7".
        viewPager.setCurrentItem(mPosition); //设定点击的位置
        //显示位置和最大size-同ViewPager滑动状态
        mTvPhotoTab.setText((mPosition + 1) + "/" + GridViewHolder.mGridViewHolderList.size());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Converts the 0-based page index to a 1-based label.
                mTvPhotoTab.setText((position + 1) + "/" + GridViewHolder.mGridViewHolderList.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void hideViews() {
        topViewoStatus = false;
        // Moves the bar up by its own measured height, so a 120-pixel bar goes to -120 and leaves
        // the screen completely; the accelerating interpolator makes it speed up as it goes.
        mTopLayout.animate().translationY(-mTopLayout.getHeight()).setInterpolator(new AccelerateInterpolator(2));
    }

    private void showViews() {
        topViewoStatus = true;
        // A translation of 0 puts the bar back at its layout position, easing to a stop.
        mTopLayout.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BtnBack:
                finish();
                break;
        }
    }

    private class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The count is read from the shared list on every call, so it follows whatever that
            // list holds.
            return GridViewHolder.mGridViewHolderList.size();
        }

        @Override
        public View instantiateItem(final ViewGroup container, int position) {
            //动态创建 imageView 并进行显示和监听
            ImageView imageView = new ImageView(getApplicationContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // The whole file is decoded at its original size with default options. decodeFile
            // returns null when the file cannot be decoded, which leaves the page empty.
            Bitmap bitmap = BitmapFactory.decodeFile(GridViewHolder.mGridViewHolderList.get(position).Path);
            imageView.setImageBitmap(bitmap);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (topViewoStatus) {
                        hideViews();
                    } else {
                        showViews();
                    }
                }
            });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page key is the view itself, so it can be cast straight back and removed.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view as its key, so an identity comparison is enough.
            return view == object;
        }
    }
}
