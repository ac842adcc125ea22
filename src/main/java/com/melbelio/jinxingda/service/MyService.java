/*
 * A started service that opens the device client through the CommandHub instance, runs a two-step
 * handshake and turns device replies into app-wide broadcasts. A start intent with service_command
 * 1 schedules createDeviceSocket, which creates the client, registers this service as listener and
 * sends command "0029". A "0029" reply with parameter "0" triggers the device-type query, and a
 * matching answer broadcasts GET_DEVICE_TYPE. Stream replies "0050" and "0051" are forwarded with
 * the StateInfo attached. Command 2, onDestroy and onTaskRemoved all call release.
 */
package com.melbelio.jinxingda.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.melbelio.jinxingda.bean.CommandManager;

import static com.melbelio.jinxingda.utils.Constants.ACTION_DEVICE_CONNECTION_ERROR;
import static com.melbelio.jinxingda.utils.Constants.ACTION_INIT_CTP_SOCKET_SUCCESS;
import static com.melbelio.jinxingda.utils.Constants.GET_DEVICE_TYPE;
import static com.melbelio.jinxingda.utils.Constants.GET_DEVICE_TYPE_RECEIVE;
import static com.melbelio.jinxingda.utils.Constants.GET_DEVICE_TYPE_SEND;
import static com.melbelio.jinxingda.utils.Constants.KEY_DEVICE_CONNECTION_ERROR;

public class MyService extends Service implements CommandHub.OnDeviceListener{
    private CommandHub mCommandHub;//连接设备服务

    private final Handler mHandler = new Handler();
    //创建客户端
    private Runnable createDeviceSocket = new Runnable() {
        @Override
        public void run() {
            // The listener is set before the first command is sent, so the reply can reach
            // onReceive.
            mCommandHub.createClient();//创建客户端socket
            mCommandHub.setOnDeviceListener(MyService.this);
            //获取设备类型
            mCommandHub.sendCommand("1", "0029", "0");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only through start
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        mCommandHub = CommandHub.getInstance();//单例类
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int cmd = intent.getIntExtra("service_command", -1);
            switch (cmd) {
                case 1:
                    // Each command 1 posts another delayed run, and release clears any still
                    // pending through removeCallbacksAndMessages.
                    mHandler.postDelayed(createDeviceSocket, 250);
                    break;
                case 2:
                    release();
                    break;
            }
        }
        // With START_STICKY the system may restart the service with a null intent, which is why
        // the intent is checked before reading the extra.
        return START_STICKY;
    }

    @Override
    public void onReceive(final StateInfo stateInfo) {
        switch (stateInfo.getCmdNumber()) {
            case "0029":
                // Reads the first parameter without a length check, so the reply must carry at
                // least one parameter.
                if ("0".equals(stateInfo.getParam()[0])) {
                   mCommandHub.sendCommand("1", GET_DEVICE_TYPE, GET_DEVICE_TYPE_SEND);
                }
                break;
            // GET_DEVICE_TYPE is a compile-time constant, so it can be a case label, and it also
            // serves as the broadcast action.
            case GET_DEVICE_TYPE:
                if (GET_DEVICE_TYPE_RECEIVE.equals(stateInfo.getParam()[0])) {
                    sendBroadcast(new Intent(GET_DEVICE_TYPE));
                }
                break;
            case "0050":
                // The broadcast action is the command number itself, and receivers read the
                // StateInfo from the "openLiu" extra.
                Intent streamOpened = new Intent("0050");
                streamOpened.putExtra("openLiu", stateInfo);
                sendBroadcast(streamOpened);//发广播，与其他广播接收器交流
                break;
            case "0051":
                Intent streamStopped = new Intent("0051");
                streamStopped.putExtra("openLiu", stateInfo);
                sendBroadcast(streamStopped);
                break;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        release();
        // release can run twice here, once directly and again from onDestroy after stopSelf.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * 释放命令通道和客户端
     */
    private void release() {
        // Command "0034" is sent before closeClient so it goes out while the client is still open,
        // and pending posts are removed so a delayed createDeviceSocket cannot reopen the client.
        mCommandHub.sendCommand("1", "0034", "1");
        mCommandHub.closeClient();
        mHandler.removeCallbacksAndMessages(null);
        CommandManager.getInstance().clearDeviceStatus();//清除客户端状态
    }

    @Override
    public void onConnected() {//连接成功
        Intent intent = new Intent(ACTION_INIT_CTP_SOCKET_SUCCESS);
        sendBroadcast(intent);//通知广播接收器，连接成功
    }

    @Override
    public void onError(int errorType) {//连接错误
        Intent intent = new Intent(ACTION_DEVICE_CONNECTION_ERROR);
        // Receivers get the error type from the extra keyed by KEY_DEVICE_CONNECTION_ERROR.
        intent.putExtra(KEY_DEVICE_CONNECTION_ERROR, errorType);
        sendBroadcast(intent);//通知广播接收器，连接错误
    }
}
