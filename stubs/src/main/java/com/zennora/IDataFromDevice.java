// Stand-in for the WF camera SDK's IDataFromDevice: what WF_AVObj tells its stream listeners.
package com.zennora;

public interface IDataFromDevice {
    void OnStreamInfo(int nWidth, int nHeigh);

    void OnMsg(int nCmdType, byte[] pData, int nDataSize);

    void OnStream(int eAVCodecID, byte[] bytAVData, int nDataSize);
}
