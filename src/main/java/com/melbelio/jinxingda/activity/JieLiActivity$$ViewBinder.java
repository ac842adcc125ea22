/*
 * Wires the views of JieLiActivity's layout to its fields and clears them again. bind looks up
 * each id in the source through the Finder, casts the view and stores it on the target, then
 * returns an InnerUnbinder that holds the target. Calling unbind on that object nulls the same
 * fields and drops its reference. createUnbinder is where the unbinder is made, so a subclass
 * binder can supply its own.
 */
package com.melbelio.jinxingda.activity;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melbelio.jinxingda.R;
import com.melbelio.jinxingda.view.RockerCopy;
import com.melbelio.jinxingda.view.UnScrollSeekBar;
import com.melbelio.jinxingda.view.VerticalSeekBar;

/**
 * Binds each annotated field of JieLiActivity by view id. findRequiredView fails if the layout
 * lacks an id, and bind throws ClassCastException if the view type does not match the field, so
 * layout ids and field types must stay in step.
 */
public class JieLiActivity$$ViewBinder<T extends JieLiActivity> implements ViewBinder<T> {
  /**
   * Needs the layout already inflated, since every lookup is required. The assignments write the
   * activity's package-private fields directly, so a renamed field must be renamed here too.
   */
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The third argument is only a description used in the error text when the id is absent. The
    // single view variable is reused for every lookup.
    view = finder.findRequiredView(source, R.id.back_btn, "field 'mBackBtn'");
    target.mBackBtn = finder.castView(view, R.id.back_btn, "field 'mBackBtn'");
    view = finder.findRequiredView(source, R.id.paizhao_btn, "field 'mPaizhaoBtn'");
    target.mPaizhaoBtn = finder.castView(view, R.id.paizhao_btn, "field 'mPaizhaoBtn'");
    view = finder.findRequiredView(source, R.id.viode_btn, "field 'mViodeBtn'");
    target.mViodeBtn = finder.castView(view, R.id.viode_btn, "field 'mViodeBtn'");
    view = finder.findRequiredView(source, R.id.wenjian_btn, "field 'mWenjianBtn'");
    target.mWenjianBtn = finder.castView(view, R.id.wenjian_btn, "field 'mWenjianBtn'");
    view = finder.findRequiredView(source, R.id.flykg_cb, "field 'mFlykgCb'");
    target.mFlykgCb = finder.castView(view, R.id.flykg_cb, "field 'mFlykgCb'");
    view = finder.findRequiredView(source, R.id.set_btn, "field 'mSetBtn'");
    target.mSetBtn = finder.castView(view, R.id.set_btn, "field 'mSetBtn'");
    view = finder.findRequiredView(source, R.id.tuoluo_cb, "field 'mTuoluoCb'");
    target.mTuoluoCb = finder.castView(view, R.id.tuoluo_cb, "field 'mTuoluoCb'");
    view = finder.findRequiredView(source, R.id.moshi_cb, "field 'mMoshiCb'");
    target.mMoshiCb = finder.castView(view, R.id.moshi_cb, "field 'mMoshiCb'");
    view = finder.findRequiredView(source, R.id.fanhgun_btn, "field 'mFanhgunBtn'");
    target.mFanhgunBtn = finder.castView(view, R.id.fanhgun_btn, "field 'mFanhgunBtn'");
    view = finder.findRequiredView(source, R.id.fanzhuan_btn, "field 'mFanzhuanBtn'");
    target.mFanzhuanBtn = finder.castView(view, R.id.fanzhuan_btn, "field 'mFanzhuanBtn'");
    view = finder.findRequiredView(source, R.id.sulv_btn, "field 'mSulvBtn'");
    target.mSulvBtn = finder.castView(view, R.id.sulv_btn, "field 'mSulvBtn'");
    view = finder.findRequiredView(source, R.id.recding_time, "field 'mRecdingTime'");
    target.mRecdingTime = finder.castView(view, R.id.recding_time, "field 'mRecdingTime'");
    view = finder.findRequiredView(source, R.id.control_left, "field 'mControlLeft'");
    target.mControlLeft = finder.castView(view, R.id.control_left, "field 'mControlLeft'");
    view = finder.findRequiredView(source, R.id.control_right, "field 'mControlRight'");
    target.mControlRight = finder.castView(view, R.id.control_right, "field 'mControlRight'");
    view = finder.findRequiredView(source, R.id.start_stop_cb, "field 'mStartStopCb'");
    target.mStartStopCb = finder.castView(view, R.id.start_stop_cb, "field 'mStartStopCb'");
    view = finder.findRequiredView(source, R.id.jiting_btn, "field 'mJitingBtn'");
    target.mJitingBtn = finder.castView(view, R.id.jiting_btn, "field 'mJitingBtn'");
    view = finder.findRequiredView(source, R.id.left_sb, "field 'mLeftSb'");
    target.mLeftSb = finder.castView(view, R.id.left_sb, "field 'mLeftSb'");
    view = finder.findRequiredView(source, R.id.bottom_left_seekbar, "field 'mBottomLeftSeekbar'");
    target.mBottomLeftSeekbar = finder.castView(view, R.id.bottom_left_seekbar, "field 'mBottomLeftSeekbar'");
    view = finder.findRequiredView(source, R.id.right_sb, "field 'mRightSb'");
    target.mRightSb = finder.castView(view, R.id.right_sb, "field 'mRightSb'");
    view = finder.findRequiredView(source, R.id.top_sb, "field 'mTopSb'");
    target.mTopSb = finder.castView(view, R.id.top_sb, "field 'mTopSb'");
    view = finder.findRequiredView(source, R.id.right_seekBar, "field 'mRightSeekBar'");
    target.mRightSeekBar = finder.castView(view, R.id.right_seekBar, "field 'mRightSeekBar'");
    view = finder.findRequiredView(source, R.id.botton_sb, "field 'mBottonSb'");
    target.mBottonSb = finder.castView(view, R.id.botton_sb, "field 'mBottonSb'");
    view = finder.findRequiredView(source, R.id.flycontrol_layout, "field 'mFlyControlLayout'");
    target.mFlyControlLayout = finder.castView(view, R.id.flycontrol_layout, "field 'mFlyControlLayout'");
    view = finder.findRequiredView(source, R.id.fl_root, "field 'mFlRoot'");
    target.mFlRoot = finder.castView(view, R.id.fl_root, "field 'mFlRoot'");
    view = finder.findRequiredView(source, R.id.tv_result, "field 'mTvResult'");
    target.mTvResult = finder.castView(view, R.id.tv_result, "field 'mTvResult'");
    return unbinder;
  }

  /**
   * Called first in bind. Overriding it lets a subclass binder return an InnerUnbinder subclass
   * that also clears its own fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends JieLiActivity> implements Unbinder {
    /**
     * Non-null from construction until the first unbind. Null afterwards marks the bindings as
     * cleared.
     */
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second call throws here rather than doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Dropping the reference means a retained unbinder no longer keeps the activity reachable,
      // and it makes any later unbind throw.
      target = null;
    }

    /**
     * Nulls the same 25 fields that bind set, in the same order. A field added to bind needs a
     * matching line here.
     */
    protected void unbind(T target) {
      target.mBackBtn = null;
      target.mPaizhaoBtn = null;
      target.mViodeBtn = null;
      target.mWenjianBtn = null;
      target.mFlykgCb = null;
      target.mSetBtn = null;
      target.mTuoluoCb = null;
      target.mMoshiCb = null;
      target.mFanhgunBtn = null;
      target.mFanzhuanBtn = null;
      target.mSulvBtn = null;
      target.mRecdingTime = null;
      target.mControlLeft = null;
      target.mControlRight = null;
      target.mStartStopCb = null;
      target.mJitingBtn = null;
      target.mLeftSb = null;
      target.mBottomLeftSeekbar = null;
      target.mRightSb = null;
      target.mTopSb = null;
      target.mRightSeekBar = null;
      target.mBottonSb = null;
      target.mFlyControlLayout = null;
      target.mFlRoot = null;
      target.mTvResult = null;
    }
  }
}
