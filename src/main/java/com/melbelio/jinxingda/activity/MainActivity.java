/*
 * Launcher screen. onCreate makes this activity the click listener of each of the seven buttons in
 * BUTTONS, and onClick maps the tapped id to the screen it opens. The two G58 buttons open the
 * same G58Activity and differ only in the shared MyApplication.sDeviceType they set first. The two
 * JieLi buttons differ only in the "mJtxh" extra, 9 or 10.
 */
package com.melbelio.jinxingda.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melbelio.jinxingda.R;
import com.melbelio.jinxingda.base.MyApplication;

/**
 * Launcher: one button per drone family, and the files.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Every id here must exist in activity_main: findViewById returns null for a missing one, and
     * the loop in onCreate would then throw.
     */
    private static final int[] BUTTONS = {R.id.btn_528, R.id.btn_526, R.id.btn_525, R.id.btn_jieli,
            R.id.btn_jieli_hd, R.id.btn_camera, R.id.btn_files};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        for (int id : BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_528:
                // Set before startActivity, so the type is already in place when the next screen
                // is created.
                MyApplication.sDeviceType = MyApplication.DeviceType.JXD528;
                startActivity(new Intent(this, G58Activity.class));
                break;
            case R.id.btn_526:
                MyApplication.sDeviceType = MyApplication.DeviceType.JXD526;
                startActivity(new Intent(this, G58Activity.class));
                break;
            case R.id.btn_525:
                startActivity(new Intent(this, G525Activity.class));
                break;
            case R.id.btn_jieli:
                startActivity(new Intent(this, JieLiActivity.class).putExtra("mJtxh", 9));
                break;
            case R.id.btn_jieli_hd:
                startActivity(new Intent(this, JieLiActivity.class).putExtra("mJtxh", 10));
                break;
            case R.id.btn_camera:
                startActivity(new Intent(this, OsdActivity.class));
                break;
            case R.id.btn_files:
                startActivity(new Intent(this, BrowseSelActivity.class));
                break;
        }
    }
}
