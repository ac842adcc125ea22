/*
 * Binds the views in SetActivity's layout to its five annotated fields and can clear them again.
 * bind looks up each id in the source, casts the view to the field's type and assigns it, then
 * returns an InnerUnbinder holding the target. Calling unbind nulls the same five fields and
 * releases the target.
 */
package com.melbelio.jinxingda.activity;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melbelio.jinxingda.R;

public class SetActivity$$ViewBinder<T extends SetActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder unbinder = createUnbinder(target);
    View view;
    // findRequiredView raises an error naming the field when the id is absent, so each of these
    // views must exist in the layout.
    view = finder.findRequiredView(source, R.id.set_back, "field 'mSetBack'");
    target.mSetBack = finder.castView(view, R.id.set_back, "field 'mSetBack'");
    view = finder.findRequiredView(source, R.id.smooth_cb, "field 'mSmoothCb'");
    target.mSmoothCb = finder.castView(view, R.id.smooth_cb, "field 'mSmoothCb'");
    view = finder.findRequiredView(source, R.id.low_cb, "field 'mLowCb'");
    target.mLowCb = finder.castView(view, R.id.low_cb, "field 'mLowCb'");
    view = finder.findRequiredView(source, R.id.high_cb, "field 'mHighCb'");
    target.mHighCb = finder.castView(view, R.id.high_cb, "field 'mHighCb'");
    view = finder.findRequiredView(source, R.id.splic_cb, "field 'mSplicCb'");
    target.mSplicCb = finder.castView(view, R.id.splic_cb, "field 'mSplicCb'");
    return unbinder;
  }

  /**
   * A subclass can override this to return its own unbinder that also clears extra fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  protected static class InnerUnbinder<T extends SetActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // Because target is cleared after the first call, a second unbind throws instead of silently
      // doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mSetBack = null;
      target.mSmoothCb = null;
      target.mLowCb = null;
      target.mHighCb = null;
      target.mSplicCb = null;
    }
  }
}
