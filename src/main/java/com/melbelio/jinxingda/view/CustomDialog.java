/*
 * Shows one of four dialog layouts, chosen by the DialogType given to the constructor and built in
 * onCreate, which runs when the dialog is first created or shown. The FLYING and SET layouts tie
 * CustomSeekbar controls to the static sSetBean: each bar starts at the bean's stored index and
 * writes the picked index back when the finger lifts. The SET layout also stores the control mode
 * in preferences and mirrors it in a static flag, and tracks indoorMode per instance. Views are
 * looked up only in onCreate, so setClickEvent and the text setters do nothing if they are called
 * before the dialog is created.
 */
package com.melbelio.jinxingda.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melbelio.jinxingda.R;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.bean.SetBean;
import com.melbelio.jinxingda.utils.MyPreferenceManager;

/**
 * 弹窗
 */

public class CustomDialog extends Dialog {
    public static final String CONTROL_MODE = "control_mode_528";
    /**
     * Shared by every CustomDialog for the life of the process, so a value picked in one dialog is
     * the starting position in the next. Seekbar listeners change its fields in place, and
     * clickConfirm receives this same object.
     */
    public static SetBean sSetBean = new SetBean(2, 1, 0, 1);
    public static boolean sDataFresh = false;
    /**
     * Read once, when the class loads, with true as the default when nothing is stored. After that
     * only the SET layout's radio buttons change it, at the same time as they write the
     * preference.
     */
    public static boolean mIsAmericaControl = MyPreferenceManager.getBoolean(CONTROL_MODE, true);
    /**
     * Picks the layout and the views that onCreate binds. Views missing from that layout stay
     * null.
     */
    protected DialogType mDialogType;
    protected TextView hintTv;
    protected TextView hintTvRed;
    protected TextView hintTvTime;
    protected Button doubleLeftBtn;
    protected Button doubleRightBtn;
    public ProgressBar mProgressBar;
    /**
     * Per instance and starts false. Only the SET layout's indoor radio buttons change it, and
     * onCreate checks neither of them.
     */
    public boolean indoorMode = false;

    public CustomDialog(@NonNull Context context, DialogType type) {
        super(context, R.style.CustomDialogStyle);
        this.mDialogType = type;
    }

    /**
     * Height and speed are bound for FLYING and SET. Radius and follow distance are bound only for
     * SET, so they stay null in the other layouts, which is why initSeekbar checks each one.
     */
    private CustomSeekbar mSeekbarHeight;
    private CustomSeekbar mSeekbarSpeed;
    private CustomSeekbar mSeekbarRadius;
    private CustomSeekbar mSeekbarFollowDistance;

    private RadioButton mRbAmerica;
    private RadioButton mRbJapan;

    private RadioButton mRbIndoorOpen;
    private RadioButton mRbIndoorClose;

    /**
     * Labels for each bar. The index of the chosen label, not the text, is what goes into
     * sSetBean, so changing an array's length changes the range of valid stored values.
     */
    private String[] strHeight200 = new String[]{"20m", "50m", "100m"};
    private String[] strHeight50 = new String[]{"15m", "30m", "50m"};
    private String[] strSpeed = new String[]{"30%", "60%", "100%"};
    private String[] strRadius = new String[]{"5m", "10m", "20m"};
    /**
     * Six labels, so the follow distance index runs from 0 to 5, while the other bars run from 0
     * to 2.
     */
    private String[] strFollow = new String[]{"5m", "10m", "15m", "20m", "25m", "30m"};

    public enum DialogType {
        TIP, FLYING, SET, Time
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mDialogType == DialogType.TIP) {
            setContentView(R.layout.dialog_custom_tip);
            hintTv = findViewById(R.id.tv_dialog_tip);
            hintTvRed = findViewById(R.id.tv_dialog_tip_red);
            doubleLeftBtn = findViewById(R.id.btn_common_dialog_double_left);
            doubleRightBtn = findViewById(R.id.btn_common_dialog_double_right);
            mProgressBar = findViewById(R.id.progress_bar);
        } else if (mDialogType == DialogType.Time) {
            setContentView(R.layout.dialog_custom_time);
            hintTv = findViewById(R.id.tv_dialog_tip);
            hintTvTime = findViewById(R.id.tv_dialog_time);
            doubleLeftBtn = findViewById(R.id.btn_cancel_fly);
        } else if (mDialogType == DialogType.FLYING) {
            setContentView(R.layout.dialog_custom_flying);

            mSeekbarHeight = findViewById(R.id.fly_height);
            mSeekbarHeight.initData(MyApplication.JXD528_200m ? strHeight200 : strHeight50);
            // initData runs first so the labels exist before drawing. setProgress does not
            // range-check, so a stored index outside the labels shows no thumb.
            mSeekbarHeight.setProgress(sSetBean.mFlyHeight);
            mSeekbarHeight.setUpEventListener(new CustomSeekbar.UpEventListener() {
                @Override
                public void upEvent(int value) {
                    sSetBean.mFlyHeight = value;
                }
            });
            mSeekbarSpeed = findViewById(R.id.fly_speed);
            mSeekbarSpeed.initData(strSpeed);
            mSeekbarSpeed.setProgress(sSetBean.mFlySpeed);
            mSeekbarSpeed.setUpEventListener(new CustomSeekbar.UpEventListener() {
                @Override
                public void upEvent(int value) {
                    sSetBean.mFlySpeed = value;
                }
            });
            doubleLeftBtn = findViewById(R.id.btn_common_dialog_double_left);
            doubleRightBtn = findViewById(R.id.btn_common_dialog_double_right);
        } else if (mDialogType == DialogType.SET) {

            setContentView(R.layout.dialog_custom_set);

            mSeekbarHeight = findViewById(R.id.fly_height);
            TextView tv_height = findViewById(R.id.tv_fly_height);
            // The heading text and the label set are chosen by the same flag, so they always match
            // each other.
            if (MyApplication.JXD528_200m) {
                tv_height.setText(getContext().getString(R.string.fly_height_200));
                mSeekbarHeight.initData(strHeight200);
            } else {
                mSeekbarHeight.initData(strHeight50);
                tv_height.setText(getContext().getString(R.string.fly_height_50));
            }

            mSeekbarHeight.setProgress(sSetBean.mFlyHeight);
            mSeekbarHeight.setUpEventListener(new CustomSeekbar.UpEventListener() {
                @Override
                public void upEvent(int value) {
                    sSetBean.mFlyHeight = value;
                }
            });

            mSeekbarSpeed = findViewById(R.id.fly_speed);
            mSeekbarSpeed.initData(strSpeed);
            mSeekbarSpeed.setProgress(sSetBean.mFlySpeed);
            mSeekbarSpeed.setUpEventListener(new CustomSeekbar.UpEventListener() {
                @Override
                public void upEvent(int value) {
                    sSetBean.mFlySpeed = value;
                }
            });

            mSeekbarRadius = findViewById(R.id.fly_radius);
            mSeekbarRadius.initData(strRadius);
            mSeekbarRadius.setProgress(sSetBean.mFlyRadius);
            mSeekbarRadius.setUpEventListener(new CustomSeekbar.UpEventListener() {
                @Override
                public void upEvent(int value) {
                    sSetBean.mFlyRadius = value;
                }
            });

            mSeekbarFollowDistance = findViewById(R.id.fly_follow_distance);
            mSeekbarFollowDistance.initData(strFollow);
            mSeekbarFollowDistance.setProgress(sSetBean.mFlyFollowDistance);
            mSeekbarFollowDistance.setUpEventListener(new CustomSeekbar.UpEventListener() {
                @Override
                public void upEvent(int value) {
                    sSetBean.mFlyFollowDistance = value;
                }
            });

            doubleLeftBtn = findViewById(R.id.btn_common_dialog_double_left);
            doubleRightBtn = findViewById(R.id.btn_common_dialog_double_right);

            mRbAmerica = findViewById(R.id.rb_america);
            mRbJapan = findViewById(R.id.rb_japan);
            // Reads the stored preference again instead of the static flag, so the checked button
            // shows the value that was last written.
            Boolean isAmericaControl = MyPreferenceManager.getBoolean(CONTROL_MODE, true);
            if (isAmericaControl) {
                mRbAmerica.setChecked(true);
            } else {
                mRbJapan.setChecked(true);
            }
            // Each handler acts only when its button becomes checked. Unchecking the other button
            // fires that button's handler with false, which does nothing, so the two handlers
            // never call each other in a loop.
            mRbAmerica.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mRbJapan.setChecked(false);
                        MyPreferenceManager.commitBoolean(CONTROL_MODE, true);
                        mIsAmericaControl = true;
                    }
                }
            });
            mRbJapan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mRbAmerica.setChecked(false);
                        MyPreferenceManager.commitBoolean(CONTROL_MODE, false);
                        mIsAmericaControl = false;
                    }
                }
            });
            mRbIndoorOpen = findViewById(R.id.rb_indoor_open);
            mRbIndoorClose = findViewById(R.id.rb_indoor_close);
            // Same pattern as the control-mode pair, but the result stays in indoorMode and is not
            // stored.
            mRbIndoorOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mRbIndoorClose.setChecked(false);
                        indoorMode = true;
                    }
                }
            });
            mRbIndoorClose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mRbIndoorOpen.setChecked(false);
                        indoorMode = false;
                    }
                }
            });
        }
    }

    /**
     * Moves every bound bar back to the values in sSetBean, for example after the bean was changed
     * while this dialog existed. Bars that the layout lacks, or that are not yet created, are
     * skipped.
     */
    public void initSeekbar() {
        if (mSeekbarHeight != null) {
            mSeekbarHeight.setProgress(sSetBean.mFlyHeight);
        }
        if (mSeekbarSpeed != null) {
            mSeekbarSpeed.setProgress(sSetBean.mFlySpeed);
        }
        if (mSeekbarRadius != null) {
            mSeekbarRadius.setProgress(sSetBean.mFlyRadius);
        }
        if (mSeekbarFollowDistance != null) {
            mSeekbarFollowDistance.setProgress(sSetBean.mFlyFollowDistance);
        }
    }

    /**
     * 设置第一行的正常文字提示
     */
    public void setHintText(String str) {
        if (null != hintTv) {
            hintTv.setText(str);
        }
    }

    /**
     * 设置第一行的红色文字提示
     */
    public void setRedHintText(String str) {
        if (null != hintTvRed) {
            // Made visible each time text is set. Only the TIP layout has this view, so the other
            // types ignore the call.
            hintTvRed.setVisibility(View.VISIBLE);
            hintTvRed.setText(str);
        }
    }

    /**
     * 设置时间文字提示
     */
    public void setTimeText(String str) {
        if (null != hintTvTime) {
            hintTvTime.setText(str);
        }
    }

    /**
     * clickConfirm gets the shared static bean itself, so any change the receiver makes carries
     * over into later dialogs.
     */
    public interface DialogClickEvent {
        void clickCancel();

        void clickConfirm(SetBean bean);
    }

    /**
     * 设置左右点击事件
     */
    public void setClickEvent(final DialogClickEvent clickEvent) {
        // Has to run after onCreate, because before that both buttons are null and nothing is
        // wired. clickEvent is only used when a button is clicked, so a null one fails only at
        // that moment.
        if (null != doubleLeftBtn) {
            doubleLeftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickEvent.clickCancel();
                }
            });
        }
        if (null != doubleRightBtn) {
            doubleRightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the bean as the seekbars last left it, which is the value from the
                    // last finger lift, not a live drag position.
                    clickEvent.clickConfirm(sSetBean);
                }
            });
        }
    }

}
