/*
 * Shows a live camera stream from a device on the Wi-Fi network and keeps that link going as
 * connectivity changes. onCreate attaches a WFRender to the GLSurfaceView, passes it to the shared
 * WF_AVObj, registers this activity as the stream listener and starts a search. Data comes back
 * through OnStream, OnStreamInfo and OnMsg. These post messages to mHandler, so view switching and
 * reconnects run on the main thread, and each message shows either the GL surface or the
 * WFImageView. A connectivity receiver reconnects when the Wi-Fi DHCP server matches the stored
 * device IP, and disconnects with an alert when the link drops; onDestroy releases everything
 * roughly in reverse order of setup.
 */
package com.melbelio.jinxingda.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melbelio.jinxingda.R;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.utils.DialogUtils;
import com.melbelio.jinxingda.utils.NetUtils;
import com.melbelio.jinxingda.utils.WF_AVObj;
import com.melbelio.jinxingda.view.WFImageView;
import com.melbelio.jinxingda.view.WFRender;
import com.zennora.IDataFromDevice;

/**稚视频预览页面,该页面采用surfaceview播放桢视频*/
public class OsdActivity extends BaseActivity implements View.OnClickListener, IDataFromDevice {

    /** Stream size has arrived. */
    final private int WHAT_UPDATE_STREAM_INFO = 0x04000001;
    /**
     * These are mHandler message codes. OnMsg forwards device command types directly as message
     * codes, so these values share one number space with those types.
     */
    final private int WHAT_GET_AV_IP_MSG = 0x1002;
    final private int WHAT_MJPEG_ARRIVED = 0x04000002;

    /**
     * Shared instance from WF_AVObj.getInstance(), which this activity creates, connects and tears
     * down.
     */
    private WF_AVObj m_objAV;
    
    /**
     * Set by the first OnStream call so that the codec check there runs only once per activity;
     * m_bMJpegVideo keeps the outcome of that check.
     */
    private boolean m_bRecvDeviceData = false;
    private boolean m_bMJpegVideo = false;

    private WifiStateBroadcase mWifiStateBroadcase;

    private boolean mIsRecording = false;
    private GLSurfaceView mWFSurfaceView;
    private WFRender myRender;
    private WFImageView mWFImageView;

    /**
     * Built without a Looper argument while the activity is constructed on the main thread, so
     * handleMessage runs there and the stream callbacks never touch views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Handles the URL built in OnStream. It shows the image view and registers it with
                // the stream object, then drops the current connection before connecting to the
                // new address.
                case WHAT_GET_AV_IP_MSG:
                    mWFImageView.setVisibility(View.VISIBLE);
                    mWFSurfaceView.setVisibility(View.GONE);
                    mWFImageView.regAVObj(m_objAV);

                    m_objAV.API_Disconnect();

                    m_objAV.API_Connect((String) msg.obj);
                    break;

                // A stream size was reported, so the GL surface replaces the image view.
                case WHAT_UPDATE_STREAM_INFO:
                    mWFImageView.setVisibility(View.GONE);
                    mWFSurfaceView.setVisibility(View.VISIBLE);
                    break;

                // Same view switch as the URL case, but the existing connection is kept.
                case WHAT_MJPEG_ARRIVED:
                    mWFImageView.setVisibility(View.VISIBLE);
                    mWFSurfaceView.setVisibility(View.GONE);
                    mWFImageView.regAVObj(m_objAV);
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_g58);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // initView must run first because it creates myRender, which API_Create receives below.
        initView();
        //调用流媒体初始化方法
        m_objAV = WF_AVObj.getInstance();
        WF_AVObj.API_Init(null);
        //将当前OsdActivity接口回调作为视频流来源
        m_objAV.regStreamListener(OsdActivity.this);
        m_objAV.API_Create(myRender);
        //配置媒体流属性
        m_objAV.API_SetProperty("rtsp_transport", "udp");
        //使AVOBJ去局域网查找摄像头并获取其ip地址
        m_objAV.API_Search();
        //构建监听网络状态的广播接收器
        mWifiStateBroadcase = new WifiStateBroadcase();
        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver is called right away with the
        // current state. The isFirstConnect flag in WifiStateBroadcase depends on that first call.
        registerReceiver(mWifiStateBroadcase, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void initView() {

        //返回按钮
        findViewById(R.id.iv_back).setOnClickListener(this);
        //自定义SurfaceView  -- 用于显示媒体流
        mWFSurfaceView = findViewById(R.id.WfSurfaceView);
        mWFSurfaceView.setVisibility(View.VISIBLE);
        //调用SDK中的WFRender方法，将当前surfaceview接口回调作为视频流来源
        myRender = new WFRender(mWFSurfaceView);
        mWFSurfaceView.setRenderer(myRender);
        mWFImageView = findViewById(R.id.WfImageView);
        mWFImageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    @Override
    protected void onDestroy() {
        // Pending messages are removed first, so a queued reconnect or view switch cannot run
        // against the objects released below.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mWifiStateBroadcase);
        if (myRender != null) {
            myRender.destroyShaders();
        }
        // Listeners are detached before the connection is closed and the object destroyed;
        // API_Uninit undoes the API_Init made in onCreate.
        mWFImageView.unregAVObj(m_objAV);
        m_objAV.unregStreamListener(OsdActivity.this);
        m_objAV.API_RecordStop();
        //断开媒体流
        m_objAV.API_Disconnect();
        m_objAV.API_Destroy();
        WF_AVObj.API_Uninit();

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;

        }
    }

    @Override
    public void OnStreamInfo(int nWidth, int nHeigh) {
        mHandler.sendEmptyMessage(WHAT_UPDATE_STREAM_INFO);
    }

    @Override
    public void OnMsg(int nCmdType, byte[] pData, int nDataSize) {
        // Passes the device command type through unchanged as the message code, with the raw
        // payload as obj.
        Message message = new Message();
        message.what = nCmdType;
        message.obj = pData;
        mHandler.sendMessage(message);
    }

    @Override
    public void OnStream(int eAVCodecID, byte[] bytAVData, int nDataSize) {
        // Only the first packet is inspected. Codec id 8 sets m_bMJpegVideo and asks the handler
        // to show the image view, and any other id only clears the flag.
        if (!m_bRecvDeviceData) {
            m_bRecvDeviceData = true;
            if (eAVCodecID == 8) {
                m_bMJpegVideo = true;
                Message msg = mHandler.obtainMessage();
                msg.what = WHAT_MJPEG_ARRIVED;
                mHandler.sendMessage(msg);
            } else {
                m_bMJpegVideo = false;
            }
        }
        //eAVCodecID 为 1 时数据中带有设备的ip地址(4-7字节)和端口(8-9字节)
        if (eAVCodecID == 1) {
            if (null != bytAVData && bytAVData.length >= nDataSize) {
                // The port is little-endian, with byte 8 as the low byte and byte 9 as the high
                // byte: 0x50 and 0x1F give 0x1F50 = 8016. Masking with 0xFF turns Java's signed
                // bytes into 0..255, so a byte of -1 becomes 255.
                int port = ((bytAVData[9] & 0x000000ff) << 8) | (bytAVData[8] & 0x000000ff);
                //拼接媒体流地址
                String streamUrl = String.format("http://%d.%d.%d.%d:%d", bytAVData[4] & 0xFF, bytAVData[5] & 0xFF, bytAVData[6] & 0xFF, bytAVData[7] & 0xFF, port);
                // The URL is handed to the main thread, where the handler disconnects and
                // reconnects to it.
                Message msg = mHandler.obtainMessage();
                msg.what = WHAT_GET_AV_IP_MSG;
                msg.obj = streamUrl;
                mHandler.sendMessage(msg);
            }
        }
    }

    /** 广播接收器 */
    private class WifiStateBroadcase extends BroadcastReceiver {

        /**
         * isFirstConnect suppresses the success alert for the initial sticky delivery.
         * mDisconnectDialog holds the latest disconnect alert so that a later reconnect can
         * dismiss it.
         */
        private boolean isFirstConnect = true;
        private AlertDialog mDisconnectDialog;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //监听wifi状态动作广播
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    //wifi已连接
                    if (NetworkInfo.State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable()) {
                        // Only Wi-Fi is checked. A connected non-Wi-Fi network does nothing here
                        // and also skips the disconnect branch.
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            //getApplicationContext()->返回应用程序的Context(Application 类型)
                            //获取DhcpInfo 对象
                            WifiManager wifiManager = (WifiManager) MyApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                            // The DHCP server address is what gets compared with the device IP.
                            //根据ip地址转换为String
                            String ip = NetUtils.long2ip(dhcpInfo.serverAddress);
                            //若wifi是PDCAM设备，则更新AvObj的连接通道，在OnStream中会返回BYTE* 数据(帧数据)
                            if (ip.equals(MyApplication.mDeviceIP)) {
                                // This reconnect uses connectPathSF, whereas the handler path
                                // connects to the URL built in OnStream.
                                m_objAV.API_Connect(MyApplication.connectPathSF); //配置传输通道
                                if (mDisconnectDialog != null && mDisconnectDialog.isShowing()) {
                                    mDisconnectDialog.dismiss();
                                }
                                // The first matching connection is the state reported at
                                // registration, so the success alert is shown only for later
                                // reconnects.
                                if (isFirstConnect) {
                                    isFirstConnect = false;
                                } else {
                                    DialogUtils.showAlert(OsdActivity.this,
                                            getString(R.string.tips),
                                            getString(R.string.connect_success),
                                            getString(R.string.dialog_ok),
                                            null, null, null);
                                }
                            }
                        }
                    } else {  //断开连接
                        //若处于录制状态则需要停止录制
                        if (mIsRecording) {
                            // Any recording is stopped before the connection is closed.
                            m_objAV.API_RecordStop();
                        }
                        m_objAV.API_Disconnect();
                        // Each disconnect overwrites the stored dialog reference, so a reconnect
                        // dismisses only the newest alert.
                        mDisconnectDialog = DialogUtils.showAlert(OsdActivity.this,
                                getString(R.string.tips),
                                getString(R.string.disconnect),
                                getString(R.string.dialog_ok),
                                null, null, null);
                    }
                }
            }
        }
    }
}
