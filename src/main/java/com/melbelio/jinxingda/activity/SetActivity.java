/*
 * Lets the user choose one of three quality levels and toggle a splice option, then returns both
 * to the caller. The caller's "mDefinition" and "mSplic" extras preselect the boxes. Checking any
 * quality box unchecks the other two in onCheckedChanged, which also keeps definition and mIsSplic
 * in step. The back button returns the values as "definition" and "splic" with result code 1.
 */
package com.melbelio.jinxingda.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melbelio.jinxingda.R;

public class SetActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    @BindView(R.id.set_back)            //设置界面返回按钮
    Button mSetBack;
    @BindView(R.id.smooth_cb)           //流畅cb
    CheckBox mSmoothCb;
    @BindView(R.id.low_cb)              //低清晰cb
    CheckBox mLowCb;
    @BindView(R.id.high_cb)             //高清晰cb
    CheckBox mHighCb;
    @BindView(R.id.splic_cb)            //拼接 cb
    CheckBox mSplicCb;
    /**
     * Defaults to 5, matching the low box. It changes only when a quality box becomes checked, so
     * unchecking the current box keeps the last value.
     */
    private int definition = 5;
    private boolean mIsSplic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        // Binding must come before initview, which uses the bound fields.
        ButterKnife.bind(this);
        initview();
        //由调用方传来的value  //默认定义
        // 流畅过渡：                            1
        //低清晰：                                5
        //高清晰：                                9
        Intent data = getIntent();
        int initialDefinition = data.getIntExtra("mDefinition", 5);
        boolean initialSplic = data.getBooleanExtra("mSplic", false);

        // initview has already attached the listeners, so these setChecked calls run
        // onCheckedChanged and copy the initial values into definition and mIsSplic. Passing false
        // raises no change event, and mIsSplic keeps its false default. A definition other than 1,
        // 5 or 9 checks no box and leaves definition at 5.
        mSplicCb.setChecked(initialSplic);
        if (initialDefinition == 1) {
            mSmoothCb.setChecked(true);

        }
        if (initialDefinition == 5) {
            mLowCb.setChecked(true);
        }
        if (initialDefinition == 9) {
            mHighCb.setChecked(true);
        }
    }


    private void initview() {
        //返回按钮监听
        mSetBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                data.putExtra("definition", definition);
                data.putExtra("splic", mIsSplic);
                // The caller gets result code 1 with both extras; the values are those current
                // when the button is pressed.
                setResult(1, data);
                finish();
            }
        });
        mSmoothCb.setOnCheckedChangeListener(this);
        mLowCb.setOnCheckedChangeListener(this);
        mHighCb.setOnCheckedChangeListener(this);
        mSplicCb.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.smooth_cb:
                if (isChecked) {
                    //修改定义为1
                    definition = 1;
                    // Unchecking the other boxes calls this listener again with isChecked false,
                    // and that call changes nothing.
                    mLowCb.setChecked(false);
                    mHighCb.setChecked(false);
                }
                break;

            case R.id.low_cb:
                if (isChecked) {
                    //修改定义为5
                    definition = 5;
                    mSmoothCb.setChecked(false);
                    mHighCb.setChecked(false);
                }
                break;

            case R.id.high_cb:
                if (isChecked) {
                    //修改定义为9
                    definition = 9;
                    mSmoothCb.setChecked(false);
                    mLowCb.setChecked(false);
                }
                break;

            case R.id.splic_cb:
                // Mirrors the box state directly, so unchecking resets the flag to false.
                if (isChecked) {
                    mIsSplic = true;
                } else {
                    mIsSplic = false;
                }
                break;
        }
    }
}
