/*
 * Runs the control screen for a flying device: live video from WF_AVObj, a map drawn with AMap or
 * Google Maps, and stick, button and telemetry handling. Stick positions and one-second pulse
 * flags are packed into a 22-byte packet that a Timer sends every 20 ms through UdpMessageTool525.
 * One-off commands go into mDataQueue instead, and WriterThread sends them. Frames, stream events
 * and command results all reach mHandler as Messages. There, 0xD0, 0xD1, 0xD4 and 0xD2 frames each
 * queue the next calibration command, and 0xD3 frames refresh the readouts and markers. The first
 * 0xD3 frame, or the first 0xD2 frame that carries coordinates, starts the control Timer.
 */
package com.melbelio.jinxingda.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.melbelio.jinxingda.R;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.bean.SetBean;
import com.melbelio.jinxingda.location.GPSLocationListener;
import com.melbelio.jinxingda.location.GPSLocationManager;
import com.melbelio.jinxingda.net.TcpMessageTool;
import com.melbelio.jinxingda.net.UdpMessageTool525;
import com.melbelio.jinxingda.utils.BinaryUtils;
import com.melbelio.jinxingda.utils.Common;
import com.melbelio.jinxingda.utils.Const;
import com.melbelio.jinxingda.utils.Constants;
import com.melbelio.jinxingda.utils.DensityUtils;
import com.melbelio.jinxingda.utils.DialogUtils;
import com.melbelio.jinxingda.utils.GPSUtils;
import com.melbelio.jinxingda.utils.MyPreferenceManager;
import com.melbelio.jinxingda.utils.NetUtils;
import com.melbelio.jinxingda.utils.Utility;
import com.melbelio.jinxingda.utils.WF_AVObj;
import com.melbelio.jinxingda.view.CustomDialog;
import com.melbelio.jinxingda.view.RockerHideView;
import com.melbelio.jinxingda.view.SlideLockView;
import com.melbelio.jinxingda.view.WFImageView;
import com.melbelio.jinxingda.view.WFRender;
import com.zennora.IDataFromDevice;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import pl.droidsonroids.gif.GifImageView;

/**
 * 自动驾驶525主界面
 * */

@SuppressLint("HandlerLeak")
public class G525Activity extends BaseActivity implements View.OnClickListener,
        IDataFromDevice, CompoundButton.OnCheckedChangeListener ,OnMapReadyCallback {

    /**
     * Stays null until onMapReady runs, which only happens after the first location fix is judged
     * to be outside AMap coverage; every Google drawing path checks it for null before using it.
     */
    private GoogleMap aMapGoogle;
    /**
     * 判断无人机状态
     * */
    public enum State {
        /**
         * mState starts as UNFLYABLE and is switched between UNFLYABLE and FLYABLE by byte 3 of
         * each 0xD3 status frame; the take-off button refuses to open its dialogs while it is
         * UNFLYABLE.
         */
        UNFLYABLE, FLYABLE, FLYING
    }

    private AlertDialog mDialog;
    private TextureMapView mMapViewGD;
    private FrameLayout mFrameLayoutMapView;
    private GLSurfaceView mWFSurfaceView;
    /**
     * True while the video surface fills the screen and the map is the small inset; the switch
     * button reads it to choose between goToMapMode and goToVideoMode.
     */
    private boolean videoMode = true;
    private TextView mTopCenter;
    private Paint mPaint;
    private TextView mTest;
    private View mSwitchMapVideoView;
    private AlphaAnimation mAlphaAnimation;
    private ImageView mIv_speed;
    private ImageView mIv_battery;
    private TextView mTv_battery;
    private TextView mTv_fly_time;
    private TextView mTv_ver_distance;
    private TextView mTv_hor_distance;
    private WFImageView mWFImageView;
    private WF_AVObj m_objAV;
    /**
     * These codes share mHandler's switch with device command codes, 0x23233 and
     * Constants.NET_RECEIVE_MESSAGE_SUCCESS, so a new code must not collide with any other case in
     * that switch.
     */
    private final int WHAT_UPDATE_STREAM_INFO = 0x04000001;
    private final int WHAT_GET_AV_IP_MSG = 0x00001002;
    private final int WHAT_MJPEG_ARRIVED = 0x04000002;
    private boolean m_bRecvDeviceData = false;
    private boolean m_bMJpegVideo = false;
    private WFRender myRender;

    private boolean mFirstData = true;
    /**
     * Starts true, so frames and fixes that arrive before the first location fix is checked are
     * drawn on the AMap view; MyListener can set it to false once and never sets it back.
     */
    private boolean mIsGDMap = true;
    private View mLow_pressure;
    private TextView mTv_rec_time;
    /**
     * Created on the first local recording and then reused; stopRecord cancels it and resets its
     * counter to zero.
     */
    private SecondTimer mSecondTimer;
    private ImageView mBtnUp;
    private int mCount;
    private CheckBox mCbRocker;
    private View mLlRocker;
    private RadioButton mRbAmerica;
    private RadioButton mRbJapan;
    /**
     * Starts false but is set during initView, because checking a radio button there fires
     * onCheckedChanged; sendCommand reads it on the Timer thread every 20 ms to choose the
     * stick-to-channel mapping.
     */
    private boolean mIsAmericaControl;
    public static final String ROCKER_MODE = "rocker";
    private static final String MARKER_TITLE_LOCATION = "you";
    private static final String MARKER_TITLE_LIKE = "focus";
    private static final String MARKER_TITLE_FLY = "airplane";
    private String mPath;
    private GifImageView mGifImageView;
    private Timer mTimer;
    private TextView mTv_moon_count;
    private Bitmap mBitmap;
    private Bitmap mBitmapAir; // 飞机图标
    private GPSLocationManager gpsLocationManager;
    private double mLongitude;
    private MyListener mGpsLocationListener;
    private int mGPSCount;
    private double mLatitude;
    private double mNodeLatitude;
    private double mNodeLongitude;
    private ImageView mIv_rec;
    private TextView mTv_save_pic;
    private ImageView mIv_sd;
    /**
     * Set true by a successful 0x51 result and false by a failed one; while it is true the record
     * and photo buttons send device commands instead of recording or snapshotting locally.
     */
    private boolean mHaveSDCard;
    /**
     * Horizontal distance from the previous 0xD3 frame, compared with the current one to detect
     * crossings of 100 and 90.
     */
    private short mLastHorDistance;
    /**
     * Starts true, turns false when the distance rises through 100 and true again once it falls
     * below 90; handlerResult reads it when it builds the 0x39 payload.
     */
    private boolean isUpVideo = true;
    private View mTopView;
    private AMap aMapGD;

    /**
     * Created on the first coordinate-bearing 0xD2 frame and only re-centred after that, so the
     * map holds at most one such circle; mCircleGoogle below follows the same rule.
     */
    private Circle mCircleGD;

    private com.google.android.gms.maps.model.Circle mCircleGoogle;
    private CustomDialog mTipDialog;
    private CustomDialog mTimeDialog;
    private boolean mIsRecording = false;
    private int stopREcordTime;
    private final int MSG_HIDE_SAVE_PIC = 0x04000004;
    private final int MSG_COUNT_DOWN = 0x04000005;
    /**
     * Holds the last percentage taken from status byte 4; it is a float, so a value of 80 is shown
     * as "80.0%".
     */
    private float mBattary = 0f;
    /**
     * Holds the battery value that last changed the icon; it starts at 0, so a first reading of 0
     * or 1 leaves the icon as it is.
     */
    private float mLastBattaryVoltage;// 低压状态时，记录上次电压，防止闪动
    private final int MSG_COUNT_FLY_TIME = 0x04000006; // 飞行时间
    private WriterThread mWriterThread;
    /**
     * Unbounded queue, so offer always succeeds; the UI thread fills it and WriterThread drains
     * it. It is never cleared, so commands queued while the thread is stopped are sent after the
     * next onStart.
     */
    private LinkedBlockingQueue<byte[]> mDataQueue = new LinkedBlockingQueue<byte[]>();
    private CustomDialog mSetDialog;
    private PopupWindow mSetPopupWindow;
    private WifiManager mWifiManager;
    private WifiStateBroadcase mWifiStateBroadcase;
    /**
     * Formats the flight clock: seconds × 1000 formatted in GMT gives elapsed time with no zone
     * offset, e.g. 75 s shows "01:15". Because mm is the minute within the hour, 3600 s shows
     * "00:00" again.
     */
    private SimpleDateFormat mSimpleDateFormat;

    /**
     * 计算向量长度
     *
     * @param dx
     *            x的坐标点或者坐标点之差
     * @param dy
     *            y的坐标点或者坐标点之差
     * @return 向量长度
     */
    public static int vectorLength(short dx, short dy) {
        // Squares and sums in int arithmetic, then Math.sqrt and the cast truncate; (3, 4) gives 5
        // and (1, 1) gives 1.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * 高低字节合成short
     *
     * @param h
     * @param l
     * @return 合成后的short值
     */
    private short bytes2short(byte h, byte l) {
        // Masking with 0xff stops sign extension before the shift: h = 0x01, l = 0xF4 gives 0x01F4
        // = 500, while h = l = 0xFF gives -1 after the cast. Callers pass the higher-index byte as
        // h, so frame fields are read low byte first.
        return (short) (((h & 0xff) << 8) | (l & 0xff));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_g525);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, // 保持屏幕亮
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Base prefix for local recordings and snapshots; each file name is this prefix with
        // Common.GetTimeStr() appended.
        mPath = MyPreferenceManager.getString("path",
                MyApplication.mPath);
        mWifiManager = (WifiManager) MyApplication.getInstance()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mSimpleDateFormat = new SimpleDateFormat("mm:ss");
        mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        // initView must run before API_Create, because it creates myRender, which API_Create
        // receives.
        initView();
        initAnimation();
        m_objAV = WF_AVObj.getInstance();
        // The AV object gets mHandler, and this activity is registered as its IDataFromDevice
        // listener, so OnStream, OnStreamInfo and OnMsg all post their work to that handler.
        WF_AVObj.API_Init(mHandler);
        m_objAV.regStreamListener(this);
        m_objAV.API_Create(myRender);
        m_objAV.API_SetProperty("rtsp_transport", "udp");
        m_objAV.API_Search();
        mWifiStateBroadcase = new WifiStateBroadcase();
        IntentFilter intentFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mWifiStateBroadcase, intentFilter);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Command 0x50 is issued once, one second after creation; removeCallbacksAndMessages in
        // onDestroy drops it if the activity is destroyed first.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                m_objAV.excute(0x50, null);
            }
        }, 1000);
        mMapViewGD = (TextureMapView) findViewById(R.id.map_view);
        mFrameLayoutMapView = (FrameLayout) findViewById(R.id.fl_map_view);
        // 必须要写
        mMapViewGD.onCreate(savedInstanceState);
        // initGDMap reads the map only after the map view has been given onCreate; onResume,
        // onPause, onSaveInstanceState and onDestroy forward to the view in the same way.
        initGDMap();
        // The GPS status listener stays attached until onDestroy, while location updates run only
        // between onResume and onPause, so map fixes arrive only while the screen is in front.
        gpsLocationManager = GPSLocationManager.getInstances(this);
        gpsLocationManager.addGpsStatusListener(statusListener);
        mGpsLocationListener = new MyListener();
    }

    /**
     * 初始化高德地图
     * */
    private void initGDMap() {
        // Hides the zoom buttons, shows the scale and moves the logo. mBitmap is decoded as a
        // mutable ARGB_8888 copy and used for the 0xD2 position marker on both maps, and
        // mBitmapAir is used for the device marker.
        aMapGD = mMapViewGD.getMap();
        UiSettings uiSettings = aMapGD.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_RIGHT);
        mBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.current_location).copy(Bitmap.Config.ARGB_8888, true);
        mBitmapAir = BitmapFactory.decodeResource(getResources(),
                R.drawable.air_icon);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapViewGD.onResume();
        gpsLocationManager.start(mGpsLocationListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapViewGD.onPause();
        gpsLocationManager.stop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 必须要写
        mMapViewGD.onSaveInstanceState(outState);

    }

    private void initAnimation() {
        // 绘字符画
        mAlphaAnimation = new AlphaAnimation(0.3f, 0.8f);
        // Pulses the alpha between 0.3 and 0.8 every 500 ms, reversing forever; the low-voltage
        // indicator runs it until a 0xD3 frame clears the flag.
        mAlphaAnimation.setDuration(500);
        mAlphaAnimation.setRepeatMode(Animation.REVERSE);
        mAlphaAnimation.setRepeatCount(Animation.INFINITE);
        mPaint = new Paint();
        mPaint.setTextSize(32);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    private void initView() {
        findViewById(R.id.btn_adjust_direction).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_come_back).setOnClickListener(this);
        findViewById(R.id.btn_around_mode).setOnClickListener(this);
        findViewById(R.id.iv_update).setOnClickListener(this);
        findViewById(R.id.iv_set).setOnClickListener(this);
        findViewById(R.id.fl_sensor).setVisibility(View.GONE);
        mBtnUp = (ImageView) findViewById(R.id.btn_up);
        mBtnUp.setOnClickListener(this);
        mSwitchMapVideoView = findViewById(R.id.switch_map_video);
        mSwitchMapVideoView.setOnClickListener(this);
        findViewById(R.id.btn_file).setOnClickListener(this);
        mIv_speed = (ImageView) findViewById(R.id.iv_speed);
        mTopCenter = (TextView) findViewById(R.id.iv_top_center);
        mTopCenter.setBackgroundColor(Color.GRAY);
        mTopCenter.setOnClickListener(this);
        mTest = (TextView) findViewById(R.id.test);
        mGifImageView = (GifImageView) findViewById(R.id.gif_view);
        mTv_save_pic = (TextView) findViewById(R.id.tv_save_pic);
        mTv_rec_time = (TextView) findViewById(R.id.tv_rec_time);
        mTv_moon_count = (TextView) findViewById(R.id.tv_moon_count);
        mTv_fly_time = (TextView) findViewById(R.id.tv_fly_time);
        mTv_battery = (TextView) findViewById(R.id.tv_battery);
        mIv_battery = (ImageView) findViewById(R.id.iv_battery);
        mTv_ver_distance = (TextView) findViewById(R.id.tv_ver_distance);
        mTv_hor_distance = (TextView) findViewById(R.id.tv_hor_distance);
        mWFSurfaceView = (GLSurfaceView) findViewById(R.id.WfSurfaceView);
        // The GL surface is shown first; the MJPEG image view replaces it when an MJPEG stream or
        // a stream URL arrives.
        mWFSurfaceView.setVisibility(View.VISIBLE);
        myRender = new WFRender(mWFSurfaceView);
        mWFSurfaceView.setRenderer(myRender);
        mWFImageView = (WFImageView) findViewById(R.id.WfImageView);
        mWFImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mLow_pressure = findViewById(R.id.iv_low_pressure);
        mIv_rec = (ImageView) findViewById(R.id.iv_rec);
        findViewById(R.id.ll_rec).setOnClickListener(this);
        findViewById(R.id.iv_pic).setOnClickListener(this);
        mIv_sd = (ImageView) findViewById(R.id.iv_no_sdcard);
        mTopView = findViewById(R.id.top_view);
        mCbRocker = (CheckBox) findViewById(R.id.cb_rocker);
        mLlRocker = findViewById(R.id.ll_rocker);
        mCbRocker.setOnCheckedChangeListener(this);
        // 强制返航
        SlideLockView slideLockView = (SlideLockView) findViewById(R.id.slideLockView);
        // Confirming the slide dialog sets mDataForce to 1 for one second; sendCommand copies it
        // into byte 14, so about fifty packets at 20 ms carry it. The dialog is created lazily and
        // reused by this listener.
        slideLockView.setLockListener(new SlideLockView.OnLockListener() {

            private CustomDialog mCustomTipDialog;

            @Override
            public void onOpenLockSuccess() {
                if (mCustomTipDialog == null) {
                    mCustomTipDialog = new CustomDialog(G525Activity.this,
                            CustomDialog.DialogType.TIP);
                    mCustomTipDialog.setCancelable(false);
                }
                mCustomTipDialog.show();
                mCustomTipDialog.setHintText(getString(R.string.force_stop));
                mCustomTipDialog
                        .setClickEvent(new CustomDialog.DialogClickEvent() {

                            @Override
                            public void clickConfirm(SetBean setBean) {
                                mCustomTipDialog.dismiss();
                                mDataForce = 1;
                                mHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        mDataForce = 0;
                                    }
                                }, 1000);
                            }

                            @Override
                            public void clickCancel() {
                                mCustomTipDialog.dismiss();
                            }
                        });
            }
        });

        // 摇杆
        RockerHideView rockerLeft = (RockerHideView) findViewById(R.id.rocker_left);
        // Each rocker writes its latest scale pair into fields that the Timer thread reads, so
        // each packet carries whatever positions were posted most recently.
        rockerLeft.setListener(new RockerHideView.IPointPost() {
            @Override
            public void post(float scaleX, float scaleY) {
                mLeftScaleX = scaleX;
                mLeftScaleY = scaleY;
            }
        });
        RockerHideView rockerRight = (RockerHideView) findViewById(R.id.rocker_right);
        rockerRight.setListener(new RockerHideView.IPointPost() {
            @Override
            public void post(float scaleX, float scaleY) {
                mRightScaleX = scaleX;
                mRightScaleY = scaleY;
            }
        });
        // 设置弹框
        View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_control_mode, null);
        mRbAmerica = (RadioButton) view.findViewById(R.id.rb_america);
        mRbAmerica.setOnCheckedChangeListener(this);
        mRbJapan = (RadioButton) view.findViewById(R.id.rb_japan);
        mRbJapan.setOnCheckedChangeListener(this);
        // 默认为美控
        Boolean isAmericaControl = MyPreferenceManager.getBoolean(
                ROCKER_MODE, true);
        // The listeners were attached just above, so this setChecked fires onCheckedChanged, which
        // sets mIsAmericaControl and writes the preference back; reversing the order would leave
        // the mode at its default false.
        if (isAmericaControl) {
            mRbAmerica.setChecked(true);
        } else {
            mRbJapan.setChecked(true);
        }
        // PopupWindow
        mSetPopupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        mSetPopupWindow.setFocusable(true);
        mSetPopupWindow.setOutsideTouchable(true);
        mSetPopupWindow.setBackgroundDrawable(new ColorDrawable());
        mSetPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 发送数据线程
        UdpMessageTool525.getInstance().creatSocket(mHandler);
        mIsPaused = false;
        mWriterThread = new WriterThread();
        mWriterThread.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With mIsPaused set, handlerResult ignores results that arrive after the stop.
        mIsPaused = true;
        mTv_save_pic.setVisibility(View.GONE);
        // stopThread interrupts the blocking take so that the writer loop can exit.
        mWriterThread.stopThread();
        UdpMessageTool525.getInstance().close();
        // The control Timer is cancelled and set to null, so the next 0xD3 frame or
        // coordinate-bearing 0xD2 frame recreates it through createCommand.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mIsRecording) {
            stopRecord();
        }
    }

    private void createCommand() {
        // The Timer thread fires at once and then every 20 ms, but sends only while the UDP tool
        // reports a connection; each caller checks that mTimer is null first, so at most one
        // control timer runs.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (UdpMessageTool525.getInstance().isConnect) {
                    sendCommand();
                }
            }
        }, 0, 20);
    }

    /**
     * Reused packet buffer. Bytes 15, 16, 18 and 19 are never written and stay zero, byte 17 is
     * set to 0x02 on every send, and bytes 20–21 carry the checksum.
     */
    private byte[] mData = new byte[22];
    /**
     * Defaults of 0.5 stand for centred sticks; with all four at 0.5, sendCommand yields p1 = p2 =
     * p3 = p4 = 500 in either control mode.
     */
    private float mRightScaleY = 0.5f;
    private float mRightScaleX = 0.5f;
    private float mLeftScaleX = 0.5f;
    private float mLeftScaleY = 0.5f;
    private byte mDataControl = 0x01;
    /**
     * Pulse flags: a UI action sets one to 1 and a postDelayed runnable resets it to 0 after 1000
     * ms, so the command rides in every timed packet for that second.
     */
    private byte mDataStart = 0;
    private byte mDataStop = 0;
    private byte mDataAround = 0;
    private byte mDataForce = 0;

    /**
     * 发送控制数据命令
     * */
    private void sendCommand() {
        // The X axes map to 200..800 when the scale runs 0..1: p1 comes from the right stick, p4
        // from the left, e.g. scale 0.25 gives 350.
        int p1 = (int) (200 + mRightScaleX * 600);
        int p4 = (int) (200 + mLeftScaleX * 600);
        int p2;
        int p3;
        // The Y axes are inverted. In American mode the right Y gives p2 in 200..800 and the left
        // Y gives p3 in 0..1000; Japanese mode swaps the ranges. For example, Y = 0.2 in American
        // mode gives p2 = 680 and p3 = 800.
        if (mIsAmericaControl) {
            p2 = (int) (800 - mRightScaleY * 600);
            p3 = (int) (1000 - mLeftScaleY * 1000);
        } else {
            p2 = (int) (1000 - mRightScaleY * 1000);
            p3 = (int) (800 - mLeftScaleY * 600);
        }
        mData[0] = 0x16;
        mData[1] = (byte) 0xc3;
        mData[2] = mDataControl;
        mData[3] = (byte) (p1 & 0xff);
        mData[4] = (byte) ((p1 >> 8) & 0xff);
        // American mode writes p2 at bytes 5–6 and p3 at 7–8, Japanese mode the reverse, so bytes
        // 5–6 always hold the 200..800 channel and 7–8 the 0..1000 channel; the mode only picks
        // which stick feeds each. Values go low byte first: 500 becomes 0xF4, 0x01.
        if (mIsAmericaControl) {
            mData[5] = (byte) (p2 & 0xff);
            mData[6] = (byte) ((p2 >> 8) & 0xff);
            mData[7] = (byte) (p3 & 0xff);
            mData[8] = (byte) ((p3 >> 8) & 0xff);
        } else {
            mData[5] = (byte) (p3 & 0xff);
            mData[6] = (byte) ((p3 >> 8) & 0xff);
            mData[7] = (byte) (p2 & 0xff);
            mData[8] = (byte) ((p2 >> 8) & 0xff);
        }
        mData[9] = (byte) (p4 & 0xff);
        mData[10] = (byte) ((p4 >> 8) & 0xff);
        mData[11] = mDataStart;
        mData[12] = mDataStop;
        mData[13] = mDataAround;
        mData[14] = mDataForce;
        mData[17] = 0x02;
        // Unsigned sum of bytes 0–19, which is at most 20 × 255 = 5100, so the short cannot
        // overflow. XOR with 0xffff inverts every bit, and the result is stored low byte at 20 and
        // high byte at 21. For example, a sum of 0x0300 becomes 0xFCFF, giving bytes 0xFF and
        // 0xFC.
        short sum = 0;
        for (int i = 0; i < mData.length - 2; i++) {
            sum += mData[i] & 0xff;
        }
        sum = (short) (sum ^ 0xffff);
        mData[20] = (byte) (sum);
        mData[21] = (byte) (sum >> 8);
        // Runs on the Timer thread, not the UI thread.
        UdpMessageTool525.getInstance().send(mData);
    }

    @Override
    protected void onDestroy() {
        // Dropping pending work first keeps pulse resets, the take-off countdown and the flight
        // clock from touching views during teardown.
        mHandler.removeCallbacksAndMessages(null);
        mLow_pressure.clearAnimation();
        unregisterReceiver(mWifiStateBroadcase);
        if (myRender != null)
            myRender.destroyShaders();
        // The AV object is taken down in order: the image view and listener are detached,
        // recording is stopped, the object disconnects and is destroyed, and the global uninit
        // runs last.
        mWFImageView.unregAVObj(m_objAV);
        m_objAV.unregStreamListener(this);
        m_objAV.API_RecordStop();
        m_objAV.API_Disconnect();
        m_objAV.API_Destroy();
        WF_AVObj.API_Uninit();
        super.onDestroy();
        // 必须要写
        mMapViewGD.onDestroy();
        gpsLocationManager.removeGpsStatusListener(statusListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switch_map_video:
                // The map and video swap places; videoMode records which one is currently full
                // screen.
                if (videoMode) {
                    goToMapMode();
                } else {
                    goToVideoMode();
                }
                break;
            case R.id.btn_around_mode:
                // Pulses mDataAround, packet byte 13, for one second.
                mDataAround = 1;
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mDataAround = 0;
                    }
                }, 1000);
                break;
            case R.id.btn_up:
                // Take-off proceeds only after status frames report the device as flyable: a
                // confirm dialog, then showTimeDialog's countdown, then a one-second mDataStart
                // pulse in byte 11.
                if (mState == State.UNFLYABLE) {
                    showText(getString(R.string.wait_fly_prepare));
                } else {
                    // mTipDialog is shared by the take-off, return, adjust-direction and update
                    // buttons; each use resets the texts and replaces the click event, so the
                    // button pressed last decides what confirm does.
                    if (mTipDialog == null) {
                        mTipDialog = new CustomDialog(this,
                                CustomDialog.DialogType.TIP);
                        mTipDialog.setCancelable(false);
                    }
                    mTipDialog.show();
                    mTipDialog.setHintText(getString(R.string.confirm_fly));
                    mTipDialog
                            .setRedHintText(getString(R.string.confirm_fly_tip));
                    mTipDialog.setClickEvent(new CustomDialog.DialogClickEvent() {

                        @Override
                        public void clickConfirm(SetBean setBean) {
                            mTipDialog.dismiss();
                            showTimeDialog();
                        }

                        @Override
                        public void clickCancel() {
                            mTipDialog.dismiss();
                        }
                    });
                }

                break;
            case R.id.btn_come_back:
                if (mTipDialog == null) {
                    mTipDialog = new CustomDialog(this,
                            CustomDialog.DialogType.TIP);
                    mTipDialog.setCancelable(false);
                }
                mTipDialog.show();
                mTipDialog.setHintText(getString(R.string.confirm_back));
                mTipDialog.setRedHintText(getString(R.string.click_to_back));
                mTipDialog.setClickEvent(new CustomDialog.DialogClickEvent() {

                    @Override
                    public void clickConfirm(SetBean setBean) {
                        mTipDialog.dismiss();
                        // Pulses mDataStop, packet byte 12, for one second after confirmation.
                        mDataStop = 1;
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mDataStop = 0;
                            }
                        }, 1000);
                    }

                    @Override
                    public void clickCancel() {
                        mTipDialog.dismiss();
                    }
                });
                break;
            case R.id.iv_back:
                // Leaving the screen or opening the file browser is refused while a recording
                // runs, so the recording must be stopped first.
                if (mIsRecording) {
                    showText(getString(R.string.stop_record));
                } else
                    finish();
                break;
            case R.id.btn_file:
                if (mIsRecording) {
                    showText(getString(R.string.stop_record));
                    break;
                }
                startActivity(new Intent(G525Activity.this,
                        BrowseSelActivity.class));
                break;
            case R.id.btn_adjust_direction:
                if (mTipDialog == null) {
                    mTipDialog = new CustomDialog(this,
                            CustomDialog.DialogType.TIP);
                    mTipDialog.setCancelable(false);
                }
                mTipDialog.show();
                mTipDialog.setHintText(getString(R.string.confirm_back_direction));
                mTipDialog
                        .setRedHintText(getString(R.string.click_to_back_direction));
                mTipDialog.setClickEvent(new CustomDialog.DialogClickEvent() {

                    @Override
                    public void clickConfirm(SetBean setBean) {
                        mTipDialog.dismiss();
                        // The command is queued for WriterThread and the animation is hidden; a
                        // later 0xD2 frame with byte 3 = 0 queues the same array again, until one
                        // with byte 3 = 1 carries coordinates.
                        mDataQueue.offer(UdpMessageTool525.ADJUST_COME_BACK_ARR);
                        mGifImageView.setVisibility(View.GONE);
                    }

                    @Override
                    public void clickCancel() {
                        mTipDialog.dismiss();
                    }
                });
                break;
            case R.id.ll_rec:
                // Does nothing unless video is playing. With an SD card it only sends command
                // 0x1d, and local recording then changes only through results handled in
                // handlerResult; without a card it toggles local recording directly.
                if (!m_objAV.API_IsVideoPlaying()) return;
                if (mHaveSDCard) {
                    m_objAV.excute(0x1d, null);
                } else {
                    if (mIsRecording)
                        stopRecord();
                    else
                        startRecord();
                }
                break;
            case R.id.iv_pic:
                // Does nothing unless video is playing; with an SD card it sends command 0xd2,
                // otherwise it takes a local snapshot.
                if (!m_objAV.API_IsVideoPlaying()) return;
                if (mHaveSDCard) {
                    if (mHaveSDCard) {
                        m_objAV.excute(0xd2, null);
                    }
                } else {
                    savePicture();
                }
                break;
            case R.id.iv_top_center:
                // This listener is attached at start and again after a disconnect; status frames
                // remove it, so the bar opens Wi-Fi settings only while no device data is
                // arriving.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.iv_update:
                if (mTipDialog == null) {
                    mTipDialog = new CustomDialog(this, CustomDialog.DialogType.TIP);
                    mTipDialog.setCancelable(false);
                }
                mTipDialog.show();
                mTipDialog.setHintText(getString(R.string.update_confirm));
                // The empty text clears a red hint left by an earlier use of the shared dialog.
                mTipDialog.setRedHintText("");
                mTipDialog.setClickEvent(new CustomDialog.DialogClickEvent() {
                    @Override
                    public void clickConfirm(SetBean setBean) {
                        // 升级
                        mTipDialog.dismiss();
                    }

                    @Override
                    public void clickCancel() {
                        mTipDialog.dismiss();
                    }
                });
                break;
            case R.id.iv_set:
                // Shows the mode popup centred over the rocker layout and dims the window to 0.4,
                // which the popup's dismiss listener restores.
                mSetPopupWindow.showAtLocation(mLlRocker, Gravity.CENTER, 0, 0);
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 0.4f;
                getWindow().setAttributes(lp);
                break;
        }
    }

    private void showTimeDialog() {
        // The dialog is built once. Confirm does nothing, cancel dismisses, and the dismiss
        // listener removes pending countdown messages, so cancelling stops take-off. Each call
        // posts 60, so the countdown always restarts from the beginning.
        if (mTimeDialog == null) {
            mTimeDialog = new CustomDialog(this, CustomDialog.DialogType.Time);
            mTimeDialog.setCancelable(false);
            mTimeDialog.show();
            mTimeDialog.setHintText(getString(R.string.time_tip));

            mTimeDialog.setClickEvent(new CustomDialog.DialogClickEvent() {

                @Override
                public void clickConfirm(SetBean setBean) {
                }

                @Override
                public void clickCancel() {
                    mTimeDialog.dismiss();
                }
            });
            mTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    mHandler.removeMessages(MSG_COUNT_DOWN);
                }
            });
        } else {
            mTimeDialog.show();
        }
        // The handler shows 60 at once and then 59 down to 0 at one-second steps; while handling 0
        // it dismisses the dialog and pulses mDataStart, about 60 s after confirmation.
        mHandler.obtainMessage(MSG_COUNT_DOWN, 60).sendToTarget();
    }

    private void goToVideoMode() {
        // The video goes full screen and scales in from 0, while the map frame shrinks to a 120×80
        // dp inset at a 10 dp left and 60 dp top margin and is brought to the front.
        FrameLayout.LayoutParams mMapViewLayoutParams = (FrameLayout.LayoutParams) mFrameLayoutMapView
                .getLayoutParams();
        FrameLayout.LayoutParams mWFSurfaceViewLayoutParams = (FrameLayout.LayoutParams) mWFSurfaceView
                .getLayoutParams();
        videoMode = true;
        mWFSurfaceViewLayoutParams.width = LayoutParams.MATCH_PARENT;
        mWFSurfaceViewLayoutParams.height = LayoutParams.MATCH_PARENT;
        mWFSurfaceViewLayoutParams.setMargins(0, 0, 0, 0);
        mWFSurfaceView.setLayoutParams(mWFSurfaceViewLayoutParams);
        ObjectAnimator.ofFloat(mWFSurfaceView, "scaleX", 0f, 1f).start();
        ObjectAnimator.ofFloat(mWFSurfaceView, "scaleY", 0f, 1f).start();
        mMapViewLayoutParams.width = DensityUtils.dp2px(this, 120);
        mMapViewLayoutParams.height = DensityUtils.dp2px(this, 80);
        mMapViewLayoutParams.setMargins(DensityUtils.dp2px(this, 10),
                DensityUtils.dp2px(this, 60), 0, 0);
        mFrameLayoutMapView.setLayoutParams(mMapViewLayoutParams);
        mFrameLayoutMapView.bringToFront();
    }

    private void goToMapMode() {
        // Mirror of goToVideoMode: the map fills the screen and the video surface becomes the
        // 120×80 dp inset on top.
        FrameLayout.LayoutParams mMapViewLayoutParams = (FrameLayout.LayoutParams) mFrameLayoutMapView
                .getLayoutParams();
        FrameLayout.LayoutParams mWFSurfaceViewLayoutParams = (FrameLayout.LayoutParams) mWFSurfaceView
                .getLayoutParams();
        videoMode = false;
        mMapViewLayoutParams.width = LayoutParams.MATCH_PARENT;
        mMapViewLayoutParams.height = LayoutParams.MATCH_PARENT;
        mMapViewLayoutParams.setMargins(0, 0, 0, 0);
        mFrameLayoutMapView.setLayoutParams(mMapViewLayoutParams);
        ObjectAnimator.ofFloat(mFrameLayoutMapView, "scaleX", 0f, 1f).start();
        ObjectAnimator.ofFloat(mFrameLayoutMapView, "scaleY", 0f, 1f).start();
        mWFSurfaceViewLayoutParams.width = DensityUtils.dp2px(this, 120);
        mWFSurfaceViewLayoutParams.height = DensityUtils.dp2px(this, 80);
        mWFSurfaceViewLayoutParams.setMargins(DensityUtils.dp2px(this, 10),
                DensityUtils.dp2px(this, 60), 0, 0);
        mWFSurfaceView.setLayoutParams(mWFSurfaceViewLayoutParams);
        mWFSurfaceView.bringToFront();
    }

    @Override
    public void onBackPressed() {
        // System back follows the same rule as iv_back and is refused while recording.
        if (mIsRecording) {
            showText(getString(R.string.stop_record));
        } else {
            super.onBackPressed();
        }
    }

    private void startRecord() {
        // The record button is disabled for one second, so a second tap in that window does
        // nothing. The .mp4 and .thm files share one timestamped base name.
        mIsRecording = true;
        mIv_rec.setEnabled(false);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIv_rec.setEnabled(true);
            }
        }, 1000);
        String name = mPath + Common.GetTimeStr();
        m_objAV.API_RecordStart(name + ".mp4");
        m_objAV.API_Snapshot(name + ".thm");
        if (mSecondTimer == null) {
            mSecondTimer = new SecondTimer(0);
        }
        mSecondTimer.start();
        Utility.playSound(getApplicationContext(), R.raw.video);
    }

    private void stopRecord() {
        // Every caller checks that mIsRecording is true, and it becomes true only together with
        // startRecord, so mSecondTimer already exists here.
        mIsRecording = false;
        m_objAV.API_RecordStop();
        mSecondTimer.cancel();
        mSecondTimer.reset();
        showText(getString(R.string.video_saved));
        Utility.playSound(getApplicationContext(), R.raw.video);
    }

    private void savePicture() {
        Utility.playSound(getApplicationContext(), R.raw.camera_click);
        // After the snapshot call, a media-scanner broadcast for the same path is sent so the
        // gallery can list the file.
        String name = mPath + Common.GetTimeStr() + ".jpg";
        m_objAV.API_Snapshot(name);
        // 通知图库更新
        Intent intentd = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intentd.setData(Uri.fromFile(new File(name)));
        sendBroadcast(intentd);
        showText(getString(R.string.pic_saved));
    }

    @Override
    public void OnStreamInfo(int nWidth, int nHeigh) {
        // Ignores the dimensions and only asks the handler to show the GL surface again.
        mHandler.sendEmptyMessage(WHAT_UPDATE_STREAM_INFO);
    }

    @Override
    public void OnMsg(int nCmdType, byte[] pData, int nDataSize) {
        // Wraps the command type as what and the bytes as obj, so device codes land in the same
        // switch as the local message codes.
        Message message = new Message();
        message.what = nCmdType;
        message.obj = pData;
        mHandler.sendMessage(message);
    }

    @Override
    public void OnStream(int eAVCodecID, byte[] bytAVData, int nDataSize) {

        // Only the first stream packet is checked for codec ID 8, which switches to the MJPEG
        // image view. m_bRecvDeviceData is set only here and is never cleared.
        if (!m_bRecvDeviceData) {
            m_bRecvDeviceData = true;
            if (eAVCodecID == 8) {
                m_bMJpegVideo = true;
                Message msg = mHandler.obtainMessage();
                msg.what = WHAT_MJPEG_ARRIVED;
                mHandler.sendMessage(msg);
            } else
                m_bMJpegVideo = false;
        }

        // 设备地址
        if (eAVCodecID == 1) {
            // Codec-1 packets carry the address: bytes 4–7 are the four octets and bytes 8–9 the
            // port, low byte first, so 0x90, 0x1F gives port 8080. The URL is handed to the
            // handler, which connects to it.
            if (bytAVData == null || bytAVData.length < nDataSize)
                return;

            int nPort = ((bytAVData[9] & 0xff) << 8) | (bytAVData[8] & 0xff);
            String streamUrl = String.format("http://%d.%d.%d.%d:%d",
                    (bytAVData[4] & 0xff), (bytAVData[5] & 0xff),
                    (bytAVData[6] & 0xff), (bytAVData[7] & 0xff), nPort);
            Message msg = mHandler.obtainMessage();
            msg.what = WHAT_GET_AV_IP_MSG;
            msg.obj = streamUrl;
            mHandler.sendMessage(msg);
        }
    }

    @SuppressWarnings("unchecked")
    private Handler mHandler = new Handler() {

        private Marker mMarkerAirGD;
        public com.google.android.gms.maps.model.Marker mMarkerAirGoogle;
        public Marker mMarkerUserGD;
        public com.google.android.gms.maps.model.Marker mMarkerUserGoogle;
        // Guards the flight-clock chain so that only one MSG_COUNT_FLY_TIME sequence runs at a
        // time.
        public boolean flyTimeStarted = false;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_MJPEG_ARRIVED:
                    mWFImageView.setVisibility(View.VISIBLE);
                    mWFSurfaceView.setVisibility(View.GONE);
                    mWFImageView.regAVObj(m_objAV);
                    break;
                case WHAT_UPDATE_STREAM_INFO:
                    mWFImageView.setVisibility(View.GONE);
                    mWFSurfaceView.setVisibility(View.VISIBLE);
                    break;
                case WHAT_GET_AV_IP_MSG:
                    // Switches to the image view and reconnects the AV object to the received URL,
                    // dropping any current connection first.
                    mWFImageView.setVisibility(View.VISIBLE);
                    mWFSurfaceView.setVisibility(View.GONE);
                    mWFImageView.regAVObj(m_objAV);
                    m_objAV.API_Disconnect();
                    m_objAV.API_Connect((String) msg.obj);
                    break;
                // 指令执行结果
                case 0x23233:
                    // obj must be a Pair of command code and result bytes; handlerResult treats an
                    // empty result as nothing to do.
                    handlerResult((Pair<Integer, byte[]>) msg.obj);
                    break;
                // 飞行数据
                case Constants.NET_RECEIVE_MESSAGE_SUCCESS:
                    byte[] frame = (byte[]) msg.obj;
                    // Frames shorter than 4 bytes are dropped, and frame[1] selects the frame
                    // type. Each in-progress reply re-queues a command for WriterThread, so
                    // calibration advances one frame at a time.
                    if (frame == null || frame.length < 4) {
                        break;
                    }
                    if (frame[1] == (byte) 0xD0) {// 自动起飞
                        // 1.存入起飞命令的队列中
                        mDataQueue.offer(UdpMessageTool525.ADJUST_MAGNETIC_ARR);

                        // 2.显示准备起飞动画
                        if (mGifImageView.getVisibility() != View.VISIBLE) {
                            mGifImageView.setImageResource(R.drawable.anim_525);
                            mGifImageView.setVisibility(View.VISIBLE);
                        }
                        // The control Timer stops while take-off calibration runs; a 0xD3 frame or
                        // a coordinate-bearing 0xD2 frame restarts it.
                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer = null;
                        }
                    } else if (frame[1] == (byte) 0xD1) {// adjust direction
                        // Byte 3 carries the stage: 0 repeats the magnetic command, 1 moves on to
                        // GPS and turns the top bar red and unclickable; other values change
                        // nothing.
                        if (frame[3] == 0) {// 正在校准磁场
                            // 1.存入起飞命令的队列中
                            mDataQueue.offer(UdpMessageTool525.ADJUST_MAGNETIC_ARR);
                            // 2.显示准备起飞动画
                            if (mGifImageView.getVisibility() != View.VISIBLE) {
                                mGifImageView.setImageResource(R.drawable.anim_525);
                                mGifImageView.setVisibility(View.VISIBLE);
                            }
                        } else if (frame[3] == 1) {// 磁场校准完毕
                            mGifImageView.setVisibility(View.GONE);
                            // 1.存入GPS校准队列中
                            mDataQueue.offer(UdpMessageTool525.ADJUST_GPS_ARR);
                            // 2.更换中间背景
                            mTopCenter.setText(getString(R.string.wait_gps));
                            mTopCenter.setBackgroundColor(Color.RED);
                            mTopCenter.setOnClickListener(null);
                        }
                    } else if (frame[1] == (byte) 0xD4) {// GPS校准
                        // Byte 2 carries the stage and byte 3 the satellite count. Stage 1 swaps
                        // in the compass animation, which stays until adjust-direction is
                        // confirmed or coordinates arrive.
                        if (frame[2] == 0) {// 正在GPS
                            // 1.存入GPS校准队列中
                            mDataQueue.offer(UdpMessageTool525.ADJUST_GPS_ARR);
                        } else if (frame[2] == 1) {// GPS校准完毕
                            // 1.更换中间背景
                            mTopCenter.setText(getString(R.string.wait_direction));
                            mTopCenter.setBackgroundColor(Color.RED);
                            mTopCenter.setOnClickListener(null);

                            // 2.显示指南针动画
                            if (mGifImageView.getVisibility() != View.VISIBLE) {
                                mGifImageView.setImageResource(R.drawable.direction_525);
                                mGifImageView.setVisibility(View.VISIBLE);
                            }
                        }

                        byte mMoonCount = frame[3];
                        mTv_moon_count.setText(String.valueOf(mMoonCount));
                    } else if (frame[1] == (byte) 0xD2) {// 返航
                        // Byte 3 = 0 queues the come-back command again. Byte 3 = 1 with at least
                        // 12 bytes carries longitude in bytes 4–7 and latitude in 8–11 as ints in
                        // units of 1e-7 degree, so 1234567890 becomes 123.456789.
                        if (frame[3] == 0) {// 已断开连接
                            // 存入返航命令
                            mDataQueue.offer(UdpMessageTool525.ADJUST_COME_BACK_ARR);
                        } else if (frame[3] == 1 && frame.length >= 12) {// 发送经纬度
                            int longitudeG = BinaryUtils.bytes2int(frame[4], frame[5],
                                    frame[6], frame[7]);
                            int latitudeG = BinaryUtils.bytes2int(frame[8], frame[9],
                                    frame[10], frame[11]);
                            double longitude = longitudeG / 1e7;
                            double latitude = latitudeG / 1e7;
                            // The AMap path passes the values through GPSUtils.gps84_To_Gcj02,
                            // while the Google path uses them as received. The old marker is
                            // removed before a new one is added, so one position marker remains.
                            if (mIsGDMap) {// China
                                double[] loc = GPSUtils.gps84_To_Gcj02(latitude, longitude);
                                LatLng latLng = new LatLng(loc[0], loc[1]);
                                if (mMarkerUserGD != null) {
                                    mMarkerUserGD.remove();
                                }
                                MarkerOptions mCurrentMarkerOptions = new MarkerOptions().position(latLng)
                                        .visible(true).icon(BitmapDescriptorFactory.fromBitmap(mBitmap));
                                mMarkerUserGD = aMapGD.addMarker(mCurrentMarkerOptions);
                                if (mCircleGD == null) {
                                    mCircleGD = aMapGD.addCircle(new CircleOptions()
                                            .center(latLng)
                                            .radius(Const.RADIUS)
                                            .strokeColor(Const.STROKE_COLOR)
                                            .fillColor(Const.FILL_COLOR)
                                            .strokeWidth(2));
                                } else {
                                    mCircleGD.setCenter(latLng);
                                }
                            } else {// 谷歌地图
                                // If the Google map is not ready yet, handleMessage returns here,
                                // so this frame neither hides the animation nor starts the control
                                // Timer; a later frame tries again.
                                if (aMapGoogle == null) return;
                                if (mMarkerUserGoogle != null) {
                                    mMarkerUserGoogle.remove();
                                }
                                com.google.android.gms.maps.model.LatLng latLngGoogle = new com.google.android.gms.maps.model.LatLng(latitude, longitude);
                                com.google.android.gms.maps.model.MarkerOptions mGoogleMarkerOptions = new com.google.android.gms.maps.model.MarkerOptions().position(latLngGoogle)
                                        .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(mBitmap))
                                        .visible(true);
                                mMarkerUserGoogle = aMapGoogle.addMarker(mGoogleMarkerOptions);
                                if (mCircleGoogle == null) {
                                    mCircleGoogle = aMapGoogle.addCircle(new com.google.android.gms.maps.model.CircleOptions()
                                            .center(latLngGoogle)
                                            .radius(Const.RADIUS)
                                            .strokeColor(Const.STROKE_COLOR)
                                            .fillColor(Const.FILL_COLOR)
                                            .strokeWidth(2));
                                } else {
                                    mCircleGoogle.setCenter(latLngGoogle);
                                }
                            }

                            // 隐藏校准动画
                            mGifImageView.setVisibility(View.GONE);
                            // The first coordinate-bearing frame starts the 20 ms control packets.
                            if (mTimer == null) {
                                createCommand();
                            }
                        }
                    } else if (frame[1] == (byte) 0xD3 && frame.length >= 22) {// 统一处理各种状态数据
                        // Layout of a status frame of at least 22 bytes: 2 satellites, 3 flyable
                        // flag, 4 battery, 5 low-voltage flag, 8–9 altitude, 10–11 horizontal
                        // distance, 12–13 heading, 14–17 longitude, 18–21 latitude; the two-byte
                        // fields are low byte first.
                        if (mTimer == null) {
                            createCommand();
                        }
                        // 卫星个数
                        byte mMoonCount = frame[2];
                        // 显示卫星数量
                        mTv_moon_count.setText(String.valueOf(mMoonCount));
                        // Eight or more satellites turns the bar green, anything else red; because
                        // the byte is signed, a count above 127 reads as negative and lands in the
                        // red branch.
                        if(mMoonCount >= 8) {
                            mTopCenter.setText(getString(R.string.gps_signal_high));
                            mTopCenter.setBackgroundColor(Color.GREEN);
                            mTopCenter.setOnClickListener(null);
                        } else if(mMoonCount < 8) {
                            mTopCenter.setText(getString(R.string.gps_sianal_low));
                            mTopCenter.setBackgroundColor(Color.RED);
                            mTopCenter.setOnClickListener(null);
                        }

                        // Values of byte 3 other than 0 and 1 leave mState unchanged.
                        if (frame[3] == 0) {
                            mState = State.UNFLYABLE;
                        } else if (frame[3] == 1) {
                            mState = State.FLYABLE;
                        }

                        // 刷新电量值
                        mBattary = frame[4];
                        mTv_battery.setText(mBattary + "%");
                        if (Math.abs(mBattary - mLastBattaryVoltage) > 1) {
                            mLastBattaryVoltage = mBattary;
                            // Icon bands: 100 or more uses battary_1, 76–99 battary_2, 51–75
                            // battary_3, 26–50 battary_4, and the rest battary_5. A change of more
                            // than 1 is needed, so 80→81 keeps the icon while 80→82 redraws it.
                            if (mBattary >= 100) {
                                mIv_battery
                                        .setImageResource(R.drawable.battary_1);
                            } else if (mBattary > 75) {
                                mIv_battery
                                        .setImageResource(R.drawable.battary_2);
                            } else if (mBattary > 50) {
                                mIv_battery
                                        .setImageResource(R.drawable.battary_3);
                            } else if (mBattary > 25) {
                                mIv_battery
                                        .setImageResource(R.drawable.battary_4);
                            } else {
                                mIv_battery
                                        .setImageResource(R.drawable.battary_5);
                            }
                        }

                        // 低压
                        if (frame[5] == 1) {
                            // The visibility checks start or stop the blink only when the flag
                            // changes, so a repeated flag does not restart the animation.
                            if (mLow_pressure.getVisibility() != View.VISIBLE) {
                                mLow_pressure.startAnimation(mAlphaAnimation);
                                mLow_pressure.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (mLow_pressure.getVisibility() == View.VISIBLE) {
                                mLow_pressure.clearAnimation();
                                mLow_pressure.setVisibility(View.GONE);
                            }
                        }
                        // 刷新高度
                        short altitude = bytes2short(frame[9], frame[8]);
                        mTv_ver_distance.setText(altitude + "m");
                        // Altitude above 3 m starts the flight clock and altitude below 3 m stops
                        // and clears it. Exactly 3 changes neither. flyTimeStarted stops a second
                        // timer chain from starting.
                        if (altitude > 3 && !flyTimeStarted) {
                            // The chain starts at 0 seconds and keeps re-posting itself until low
                            // altitude or onDestroy removes it.
                            mHandler.obtainMessage(MSG_COUNT_FLY_TIME, 0).sendToTarget();
                            flyTimeStarted = true;
                        }
                        if (altitude < 3 && flyTimeStarted) {
                            mHandler.removeMessages(MSG_COUNT_FLY_TIME);
                            mTv_fly_time.setText("00:00");
                            flyTimeStarted = false;
                        }
                        // 刷新水平距离
                        short horDistance = bytes2short(frame[11], frame[10]);
                        // From 100 upward the shown distance is stretched by 1.5 past 100. For
                        // example, horDistance = 140 is displayed as 160 m.
                        if (horDistance < 100) {
                            mTv_hor_distance.setText(horDistance + "m");
                        } else {
                            mTv_hor_distance.setText(100 + (int) ((horDistance - 100) * 1.5f) + "m");
                        }
                        // Command 0x37 fires each time the distance rises to 100 or more, and once
                        // when it then falls below 90. Moving inside the 90–99 band fires nothing.
                        // isUpVideo, set here, decides how the next 0x38 result rewrites its
                        // stream bytes.
                        if (horDistance >= 100 && mLastHorDistance < 100) {
                            byte[] params = new byte[8];
                            params[0] = 1;
                            m_objAV.excute(0x37, params);
                            isUpVideo = false;
                        } else if (horDistance < 90 && mLastHorDistance >= 90 && !isUpVideo) {
                            byte[] params = new byte[8];
                            params[0] = 1;
                            m_objAV.excute(0x37, params);
                            isUpVideo = true;
                        }
                        // Saved so that the next frame can detect a crossing.
                        mLastHorDistance = horDistance;

                        // ------------------此为飞机---------------------
                        // 刷新方向
                        short angle = bytes2short(frame[13], frame[12]);
                        // 刷新经纬度(注意端口顺序,保持和经纬度顺序一致,服务端顺序和经纬度顺序不一致,故颠倒84坐标系) start------------
                        int longitude = BinaryUtils.bytes2int(frame[14], frame[15], frame[16], frame[17]);
                        int latitude = BinaryUtils.bytes2int(frame[18], frame[19], frame[20], frame[21]);
                        double lg = longitude / 1e7;
                        double la = latitude / 1e7;
                        // AMap receives 360 minus the heading and Google receives the heading
                        // itself, so heading 90 becomes 270 on AMap and 90 on Google. Both markers
                        // are centre-anchored and flat, and the old one is removed first.
                        if (mIsGDMap) {
                            //China GaoDe Map
                            double[] mLatLng = GPSUtils.gps84_To_Gcj02(la, lg);
                            LatLng destPoint = new LatLng(mLatLng[0], mLatLng[1]);
                            if (mMarkerAirGD != null) {
                                mMarkerAirGD.remove();
                            }
                            mMarkerAirGD = aMapGD.addMarker(new MarkerOptions()
                                    .position(destPoint)
                                    .visible(true)
                                    .icon(BitmapDescriptorFactory
                                            .fromBitmap(mBitmapAir))
                                    .rotateAngle(360 - angle)
                                    .anchor(0.5f, 0.5f)
                                    .setFlat(true));
                        } else {
                            // 谷歌地图
                            if (aMapGoogle == null) return;
                            com.google.android.gms.maps.model.LatLng latLng = new com.google.android.gms.maps.model.LatLng(la, lg);
                            if (mMarkerAirGoogle != null) {
                                mMarkerAirGoogle.remove();
                            }
                            mMarkerAirGoogle = aMapGoogle.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
                                    .position(latLng)
                                    .visible(true)
                                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory
                                            .fromBitmap(mBitmapAir))
                                    .title(MARKER_TITLE_FLY)
                                    .rotation(angle)
                                    .anchor(0.5f, 0.5f)
                                    .flat(true));
                        }
                    }
                    break;
                case MSG_HIDE_SAVE_PIC:
                    // INVISIBLE rather than GONE keeps the view's layout space reserved.
                    mTv_save_pic.setVisibility(View.INVISIBLE);
                    break;
                case MSG_COUNT_DOWN:
                    // obj holds the number to show; it is decremented and re-posted after 1000 ms
                    // until it drops below zero.
                    int left = (int) msg.obj;
                    mTimeDialog.setTimeText(String.valueOf(left));
                    left--;
                    if (left >= 0) {
                        Message m = new Message();
                        m.obj = left;
                        m.what = MSG_COUNT_DOWN;
                        sendMessageDelayed(m, 1000);
                    } else {
                        mTimeDialog.dismiss();
                        mDataStart = 1;
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mDataStart = 0;

                            }
                        }, 1000);
                    }
                    break;
                case MSG_COUNT_FLY_TIME:
                    // Shows the count, then posts count + 1. The delay is 1000 ms up to 600 and
                    // 780 ms after that, so beyond ten minutes the clock runs fast: 100 further
                    // counts take 78 s.
                    int time = (int) msg.obj;
                    mTv_fly_time.setText(mSimpleDateFormat.format(time * 1000));
                    time++;
                    Message m = new Message();
                    m.obj = time;
                    m.what = MSG_COUNT_FLY_TIME;
                    if(time > 600) {
                        sendMessageDelayed(m, 780);
                    } else {
                        sendMessageDelayed(m, 1000);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_rocker:// 摇杆
                // A checked box hides the rocker panel, and unchecking shows it again.
                if (isChecked) {
                    mLlRocker.setVisibility(View.GONE);
                } else {
                    mLlRocker.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rb_japan:
                // Each radio button unchecks the other, saves the choice and updates the mode. The
                // resulting isChecked false callback for the other button is ignored.
                if (isChecked) {
                    mRbAmerica.setChecked(false);
                    MyPreferenceManager.commitBoolean(ROCKER_MODE,
                            false);
                    mIsAmericaControl = false;
                }
                break;
            case R.id.rb_america:
                if (isChecked) {
                    mRbJapan.setChecked(false);
                    MyPreferenceManager.commitBoolean(ROCKER_MODE,
                            true);
                    mIsAmericaControl = true;
                }
                break;
        }
    }

    private State mState = State.UNFLYABLE;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map, and from then on the Google drawing paths in mHandler and MyListener
        // draw on it.
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        aMapGoogle = googleMap;
    }

    // 判断是否是国内地址--自定义内部类
    class MyListener implements GPSLocationListener {
        /**
         * One stored position per map provider, so the camera is centred once on each provider and
         * later fixes leave it where it is.
         */
        private LatLng mLatLngGD;
        private com.google.android.gms.maps.model.LatLng mLatLngGoogle;
        private boolean firstLoad = true;

        @Override
        public void UpdateLocation(Location location) {
            // 判断是否为国内经纬度
            if (location != null) {
                // The first non-null fix decides the provider: if AMap data is unavailable at that
                // spot, the AMap view is hidden and the Google fragment loads asynchronously. The
                // choice is never revisited.
                if (firstLoad) {
                    boolean available = CoordinateConverter
                            .isAMapDataAvailable(location.getLatitude(),
                                    location.getLongitude());
                    if (!available) {
                        mMapViewGD.setVisibility(View.GONE);
                        mIsGDMap = false;
                        MapFragment mapFragment = (MapFragment) getFragmentManager()
                                .findFragmentById(R.id.fragment_map);
                        mapFragment.getMapAsync(G525Activity.this);
                    }
                    firstLoad = false;
                }

                if (mIsGDMap) {
                    // AMap centres once on the converted coordinates at zoom 18.
                    if (mLatLngGD == null) {
                        double[] mLatLng = GPSUtils.gps84_To_Gcj02(location.getLatitude(), location.getLongitude());
                        mLatLngGD = new LatLng(mLatLng[0],
                                mLatLng[1]);
                        CameraPosition cpNew = CameraPosition.fromLatLngZoom(mLatLngGD, 18);
                        aMapGD.moveCamera(CameraUpdateFactory.newCameraPosition(cpNew));
                    }
                } else {
                    if (mLatLngGoogle == null) {
                        // If the Google map is not ready, it returns without storing the position,
                        // so a later fix retries the centring at zoom 17.
                        if (aMapGoogle == null) return;
                        mLatLngGoogle = new com.google.android.gms.maps.model.LatLng(location.getLatitude(),
                                location.getLongitude());
                        com.google.android.gms.maps.model.CameraPosition position = com.google.android.gms.maps.model.CameraPosition.fromLatLngZoom(mLatLngGoogle,17);
                        CameraUpdate cameraUpdate =
                                com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(position);
                        aMapGoogle.moveCamera(cameraUpdate);
                    }
                }
            }
        }

        @Override
        public void UpdateStatus(String provider, int status, Bundle extras) {//Provider被disable时触发此函数,状态改变显示状态
        }

        @Override
        public void UpdateGPSProviderStatus(int gpsStatus) {

        }
    }

    /**
     * 初始化定位服务listener
     * */
    private final GpsStatus.Listener statusListener = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(int event) {
            // On each satellite-status event the counter is reset and counts satellites with a
            // non-zero SNR. The loop also stops once the count passes getMaxSatellites.
            GpsStatus status = gpsLocationManager.getLocationManager().getGpsStatus(
                    null);
            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                int maxSatellites = status.getMaxSatellites();
                Iterator<GpsSatellite> it = status.getSatellites().iterator();
                mGPSCount = 0;
                while (it.hasNext() && mGPSCount <= maxSatellites) {
                    GpsSatellite s = it.next();
                    if (s.getSnr() != 0) {
                        mGPSCount++;
                    }
                }
            }
        }
    };

    private class WifiStateBroadcase extends BroadcastReceiver {
        /**
         * The first Wi-Fi connect to a matching server, or the first broadcast reporting no
         * connection, shows no dialog. Later ones replace any showing alert with a connect or
         * disconnect notice.
         */
        private boolean isFirstConnect = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
                    .getAction())) {
                NetworkInfo info = intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    if (NetworkInfo.State.CONNECTED == info.getState() && info.isAvailable()) {
                        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                            // The DHCP server address is converted with NetUtils.long2ip and
                            // compared with MyApplication.mDeviceIP or a fixed literal; only a
                            // match connects the AV object to connectPathSF, and other Wi-Fi
                            // networks are ignored.
                            DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
                            String decodeDeviceIP = NetUtils.long2ip(dhcpInfo.serverAddress);
                            if (decodeDeviceIP.equals(MyApplication.mDeviceIP)
                                    || decodeDeviceIP.equals("192.168.100.1")) {
                                m_objAV.API_Connect(MyApplication.connectPathSF);
                                if (isFirstConnect) {
                                    isFirstConnect = false;
                                } else {
                                    if (mDialog != null && mDialog.isShowing()) {
                                        mDialog.dismiss();
                                    }
                                    mDialog = DialogUtils.showAlert(G525Activity.this, getString(R.string.tips), getString(R.string.connect_success),
                                            getString(R.string.dialog_ok), null, null, null);
                                }
                            }
                        }
                    } else {
                        if (isFirstConnect) {
                            isFirstConnect = false;
                        } else {
                            // On losing the connection, any recording is stopped, the AV object
                            // and TCP tool are closed, and the top bar turns grey and clickable
                            // again to open Wi-Fi settings.
                            if (mIsRecording) {
                                stopRecord();
                            }
                            m_objAV.API_Disconnect();
                            TcpMessageTool.getInstance().close();
                            if (mDialog != null && mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                            mDialog = DialogUtils.showAlert(G525Activity.this, getString(R.string.tips),
                                    getString(R.string.disconnect),
                                    getString(R.string.dialog_ok), null, null,
                                    null);
                            mTopCenter.setText(getString(R.string.no_connect));
                            mTopCenter.setBackgroundColor(Color.GRAY);
                            mTopCenter.setOnClickListener(G525Activity.this);
                        }
                    }
                }
            }
        }
    }

    /**
     * A CountDownTimer of Long.MAX_VALUE that ticks every 500 ms. Ticks alternate: one selects the
     * indicator, shows the time and advances it by a second; the next deselects it. The display
     * therefore goes 00:00, 00:01 and so on, one step per two ticks.
     */
    private class SecondTimer extends CountDownTimer {

        int time;

        private final SimpleDateFormat mSimpleDateFormat;

        public SecondTimer(int sec) {
            super(Long.MAX_VALUE, 500);
            time = sec;
            mSimpleDateFormat = new SimpleDateFormat("mm:ss");
            mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (mIv_rec.isSelected()) {
                mIv_rec.setSelected(false);
            } else {
                mIv_rec.setSelected(true);
                mTv_rec_time.setText(mSimpleDateFormat
                        .format(time * 1000));
                time++;
            }
        }

        @Override
        public void onFinish() {
        }

        /**
         * Called after cancel: deselects the indicator and zeroes the counter and text, so the
         * next start counts from 00:00.
         */
        public void reset() {
            mIv_rec.setSelected(false);
            time = 0;
            mTv_rec_time.setText("00:00");
        }
    }

    /**
     * Set by onStop and cleared by onStart.
     */
    private boolean mIsPaused = false;

    private void handlerResult(Pair<Integer, byte[]> pair) {
        // 如果关闭发送指令后，同时收到结果，则忽略此结果
        if (mIsPaused) return;

        byte[] result = pair.second;
        if (result == null || result.length == 0) return;
        // A first byte of 1 means success; any other value takes the failure path.
        boolean operationSuccess = result[0] == 1;

        if (!operationSuccess) {
            // A failed result whose first four bytes read -6007 also shows the low-memory toast.
            if (BinaryUtils.bytes2int(result) == -6007) {
                Toast.makeText(this,
                        getString(R.string.insufficient_memory), Toast.LENGTH_SHORT)
                        .show();
            }
            // On failure, only 0x51 changes state: the SD card is marked absent and its icon
            // updated.
            switch (pair.first) {
                case 0x51:// SD卡
                    mHaveSDCard = false;
                    mIv_sd.setImageResource(R.drawable.no_sdcard1);
                    break;
                default:
                    break;
            }
            return;
        }

        switch (pair.first) {
            case 0x1C:// 录像切换
                // Keeps local recording in step with the reported toggle: it starts if idle and
                // stops if running.
                if (!mIsRecording) {
                    mIsRecording = true;
                    startRecord();
                } else {
                    mIsRecording = false;
                    stopRecord();
                }
                break;
            case 0x1e:// 手机卡控制指令
                // Needs at least five bytes; byte 4 equal to 1 sends 0x1f, anything else sends
                // 0x1b.
                if (result.length <= 4) break;
                if (result[4] == 1)
                    m_objAV.excute(0x1f, null);
                else
                    m_objAV.excute(0x1b, null);
                break;
            case 0x20://关闭录像
                if (mIsRecording) {
                    mIsRecording = false;
                    stopRecord();
                }
                break;
            case 0x38:// 时是否继续采集数据
                if (result.length < 4) break;
                // The bytes after the first four are copied into a 24-byte buffer, padded with
                // zeros or truncated; a 20-byte result fills bytes 0–15 and leaves 16–23 at zero.
                byte[] bytes = new byte[24];
                System.arraycopy(result, 4, bytes, 0, Math.min(result.length - 4, bytes.length));
                // When isUpVideo is true, bytes 4–7 are restored from MyApplication.mStream.
                // Otherwise the incoming bytes 4–7 are saved there, only if nothing is saved yet,
                // and replaced with 0, 2, 0, 0. Either way the buffer is sent as command 0x39.
                if (isUpVideo) {
                    bytes[4] = MyApplication.mStream[0];
                    bytes[5] = MyApplication.mStream[1];
                    bytes[6] = MyApplication.mStream[2];
                    bytes[7] = MyApplication.mStream[3];
                } else {
                    if (MyApplication.mStream==null) {
                        MyApplication.mStream = new byte[4];
                        System.arraycopy(bytes, 4, MyApplication.mStream, 0, 4);
                    }
                    bytes[4] = 0;
                    bytes[5] = 2;
                    bytes[6] = 0;
                    bytes[7] = 0;

                }
                // 是否接收传感器数据
                m_objAV.excute(0x39, bytes);
                break;
            case 0x51:
                // Needs 16 bytes; bytes 12–15 hold the free size. A value below 102400, such as
                // 51200, raises a toast formatted by BinaryUtils.getStorage. The icon switches to
                // the card-present image.
                if (result.length < 16) break;
                mHaveSDCard = true;
                byte[] freeSizeBytes = new byte[4];
                System.arraycopy(result, 12, freeSizeBytes, 0, 4);
                int freeSize = BinaryUtils.bytes2int(freeSizeBytes);
                if (freeSize < 100 * 1024) {// 小于100M
                    Toast.makeText(
                            this,
                            getString(R.string.available_memory)
                                    + BinaryUtils.getStorage(freeSize),
                            Toast.LENGTH_SHORT).show();
                }
                mIv_sd.setImageResource(R.drawable.no_sdcard2);
                break;
            case 0xD3:// 保存图片
                // Result code 0xD3 here is a command result, not the status frame of the same
                // value, and it triggers a local snapshot.
                savePicture();
                break;
            default:
                break;
        }
    }

    private void showText(String text) {
        // Each call restarts the 1500 ms hide timer, so quick messages stay visible for 1.5 s
        // after the last one.
        mTv_save_pic.setText(text);
        mTv_save_pic.setVisibility(View.VISIBLE);
        mHandler.removeMessages(MSG_HIDE_SAVE_PIC);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_SAVE_PIC, 1500);
    }

    /**
     * 写入数据线程
     * */
    class WriterThread extends Thread {

        /**
         * Cleared by stopThread from the main thread; the loop checks it after each take or
         * exception.
         */
        private boolean mRunning = true;

        @Override
        public void run() {
            // 先发送一个空数据包
            UdpMessageTool525.getInstance().send(new byte[4]);
            // take blocks until a command exists. The interrupt from stopThread raises
            // InterruptedException, which is caught, and the loop then sees mRunning false and
            // exits; exceptions from send are caught too, and the loop goes on.
            while (mRunning) {
                try {
                    byte[] command = mDataQueue.take();
                    UdpMessageTool525.getInstance().send(command);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void stopThread() {
            mRunning = false;
            interrupt();
        }
    }
}
