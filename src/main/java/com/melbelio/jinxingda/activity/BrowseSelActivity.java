/*
 * Offers a choice between browsing photos and browsing videos, opening BrowseActivity with the
 * "Mode" extra set to "Photo" or "Video". BrowseActivity checks only for "Video", so any other
 * value means photos.
 */
package com.melbelio.jinxingda.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melbelio.jinxingda.R;

public class BrowseSelActivity extends BaseActivity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_sel);
        FindViews();

    }

    void FindViews() {

        findViewById(R.id.BtnBack).setOnClickListener(this);
        findViewById(R.id.BtnBrowsePhoto).setOnClickListener(this);
        findViewById(R.id.BtnBrowseVideo).setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BtnBack:
                // Back simply closes this screen and returns to whatever started it.
                finish();
                break;

            // Each case builds its own intent inside a braced block, so both cases can declare a
            // local named intent.
            case R.id.BtnBrowsePhoto: {
                Intent intent = new Intent(BrowseSelActivity.this, BrowseActivity.class);
                intent.putExtra("Mode", "Photo");
                startActivity(intent);
            }
            break;

            case R.id.BtnBrowseVideo: {
                Intent intent = new Intent(BrowseSelActivity.this, BrowseActivity.class);
                intent.putExtra("Mode", "Video");
                startActivity(intent);
            }
            break;
        }
    }


}
