/*
 * Runs a live-view and remote-control screen: it starts MyService, exchanges command codes through
 * CommandHub, shows the incoming video stream and sends control packets through UdpMessageTool.
 * Connection is driven by mReceiver. A GET_DEVICE_TYPE broadcast opens the player socket and sends
 * 0050, the 0050 reply attaches onRTStreamListener, and a successful 0051 reply requests the
 * device type again, so the cycle restarts. Each frame goes to the image view, to a running AVI
 * recording and, once per request, to a photo or thumbnail file. Stick, button, seek bar and
 * sensor callbacks only update shared fields, which a 45 ms timer packs into an 8-byte packet.
 */
package com.melbelio.jinxingda.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.AVPlayerException;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.Dbug;
import com.melbelio.jinxingda.R;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.bean.TimeFormater;
import com.melbelio.jinxingda.net.UdpMessageTool;
import com.melbelio.jinxingda.service.MyService;
import com.melbelio.jinxingda.utils.BufChangeHex;
import com.melbelio.jinxingda.utils.Constants;
import com.melbelio.jinxingda.utils.MyPreferenceManager;
import com.melbelio.jinxingda.utils.Utility;
import com.melbelio.jinxingda.view.MjpegView;
import com.melbelio.jinxingda.view.RockerCopy;
import com.melbelio.jinxingda.view.UnScrollSeekBar;
import com.melbelio.jinxingda.view.VerticalSeekBar;
import com.melbelio.jinxingda.view.WFImageView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

public class JieLiActivity extends BaseActivity implements View.OnClickListener, SensorEventListener, CompoundButton.OnCheckedChangeListener {
    private String TAG = JieLiActivity.class.getName();
    /**
     * Bound fields must not be private, because JieLiActivity$$ViewBinder in this package assigns
     * them directly.
     */
    @BindView(R.id.back_btn)
    Button mBackBtn;
    @BindView(R.id.paizhao_btn)
    Button mPaizhaoBtn;
    @BindView(R.id.viode_btn)
    Button mViodeBtn;
    @BindView(R.id.wenjian_btn)
    Button mWenjianBtn;
    @BindView(R.id.flykg_cb)
    CheckBox mFlykgCb;
    @BindView(R.id.set_btn)
    Button mSetBtn;
    @BindView(R.id.tuoluo_cb)
    CheckBox mTuoluoCb;
    @BindView(R.id.moshi_cb)
    CheckBox mMoshiCb;
    @BindView(R.id.fanhgun_btn)
    Button mFanhgunBtn;
    @BindView(R.id.fanzhuan_btn)
    Button mFanzhuanBtn;
    @BindView(R.id.sulv_btn)
    ImageView mSulvBtn;
    @BindView(R.id.recding_time)
    TextView mRecdingTime;
    @BindView(R.id.control_left)
    RockerCopy mControlLeft;
    @BindView(R.id.control_right)
    RockerCopy mControlRight;
    @BindView(R.id.start_stop_cb)
    CheckBox mStartStopCb;
    @BindView(R.id.jiting_btn)
    Button mJitingBtn;
    @BindView(R.id.left_sb)
    ImageView mLeftSb;
    @BindView(R.id.bottom_left_seekbar)
    UnScrollSeekBar mBottomLeftSeekbar;
    @BindView(R.id.right_sb)
    ImageView mRightSb;
    @BindView(R.id.top_sb)
    ImageView mTopSb;
    @BindView(R.id.right_seekBar)
    VerticalSeekBar mRightSeekBar;
    @BindView(R.id.botton_sb)
    ImageView mBottonSb;
    @BindView(R.id.flycontrol_layout)
    FrameLayout mFlyControlLayout;
    @BindView(R.id.fl_root)
    FrameLayout mFlRoot;
    @BindView(R.id.tv_result)
    TextView mTvResult;
    /**
     * Defaults for 640x480. initData switches to 1280x720 for model 10, and a 0050 reply with at
     * least six params overwrites them, but only when mSurfaceView is set. They size the AVI
     * recorder each time the video button is pressed.
     */
    private int videoWidth = 640;
    private int videoHeight = 480;
    private boolean noCardRecording = false;
    /**
     * Frames per second handed to the recorder. It is replaced from the seventh 0050 param as
     * 1000000 divided by that param, so 40000 gives 25.
     */
    private int frameRate = 25;
    private static final int DEFAULT_INTERVAL_TIME = 600;
    /**
     * Top of both trim seek bars. The trims start at 128, the same value sent for an unmoved left
     * stick.
     */
    private int ProgressMax=255;
    /**
     * Sentinel until the right rocker reports its width, which resets all four positions to the
     * centre.
     */
    private float leftX=Integer.MAX_VALUE;
    private float leftY=Integer.MAX_VALUE;
    private float rightX=Integer.MAX_VALUE;
    private float rightY=Integer.MAX_VALUE;
    /**
     * Scratch buffers for onSensorChanged: the latest gravity and magnetic readings, the 3x3
     * rotation matrix, and the three orientation angles passed to the right rocker.
     */
    float[] gravityValues = new float[3];
    float[] magValues = new float[3];
    float[] r = new float[9];
    float[] values = new float[3];
    private MyApplication mTheApp;
    /**
     * Each flag field must hold exactly "0" or "1". sendCommand concatenates all eight, bit 7
     * first, and parses the result as binary; any other text breaks the parse or the bit layout.
     */
    private String mBitKeep0="0";
    private String mBitStart="0";
    private String mBitStop="0";
    private String mBitCrash="0";
    private String mBitKeep4="0";
    private String mBitMode= "0";
    private String mBitRoll="0";
    private String mBitKeep7="0";
    /**
     * Single packet buffer, refilled in place on every timer tick.
     */
    private byte[] mData= new byte[8];
    /**
     * Travel of a rocker in pixels, width minus twice the radius. Positions in [radius, width -
     * radius] are mapped onto 0..255.
     */
    private float mEffective;
    private boolean mSplic;
    /**
     * Seconds of the current recording, raised by mTimer and cleared in stopNoCardRecording.
     */
    private int mRecTimeCnt;
    /**
     * Directory and file name for the next still. Photo capture and the video thumbnail share
     * them, and onVideo reads them while noCardTaking is set.
     */
    private String savePhotoPath;
    private String savePhotoName;
    private MediaPlayer mMediaPlayer;
    private AVIStreamer mAVIStreamer;
    private CommandHub mCommandHub;
    private AVPlayer mAvPlayer;
    private WFImageView mWFImageView;
    private MjpegView mSurfaceView;
    private ExecutorService mPool;
    /**
     * Guards the GET_DEVICE_TYPE handler so the player socket is set up once per connection.
     * tryToStop clears it to allow a reconnect, and it also gates the photo and video buttons.
     */
    boolean isConcent;
    private FrameLayout mScreenFlash;
    /**
     * One-shot request: the next video frame is written to savePhotoPath/savePhotoName and the
     * flag is cleared.
     */
    private boolean noCardTaking;
    private int light;
    private SensorManager mSensorManager;
    private boolean mIsSuccess;
    private Timer mTimer;
    private Timer mPacketTimer;
    private TextView mRecding_time;
    private float mViewWidth;
    private float mRockerR;
    private TextView mPz_tv;
    /**
     * Click counter for the speed button. Its value mod 3 picks the stick scale, and the start
     * value 1 matches the initial 0.3.
     */
    private int mCountClick=1;
    /**
     * Trimmed centre values for the right stick's two axes, set by the trim buttons. A centred
     * axis sends the trim as is, and a deflected one is offset from it.
     */
    private int hRightMedian=128;
    private int vRightMedian=128;
    private PopupWindow mFlyModePopupWindow;
    /**
     * Definition sent with 0050: 5 by default and 9 for model 10. It is passed to SetActivity and
     * updated from its result.
     */
    private int mDefinition=5;
    private String mStreamType="0";
    private String mPath;
    /**
     * Used only for the delayed resets of the crash and roll bits. It is created with the
     * activity, so its runnables run on the main thread.
     */
    Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){

            }
        }
    };
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){
                // First device-type reply after a connect or reconnect. It creates the player if
                // needed and opens its socket, and only if that succeeded it sends 0050 with the
                // current definition and stream type. isConcent is set first, so a repeated
                // broadcast does nothing.
                case Constants.GET_DEVICE_TYPE:
                    if (!isConcent) {
                        isConcent = true;
                        if(mAvPlayer == null){
                            mAvPlayer = new AVPlayer();
                        }

                        mIsSuccess = mAvPlayer.createSocket(2224, -1, "", 2);
                        if (mIsSuccess) {
                            // 0050开启码流
                            mCommandHub.sendCommand("1", "0050", mDefinition+"",mStreamType);
                            mAvPlayer.setQueueMax(1, 30, 256);
                        }
                        // Listening starts even if the socket failed. The exception is only
                        // logged.
                        try {
                            mAvPlayer.startListening();
                        } catch (AVPlayerException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Reply to 0050. A first param of "0" followed by more params attaches the frame
                // listener, so no frames are delivered before this.
                case "0050":
                    StateInfo stateInfo = (StateInfo) intent.getSerializableExtra("openLiu");
                    String[] param = stateInfo.getParam();
                    if ("0".equals(param[0])) {
                        if (stateInfo.getParam().length <= 1) {
                            Dbug.e(TAG, "param2 not exit");
                        } else {
                            if (mAvPlayer != null) {
                                mAvPlayer.setOnRTStreamListener(onRTStreamListener);
                            }

                            // Width, height and light come from params 3 to 5 and are parsed only
                            // when mSurfaceView is set. A non-numeric value throws
                            // NumberFormatException inside onReceive.
                            if (stateInfo.getParam().length >= 6 && mSurfaceView != null) {
                                videoWidth = Integer.parseInt(stateInfo.getParam()[3]);
                                videoHeight = Integer.parseInt(stateInfo.getParam()[4]);
                                light = Integer.parseInt(stateInfo.getParam()[5]);
                            }
                            if (mSurfaceView != null && mSurfaceView.getVisibility() == View.INVISIBLE) {
                                Dbug.w(TAG, " mSurfaceView visible");
                                mSurfaceView.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                    // Checked whatever the first param is. A zero or negative interval leaves
                    // frameRate unchanged. For example 40000 gives 1000000 / 40000 = 25.
                    if (param.length >= 7) {
                        int perFrame = Integer.parseInt(stateInfo.getParam()[6]);
                        if (perFrame > 0) {
                            frameRate = 1000000 / perFrame;
                        }
                    }
                    break;
                // A successful 0051 reply asks for the device type again. The GET_DEVICE_TYPE
                // reply then reopens the stream, because tryToStop cleared isConcent.
                case "0051":
                    StateInfo state = (StateInfo) intent.getSerializableExtra("openLiu");
                    if ("0".equals(state.getParam()[0])) {
                        mCommandHub.sendCommand("1", Constants.GET_DEVICE_TYPE, Constants.GET_DEVICE_TYPE_SEND);
                    }
                    break;
                case Constants.ACTION_INIT_CTP_SOCKET_SUCCESS:
                    break;

            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_three);
        // Storage folder for photos and recordings, falling back to the application's default
        // path.
        mPath = MyPreferenceManager.getString("path", MyApplication.mPath);
        // Must follow setContentView and precede initView, which dereferences the bound fields.
        ButterKnife.bind(this);
        mTheApp = (MyApplication) getApplication();
        // Registered before the service is started, so any broadcast that follows from starting it
        // finds mReceiver in place.
        registerReceiver();
        mCommandHub = CommandHub.getInstance();
        sendCommandToService(1);//开启服务
        initView();
        initData();
        // Creates the socket the packet timer writes to. The timer sends only while its isConnect
        // flag is set.
        UdpMessageTool.getInstance().creatSocket(null);
        //设置硬件按键调节的是音乐
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    private void initData() {
        //使用应用的线程池
        mPool=MyApplication.sPool;
        //根据Intent传入的机型定义分辨率
        int model = getIntent().getIntExtra("mJtxh", 9);
        if(model==10){
            videoHeight=720;
            videoWidth=1280;
            mStreamType="1";
            mDefinition=9;
        }

        // The listener is attached once, when the recorder is first created. The toast is posted
        // with runOnUiThread so the callbacks can come from any thread.
        if (mAVIStreamer == null) {
            mAVIStreamer = new AVIStreamer();
            mAVIStreamer.setOnRecordListener(new OnRecordListener() {
                @Override
                public void onStart(String filePath) {
                    Dbug.w(TAG, "OnRecordListener onStart filePath:" + filePath);
                }

                @Override
                public void onCompletion(String filePath, boolean isSuccess, boolean isContinue) {
                    Dbug.e(TAG, "OnRecordListener onCompletion filePath:" + filePath);
                    // On failure the recording state is reset and the partial file at filePath is
                    // deleted if it exists.
                    if (!isSuccess) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(JieLiActivity.this,"Recording failed",Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Cleared before stopNoCardRecording, so that call also queues a thumbnail
                        // for the newest .avi file.
                        noCardRecording = false;
                        stopNoCardRecording();
                        if (!TextUtils.isEmpty(filePath)) {
                            File errorFile = new File(filePath);
                            if (errorFile.exists() && errorFile.isFile()) {
                                if (errorFile.delete()){
                                    Dbug.w(TAG, "no card record failed!");
                                }
                            }
                        }
                    }
                }

                @Override
                public void onError(int state, String messages) {
                    // Only state -4 resets recording. Other error states are ignored.
                    if (state == -4) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                        noCardRecording = false;
                        stopNoCardRecording();
                    }
                }
            });
        }
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }
    private void initView() {
        // The image view, flash overlay and timer label are looked up by hand. The label is the
        // same view as the bound mRecdingTime.
        mWFImageView = (WFImageView) findViewById(R.id.WfImageView);
        mWFImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mScreenFlash = (FrameLayout) findViewById(R.id.photo_frame);
        mRecding_time = (TextView) findViewById(R.id.recding_time);
        mBackBtn.setOnClickListener(this);
        mPaizhaoBtn.setOnClickListener(this);
        mViodeBtn.setOnClickListener(this);
        mWenjianBtn.setOnClickListener(this);
        mFlykgCb.setOnCheckedChangeListener(this);
        mTuoluoCb.setOnCheckedChangeListener(this);
        mFanzhuanBtn.setOnClickListener(this);
        mFanhgunBtn.setOnClickListener(this);
        //右
        mRightSb.setOnClickListener(new IncreaseListener(mBottomLeftSeekbar));
        // Both trim bars span 0..255 and start at 128, matching the initial hRightMedian and
        // vRightMedian. The increase and decrease listeners step them by 2.
        mBottomLeftSeekbar.setMax(ProgressMax);
        mBottomLeftSeekbar.setProgress(128);
        mLeftSb.setOnClickListener(new DecreaseListener(mBottomLeftSeekbar));
        //上
        mTopSb.setOnClickListener(new IncreaseListener(mRightSeekBar));
        mRightSeekBar.setMax(ProgressMax);
        mRightSeekBar.setProgress(128);
        mBottonSb.setOnClickListener(new DecreaseListener(mRightSeekBar));

        mSulvBtn.setOnClickListener(this);
        mStartStopCb.setOnCheckedChangeListener(this);
        mJitingBtn.setOnClickListener(this);
        mMoshiCb.setOnCheckedChangeListener(this);
        mSetBtn.setOnClickListener(this);
        // Runs once the right rocker knows its size. All four stick positions are set from it, so
        // both rockers are assumed to be the same width. Example: width 300 and radius 30 give
        // mEffective 240 and a centre of 150.
        mControlRight.setOnWidthListener(new RockerCopy.IPostWidthVaule() {
            @Override
            public void getViewWidth(int width, float r) {
                mViewWidth = width;
                mRockerR = r;
                mEffective = width - 2f * r;
                rightX = rightY = leftX = leftY = mViewWidth / 2f;
            }
        });
        mControlRight.setFlag(true);
        // Moving the right stick clears a pending roll bit at once.
        mControlRight.setListener(new RockerCopy.IPointPost() {
            @Override
            public void post(float x, float y) {
                rightX = x;
                rightY = y;//更新右摇杆的摇杆值
                mBitRoll = "0";
            }
        });
        mControlLeft.setFlag(true);
        mControlLeft.setListener(new RockerCopy.IPointPost() {
            @Override
            public void post(float x, float y) {
                // Raw pixel positions are stored. sendCommand converts them to byte values on each
                // tick.
                leftX = x;
                leftY = y;//更新左摇杆的摇杆值
            }
        });
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){
            // After the first toggle the start and stop bits are opposite, so a packet never carries
            // both.
            case R.id.start_stop_cb:
                if (isChecked) {
                    mBitStart = "1";
                    mBitStop = "0";
                } else {
                    mBitStart = "0";
                    mBitStop = "1";
                }
                break;
            // Checked hides the flight controls. Unchecking shows them and starts the packet timer
            // the first time, so no packet goes out before then. The timer keeps running after the
            // controls are hidden again.
            case R.id.flykg_cb:
                if (isChecked) {
                    mFlyControlLayout.setVisibility(View.INVISIBLE);
                } else {
                    if (mPacketTimer == null) {
                        createCommand();
                    }
                    mFlyControlLayout.setVisibility(View.VISIBLE);
                    mScreenFlash.setVisibility(View.VISIBLE);
                    mScreenFlash.setVisibility(View.GONE);
                }

                break;
            // Orientation, gravity and magnetic sensors all feed onSensorChanged. Unchecking
            // unregisters every sensor at once and recentres the right rocker.
            case R.id.tuoluo_cb:
                mControlRight.setSensor(isChecked);
                if (isChecked) {
                    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
                    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
                    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
                } else {
                    mSensorManager.unregisterListener(JieLiActivity.this);
                    mControlRight.resetPostion();
                }
                break;
            // Sets bit 5 of the flag byte.
            case R.id.moshi_cb:
                if (isChecked) {
                    mBitMode = "1";
                } else {
                    mBitMode = "0";
                }
                break;

        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                if (noCardRecording) {
                    Toast.makeText(this, "Please stop video.mp4 and then quit!", Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }
                break;
            case R.id.jiting_btn:
                   // Unchecking start_stop fires onCheckedChanged, which sets the stop bit if the
                   // box was checked. The crash bit then stays 1 for 300 ms, which is about 6 to 7
                   // packets at 45 ms.
                   mStartStopCb.setChecked(false);
                   mBitCrash = "1";
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBitCrash = "0";
                        }
                    },300);
                break;
            case R.id.paizhao_btn:
                if(isConcent){
                    // Only queues a request; the next frame is saved by onVideo.
                    startNoCardTaking();
                }
                break;
            case R.id.viode_btn:
                if(isConcent){
                    // The recorder is reconfigured on every click, with the size and frame rate
                    // last reported by the device, before recording is toggled.
                    initAVIStreamer(frameRate, videoWidth, videoHeight, DEFAULT_INTERVAL_TIME);

                    if (!noCardRecording){
                        startNoCardRecording();
                    }
                    else{
                        stopNoCardRecording();
                    }
                }
                break;
            case R.id.wenjian_btn:
                startActivity(new Intent(this,BrowseSelActivity.class));
                break;
            case R.id.set_btn:
                // Request code 110 is matched in onActivityResult.
                Intent data = new Intent(this, SetActivity.class);
                data.putExtra("mDefinition",mDefinition);
                data.putExtra("mSplic",mSplic);
                startActivityForResult(data,110);
                break;
            case R.id.fanhgun_btn:
                // The roll bit stays set for 300 ms, or less if the right stick moves.
                mBitRoll = "1";
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBitRoll = "0";
                    }
                }, 300);
                break;
            case R.id.fanzhuan_btn:
                // Toggles the static reverse setting reached through the WFImageView class rather
                // than an instance.
                if (WFImageView.getReverse()) {
                    WFImageView.setReverse(false);
                } else {
                    WFImageView.setReverse(true);
                }
                break;
            case R.id.sulv_btn:
                // Cycles through 0.6, 1.0 and 0.3: a count of 2 gives 0.6, 3 gives 1.0, 4 gives
                // 0.3, and so on.
                mCountClick++;
                if(mCountClick%3==2){
                    mStickScale = 0.6f;
                    mSulvBtn.setImageResource(R.drawable.liu);
                }
                if(mCountClick%3==0){
                    mSulvBtn.setImageResource(R.drawable.bai);
                    mStickScale = 1.0f;
                }

                if(mCountClick%3==1){
                    mSulvBtn.setImageResource(R.drawable.san);
                    mStickScale = 0.3f;
                }
                break;

        }
    }
    @Override
    public void onBackPressed() {
        //录像中不直接退出，需先停止录像
        if (noCardRecording) {
            Toast.makeText(this, "Please stop video.mp4 and then quit!", Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 from SetActivity carries the definition and splice setting. Only a changed
        // definition restarts the stream through tryToStop, which ends in a new 0050 carrying the
        // new value.
        if (requestCode == 110 && resultCode == 1) {
            int definition = data.getIntExtra("definition", 5);
            mSplic = data.getBooleanExtra("splic", false);
            if(mDefinition!=definition){
                mDefinition=definition;
                tryToStop();
            }
        }
    }
    private void registerReceiver() {
        // Listens for the three reply codes plus ACTION_INIT_CTP_SOCKET_SUCCESS, which is received
        // but has no handling.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("0050");
        intentFilter.addAction("0051");
        intentFilter.addAction(Constants.GET_DEVICE_TYPE);
        intentFilter.addAction(Constants.ACTION_INIT_CTP_SOCKET_SUCCESS);
        registerReceiver(mReceiver, intentFilter);
    }
    /**
     * Each tick runs on the Timer thread. A packet is sent only while the UDP link reports
     * connected, otherwise that tick is skipped.
     */
    private void createCommand() {
        //定时发送控制指令
        mPacketTimer = new Timer();
        // No initial delay and a 45 ms period, about 22 packets a second. Each packet is built
        // from the latest field values written by UI, sensor and rocker callbacks.
        mPacketTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (UdpMessageTool.getInstance().isConnect) {
                    sendCommand();
                }
            }
        }, 00, 45);
    }
    /**
     * Scale applied to deflection on the right stick and the left horizontal axis, changed by
     * sulv_btn.
     */
    private float mStickScale = 0.3f;
    /**
     * Builds the packet 0x66, right X, right Y, left Y, left X, flags, checksum, 0x99 and sends
     * it. An axis counts as centred only when its position equals exactly half the width.
     */
    private void sendCommand() {
        int head=0x66;
        int rightXValue,leftYValue,leftXValue,checksum, rightYValue,flagBits, trail=0x99;
        if (rightX == mViewWidth / 2f) {
            rightXValue = hRightMedian;

        } else {
            // Maps the position to 0..255, scales the offset from 128, adds the trim centre, then
            // clamps. Example: width 300, radius 30 and x 270 give 255; (127 * 0.3) as int is 38,
            // plus 128 gives 166.
            rightXValue = (int) (((rightX - mRockerR) * 255f) / mEffective);
            rightXValue=(int) ((rightXValue-128)*mStickScale) +hRightMedian;
            if (rightXValue <= 0) {
                rightXValue = 0x00;
            }
            if (rightXValue >= 0xff) {
                rightXValue = 0xff;
            }
        }
        if (rightY == mViewWidth / 2f) {
            rightYValue = vRightMedian;
        } else {
            // Y is inverted so the top of the pad gives the high value: y 30 maps to 255 before
            // scaling.
            rightYValue = (int) (255f - ((rightY - mRockerR) * 255f) / mEffective);
            rightYValue=(int) ((rightYValue-128)*mStickScale) +vRightMedian;
            if (rightYValue <= 0) {
                rightYValue = 0x00;
            }
            if (rightYValue >= 0xff) {
                rightYValue = 0xff;
            }
        }
        if (leftY == mViewWidth / 2f) {
            leftYValue = 128;
        } else {
            // The left vertical axis is mapped without stick scale or trim: y 30 gives 255 and y
            // 270 gives 0.
            leftYValue = (int) (255f - ((leftY - mRockerR) * 255f) / mEffective);
        }
        if (leftX == mViewWidth / 2f) {
            leftXValue = 128;
        } else {
            // The left horizontal axis is scaled around a fixed 128 and is not trimmed.
            leftXValue = (int) (((leftX - mRockerR) * 255f) / mEffective);
            leftXValue=(int) ((leftXValue-128)*mStickScale) +128;
        }
        // 各控制标志位按二进制拼接成一个字节
        flagBits = Integer.parseInt(mBitKeep7 + mBitRoll + mBitMode + mBitKeep4 + mBitCrash + mBitStop + mBitStart + mBitKeep0, 2);

        // Flag example: start and mode set give binary 00100010, which is 0x22. The checksum is
        // the XOR of the five payload bytes, so four axes at 128 cancel out and the checksum
        // equals the flags, 0x22.
        checksum=(rightXValue ^ rightYValue ^ leftYValue ^ leftXValue ^ flagBits) & 0xff;

        mData[0] = (byte) head;
        mData[1] = (byte) rightXValue;
        mData[2]=(byte)rightYValue;
        mData[3] = (byte) leftYValue;
        mData[4] = (byte) leftXValue;
        mData[5] = (byte) flagBits;
        mData[6] = (byte) checksum;
        mData[7] = (byte) trail;
        // Runs on the timer thread. mData is rewritten each tick and passed as is.
        UdpMessageTool.getInstance().send(mData);
    }
    /**
     * The stream stop command and service shutdown happen only if a player was created. The
     * receiver, sensor listeners, UDP socket and packet timer are released in every case.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mSurfaceView!=null)
            mSurfaceView.release();
        if (mAvPlayer != null) {
            try {
                mAvPlayer.destroy();
                mAvPlayer=null;
            } catch (AVPlayerException e) {
                e.printStackTrace();
            }
            // The 0051 command goes out before the service is told to stop.
            mCommandHub.sendCommand("1", "0051", "1");
            sendCommandToService(2);
            stopService(new Intent(this, MyService.class));
        }
        unregisterReceiver(mReceiver);
        mSensorManager.unregisterListener(this);

        UdpMessageTool.getInstance().close();
        if (mPacketTimer !=null){
            mPacketTimer.cancel();
            mPacketTimer=null;
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;

        }
    }
    /**
     * Starts MyService or signals it with an int command: 1 in onCreate and 2 during teardown.
     */
    public void sendCommandToService(int command){
        Intent intent = new Intent(getApplicationContext(), MyService.class);
        intent.putExtra("service_command", command);
        startService(intent);
    }
    /**
     * mkdir creates only the last directory level, so a missing parent throws IllegalAccessError.
     * The capture itself happens on the next frame in onVideo, after the click sound and a 600 ms
     * flash fading from 0.8 alpha.
     */
    private void startNoCardTaking() {
        String recordDir = mPath;
        File dir = new File(recordDir);
        if (!dir.exists()) {
            if (!dir.mkdir()) throw new IllegalAccessError("Create " + recordDir + " failure.");
        }
        savePhotoPath = recordDir;
        savePhotoName = "JPG_" + TimeFormater.formatYMD_HMS(System.currentTimeMillis()) + ".jpg";
        noCardTaking = true;
        Utility.playSound(this, R.raw.camera_click);
        flashScreen(0.8f);
    }

    /**
     * The overlay is shown when the fade starts and hidden when it ends, so it is visible only
     * while the animation runs.
     */
    private void flashScreen(float fromAlpha) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, 0f);
        alphaAnimation.setDuration(600);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mScreenFlash.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mScreenFlash.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mScreenFlash.startAnimation(alphaAnimation);
    }
    /**
     * Returns early if no recorder exists or it is already recording. The timer and recorder start
     * only when external storage is mounted; otherwise only a toast is shown.
     */
    private void startNoCardRecording() {
        if (mAVIStreamer == null || mAVIStreamer.isRecording()){
            Dbug.i(TAG, "startNoCardRecording Already start recording=");
            return;
        }
        Log.e("====","startNoCardRecording: ..."+mAVIStreamer.isRecording());

        String state = android.os.Environment.getExternalStorageState();


        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) { // 判断sdcard是否存在
            if(mRecding_time.getVisibility()==View.GONE){
                mRecding_time.setVisibility(View.VISIBLE);
            }
            Log.e("====","startNoCardRecording: 我进来了?");
            mTimer=new Timer();
            // The counter increments on the timer thread and the label is set on the UI thread.
            // The first tick runs at once, so the label shows one second immediately.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mRecTimeCnt++;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String s = TimeFormater.showRecordingTimeFormat(mRecTimeCnt);
                            Log.e("=====", "startNoCardRecording: "+s);
                            mRecding_time.setText(s);
                        }
                    });
                }
            }, 00, 1000);

            Dbug.e(TAG, "startNoCardRecording startRecording=");
            mAVIStreamer.startRecording();
            noCardRecording = true;
            Utility.playSound(getApplicationContext(), R.raw.video);
        } else {
            Toast.makeText(this, "not found phone sdcard", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets the counter, timer and label even when nothing was recording. If recording has ended,
     * it queues a thumbnail for the newest .avi file.
     */
    private void stopNoCardRecording() {
        if (mAVIStreamer != null && mAVIStreamer.isRecording()) {
            mAVIStreamer.stopRecording();
            noCardRecording = false;
            Utility.playSound(getApplicationContext(), R.raw.video);
        } else {
            Dbug.i(TAG, "stopNoCardRecording stop recording=");
        }
        mRecTimeCnt=0;
        if(mTimer!=null){
            mTimer.cancel();
            mTimer=null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRecding_time.setText("00:00:00");
                mRecding_time.setVisibility(View.GONE);
            }
        });
        if (!noCardRecording) {
            getVideoThumb();
        }
    }
    /**
     * Files are sorted by name in descending order and the first is taken. Its .avi is replaced by
     * .thm, so clip.avi becomes clip.thm in the same folder, and the next frame is written there
     * through the photo fields.
     */
    private void getVideoThumb(){
        final File file = new File(mPath);
        File[] files = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".avi");
            }
        });
        List<File> fileList = Arrays.asList(files);
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return (o2.getName().compareTo(o1.getName()));
            }
        });
        if (fileList.size()>0){
            String thumbName = fileList.get(0).getName().replace(".avi", ".thm");
            savePhotoPath=fileList.get(0).getParent();
            Log.e(TAG, "getVideoThumb: getParent()"+savePhotoPath+".."+thumbName);
            savePhotoName=thumbName;
            noCardTaking=true;
        }

    }

    /**
     * Uses the same directory rule as photo capture, and returns without configuring if no
     * recorder exists. The interval value is passed to setDuration.
     */
    private void initAVIStreamer(int frameRate, int videoWidth, int videoHeight, int intervalTime) {
        String recordDir = mPath;
        File dir = new File(recordDir);
        if (!dir.exists()) {
            if (!dir.mkdir()) throw new IllegalAccessError("Create " + recordDir + " failure.");
        }

        if (mAVIStreamer == null) return;
        mAVIStreamer.configureAudio(8000, 16, 1);
        mAVIStreamer.configureVideo(frameRate, videoWidth, videoHeight);
        mAVIStreamer.setFilePath(recordDir);
        mAVIStreamer.setDuration(intervalTime);
    }

    private final OnRTStreamListener onRTStreamListener = new OnRTStreamListener() {
        @Override
        public void onVideo(byte[] datas, int width, int height) {
            // Each frame is appended to a running recording, saved once if a still is queued, and
            // then drawn.
            if (noCardRecording && mAVIStreamer != null) {
                mAVIStreamer.addData(2, datas, datas.length);
            }
            if (noCardTaking) {
                // Cleared before the write, so a failed write is not retried on the next frame.
                noCardTaking = false;
                if (!TextUtils.isEmpty(savePhotoPath) && !TextUtils.isEmpty(savePhotoName)) {
                    if (BufChangeHex.byte2File(datas, savePhotoPath, savePhotoName)) {
                        Dbug.w(TAG, "save picture ok. photoName : " + savePhotoName);
                    }
                }
            }
            mWFImageView.setStream(datas, datas.length);
        }

        @Override
        public void onAudio(byte[] datas) {
            Dbug.w(TAG, "OnRTStreamListener : onAudio=" + datas.length);
            // Audio is only recorded while a recording runs; it is not played.
            if (noCardRecording && mAVIStreamer != null) {
                mAVIStreamer.addData(1, datas, datas.length);
            }
        }

        @Override
        public void onPhoto(byte[] data) {
            if (mSurfaceView != null) {
            }
        }
    };

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Gravity and magnetic readings are cached. Every event, orientation included, recomputes
        // the rotation matrix from the cached pair and passes the angles to the right rocker,
        // followed by the raw event.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_GRAVITY) {
            gravityValues = sensorEvent.values.clone();
        }

        else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magValues = sensorEvent.values.clone();
        }
        // Until a gravity reading arrives, the zero-filled array makes getRotationMatrix return
        // false, so only the raw event is forwarded.
        if (SensorManager.getRotationMatrix(r, null, gravityValues, magValues)) {
            SensorManager.getOrientation(r, values);
            mControlRight.setAccValues(values);
        }
        mControlRight.setSensorListener(sensorEvent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
    private void tryToStop() {
        // Clears isConcent and sends 0051. The 0051 reply starts the GET_DEVICE_TYPE round that
        // reopens the stream.
        isConcent=false;
        mCommandHub.sendCommand("1", "0051", "1");
    }
    private synchronized void startShack() {
        //获取系统振动服务
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        //pattern：自定义震动模式。 数组中数字的意义依次是：静止的时长，震动时长，静止时长，震动时长.单位是毫秒;
        long[] pattern = {100, 400};
        // A repeat index of -1 plays the pattern once.
        vibrator.vibrate(pattern, -1);

    }
    /**
     * Trim step of +2, clamped to 255, with vibration at 128 and at the top. right_sb sets
     * hRightMedian and top_sb sets vRightMedian. The tag stores the offset from 127. From 128 the
     * steps stay even; after clamping at 255 they become odd until 0 is reached.
     */
    private class IncreaseListener implements View.OnClickListener {
        private SeekBar seekBar;

        public IncreaseListener(SeekBar seekBar) {
            this.seekBar = seekBar;
        }

        @Override
        public void onClick(View v) {
            Utility.playSound(getApplicationContext(), R.raw.ttrim);
            int progress = seekBar.getProgress();//得到当前进度
            progress += 2;//每次加2
            if (progress >= ProgressMax) {
                progress = ProgressMax;//限制为最大进度
                startShack();
            }

            // Landing on 128 from 126 vibrates to mark the centre.
            if (progress == 128){
                startShack();
            }
            if (seekBar instanceof VerticalSeekBar) {//纵向滑动条
                ((VerticalSeekBar) seekBar).setProgressAndThumb(progress);
            } else
                seekBar.setProgress(progress);//进度跟着点击事件走
            if (progress == ProgressMax) {
                startShack();
            }
            // The clicked view, not the bar, decides which trim is written.
            if (v.getId() == R.id.top_sb) {
                vRightMedian = progress;
            }
            if (v.getId() == R.id.right_sb) {
                hRightMedian = progress;
            }
            // Example: progress 128 stores 1 and progress 255 stores 128.
            seekBar.setTag(progress-127);
        }

    }

    /**
     * Mirror of IncreaseListener: step of -2 clamped to 0. left_sb sets hRightMedian and botton_sb
     * sets vRightMedian.
     */
    private class DecreaseListener implements View.OnClickListener {
        private SeekBar seekBar;

        public DecreaseListener(SeekBar seekBar) {
            this.seekBar = seekBar;
        }

        @Override
        public void onClick(View v) {
            Utility.playSound(getApplicationContext(), R.raw.ttrim);
            int progress = seekBar.getProgress();
            progress -= 2;
            // Reaching 0 clamps and vibrates. From an odd value such as 1, the step gives -1,
            // which is clamped to 0.
            if (progress <= 0) {
                progress = 0;
                startShack();
            }

            if (progress == 128){
                startShack();
            }
            if (seekBar instanceof VerticalSeekBar) {
                ((VerticalSeekBar) seekBar).setProgressAndThumb(progress);
            } else
                seekBar.setProgress(progress);
            if (progress == ProgressMax) {
                startShack();
            }

            seekBar.setTag(progress-127);

            // As in IncreaseListener, the clicked view picks the trim, here after the tag is set.
            if (v.getId() == R.id.botton_sb) {
                vRightMedian = progress;
            }
            if (v.getId() == R.id.left_sb) {
                hRightMedian = progress;
            }
        }
    }
}
