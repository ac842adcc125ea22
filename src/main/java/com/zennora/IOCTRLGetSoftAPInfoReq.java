/*
 * Builds the fixed 143-byte request laid out in the struct comment: SSID and password each
 * zero-padded into 64 bytes, enctype at offset 128, channel at 129, and the last 13 bytes left
 * zero.
 */
package com.zennora;

import java.util.Arrays;

public class IOCTRLGetSoftAPInfoReq {
	public static final int REQ_LEN = 143;
	
	/*struct{ 
	 	char ssid[64];          	wifi名称, 字符串不够补0
	 	char password[64];  	wifi密码, 字符串不够补0
	 	char enctype;                      	Wifi密码加密类型
		char signal_channel;
	 }; 	Length=143	 */
	 
	public static byte[] toBytes(String sSsid, String sPasswd, byte enctype, byte signalChannel ) {
		byte[] bytReturn = null;
		// Null input yields null rather than an array.
		if(sSsid == null || sPasswd == null){
			return bytReturn;
		}
		
		bytReturn = new byte[REQ_LEN];
		int nPos = 0, nSize;
		Arrays.fill(bytReturn, (byte)0);
		byte[] bytTmp = sSsid.getBytes();
		// Encoded with the platform default charset and truncated at 64 bytes.
		nSize = bytTmp.length > 64 ? 64 : bytTmp.length;
		System.arraycopy(bytTmp, 0, bytReturn, nPos, nSize);
		nPos+=64;
		bytTmp = sPasswd.getBytes();
		nSize = bytTmp.length > 64 ? 64 : bytTmp.length;
		System.arraycopy(bytTmp, 0, bytReturn, nPos, nSize);
		nPos+=64;
		
		bytReturn[nPos++] = enctype;
		bytReturn[nPos] = signalChannel;
		return bytReturn;
	}
	
}
