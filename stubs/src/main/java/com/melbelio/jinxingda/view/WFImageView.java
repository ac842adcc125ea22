// Stand-in for the WF camera SDK's WFImageView: shows the camera's JPEG frames.
package com.melbelio.jinxingda.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melbelio.jinxingda.utils.WF_AVObj;
import com.zennora.IDataFromDevice;

import java.util.Arrays;

/**
 * Shows MJPEG frames from WF_AVObj's stream listeners: setStream keeps a copy of only the newest
 * unshown frame and posts a decode to the main thread just while none is pending. There the frame
 * is decoded, mirrored left-right when the shared static flag is set, and shown; unregAVObj drops
 * any pending frame.
 */
public class WFImageView extends ImageView {
    private static final int CODEC_MJPEG = 8;
    private static boolean sReverse;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The newest frame not shown yet; older ones are dropped while the UI thread is busy.
     */
    private byte[] mPending;

    private final IDataFromDevice mListener = new IDataFromDevice() {
        @Override
        public void OnStreamInfo(int nWidth, int nHeigh) {
        }

        @Override
        public void OnMsg(int nCmdType, byte[] pData, int nDataSize) {
        }

        @Override
        public void OnStream(int eAVCodecID, byte[] bytAVData, int nDataSize) {
            if (eAVCodecID == CODEC_MJPEG) {
                setStream(bytAVData, nDataSize);
            }
        }
    };

    private final Runnable mShow = new Runnable() {
        @Override
        public void run() {
            byte[] frame;
            synchronized (WFImageView.this) {
                frame = mPending;
                mPending = null;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
            if (bitmap == null) {
                return;
            }
            if (sReverse) {
                Matrix mirror = new Matrix();
                mirror.preScale(-1, 1);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mirror, false);
            }
            setImageBitmap(bitmap);
        }
    };

    public WFImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Mirrors the frames left-right.
     */
    public static void setReverse(boolean reverse) {
        sReverse = reverse;
    }

    public static boolean getReverse() {
        return sReverse;
    }

    /**
     * Shows the MJPEG frames of obj's stream.
     */
    public void regAVObj(WF_AVObj obj) {
        obj.regStreamListener(mListener);
    }

    public void unregAVObj(WF_AVObj obj) {
        obj.unregStreamListener(mListener);
        synchronized (this) {
            mHandler.removeCallbacks(mShow);
            mPending = null;
        }
    }

    /**
     * Shows one JPEG frame; callable from any thread, decoded on the UI thread.
     */
    public void setStream(byte[] data, int size) {
        boolean post;
        synchronized (this) {
            post = mPending == null;
            mPending = Arrays.copyOf(data, size);
        }
        if (post) {
            mHandler.post(mShow);
        }
    }
}
