package com.melbelio.jinxingda.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows MJPEG frames as images.
 */
public class MjpegView extends ImageView {

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Drops the frame shown.
     */
    public void release() {
        setImageDrawable(null);
    }
}
