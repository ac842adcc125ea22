/*
 * Plays one video full screen: the intent's "url" extra becomes the VideoView's URI and playback
 * starts at once, and the optional "orientation" extra forces landscape.
 */
package com.melbelio.jinxingda.activity;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the video file given as "url", in landscape when "orientation" is true.
 */
public class StreamActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation is requested before the content view is set; a missing extra defaults to
        // false and leaves the orientation as it is.
        if (getIntent().getBooleanExtra("orientation", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        videoView.start();
    }
}
