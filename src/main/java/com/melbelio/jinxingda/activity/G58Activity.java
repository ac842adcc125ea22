/*
 * Runs the control screen for a flying device reached over Wi-Fi: it shows the live video stream,
 * overlays telemetry, and every 40 ms sends a 20-byte control frame over UDP. That frame is built
 * from two on-screen sticks, a mode byte, one-shot flag bits and the phone's GPS fix. Incoming
 * device messages go through OnMsg and OnStream to mHandler on the main thread. There, telemetry
 * updates the battery, distance and satellite widgets and the aircraft marker on whichever map is
 * active. The map is AMap by default, or Google Maps when the first phone fix lies outside AMap
 * coverage; on it the user draws waypoints or picks one point of interest inside a radius around
 * the phone, which sets mCurrentDataMode and the target that sendCommand serializes. Most button
 * actions raise one flag string to "1" for one second, so roughly 25 consecutive frames carry it,
 * and onStart must run (creating the send timer) before any frame goes out.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.melbelio.jinxingda.R;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.bean.SetBean;
import com.melbelio.jinxingda.location.GPSLocationListener;
import com.melbelio.jinxingda.location.GPSLocationManager;
import com.melbelio.jinxingda.net.UdpMessageTool;
import com.melbelio.jinxingda.utils.BinaryUtils;
import com.melbelio.jinxingda.utils.Common;
import com.melbelio.jinxingda.utils.Const;
import com.melbelio.jinxingda.utils.Constants;
import com.melbelio.jinxingda.utils.DensityUtils;
import com.melbelio.jinxingda.utils.DialogUtils;
import com.melbelio.jinxingda.utils.GPSUtils;
import com.melbelio.jinxingda.utils.MyPreferenceManager;
import com.melbelio.jinxingda.utils.NetUtils;
import com.melbelio.jinxingda.utils.UpdateUtils;
import com.melbelio.jinxingda.utils.Utility;
import com.melbelio.jinxingda.utils.WF_AVObj;
import com.melbelio.jinxingda.view.CustomDialog;
import com.melbelio.jinxingda.view.DrawLineView;
import com.melbelio.jinxingda.view.RockerHideView;
import com.melbelio.jinxingda.view.SlideLockView;
import com.melbelio.jinxingda.view.WFImageView;
import com.melbelio.jinxingda.view.WFRender;
import com.zennora.IDataFromDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

public class G58Activity extends BaseActivity implements View.OnClickListener, IDataFromDevice,
        CompoundButton.OnCheckedChangeListener, OnMapReadyCallback {
    /**
     * Last seen values of telemetry byte 5 bits 0 and 1. A change in either direction fires one
     * photo or one record toggle, so the device button works as an edge. Both are static, so they
     * keep their values across activity instances.
     */
    public static int sLastBitPhoto = 0;
    public static int sLastBitVideo = 0;
    /**
     * Copied from the settings dialog when it is dismissed. While true, the GPS label shows the
     * indoor text, the fly-mode, return and take-off clicks return early, and the sticks checkbox
     * is unchecked and disabled.
     */
    private Boolean indoorMode = false;
    private FileOutputStream mOutputStream;
    private GifImageView mGifImageView;
    private WifiManager mWifiManager;
    private WifiStateBroadcase mWifiStateBroadcase;
    private Bitmap mBitmap;
    private AlertDialog mDialog;
    private ImageView mBtnUpDown;
    private TextView mTopCenter;
    private TextView mTest;
    private SimpleDateFormat mSimpleDateFormat;
    private WFImageView mWFImageView;
    private TextureMapView mMapViewGD;
    /**
     * True while the AMap view is in use. MyListener sets it to false at most once, on the first
     * fix outside AMap coverage. From then on every map branch in the activity takes the Google
     * Maps path.
     */
    private boolean mIsGDMap = true;
    private String mPath;
    private View mFlyModeFollow;
    private View mFlyModeAround;
    /**
     * Allows the bundled-version check to run once per activity. It is cleared on the first
     * telemetry frame longer than 24 bytes that arrives after getDeviceType has succeeded.
     */
    private boolean mCheckUpdate = true;

    /**
     * Truncated Euclidean length of (x, y); for example (3, 4) gives 5. The shorts are promoted to
     * int before they are squared.
     */
    public static int vectorLength(short shSpeedX, short shSpeedY) {
        return (int) Math.sqrt(shSpeedX * shSpeedX + shSpeedY * shSpeedY);
    }

    /**
     * Request and reply buffers for getDeviceType. Only request bytes 0, 4 and 8 are ever written,
     * so the others stay zero; the reply buffer holds up to 28 bytes.
     */
    byte[] requestArr = new byte[16];
    private byte[] receiveArr = new byte[28];
    /**
     * Set by the first OnStream call, so the MJPEG-or-not decision is taken once per activity.
     */
    private boolean m_bRecvDeviceData;

    /**
     * 字节转换成short
     */
    private short bytes2short(byte h, byte l) {
        // h becomes the high byte and l the low byte; masking with 0xff stops sign extension. For
        // example h = 0x01 and l = 0xF4 give 0x01F4 = 500, and h = 0xFF with l = 0xFF gives -1.
        return (short) ((h & 0xff) << 8 | (l & 0xff));
    }

    private WFRender myRender;
    private GLSurfaceView mWFSurfaceView;
    private WF_AVObj m_objAV;
    private boolean m_bMJpegVideo = false;
    private TextView mTv_rec_time;
    private View mLow_pressure;
    private AlphaAnimation mAlphaAnimation;
    private View mTopView;
    private View mRightView;
    private TextView mRocker1;
    private TextView mRocker2;
    private TextView mRocker3;
    private TextView mRocker4;
    private CheckBox mCbRocker;
    private View mLlRocker;
    private View mRockerTextView;
    private boolean videoMode = true;
    private boolean mIsRecording = false;
    private TextView mTv_save_pic;
    private ImageView mIv_speed;
    private ImageView mIv_rec;
    private TextView mTv_hor_distance;
    private TextView mTv_ver_distance;
    private ImageView mIv_sd;
    private CustomDialog mFlyingSetDialog;
    private PopupWindow mFlyModePopupWindow;
    private DrawLineView mDrawLineView;
    private PathMeasure mPathMeasure;
    private AMap aMapGD;
    private LinkedList<LatLng> mLatLngsGD = new LinkedList<>();
    private LinkedList<com.google.android.gms.maps.model.LatLng> mLatLngsGoogle = new LinkedList<>();
    private LinkedList<Marker> mMarkersGoogle = new LinkedList<>();
    private Polyline mPolylineGD;
    private com.google.android.gms.maps.model.Polyline mPolylineGoogle;
    private View mPointView;
    private CheckBox mMapAddLine;
    private CheckBox mMapAddInterest;
    private Bitmap mBitmapFocus;
    private TextView mTv_moon_count;
    private TextView mTv_fly_time;
    private TextView mTv_battery;
    private ImageView mIv_battery;
    private short mLastHorDistance;
    private Bitmap mBitmapAir;
    private GoogleMap aMapGoogle;
    private Circle mCircleGD;
    private com.google.android.gms.maps.model.Circle mCircleGoogle;
    private Marker mAirMarker;
    private Marker mFocusMarker;
    private FrameLayout mFrameLayoutMapView;
    private static final String MARKER_TITLE_LOCATION = "you";
    private static final String MARKER_TITLE_LIKE = "focus";
    private static final String MARKER_TITLE_FLY = "airplane";
    private boolean isUpVideo = true;
    private CustomDialog mSetDialog;
    private final int WHAT_UPDATE_STREAM_INFO = 0x04000001;// 收到数据
    private final int WHAT_GET_AV_IP_MSG = 0x1002;// 获取到设备IP

    /**
     * 用于更新UI状态
     */
    private final int WHAT_MJPEG_ARRIVED = 0x04000002;
    private final int MSG_HIDE_SAVE_PIC = 0x04000004;// 延时隐藏"已保存"图标
    private boolean isStartReversal = true;

    /**
     * mBattary holds the percentage taken from telemetry bytes 4-5. mLastBattaryVoltage is the
     * value for which the battery icon was last chosen; it starts at 0, so the first frame sets
     * the icon.
     */
    private float mBattary = 8;
    private float mLastBattaryVoltage;
    /**
     * Count of satellites with non-zero SNR, written by statusListener. sendCommand puts it in
     * byte 15, and a count above 9 marks the phone GPS as ready.
     */
    private int mGPSCount;
    private GPSLocationManager gpsLocationManager;
    private double mLatitude;
    private double mLongitude;
    /**
     * Decoded telemetry values: index 0 battery, 2 horizontal distance, 3 vertical distance, 4
     * flight seconds. Index 1 is never written in this class.
     */
    private short[] mBuffer = new short[5];
    /**
     * Outgoing control frame, reused for every send. Bytes that a frame does not rewrite keep
     * their previous values. Byte 17 is a running counter that wraps from 127 to -128.
     */
    private byte[] mData = new byte[20];
    /**
     * Telemetry byte 6. The value 0x03 permits return-home and blocks take-off and the update
     * request.
     */
    private byte mCurrentFlyState = 0;
    private byte mCurrentCompassState = 0;
    private byte mLastFlyState = 0;
    private byte mLastCompassState = 0;
    /**
     * Index of the waypoint currently being approached. It stays below the list size, which is
     * capped at 35 on AMap and 20 on Google Maps, so it fits in a byte.
     */
    private byte mCurrentNodeCount = 0;
    private CustomDialog mCustomTipDialog;
    private double mNodeLongitude;
    private double mNodeLatitude;
    private int mCount;
    private boolean mForceUpdate;

    /**
     * Each flag is "0" or "1". sendCommand concatenates them into byte 6, with mRecord as bit 7
     * and mBitStart as bit 0. For example, only mBitStart set gives "00000001" = 1, while mRecord
     * and mIndoorMode set give "11000000" = 192.
     */
    private String mBitStart = "0";
    private String mBitStop = "0";
    private String mBitComeBack = "0";
    private String mBitHeadMode = "0";
    private String mBitCrash = "0";
    private String mBitUpdate = "0";
    private String mIndoorMode = "0";
    private String mRecord = "0";
    private Timer mTimer;
    /**
     * 1 when more than 9 satellites are counted, otherwise 0. It is sent in byte 16, and follow
     * and around modes refuse to start unless it is 1.
     */
    private int mPhoneGpsReady;
    private byte lastBig;
    private byte lastSmall;
    private int stopREcordTime;
    private short totalDistance;
    /**
     * Frame byte 1. It is 0 for stick mode, 1 after choosing follow, 2 for a waypoint or interest
     * target, 3 after choosing around, 4 for one second after the settings dialog closes, and 5
     * after tapping sensor calibration.
     */
    private byte mCurrentDataMode = 0;
    private View mFlyModeNode;
    private boolean mNodeMode;
    /**
     * mNodeViewVisible means the waypoint panel is open; the node menu item toggles it. mNodeMode
     * means waypoints are being flown, from map_start until the last one is reached or the flight
     * is cancelled.
     */
    private boolean mNodeViewVisible;
    private MyListener mGpsLocationListener;
    private boolean mGetDeviceType;
    /**
     * Set in onStop and cleared in onStart. handlerResult drops every reply while it is true.
     */
    private boolean mIsPaused = false;
    private String mVideoFullName;
    private SecondTimer mSecondTimer;
    /**
     * Stick positions as fractions from RockerHideView, where 0.5 is the centre. sendCommand
     * scales them to the 0-256 range each frame.
     */
    private float mRightScaleY = 0.5f;
    private float mRightScaleX = 0.5f;
    private float mLeftScaleX = 0.5f;
    private float mLeftScaleY = 0.5f;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The first message switches display to the GL surface, which happens when stream
                // info arrives. The second switches to the image view and registers it with the
                // stream, which happens when OnStream first sees codec 8.
                case WHAT_UPDATE_STREAM_INFO:
                    mWFImageView.setVisibility(View.GONE);
                    mWFSurfaceView.setVisibility(View.VISIBLE);
                    break;
                case WHAT_MJPEG_ARRIVED:
                    mWFImageView.setVisibility(View.VISIBLE);
                    mWFSurfaceView.setVisibility(View.GONE);
                    mWFImageView.regAVObj(m_objAV);
                    break;
                // The obj of this message is a (type, payload) pair rather than raw bytes; it is
                // passed to handlerResult.
                case 143923:
                    handlerResult((Pair<Integer, byte[]>) msg.obj);
                    break;
                case MSG_HIDE_SAVE_PIC:
                    mTv_save_pic.setVisibility(View.INVISIBLE);
                    break;
                // The current session is dropped before connecting to the newly reported address.
                case WHAT_GET_AV_IP_MSG:// 收到设备IP，尝试连接设备(标清图传）
                    mWFImageView.setVisibility(View.VISIBLE);
                    mWFSurfaceView.setVisibility(View.GONE);
                    mWFImageView.regAVObj(m_objAV);
                    m_objAV.API_Disconnect();
                    m_objAV.API_Connect((String) msg.obj);
                    break;
                // Update progress: bytes 1-2 pick the stage. 0x789a asks for a long press; 0x1234
                // starts a user update; 0x99dd shows the progress bar; 0x5566 reports success;
                // 0xa5a6 starts a forced update. The outer check means nothing happens unless
                // mCustomTipDialog was already created and the payload has at least 3 bytes.
                case Constants.NET_RECEIVE_MESSAGE_UPDATE:
                    if (mCustomTipDialog != null && msg.obj instanceof byte[] && ((byte[]) msg.obj).length > 2) {
                        byte[] updataData = (byte[]) msg.obj;
                        if (updataData[1] == 0x78 && updataData[2] == (byte) 0x9a) {
                            mCustomTipDialog.setHintText(getString(R.string.long_click_power));
                            mCustomTipDialog.setClickEvent(new CustomDialog.DialogClickEvent() {
                                @Override
                                public void clickConfirm(SetBean setBean) {

                                }

                                @Override
                                public void clickCancel() {

                                }
                            });
                        } else if (updataData[1] == 0x12 && updataData[2] == 0x34) {
                            // Cancelling the send timer stops control frames. They restart only
                            // when onStart calls createCommand again.
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            // A false value marks a user-started update; the 0x99dd stage reads it
                            // to choose between the two progress texts.
                            mForceUpdate = false;
                            UpdateUtils.mUpdate = true;
                            UpdateUtils.mData = false;
                            UpdateUtils.updateVersion(G58Activity.this);
                        } else if (updataData[1] == (byte) 0x99 && updataData[2] == (byte) 0xdd) {
                            UpdateUtils.mData = true;
                            UpdateUtils.mUpdate = false;
                            if (mForceUpdate) {
                                mCustomTipDialog.setHintText(getString(R.string.updating1));
                            } else {
                                mCustomTipDialog.setHintText(getString(R.string.updating2));
                            }
                            mCustomTipDialog.mProgressBar.setVisibility(View.VISIBLE);
                        } else if (updataData[1] == 0x55 && updataData[2] == 0x66) {
                            UpdateUtils.mData = false;
                            mCustomTipDialog.setHintText(getString(R.string.update_success));
                            mCustomTipDialog.mProgressBar.setVisibility(View.GONE);
                            mCustomTipDialog.setClickEvent(new CustomDialog.DialogClickEvent() {
                                @Override
                                public void clickConfirm(SetBean setBean) {
                                    mCustomTipDialog.dismiss();
                                }

                                @Override
                                public void clickCancel() {
                                    mCustomTipDialog.dismiss();
                                }
                            });
                        } else if (updataData[1] == (byte) 0xa5 && updataData[2] == (byte) 0xa6) {
                            if (mCustomTipDialog == null) {
                                mCustomTipDialog = new CustomDialog(G58Activity.this, CustomDialog.DialogType.TIP);
                                mCustomTipDialog.setCancelable(false);
                            }
                            mCustomTipDialog.show();
                            mCustomTipDialog.setHintText(getString(R.string.update_force));
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            mForceUpdate = true;
                            UpdateUtils.mUpdate = true;
                            UpdateUtils.mData = false;
                            UpdateUtils.updateVersion(G58Activity.this);
                            mCustomTipDialog.setClickEvent(new CustomDialog.DialogClickEvent() {
                                @Override
                                public void clickConfirm(SetBean bean) {
                                    mCustomTipDialog.dismiss();
                                }

                                @Override
                                public void clickCancel() {
                                    mCustomTipDialog.dismiss();
                                }
                            });
                        }
                    }
                    break;
                // Telemetry frame. Frames shorter than 24 bytes are ignored, and byte 24 (the
                // device version) is only read when the frame is longer than that.
                case Constants.NET_RECEIVE_MESSAGE_SUCCESS:
                    byte[] data = (byte[]) msg.obj;
                    if (data == null || data.length < 24) {
                        break;
                    }
                    // Runs once, after getDeviceType has succeeded. It compares device byte 24
                    // with a version parsed from the bundled asset whose name matches the model:
                    // the text after the first 'V', with ".bin" removed. For example a name ending
                    // "V12.bin" gives 12. With no matching asset, newVersion stays 0 and no prompt
                    // appears.
                    if (mGetDeviceType && mCheckUpdate && data.length > 24) {
                        mCheckUpdate = false;
                        byte oldVersion = data[24];
                        byte newVersion = 0;
                        String s;
                        try {
                            String[] list = getAssets().list("");
                            for (int i = 0; i < list.length; i++) {
                                switch (MyApplication.sDeviceType) {
                                    case JXD526:
                                        if (list[i].contains("JXD526")) {
                                            /**
                                             * 从固件文件名读取版本号
                                             */
                                            s = list[i].replace(".bin", "");
                                            newVersion = Byte.parseByte(s.substring(s.indexOf('V') + 1, s.length()));
                                        }
                                        break;
                                    case JXD528:
                                        if (MyApplication.JXD528_200m) {
                                            if (list[i].contains("JXD528_200")) {
                                                s = list[i].replace(".bin", "");
                                                newVersion = Byte.parseByte(s.substring(s.indexOf('V') + 1, s.length()));
                                            }
                                        } else {
                                            if (list[i].contains("JXD528_50")) {
                                                s = list[i].replace(".bin", "");
                                                newVersion = Byte.parseByte(s.substring(s.indexOf('V') + 1, s.length()));
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Byte comparison, so versions are signed. On confirm, mBitUpdate is "1"
                        // only between 1 s and 2 s after the tap, and the dialog stays open for
                        // the update replies handled above.
                        if (newVersion > oldVersion) {
                            if (mCustomTipDialog == null) {
                                mCustomTipDialog = new CustomDialog(G58Activity.this, CustomDialog.DialogType.TIP);
                                mCustomTipDialog.setCancelable(false);
                            }
                            mCustomTipDialog.show();
                            mCustomTipDialog.setHintText(getString(R.string.update_checked));
                            mCustomTipDialog.setClickEvent(new CustomDialog.DialogClickEvent() {
                                @Override
                                public void clickConfirm(SetBean setBean) {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBitUpdate = "1";
                                        }
                                    }, 1000);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBitUpdate = "0";
                                        }
                                    }, 2000);
                                }

                                @Override
                                public void clickCancel() {
                                    mCustomTipDialog.dismiss();
                                }
                            });
                        }
                    }
                    // Each value is little-endian: byte 4 low, byte 5 high, and so on. For example
                    // data[4] = 0x64 and data[5] = 0 give a battery of 100. Byte 5 also carries
                    // the photo and video bits read below.
                    mBuffer[0] = bytes2short(data[5], data[4]);
                    mBuffer[2] = bytes2short(data[9], data[8]);
                    mBuffer[3] = bytes2short(data[11], data[10]);
                    mBuffer[4] = bytes2short(data[13], data[12]);
                    mCurrentFlyState = data[6];
//拍照
                    int BitPhoto = (data[5] & 0x01);
//录像
                    int BitVideo = (data[5] >> 1 & 0x01);
                    // Fires on any change, so a frame whose bit is already set on the first frame
                    // also triggers, because both statics start at 0.
                    if (sLastBitPhoto != BitPhoto) {
                        clickBtnPhoto();
                        sLastBitPhoto = BitPhoto;
                    }
                    if (sLastBitVideo != BitVideo) {
                        clickBtnVideo();
                        sLastBitVideo = BitVideo;
                    }
                    /**
                     * 遥控状态图标显示
                     */
                    mCurrentCompassState = data[7];
                    // The animation only changes when compass byte 7 changes. Values 1, 2 and 3
                    // pick a GIF; any other value hides it.
                    if (mCurrentCompassState != mLastCompassState) {
                        if (mCurrentCompassState == 1) {
                            mGifImageView.setVisibility(View.VISIBLE);
                            mGifImageView.setImageResource(R.drawable.anim_horizontall);
                        } else if (mCurrentCompassState == 2) {
                            mGifImageView.setVisibility(View.VISIBLE);
                            mGifImageView.setImageResource(R.drawable.anim_vertical);
                        } else if (mCurrentCompassState == 3) {
                            mGifImageView.setVisibility(View.VISIBLE);
                            mGifImageView.setImageResource(R.drawable.anim_rocker);
                        } else {
                            mGifImageView.setVisibility(View.GONE);
                        }
                        mLastCompassState = mCurrentCompassState;
                    }

                    /**
                     * 电池电量显示
                     */
                    mBattary = mBuffer[0];
                    // The text updates every frame, but the icon only updates when the value has
                    // moved more than 1 from the last icon value. For example, 75 then 76 keeps
                    // the icon and 77 updates it. The thresholds are: 100 or more, above 75, above
                    // 50, above 25, and the rest; so 60 selects battary_3.
                    mTv_battery.setText(mBuffer[0] + "%");
                    if (Math.abs(mBattary - mLastBattaryVoltage) > 1f) {
                        mLastBattaryVoltage = mBattary;
                        if (mBattary >= 100) {
                            mIv_battery.setImageResource(R.drawable.battary_1);
                        } else if (mBattary > 75) {
                            mIv_battery.setImageResource(R.drawable.battary_2);
                        } else if (mBattary > 50) {
                            mIv_battery.setImageResource(R.drawable.battary_3);
                        } else if (mBattary > 25) {
                            mIv_battery.setImageResource(R.drawable.battary_4);
                        } else {
                            mIv_battery.setImageResource(R.drawable.battary_5);
                        }
                    }
                    // Satellite count is the low 5 bits of byte 2 (0-31). The high-signal label
                    // also needs bit 5 set and at least 10 satellites.
                    int moon = data[2] & 0x1f;
                    mTv_moon_count.setText(String.valueOf(moon));
                    mTv_ver_distance.setText(String.valueOf(mBuffer[3]) + "m");
                    // For the 200 m model, readings under 50 are shown as is. From 50 to 149,
                    // floor(0.0075·d² + 31.25) is shown, so 50 → 50, 100 → 106 and 149 → 197. From
                    // 150 up, d + 50 is shown, so 150 → 200. The other model shows d × 1.334
                    // truncated, so 30 → 40.
                    if (MyApplication.JXD528_200m) {
                        if (mBuffer[2] < 50) {
                            mTv_hor_distance.setText(String.valueOf(mBuffer[2]) + "m");
                        } else if (mBuffer[2] < 150) {
                            mTv_hor_distance.setText(String.valueOf((int) Math.floor(0.0075 * mBuffer[2] * mBuffer[2] + 31.25)) + "m");
                        } else {
                            mTv_hor_distance.setText(String.valueOf(mBuffer[2] + 50) + "m");
                        }
                    } else {
                        mTv_hor_distance.setText(String.valueOf((int) (mBuffer[2] * 1.334f)) + "m");
                    }
                    // Seconds times 1000 are formatted as mm:ss in GMT, so no zone offset is
                    // added. For example 125 becomes 02:05, and minutes wrap after an hour.
                    mTv_fly_time.setText(mSimpleDateFormat.format(mBuffer[4] * 1000));
                    if (indoorMode) {
                        mTopCenter.setText(getString(R.string.indoor_mode));
                        mTopCenter.setBackgroundColor(Color.GREEN);
                        mTopCenter.setOnClickListener(null);
                    } else {
                        if (moon >= 10 && ((data[2] >> 5) & 1) == 1) {
                            mTopCenter.setText(getString(R.string.gps_signal_high));
                            mTopCenter.setBackgroundColor(Color.GREEN);
                            mTopCenter.setOnClickListener(null);
                        } else {
                            mTopCenter.setText(getString(R.string.gps_sianal_low));
                            mTopCenter.setBackgroundColor(Color.RED);
                            mTopCenter.setOnClickListener(null);
                        }
                    }
                    // Hysteresis: command 55 is sent each time the horizontal distance rises to
                    // 100 or more, and once when it then falls below 90. Values from 90 to 99
                    // never toggle it. isUpVideo records which way it was crossed and is read in
                    // handlerResult case 56.
                    if (mBuffer[2] >= 100 && mLastHorDistance < 100) {
                        byte[] bytes = new byte[8];
                        bytes[0] = 1;
                        m_objAV.excute(55, bytes);
                        isUpVideo = false;
                    } else if (mBuffer[2] < 90 && mLastHorDistance >= 90 && !isUpVideo) {
                        byte[] bytes = new byte[8];
                        bytes[0] = 1;
                        m_objAV.excute(55, bytes);
                        isUpVideo = true;
                    }
                    mLastHorDistance = mBuffer[2];
                    /**
                     * 低电量提示
                     */
                    if (data[3] == 1) {
                        if (mLow_pressure.getVisibility() != View.VISIBLE) {
                            mLow_pressure.startAnimation(mAlphaAnimation);
                            mLow_pressure.setVisibility(View.VISIBLE);
                            mCbRocker.setChecked(false);
                        }
                    } else {
                        if (mLow_pressure.getVisibility() == View.VISIBLE) {
                            mLow_pressure.clearAnimation();
                            mLow_pressure.setVisibility(View.GONE);
                        }
                    }
                    // Heading comes from bytes 14-15. Longitude (bytes 16-19) and latitude (bytes
                    // 20-23) are integer degrees times 10^7, so 1139876543 becomes 113.9876543.
                    short angle = bytes2short(data[15], data[14]);
                    int x = BinaryUtils.bytes2int(data[16], data[17], data[18], data[19]);
                    int y = BinaryUtils.bytes2int(data[20], data[21], data[22], data[23]);
                    double longitude = x / 10000000.0d;
                    double latitude = y / 10000000.0d;
                    // AMap works in GCJ-02, so the WGS-84 position is converted first. Every
                    // on-screen marker titled MARKER_TITLE_FLY is removed before the new one is
                    // added, so exactly one aircraft icon remains.
                    if (mIsGDMap) {
                        double[] doubles = GPSUtils.gps84_To_Gcj02(latitude, longitude);
                        LatLng latLng = new LatLng(doubles[0], doubles[1]);
                        List<com.amap.api.maps.model.Marker> mapScreenMarkers = aMapGD.getMapScreenMarkers();
                        for (com.amap.api.maps.model.Marker marker : mapScreenMarkers) {
                            if (MARKER_TITLE_FLY.equals(marker.getTitle())) {
                                marker.remove();
                            }
                        }
                        aMapGD.addMarker(new MarkerOptions().position(latLng)
                                .visible(true).icon(BitmapDescriptorFactory.fromBitmap(mBitmapAir)).title(MARKER_TITLE_FLY)
                                .rotateAngle(360 - angle).anchor(0.5f, 0.5f).setFlat(true));
                    } else {
                        // On Google Maps the aircraft marker is kept in a field and replaced on
                        // each frame. If the map is not ready yet, the break also skips the
                        // waypoint checks below.
                        com.google.android.gms.maps.model.LatLng latLng = new com.google.android.gms.maps.model.LatLng(latitude, longitude);
                        if (mAirMarker != null) {
                            mAirMarker.remove();
                        }
                        if (aMapGoogle == null) {
                            break;
                        }
                        mAirMarker = aMapGoogle.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(latLng)
                                .visible(true).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(mBitmapAir))
                                .title(MARKER_TITLE_FLY)
                                .rotation(angle).anchor(0.5f, 0.5f).flat(true));
                    }
                    // Waypoints are stored in map coordinates; on AMap they are converted back to
                    // WGS-84 before comparing with the aircraft. Coming within 3 (by
                    // GPSUtils.getDistance) advances to the next waypoint and puts its position in
                    // mNodeLatitude/Longitude for the next frame. After the last one, the mode
                    // returns to sticks.
                    if (mNodeMode) {
                        if (mIsGDMap) {
                            LatLng nodeLatLng = mLatLngsGD.get(mCurrentNodeCount);
                            double[] d = GPSUtils.gcj02_To_Gps84(nodeLatLng.latitude, nodeLatLng.longitude);
                            LatLng latLng = new LatLng(d[0], d[1]);
                            if (GPSUtils.getDistance(latLng, new LatLng(latitude, longitude)) < 3) {
                                mCurrentNodeCount++;
                                if (mCurrentNodeCount < mLatLngsGD.size()) {
                                    LatLng latLngNode = mLatLngsGD.get(mCurrentNodeCount);
                                    double[] dn = GPSUtils.gcj02_To_Gps84(latLngNode.latitude, latLngNode.longitude);
                                    LatLng latLngN = new LatLng(dn[0], dn[1]);
                                    mNodeLongitude = latLngN.longitude;
                                    mNodeLatitude = latLngN.latitude;
                                } else {
                                    mNodeMode = false;
                                    mCurrentDataMode = 0x00;
                                    showText(getString(R.string.node_mode_end));
                                }
                            }
                        } else {
                            com.google.android.gms.maps.model.LatLng nodeLatLng = mLatLngsGoogle.get(mCurrentNodeCount);
                            if (GPSUtils.getDistance(nodeLatLng, new com.google.android.gms.maps.model.LatLng(latitude, longitude)) < 3) {
                                mCurrentNodeCount++;
                                if (mCurrentNodeCount < mLatLngsGoogle.size()) {
                                    com.google.android.gms.maps.model.LatLng latLngNode = mLatLngsGoogle.get(mCurrentNodeCount);
                                    mNodeLongitude = latLngNode.longitude;
                                    mNodeLatitude = latLngNode.latitude;
                                } else {
                                    mNodeMode = false;
                                    mCurrentDataMode = 0x00;
                                    showText(getString(R.string.node_mode_end));
                                }
                            }
                        }
                    }
                    // A single point of interest (mode 2 without node mode) ends when the aircraft
                    // comes within 3 of the target.
                    if (!mNodeMode && mCurrentDataMode == 0x02 && (GPSUtils.getDistance(new LatLng(mNodeLatitude, mNodeLongitude), new LatLng(latitude, longitude)) < 3)) {
                        mCurrentDataMode = 0;
                        showText(getString(R.string.interest_mode_end));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. initView creates myRender before API_Create uses it, and
        // initAnimation creates mPaint before initGDMap draws with it. The map view's onCreate
        // must run before initGDMap calls getMap. GPS updates only start in onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_g58_backup);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Base path used as a prefix for photo, thumbnail and video file names.
        mPath = MyPreferenceManager.getString("path", MyApplication.mPath);
        mWifiManager = (WifiManager) MyApplication.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Formats elapsed seconds times 1000 in GMT, so flight time shows as mm:ss without a
        // time-zone shift.
        mSimpleDateFormat = new SimpleDateFormat("mm:ss");
        mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        initView();
        initPop();
        initAnimation();
        /**
         * 获取操作对象实例
         */
        m_objAV = WF_AVObj.getInstance();
        // *初始化音视频
        WF_AVObj.API_Init(mHandler);
        // 开启数据流事件通知
        m_objAV.regStreamListener(this);
        // 创建音视频
        m_objAV.API_Create(myRender);
        m_objAV.API_SetProperty("rtsp_transport", "udp");
        m_objAV.API_Search();
        mWifiStateBroadcase = new WifiStateBroadcase();
        IntentFilter intentFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mWifiStateBroadcase, intentFilter);
        /**
         * 设置媒体音量控制
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Command 80 is sent once, one second after creation.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                m_objAV.excute(80, null);
            }
        }, 1000);
        mMapViewGD = (TextureMapView) findViewById(R.id.map_view);
        mFrameLayoutMapView = (FrameLayout) findViewById(R.id.fl_map_view);
        /**
         * 在activity执行onCreate时执行mapView.onCreate(savedInstanceState)，创建地图
         */
        mMapViewGD.onCreate(savedInstanceState);
        initGDMap();
        gpsLocationManager=GPSLocationManager.getInstances(this);
        gpsLocationManager.addGpsStatusListener(statusListener);
        mGpsLocationListener = new MyListener();
    }

    private void initPop() {
        // Builds the fly-mode menu: node, follow and around, 80 dp tall. A background drawable is
        // set along with outside-touchable, so a tap outside the popup dismisses it.
        View inflate = View.inflate(this, R.layout.fly_mode, null);
        mFlyModeNode = inflate.findViewById(R.id.fly_mode_node);
        mFlyModeNode.setOnClickListener(this);
        mFlyModeFollow = inflate.findViewById(R.id.fly_mode_follow);
        mFlyModeFollow.setOnClickListener(this);
        mFlyModeAround = inflate.findViewById(R.id.fly_mode_around);
        mFlyModeAround.setOnClickListener(this);
        mFlyModePopupWindow = new PopupWindow(inflate,
                ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dp2px(G58Activity.this, 80));
        mFlyModePopupWindow.setFocusable(true);
        mFlyModePopupWindow.setOutsideTouchable(true);
        mFlyModePopupWindow.setBackgroundDrawable(new ColorDrawable());
    }

    /**
     * 初始化GD地图
     */
    private void initGDMap() {
        // Sets up the AMap view and its point-of-interest tap. A tap counts only while the
        // add-interest box is checked and the phone circle exists. The point must lie inside the
        // circle; the old focus marker is removed by title, and the target is stored in WGS-84
        // before switching to mode 2.
        aMapGD = mMapViewGD.getMap();
        final UiSettings uiSettings = aMapGD.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setLogoPosition(2);// 设置地图logo显示位置
        aMapGD.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (mMapAddInterest.isChecked()) {
                    if (mCircleGD == null) {
                        showText(getString(R.string.gps_fail));
                    } else {
                        if (mCircleGD.contains(latLng)) {
                            List<com.amap.api.maps.model.Marker> mapScreenMarkers = aMapGD.getMapScreenMarkers();
                            for (com.amap.api.maps.model.Marker marker : mapScreenMarkers) {
                                if (MARKER_TITLE_LIKE.equals(marker.getTitle())) {
                                    marker.remove();
                                }
                            }
                            aMapGD.addMarker(new MarkerOptions().position(latLng)
                                    .visible(true).icon(BitmapDescriptorFactory.fromBitmap(mBitmapFocus)).title(MARKER_TITLE_LIKE));
                            double[] doubles = GPSUtils.gcj02_To_Gps84(latLng.latitude, latLng.longitude);
                            LatLng latLngTarget = new LatLng(doubles[0], doubles[1]);
                            mNodeLongitude = latLngTarget.longitude;
                            mNodeLatitude = latLngTarget.latitude;
                            mCurrentDataMode = 0x02;
                        } else {
                            showText(getString(R.string.only_circle_inner));
                        }
                    }
                }
            }
        });

        // The focus bitmap is copied mutable so text can be drawn on it.
        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.current_location).copy(Bitmap.Config.ARGB_8888, true);
        mBitmapFocus = BitmapFactory.decodeResource(getResources(), R.drawable.round).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mBitmapFocus);
        // Paint alignment is CENTER, so "F" is centred horizontally; the y value is the baseline,
        // so the text sits just above the middle. The bitmap is then scaled 1.2 times, so 40 px
        // becomes 48 px.
        canvas.drawText("F", mBitmapFocus.getWidth() / 2, mBitmapFocus.getHeight() / 2, mPaint);
        Matrix matrix = new Matrix();
        matrix.postScale(1.2f, 1.2f);
        //得到新的图片
        mBitmapFocus = Bitmap.createBitmap(mBitmapFocus, 0, 0, mBitmapFocus.getWidth(), mBitmapFocus.getHeight(),
                matrix, true);
        mBitmapAir = BitmapFactory.decodeResource(getResources(), R.drawable.air_icon);
    }

    @Override
    protected void onResume() {
        // Forwards the lifecycle call to the map view and starts phone location updates into
        // MyListener. onPause stops them again.
        super.onResume();
        mMapViewGD.onResume();
        gpsLocationManager.start(mGpsLocationListener);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mMapViewGD.onPause();
        gpsLocationManager.stop();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapViewGD.onSaveInstanceState(outState);
    }

    private Paint mPaint;

    /**
     * 初始化提示文字闪烁动画
     */
    private void initAnimation() {
        // A 500 ms fade between 0.3 and 0.8 alpha that reverses and repeats forever, used by the
        // low-battery label. The white, 32 px, centre-aligned paint numbers the waypoint and focus
        // markers.
        mAlphaAnimation = new AlphaAnimation(0.3f, 0.8f);
        mAlphaAnimation.setDuration(500);
        mAlphaAnimation.setRepeatMode(Animation.REVERSE);
        mAlphaAnimation.setRepeatCount(Animation.INFINITE);
        mPaint = new Paint();
        mPaint.setTextSize(32f);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    private void initView() {
        // Wires every button to onClick, creates the GL renderer, and installs the slide-to-stop,
        // stick and path-drawing listeners.
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_come_back).setOnClickListener(this);
        findViewById(R.id.btn_fly_mode).setOnClickListener(this);
        findViewById(R.id.iv_sensor).setOnClickListener(this);
        findViewById(R.id.iv_set).setOnClickListener(this);
        findViewById(R.id.iv_update).setOnClickListener(this);
        mBtnUpDown = (ImageView) findViewById(R.id.btn_up_down);
        mBtnUpDown.setOnClickListener(this);
        mSwitchMapVideoView = findViewById(R.id.switch_map_video);
        mSwitchMapVideoView.setOnClickListener(this);
        findViewById(R.id.btn_file).setOnClickListener(this);
        mIv_speed = (ImageView) findViewById(R.id.iv_speed);
        mTopCenter = (TextView) findViewById(R.id.iv_top_center);
        mTopCenter.setBackgroundColor(Color.GRAY);
        mTopCenter.setOnClickListener(this);
        findViewById(R.id.btn_adjust_direction).setVisibility(View.GONE);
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
        mRightView = findViewById(R.id.right_view);
        mCbRocker = (CheckBox) findViewById(R.id.cb_rocker);
        mLlRocker = findViewById(R.id.ll_rocker);
        mCbRocker.setOnCheckedChangeListener(this);
        /**
         * 滑动解锁
         */
        SlideLockView slideLockView = (SlideLockView) findViewById(R.id.slideLockView);
        // Confirming sets mBitCrash for 1 s, about 25 frames at 40 ms, then clears it.
        slideLockView.setLockListener(new SlideLockView.OnLockListener() {
            @Override
            public void onOpenLockSuccess() {
                if (mCustomTipDialog == null) {
                    mCustomTipDialog = new CustomDialog(G58Activity.this, CustomDialog.DialogType.TIP);
                    mCustomTipDialog.setCancelable(false);
                }
                mCustomTipDialog.show();
                mCustomTipDialog.setHintText(getString(R.string.force_stop));
                mCustomTipDialog.setClickEvent(new CustomDialog.DialogClickEvent() {
                    @Override
                    public void clickConfirm(SetBean setBean) {
                        mCustomTipDialog.dismiss();
                        mBitCrash = "1";
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBitCrash = "0";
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

        RockerHideView rockerLeft = (RockerHideView) findViewById(R.id.rocker_left);
        rockerLeft.setListener(new RockerHideView.IPointPost() {
            @Override
            public void post(float x, float y) {
                mLeftScaleX = x;
                mLeftScaleY = y;
                if (mCurrentDataMode != 0x00 && mCurrentDataMode != 0x04 && mCurrentDataMode != 0x05) {
                    mCurrentDataMode = 0x00;
                    mNodeViewVisible = false;
                    mNodeMode = false;
                    clearFlyModeBg();
                    clearPoint();
                    showText(getString(R.string.rocker_mode));
                }
            }
        });
        RockerHideView rockerRight = (RockerHideView) findViewById(R.id.rocker_right);
        rockerRight.setListener(new RockerHideView.IPointPost() {
            @Override
            public void post(float x, float y) {
                // Same as the left stick, except that mode 5 is also cancelled here.
                mRightScaleX = x;
                mRightScaleY = y;
                if (mCurrentDataMode != 0x00 && mCurrentDataMode != 0x04) {
                    mCurrentDataMode = 0x00;
                    mNodeViewVisible = false;
                    mNodeMode = false;
                    clearFlyModeBg();
                    clearPoint();
                    showText(getString(R.string.rocker_mode));
                }
            }
        });
        mDrawLineView = (DrawLineView) findViewById(R.id.draw_view);
        mPathMeasure = mDrawLineView.getPathMeasure();
        // On finger up, the drawn path is sampled every 20 px and each sample is converted to map
        // coordinates. Points inside the circle that are at least 20 from the last kept point are
        // appended and given a numbered marker, up to 35 on AMap or 20 on Google Maps. Every
        // sample outside the circle shows the warning.
        mDrawLineView.setClickDownListener(new DrawLineView.ClickDown() {
            float[] pos = new float[2];
            float[] tan = new float[2];

            @Override
            public void onClickDown() {

            }

            @Override
            public void onClickUp() {
                if (mIsGDMap) {
                    // Below zoom 17 the path is ignored and the user is asked to zoom in first.
                    if (aMapGD.getCameraPosition().zoom < 17) {
                        showText(getString(R.string.set_map));
                        return;
                    }
                    if (mCircleGD != null) {
                        // For example, a 200 px path gives samples at 0, 20, ..., 180, which is 10
                        // candidates; reaching the cap stops sampling early.
                        for (int i = 0; i < mPathMeasure.getLength(); i += 20) {
                            mPathMeasure.getPosTan(i, pos, tan);
                            LatLng latLng = aMapGD.getProjection().fromScreenLocation(new Point((int) pos[0], (int) pos[1]));
                            if (mCircleGD.contains(latLng)) {
                                if (mLatLngsGD.size() < 35) {
                                    if (mLatLngsGD.size() == 0
                                            || (mLatLngsGD.size() != 0 && !(GPSUtils.getDistance(mLatLngsGD.get(mLatLngsGD.size() - 1),
                                            latLng) < 20))) {
                                        mLatLngsGD.add(latLng);
                                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.round).copy(Bitmap.Config.ARGB_8888, true);
                                        Canvas canvas = new Canvas(bitmap);
                                        canvas.drawText(String.valueOf(mLatLngsGD.size()), bitmap.getWidth() / 2, bitmap.getHeight() / 2, mPaint);
                                        aMapGD.addMarker(new MarkerOptions().position(latLng)
                                                .visible(true).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                                    }
                                } else {
                                    break;
                                }
                            } else {
                                showText(getString(R.string.only_circle_inner));
                            }
                        }

                        // The polyline is created once. Later strokes replace its options with the
                        // full, extended list.
                        if (mPolylineGD == null) {
                            mPolylineGD = aMapGD.addPolyline(new PolylineOptions().
                                    width(16f).color(Color.parseColor("#4ed3b8")).addAll(mLatLngsGD));
                        } else {
                            mPolylineGD.setOptions(new PolylineOptions().
                                    width(16f).color(Color.parseColor("#4ed3b8")).addAll(mLatLngsGD));
                        }
                    } else {
                        showText(getString(R.string.gps_fail));
                    }
                } else {
                    if (aMapGoogle.getCameraPosition().zoom < 17) {
                        showText(getString(R.string.set_map));
                        return;
                    }
                    if (mCircleGoogle != null) {
                        for (int i = 0; i < mPathMeasure.getLength(); i += 20) {
                            mPathMeasure.getPosTan(i, pos, tan);
                            com.google.android.gms.maps.model.LatLng latLng = aMapGoogle.getProjection().fromScreenLocation(new Point((int) pos[0], (int) pos[1]));
                            if (GPSUtils.getDistance(latLng, mCircleGoogle.getCenter()) < Const.RADIUS) {
                                if (mLatLngsGoogle.size() < 20) {
                                    if (mLatLngsGoogle.size() == 0
                                            || (mLatLngsGoogle.size() != 0 && !(GPSUtils.getDistance(mLatLngsGoogle.get(mLatLngsGoogle.size() - 1),
                                            latLng) < 20))) {
                                        mLatLngsGoogle.add(latLng);
                                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.round).copy(Bitmap.Config.ARGB_8888, true);
                                        Canvas canvas = new Canvas(bitmap);
                                        canvas.drawText(String.valueOf(mLatLngsGoogle.size()), bitmap.getWidth() / 2, bitmap.getHeight() / 2, mPaint);
                                        mMarkersGoogle.add(aMapGoogle.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(latLng)
                                                .visible(true).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap))));
                                    }
                                } else {
                                    break;
                                }
                            } else {
                                showText(getString(R.string.only_circle_inner));
                            }
                        }

                        if (mPolylineGoogle == null) {
                            mPolylineGoogle = aMapGoogle.addPolyline(new com.google.android.gms.maps.model.PolylineOptions().
                                    width(16f).color(Color.parseColor("#4ed3b8")).addAll(mLatLngsGoogle));
                        } else {
                            // The Google polyline is redrawn from the same list object, which
                            // includes the new points.
                            mPolylineGoogle.setPoints(mLatLngsGoogle);
                        }
                    } else {
                        showText(getString(R.string.gps_fail));
                    }
                }
            }
        });

        mPointView = findViewById(R.id.point_view);
        mMapAddLine = (CheckBox) findViewById(R.id.map_add_line);
        mMapAddLine.setOnCheckedChangeListener(this);
        mMapAddInterest = (CheckBox) findViewById(R.id.map_add_interest);
        mMapAddInterest.setOnCheckedChangeListener(this);


        findViewById(R.id.map_remove_all).setOnClickListener(this);
        findViewById(R.id.map_start).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        // Recreates the UDP socket if it is closed and starts a new send timer. onStop undoes
        // both, so each visible period gets its own timer.
        super.onStart();
        if (!UdpMessageTool.getInstance().isConnect) {
            UdpMessageTool.getInstance().creatSocket(mHandler);
        }
        createCommand();
        mIsPaused = false;
    }

    @Override
    protected void onStop() {
        /**
         * 关闭更新时需要做的操作
         */
        UpdateUtils.mData = false;
        UpdateUtils.mUpdate = false;
        super.onStop();
        mIsPaused = true;
        mTv_save_pic.setVisibility(View.GONE);
        UdpMessageTool.getInstance().close();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mIsRecording) {
            stopRecord();
        }
    }

    private void createCommand() {
        // The timer fires immediately and then every 40 ms (25 times a second) on its own thread.
        // It only sends while the UDP socket reports connected.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (UdpMessageTool.getInstance().isConnect) {
                    sendCommand();
                }
            }
        }, 0, 40);
    }

    /**
     * Frame layout: byte 0 header, 1 mode, 2 right X, 3-4 the two Y values, 5 left X, 6 flags,
     * 7-14 mode data, 15 satellites, 16 GPS ready, 17 counter, 18 checksum, 19 trailer.
     */
    private void sendCommand() {
        byte header = 0x66;
        // A fraction of 0.5 becomes 128. Y is inverted, so 0.25 becomes 192, while X 0.25 becomes
        // 64.
        int rightX = (int) (mRightScaleX * 256);
        int rightY = (int) (256 - mRightScaleY * 256);
        int leftY = (int) (256 - mLeftScaleY * 256);
        int leftX = (int) (mLeftScaleX * 256);
        // Parsed as binary, with mRecord as the most significant bit.
        int flagBits = Integer.parseInt(mRecord + mIndoorMode + mBitUpdate + mBitCrash +
                mBitHeadMode + mBitComeBack + mBitStop + mBitStart, 2);

        mData[0] = header;
        mData[1] = mCurrentDataMode;
        mData[2] = (byte) rightX;
        // The American-control setting swaps which Y value goes in byte 3 and which in byte 4.
        if (CustomDialog.mIsAmericaControl) {
            mData[3] = (byte) rightY;
            mData[4] = (byte) leftY;
        } else {
            mData[3] = (byte) leftY;
            mData[4] = (byte) rightY;
        }
        mData[5] = (byte) leftX;
        mData[6] = (byte) flagBits;
        // Modes 0, 1 and 3 send the phone's position; mode 2 sends the target. Each value is
        // written big-endian in bytes 7-10 (longitude) and 11-14 (latitude). For example 113.5 →
        // 1135000000 = 0x43A6B9C0 gives bytes 7..10 = 43 A6 B9 C0. Mode 5 leaves bytes 7-14 as
        // last written.
        if (mCurrentDataMode == 0x00 || mCurrentDataMode == 0x01 || mCurrentDataMode == 0x03) {
            int longitude = (int) (mLongitude * 10000000d);
            int latitude = (int) (mLatitude * 10000000d);
            for (int i = 0; i < 4; i++) {
                mData[10 - i] = (byte) (longitude >> (i * 8));
            }
            for (int i = 0; i < 4; i++) {
                mData[14 - i] = (byte) (latitude >> (i * 8));
            }
        } else {
            if (mCurrentDataMode == 0x02) {//兴趣点模式
                int longitude = (int) (mNodeLongitude * 10000000d);
                int latitude = (int) (mNodeLatitude * 10000000d);
                for (int i = 0; i < 4; i++) {
                    mData[10 - i] = (byte) (longitude >> (i * 8));
                }
                for (int i = 0; i < 4; i++) {
                    mData[14 - i] = (byte) (latitude >> (i * 8));
                }
            } else if (mCurrentDataMode == 0x04) {//无人机设置模式
                // Setting indices map to bytes. Height 0/1/2 gives 20/50/100, speed gives
                // 30/60/100 and radius gives 5/10/20. Follow distance gives 5 + 5n, so n = 3 gives
                // 20. Any other index keeps the previous byte.
                SetBean setBean = CustomDialog.sSetBean;
                switch (setBean.mFlyHeight) {
                    case 0:
                        mData[7] = 20;
                        break;
                    case 1:
                        mData[7] = 50;
                        break;
                    case 2:
                        mData[7] = 100;
                        break;
                    default:
                        break;
                }
                switch (setBean.mFlySpeed) {
                    case 0:
                        mData[8] = 30;
                        break;
                    case 1:
                        mData[8] = 60;
                        break;
                    case 2:
                        mData[8] = 100;
                        break;
                    default:
                        break;
                }
                switch (setBean.mFlyRadius) {
                    case 0:
                        mData[9] = 5;
                        break;
                    case 1:
                        mData[9] = 10;
                        break;
                    case 2:
                        mData[9] = 20;
                        break;
                    default:
                        break;
                }
                mData[10] = (byte) (5 + setBean.mFlyFollowDistance * 5);
            }
        }

        mData[15] = (byte) mGPSCount;
        if (mGPSCount > 9) {
            mPhoneGpsReady = 1;
        } else {
            mPhoneGpsReady = 0;
        }
        mData[16] = (byte) mPhoneGpsReady;
        // Incremented on every frame, whatever the mode.
        mData[17]++;
        mData[18] = 0x00;
        // A byte sum of bytes 1-17; the compound assignment truncates to 8 bits, so a total of 300
        // is stored as 44.
        for (int i = 1; i < 18; i++) {
            mData[18] += mData[i];
        }
        mData[19] = (byte) 0x99;
        UdpMessageTool.getInstance().send(mData);
    }

    /**
     * Pending delayed runnables (flag resets, label hiding) are removed first so none runs after
     * destroy. The stream listener is unregistered before disconnect and destroy, and API_Uninit
     * comes after the other WF_AVObj calls, matching API_Init in onCreate.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mLow_pressure.clearAnimation();
        unregisterReceiver(mWifiStateBroadcase);
        if (myRender != null) {
            myRender.destroyShaders();
        }
        mWFImageView.unregAVObj(m_objAV);
        m_objAV.unregStreamListener(this);
        m_objAV.API_RecordStop();
        m_objAV.API_Disconnect();
        m_objAV.API_Destroy();
        WF_AVObj.API_Uninit();
        super.onDestroy();
        // The map view is destroyed after super, and the GPS status listener added in onCreate is
        // removed.
        mMapViewGD.onDestroy();
        gpsLocationManager.removeGpsStatusListener(statusListener);
    }

    private void clickBtnPhoto() {
        // Works only while video is playing. With an SD card, command 210 goes to the device, and
        // handlerResult takes a local snapshot when a successful type-211 reply arrives. Without a
        // card, a local snapshot is taken at once.
        if (m_objAV.API_IsVideoPlaying()) {
            if (mHaveSDCard) {
                if (mHaveSDCard) {
                    m_objAV.excute(210, null);
                }
            } else {
                savePicture();
            }
        }
    }


    private void clickBtnVideo() {
        // With an SD card, command 29 goes to the device, and a successful type-28 reply toggles
        // local recording in handlerResult. Without a card, local recording is toggled here.
        if (m_objAV.API_IsVideoPlaying()) {
            if (mHaveSDCard) {
                m_objAV.excute(29, null);
            } else {
                if (mIsRecording) {
                    stopRecord();
                } else {
                    startRecord();
                }
            }
        }
    }

    /**
     * Written only by type-81 replies, true on success and false on failure.
     */
    private boolean mHaveSDCard;

    @Override
    public void onClick(View v) {
        // In indoor mode the listed buttons do nothing.
        if (indoorMode) {
            if (v.getId() == R.id.btn_fly_mode || v.getId() == R.id.btn_come_back
                    || v.getId() == R.id.btn_up_down || v.getId() == R.id.fl_sensor) {
                return;
            }
        }
        switch (v.getId()) {
            case R.id.iv_back:
                if (mIsRecording) {
                    showText(getString(R.string.stop_record));
                } else {
                    finish();
                }
                break;
            case R.id.btn_come_back:
                // Return-home is offered only in fly state 0x03. Confirming pulses mBitComeBack
                // for 1 s and drops back to stick mode.
                if (mCurrentFlyState == 0x03) {
                    if (mCustomTipDialog == null) {
                        mCustomTipDialog = new CustomDialog(G58Activity.this, CustomDialog.DialogType.TIP);
                        mCustomTipDialog.setCancelable(false);
                    }
                    mCustomTipDialog.show();
                    mCustomTipDialog.setHintText(getString(R.string.come_back));
                    mCustomTipDialog.setClickEvent(new CustomDialog.DialogClickEvent() {
                        @Override
                        public void clickConfirm(SetBean setBean) {
                            mCustomTipDialog.dismiss();
                            mBitComeBack = "1";
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mBitComeBack = "0";
                                }
                            }, 1000);
                            mCurrentDataMode = 0x00;
                        }

                        @Override
                        public void clickCancel() {
                            mCustomTipDialog.dismiss();
                        }
                    });
                } else {
                    showText(getString(R.string.please_fly));
                }
                break;
            case R.id.btn_fly_mode:
                mFlyModePopupWindow.showAsDropDown(mSwitchMapVideoView, DensityUtils.dp2px(this, 80),
                        -DensityUtils.dp2px(this, 10), Gravity.BOTTOM | Gravity.END);
                break;
            case R.id.btn_up_down:
                // Take-off is refused in fly state 0x03; otherwise confirming pulses mBitStart for
                // 1 s.
                if (mCurrentFlyState == 0x03) {
                    showText(getString(R.string.flyed));
                } else {
                    if (mCustomTipDialog == null) {
                        mCustomTipDialog = new CustomDialog(G58Activity.this, CustomDialog.DialogType.TIP);
                        mCustomTipDialog.setCancelable(false);
                    }
                    mCustomTipDialog.show();
                    mCustomTipDialog.setHintText(getString(R.string.confirm_fly));
                    mCustomTipDialog.setClickEvent(new CustomDialog.DialogClickEvent() {
                        @Override
                        public void clickConfirm(SetBean setBean) {
                            mCustomTipDialog.dismiss();
                            mBitStart = "1";
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mBitStart = "0";
                                }
                            }, 1000);
                        }

                        @Override
                        public void clickCancel() {
                            mCustomTipDialog.dismiss();
                        }
                    });
                }
                break;
            case R.id.btn_file:
                if (mIsRecording) {
                    showText(getString(R.string.stop_record));
                } else {
                    startActivity(new Intent(G58Activity.this, BrowseSelActivity.class));
                }
                break;
            case R.id.fly_mode_node:
                mFlyModePopupWindow.dismiss();
                // A second tap closes the waypoint panel and clears the mode and points. A first
                // tap marks the item and checks the sticks box, which hides the stick panel. It
                // also shows the point panel and switches to the map if the video is in front.
                if (mNodeViewVisible) {
                    mCurrentDataMode = 0x00;
                    mNodeViewVisible = false;
                    mNodeMode = false;
                    clearFlyModeBg();
                    clearPoint();
                } else {
                    mNodeViewVisible = true;
                    clearFlyModeBg();
                    mFlyModeNode.setBackgroundColor(getResources().getColor(R.color.btn_bg_pressed));
                    mCbRocker.setChecked(true);
                    mPointView.setVisibility(View.VISIBLE);
                    if (videoMode) {
                        goToMapMode();
                    }
                }
                break;
            case R.id.fly_mode_follow:
                mFlyModePopupWindow.dismiss();
                clearFlyModeBg();
                clearPoint();
                // Follow needs a ready phone GPS. On failure the points are still cleared and the
                // mode is left as clearPoint set it.
                if (mPhoneGpsReady != 1) {
                    showText(getString(R.string.mobile_gps_fail));
                    return;
                }
                mCurrentDataMode = 0x01;
                mFlyModeFollow.setBackgroundColor(getResources().getColor(R.color.btn_bg_pressed));
                break;
            case R.id.fly_mode_around:
                mFlyModePopupWindow.dismiss();
                clearFlyModeBg();
                clearPoint();
                if (mPhoneGpsReady != 1) {
                    showText(getString(R.string.mobile_gps_fail));
                    return;
                }
                mCurrentDataMode = 0x03;
                mFlyModeAround.setBackgroundColor(getResources().getColor(R.color.btn_bg_pressed));
                break;
            case R.id.map_remove_all:
                clearPoint();
                break;
            case R.id.map_start:
                // Starts the flight at the first waypoint; AMap points are converted back to
                // WGS-84 for the frame. With no points, only a hint is shown.
                if (mIsGDMap) {
                    if (mLatLngsGD.size() > 0) {
                        mCurrentDataMode = 0x02;
                        mNodeMode = true;
                        mCurrentNodeCount = 0;
                        LatLng latLng = mLatLngsGD.get(mCurrentNodeCount);
                        double[] doubles = GPSUtils.gcj02_To_Gps84(latLng.latitude, latLng.longitude);
                        LatLng latLngNode = new LatLng(doubles[0], doubles[1]);
                        mNodeLongitude = latLngNode.longitude;
                        mNodeLatitude = latLngNode.latitude;
                        showText(getString(R.string.start_node_mode));
                    } else {
                        showText(getString(R.string.add_node));
                    }
                } else {
                    if (mLatLngsGoogle.size() > 0) {
                        mCurrentDataMode = 0x02;
                        mNodeMode = true;
                        mCurrentNodeCount = 0;
                        com.google.android.gms.maps.model.LatLng latLng = mLatLngsGoogle.get(mCurrentNodeCount);
                        mNodeLongitude = latLng.longitude;
                        mNodeLatitude = latLng.latitude;
                        showText(getString(R.string.start_node_mode));
                    } else {
                        showText(getString(R.string.add_node));
                    }
                }
                break;
            case R.id.ll_rec:
                clickBtnVideo();
                break;
            case R.id.iv_pic:
                clickBtnPhoto();
                break;
            // Mode 5 stays set until another mode is chosen or the right stick moves; the left
            // stick does not cancel it.
            case R.id.iv_sensor:
                /**
                 * 通过udp指令进行传感器校准
                 */
                mCurrentDataMode = 0x05;
                break;
            case R.id.iv_top_center:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.iv_update://无人机更新
                // Refused in fly state 0x03. Confirming pulses mBitUpdate for 1 s and leaves the
                // dialog open for the update replies.
                if (mCurrentFlyState == 0x03) {
                    showText(getString(R.string.flyed));
                } else {
                    if (mCustomTipDialog == null) {
                        mCustomTipDialog = new CustomDialog(G58Activity.this, CustomDialog.DialogType.TIP);
                        mCustomTipDialog.setCancelable(false);
                    }
                    mCustomTipDialog.show();
                    mCustomTipDialog.setHintText(getString(R.string.update_confirm));
                    mCustomTipDialog.setClickEvent(new CustomDialog.DialogClickEvent() {
                        @Override
                        public void clickConfirm(SetBean setBean) {
                            mCustomTipDialog.setHintText(getString(R.string.update_wait));
                            mBitUpdate = "1";
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mBitUpdate = "0";
                                }
                            }, 1000);
                        }

                        @Override
                        public void clickCancel() {
                            mCustomTipDialog.dismiss();
                        }
                    });
                }
                break;
            case R.id.iv_set:
                // Refused in modes 1, 2 and 3. Any dismissal (confirm, cancel or back) sets mode 4
                // for 1 s, so about 25 frames carry the settings bytes. It then copies indoor mode
                // into the flag and the sticks checkbox.
                if (mCurrentDataMode == 0x01 || mCurrentDataMode == 0x03 || mCurrentDataMode == 0x02) {
                    showText(getString(R.string.back_rocker_mode));
                } else {
                    if (mSetDialog == null) {
                        mSetDialog = new CustomDialog(G58Activity.this, CustomDialog.DialogType.SET);
                    }
                    mSetDialog.setCancelable(true);
                    mSetDialog.show();
                    mSetDialog.initSeekbar();
                    mSetDialog.setClickEvent(new CustomDialog.DialogClickEvent() {
                        @Override
                        public void clickConfirm(SetBean setBean) {
                            mSetDialog.dismiss();
                        }

                        @Override
                        public void clickCancel() {
                            mSetDialog.dismiss();
                        }
                    });
                    mSetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mCurrentDataMode = 0x04;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mCurrentDataMode = 0x00;
                                }
                            }, 1000);
                            showText(getString(R.string.set_success));
                            indoorMode = mSetDialog.indoorMode;
                            if (indoorMode) {
                                mIndoorMode = "1";
                                mCbRocker.setChecked(false);
                                mCbRocker.setEnabled(false);
                            } else {
                                mIndoorMode = "0";
                                mCbRocker.setEnabled(true);
                            }
                        }
                    });
                }
                break;
            case R.id.switch_map_video:
                if (videoMode) {
                    goToMapMode();
                } else {
                    goToVideoMode();
                }
                break;
            default:
                break;
        }
    }

    private void clearPoint() {
        // On AMap, every on-screen marker is removed except those with z-index 100, the phone
        // marker. That includes the aircraft and focus markers. On Google Maps, the markers
        // collected in mMarkersGoogle are removed. Any running waypoint or interest mode then ends
        // with a message.
        if (mIsGDMap) {
            mLatLngsGD.clear();
            if (mPolylineGD != null) {
                mPolylineGD.remove();
                mPolylineGD = null;
            }
            List<com.amap.api.maps.model.Marker> mapScreenMarkers = aMapGD.getMapScreenMarkers();
            for (com.amap.api.maps.model.Marker marker : mapScreenMarkers) {
                if (marker.getZIndex() != 100) {
                    marker.remove();
                }
            }
        } else {
            mLatLngsGoogle.clear();
            if (mPolylineGoogle != null) {
                mPolylineGoogle.remove();
                mPolylineGoogle = null;
            }
            for (Marker marker : mMarkersGoogle) {
                marker.remove();
            }
        }
        if (mNodeMode) {
            mNodeMode = false;
            mCurrentDataMode = 0x00;
            showText(getString(R.string.node_mode_end));
        }
        if (!mNodeMode && mCurrentDataMode == 0x02) {
            mCurrentDataMode = 0;
            showText(getString(R.string.interest_mode_end));
        }
    }

    private View mSwitchMapVideoView;

    private void goToVideoMode() {
        // Video fills the screen while the map shrinks to a 120×80 dp inset at (10, 60) dp and is
        // brought to the front. The video scales in from 0. The point panel is hidden while the
        // video is in front.
        FrameLayout.LayoutParams mMapViewLayoutParams = (FrameLayout.LayoutParams) mFrameLayoutMapView.getLayoutParams();
        FrameLayout.LayoutParams mWFSurfaceViewLayoutParams = (FrameLayout.LayoutParams) mWFSurfaceView.getLayoutParams();
        videoMode = true;
        mRightView.setVisibility(View.VISIBLE);
        mWFSurfaceViewLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        mWFSurfaceViewLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        mWFSurfaceViewLayoutParams.setMargins(0, 0, 0, 0);
        mWFSurfaceView.setLayoutParams(mWFSurfaceViewLayoutParams);
        ObjectAnimator.ofFloat(mWFSurfaceView, "scaleX", 0, 1).start();
        ObjectAnimator.ofFloat(mWFSurfaceView, "scaleY", 0, 1).start();

        mMapViewLayoutParams.width = DensityUtils.dp2px(this, 120);
        mMapViewLayoutParams.height = DensityUtils.dp2px(this, 80);
        mMapViewLayoutParams.setMargins(DensityUtils.dp2px(this, 10),
                DensityUtils.dp2px(this, 60), 0, 0);
        mFrameLayoutMapView.setLayoutParams(mMapViewLayoutParams);
        mFrameLayoutMapView.bringToFront();
        if (mNodeViewVisible) {
            mPointView.setVisibility(View.GONE);
        }
    }

    private void goToMapMode() {
        // The reverse of goToVideoMode: the map fills the screen and the video becomes the inset.
        // The point panel reappears if the waypoint panel is open.
        FrameLayout.LayoutParams mMapViewLayoutParams = (FrameLayout.LayoutParams) mFrameLayoutMapView.getLayoutParams();
        FrameLayout.LayoutParams mWFSurfaceViewLayoutParams = (FrameLayout.LayoutParams) mWFSurfaceView.getLayoutParams();
        videoMode = false;
        mRightView.setVisibility(View.GONE);
        mMapViewLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        mMapViewLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        mMapViewLayoutParams.setMargins(0, 0, 0, 0);
        mFrameLayoutMapView.setLayoutParams(mMapViewLayoutParams);
        ObjectAnimator.ofFloat(mFrameLayoutMapView, "scaleX", 0, 1).start();
        ObjectAnimator.ofFloat(mFrameLayoutMapView, "scaleY", 0, 1).start();
        mWFSurfaceViewLayoutParams.width = DensityUtils.dp2px(this, 120);
        mWFSurfaceViewLayoutParams.height = DensityUtils.dp2px(this, 80);
        mWFSurfaceViewLayoutParams.setMargins(DensityUtils.dp2px(this, 10),
                DensityUtils.dp2px(this, 60), 0, 0);
        mWFSurfaceView.setLayoutParams(mWFSurfaceViewLayoutParams);
        mWFSurfaceView.bringToFront();
        if (mNodeViewVisible) {
            mPointView.setVisibility(View.VISIBLE);
        }
    }

    private void clearFlyModeBg() {
        // Unchecking add-line also hides the drawing view through onCheckedChanged.
        mPointView.setVisibility(View.GONE);
        mMapAddLine.setChecked(false);
        mMapAddInterest.setChecked(false);
        mFlyModeNode.setBackgroundResource(R.drawable.map_btn_bg_selector);
        mFlyModeFollow.setBackgroundResource(R.drawable.map_btn_bg_selector);
        mFlyModeAround.setBackgroundResource(R.drawable.map_btn_bg_selector);
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked while recording, as it is for the back icon and the file browser.
        if (mIsRecording) {
            showText(getString(R.string.stop_record));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 开始录像
     */
    private void startRecord() {
        // mRecord sets frame bit 7 while recording. The record icon is disabled for 1 s. Video and
        // thumbnail share the same time-stamped base name. The timer is created once and then
        // reused.
        mRecord = "1";
        mIsRecording = true;
        mIv_rec.setEnabled(false);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIv_rec.setEnabled(true);
            }
        }, 1000);
        String name = mPath + Common.GetTimeStr();
        mVideoFullName = name + ".mp4";
        /**
         * 开始录像
         */
        m_objAV.API_RecordStart(mVideoFullName);
        m_objAV.API_Snapshot(name + ".thm");
        if (mSecondTimer == null) {
            mSecondTimer = new SecondTimer(0);
        }
        mSecondTimer.start();
        Utility.playSound(getApplicationContext(), R.raw.video);
    }

    /**
     * 停止录像
     */
    private void stopRecord() {
        // Clears bit 7, stops the stream recording and resets the elapsed-time display. The
        // media-scanner broadcast makes the new file visible to other apps.
        mRecord = "0";
        mIsRecording = false;
        m_objAV.API_RecordStop();
        mSecondTimer.cancel();
        mSecondTimer.reset();
        showText(getString(R.string.video_saved));
        Utility.playSound(getApplicationContext(), R.raw.video);
        Intent intentd = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intentd.setData(Uri.fromFile(new File(mVideoFullName)));
        sendBroadcast(intentd);
    }


    private void savePicture() {
        // The scan broadcast waits 1 s after the snapshot request; the saved message is shown at
        // once.
        Utility.playSound(getApplicationContext(), R.raw.camera_click);
        /**
         * 存储时间戳文件名的图片
         */
        final String strFilenameWithPath = mPath + Common.GetTimeStr() + ".jpg";
        m_objAV.API_Snapshot(strFilenameWithPath);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                /**
                 * 更新图库
                 */
                Intent intentd = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intentd.setData(Uri.fromFile(new File(strFilenameWithPath)));
                getApplication().sendBroadcast(intentd);
            }
        }, 1000);
        showText(getString(R.string.pic_saved));
    }


    /**
     * 数据流响应
     */
    @Override
    public void OnStreamInfo(int nWidth, int nHeigh) {
        // Only forwards to the handler, so the view swap runs on the main thread.
        mHandler.sendEmptyMessage(WHAT_UPDATE_STREAM_INFO);
    }

    @Override
    public void OnMsg(int nCmdType, byte[] pData, int nDataSize) {
        // The message code is the command type and the payload is the raw bytes, which the
        // NET_RECEIVE cases in mHandler read.
        Message message = new Message();
        message.what = nCmdType;
        message.obj = pData;
        mHandler.sendMessage(message);
    }


    /**
     * 数据流
     */
    @Override
    public void OnStream(int eAVCodecID, byte[] bytAVData, int nDataSize) {
        // 已收到数据? 区别是MJPEG还是H264
        if (this.m_bRecvDeviceData == false) {
            // Codec 8 is treated as MJPEG and switches to the image view; any other first codec
            // keeps the GL surface.
            this.m_bRecvDeviceData = true;
            if (eAVCodecID == 8) {
                m_bMJpegVideo = true;
                Message msg = mHandler.obtainMessage();
                msg.what = WHAT_MJPEG_ARRIVED;
                mHandler.sendMessage(msg);
            } else {
                m_bMJpegVideo = false;
            }
        }

        if (eAVCodecID == 1 && bytAVData != null
                && bytAVData.length >= nDataSize) {// 收到IP信息，尝试开始连接设备
            int nPort = ((bytAVData[9] & 0xFF) << 8) | (bytAVData[8] & 0xFF);
            String streamUrl = String.format("http://%d.%d.%d.%d:%d",
                    bytAVData[4] & 0xFF, bytAVData[5] & 0xFF, bytAVData[6] & 0xFF,
                    bytAVData[7] & 0xFF, nPort);

            Message msg = mHandler.obtainMessage();
            msg.what = WHAT_GET_AV_IP_MSG;
            msg.obj = streamUrl;
            mHandler.sendMessage(msg);
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the sticks box hides the stick panel. Add-line and add-interest clear each
        // other, so at most one is checked.
        switch (buttonView.getId()) {
            case R.id.cb_rocker:
                if (isChecked) {
                    mLlRocker.setVisibility(View.GONE);
                } else {
                    mLlRocker.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.map_add_line:
                if (isChecked) {
                    mDrawLineView.setVisibility(View.VISIBLE);
                    mMapAddInterest.setChecked(false);
                } else {
                    mDrawLineView.setVisibility(View.GONE);
                }
                break;
            case R.id.map_add_interest:
                if (isChecked) {
                    mMapAddLine.setChecked(false);
                }
                break;
        }
    }

    /**
     * Handles phone location updates. Each fix stores the WGS-84 phone position for frames. The
     * first fix decides which map is used. On each map, the first handled fix centres the camera
     * (zoom 18 on AMap, 17 on Google) and adds the phone marker and radius circle; later fixes
     * move them. Until the Google map is ready, only the stored position changes.
     */
    class MyListener implements GPSLocationListener {

        private Marker mMarker;
        private com.amap.api.maps.model.Marker mMarkerGD;
        private boolean firstLoad = true;

        @Override
        public void UpdateLocation(Location location) {

            if (location != null) {
                mLongitude = location.getLongitude();
                mLatitude = location.getLatitude();

                if (firstLoad) {
                    if (!CoordinateConverter.isAMapDataAvailable(mLatitude, mLongitude)) {
                        mMapViewGD.setVisibility(View.GONE);
                        mIsGDMap = false;
                        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.fragment_map);
                        mapFragment.getMapAsync(G58Activity.this);
                    }
                    firstLoad = false;
                }
                if (mIsGDMap) {
                    double[] doubles = GPSUtils.gps84_To_Gcj02(location.getLatitude(), location.getLongitude());
                    LatLng latLng = new LatLng(doubles[0], doubles[1]);
                    if (mMarkerGD == null) {
                        CameraPosition cpNew = CameraPosition.fromLatLngZoom(latLng, 18);
                        aMapGD.moveCamera(CameraUpdateFactory.newCameraPosition(cpNew));
                        // A z-index of 100 is what clearPoint uses to spare this marker.
                        mMarkerGD = aMapGD.addMarker(new MarkerOptions().position(latLng)
                                .visible(true).zIndex(100).icon(BitmapDescriptorFactory.fromBitmap(mBitmap)));
                        mCircleGD = aMapGD.addCircle(new CircleOptions()
                                .center(latLng)
                                .radius(Const.RADIUS)
                                .strokeColor(Const.STROKE_COLOR)
                                .fillColor(Const.FILL_COLOR)
                                .strokeWidth(2));
                    } else {
                        mMarkerGD.setPosition(latLng);
                        mCircleGD.setCenter(latLng);
                    }
                } else {
                    if (aMapGoogle == null) {
                        return;
                    }
                    com.google.android.gms.maps.model.LatLng latLng = new com.google.android.gms.maps.model.LatLng(location
                            .getLatitude(), location.getLongitude());

                    if (mMarker == null) {
                        com.google.android.gms.maps.model.CameraPosition position = com.google.android.gms.maps.model.CameraPosition
                                .fromLatLngZoom(latLng, 17);
                        aMapGoogle.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition
                                (position));
                        mMarker = aMapGoogle.addMarker(new com.google.android.gms.maps
                                .model.MarkerOptions()
                                .position(latLng)
                                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(mBitmap)).visible(true));
                        mCircleGoogle = aMapGoogle.addCircle(new com.google.android.gms.maps.model.CircleOptions()
                                .center(latLng)
                                .radius(Const.RADIUS)
                                .strokeColor(Const.STROKE_COLOR)
                                .fillColor(Const.FILL_COLOR)
                                .strokeWidth(2));
                    } else {
                        mMarker.setPosition(latLng);
                        mCircleGoogle.setCenter(latLng);
                    }
                }
            }
        }

        @Override
        public void UpdateStatus(String provider, int status, Bundle extras) {

        }

        @Override
        public void UpdateGPSProviderStatus(int gpsStatus) {

        }

    }

    private void showText(String text) {
        // Reuses the save label for every hint. Each call restarts the 1.5 s hide timer, so rapid
        // calls show the latest text for 1.5 s after the last one.
        mTv_save_pic.setText(text);
        mTv_save_pic.setVisibility(View.VISIBLE);
        mHandler.removeMessages(MSG_HIDE_SAVE_PIC);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_SAVE_PIC, 1500);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keeps the Google map and installs the point-of-interest tap. Google coordinates are used
        // as is, without conversion. The focus marker is added to mMarkersGoogle so clearPoint
        // removes it.
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        aMapGoogle = googleMap;
        aMapGoogle.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(com.google.android.gms.maps.model.LatLng latLng) {
                if (mMapAddInterest.isChecked()) {
                    if (mCircleGoogle == null) {
                        showText(getString(R.string.gps_fail));
                    } else {
                        if (GPSUtils.getDistance(latLng, mCircleGoogle.getCenter()) < Const.RADIUS) {
                            if (mFocusMarker != null) {
                                mFocusMarker.remove();
                            }
                            mFocusMarker = aMapGoogle.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
                                    .position(latLng).visible(true).icon(com
                                            .google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap
                                            (mBitmapFocus))
                                    .title(MARKER_TITLE_LIKE));
                            mMarkersGoogle.add(mFocusMarker);
                            mNodeLongitude = latLng.longitude;
                            mNodeLatitude = latLng.latitude;
                            mCurrentDataMode = 0x02;
                        } else {
                            showText(getString(R.string.only_circle_inner));
                        }
                    }
                }
            }
        });
    }


    /* 获取设备型号 */
    private void getDeviceType(final String ip) {
        // Runs on a new thread. It connects over TCP to port 54188 with a 1 s read timeout, sends
        // the 16-byte request and reads up to 28 bytes. With receiveArr[16] == 1, byte 22 selects
        // the model and Const.RADIUS; any other byte 16 sets the 200 m model without changing the
        // radius. Any exception is printed, the socket is closed, and mGetDeviceType stays false,
        // which keeps the firmware check off.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket(ip, 54188)) {
                    socket.setSoTimeout(1 * 1000);
                    requestArr[0] = 0x02;
                    requestArr[4] = 0x08;
                    requestArr[8] = -2;
                    OutputStream os = socket.getOutputStream();
                    os.write(requestArr);
                    InputStream is = socket.getInputStream();
                    is.read(receiveArr);
                    if (receiveArr[16] == 1) {
                        if (receiveArr[22] == 0x12) {
                            MyApplication.JXD528_200m = false;
                            /**50m机型作业半径*/
                            Const.RADIUS = 60f;
                        } else if (receiveArr[22] == 0x20) {
                            MyApplication.JXD528_200m = true;
                            /**200m机型作业半径*/
                            Const.RADIUS = 150f;
                        }
                    } else {
                        MyApplication.JXD528_200m = true;
                    }
                    mGetDeviceType = true;
                    os.close();
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Handles device replies. They are ignored while the activity is stopped. data[0] == 1 means
     * success. Otherwise, if its first four bytes read as an int (low byte first) are -6007, a
     * low-memory toast is shown.
     * Type 81 reports SD card presence; on success, bytes 12..15 give the remaining space, and a
     * warning is shown below 102400 in the units BinaryUtils.getStorage takes.
     */
    private void handlerResult(Pair<Integer, byte[]> pair) {
        if (!mIsPaused) {
            byte[] data = pair.second;
            boolean operationSuccess = false;
            if (data[0] == 1) {
                operationSuccess = true;
            }
            if (!operationSuccess) {
                if (BinaryUtils.bytes2int(data) == -6007) {
                    Toast.makeText(this, getString(R.string.insufficient_memory), Toast.LENGTH_SHORT).show();
                }
                switch (pair.first) {
                    case 81:
                        mHaveSDCard = false;
                        mIv_sd.setImageResource(R.drawable.no_sdcard1);
                        break;
                    default:
                        break;
                }
            } else {
                switch (pair.first) {
                    case 81:
                        mHaveSDCard = true;
                        byte[] bytes = new byte[4];
                        System.arraycopy(data, 12, bytes, 0, 4);
                        int remainSize = BinaryUtils.bytes2int(bytes);
                        if (remainSize < 102400) {
                            Toast.makeText(this, getString(R.string.available_memory)
                                            + BinaryUtils.getStorage(remainSize),
                                    Toast.LENGTH_SHORT).show();
                        }
                        mIv_sd.setImageResource(R.drawable.no_sdcard2);
                        break;
                    // Mirrors the device's record toggle with a local recording.
                    case 28:
                        if (mIsRecording) {
                            mIsRecording = false;
                            stopRecord();
                        } else {
                            mIsRecording = true;
                            startRecord();
                        }
                        break;
                    // A successful type-211 reply takes a local snapshot.
                    case 211:
                        savePicture();
                        break;
                    // Byte 4 equal to 1 sends command 31; any other value sends command 27.
                    case 30:
                        if (data[4] == 1) {
                            m_objAV.excute(31, null);
                        } else {
                            m_objAV.excute(27, null);
                        }
                        break;
                    // Stops local recording if one is running.
                    case 32:
                        if (mIsRecording) {
                            mIsRecording = false;
                            stopRecord();
                        }
                        break;
                    // Copies the payload from byte 4 into a 24-byte buffer and sends it back as
                    // command 57. When isUpVideo is true, bytes 4-7 are restored from
                    // MyApplication.mStream. Otherwise the original bytes 4-7 are saved there
                    // (only while it is null) and replaced with 0, 2, 0, 0.
                    case 56:
                        if (data.length < 4) {
                            break;
                        }
                        byte[] setBytes = new byte[24];
                        System.arraycopy(data, 4, setBytes, 0, Math.min(data.length - 4, setBytes.length));
                        if (isUpVideo) {
                            setBytes[4] = MyApplication.mStream[0];
                            setBytes[5] = MyApplication.mStream[1];
                            setBytes[6] = MyApplication.mStream[2];
                            setBytes[7] = MyApplication.mStream[3];
                        } else {
                            if (MyApplication.mStream == null) {
                                MyApplication.mStream = new byte[4];
                                System.arraycopy(setBytes, 4, MyApplication.mStream, 0, 4);
                            }
                            setBytes[4] = 0;
                            setBytes[5] = 2;
                            setBytes[6] = 0;
                            setBytes[7] = 0;
                        }
                        m_objAV.excute(57, setBytes);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 监听网络连接变化
     */
    private class WifiStateBroadcase extends BroadcastReceiver {

        private boolean isFirstConnect = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {//网络改变广播
                NetworkInfo info = intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    if (NetworkInfo.State.CONNECTED == info.getState()
                            && info.isAvailable()) {
                        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                            String ip = NetUtils
                                    .long2ip(mWifiManager.getDhcpInfo().serverAddress);
                            if (ip.equals(MyApplication.mDeviceIP)
                                    || ip.equals("192.168.100.1")) {
                                getDeviceType(MyApplication.mDeviceIP);
                                m_objAV
                                        .API_Connect(MyApplication.connectPathSF);
                                if (!UdpMessageTool.getInstance().isConnect) {
                                    UdpMessageTool.getInstance().creatSocket(mHandler);
                                }
                                if (isFirstConnect) {
                                    isFirstConnect = false;
                                } else {
                                    if (mDialog != null && mDialog.isShowing()) {
                                        mDialog.dismiss();
                                    }
                                    mDialog = DialogUtils.showAlert(G58Activity.this,
                                            getString(R.string.tips),
                                            getString(R.string.connect_success),
                                            getString(R.string.dialog_ok), null, null, null);
                                }
                            }
                        }
                    } else {
                        if (isFirstConnect) {
                            isFirstConnect = false;
                        } else {
                            if (mIsRecording) {
                                stopRecord();
                            }
                            m_objAV.API_Disconnect();
                            UdpMessageTool.getInstance().close();
                            if (mDialog != null && mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                            mDialog = DialogUtils.showAlert(G58Activity.this,
                                    getString(R.string.tips), getString(R.string.disconnect),
                                    getString(R.string.dialog_ok), null, null, null);
                            mTopCenter.setText(getString(R.string.no_connect));
                            mTopCenter.setBackgroundColor(Color.GRAY);
                            mTopCenter.setOnClickListener(G58Activity.this);
                        }
                    }
                }
            }
        }
    }

    /**
     * A countdown timer with a near-endless duration that ticks every 500 ms. Each tick toggles
     * the record icon, and every second tick shows the next second. Ticks show 00:00, then 00:01
     * one second later, and so on.
     */
    private class SecondTimer extends CountDownTimer {

        int time;
        private final SimpleDateFormat mSimpleDateFormat;

        /**
         * @param sec 起始秒数
         */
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
                mTv_rec_time.setText(mSimpleDateFormat.format(time * 1000));
                time++;
            }
        }

        /**
         * Clears the icon and the counter so the next start begins at 00:00.
         */
        public void reset() {
            mIv_rec.setSelected(false);
            time = 0;
            mTv_rec_time.setText("00:00");
        }

        @Override
        public void onFinish() {
        }
    }

    /**
     * On each satellite-status event, counts the satellites with non-zero SNR from scratch.
     * sendCommand reads the count for bytes 15 and 16.
     */
    private final GpsStatus.Listener statusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            // 获取当前状态
            GpsStatus gpsStatus = gpsLocationManager.getLocationManager().getGpsStatus(null);
            switch (event) {
                // 卫星状态改变
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // 获取卫星颗数的默认最大值
                    int maxSatellites = gpsStatus.getMaxSatellites();

                    // 创建一个迭代器保存所有卫星
                    Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
                    mGPSCount = 0;
                    while (iters.hasNext() && mGPSCount <= maxSatellites) {
                        GpsSatellite s = iters.next();
                        // 可使用卫星颗数
                        if (s.getSnr() != 0) {
                            mGPSCount++;
                        }
                    }
                    break;
            }
        }
    };
}
