// Stand-in for the WF camera SDK's WFImageView: shows the camera's JPEG frames.
package com.melbelio.jinxingda.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melbelio.jinxingda.utils.WF_AVObj;

public class WFImageView extends ImageView {
    private static boolean sReverse;

    public WFImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setReverse(boolean reverse) {
        sReverse = reverse;
    }

    public static boolean getReverse() {
        return sReverse;
    }

    public void regAVObj(WF_AVObj obj) {
    }

    public void unregAVObj(WF_AVObj obj) {
    }

    /**
     * Decodes one JPEG frame and shows it on the UI thread (callers give frames from their own thread).
     */
    public void setStream(byte[] data, int size) {
        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, size);
        if (bitmap != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    setImageBitmap(bitmap);
                }
            });
        }
    }
}
