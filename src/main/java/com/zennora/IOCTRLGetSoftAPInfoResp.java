/*
 * Parses a 143-byte response laid out like the request into fields that the getters read back; the
 * text getters cut each 64-byte field at its first zero byte through MSG_CMD.bytesToString.
 */
package com.zennora;

import java.util.Arrays;

public class IOCTRLGetSoftAPInfoResp {
	public static final int RESP_LEN = 143;
	/*
	struct{ 
	 	char ssid[64];          			wifi名称, 字符串不够补0
	 	char password[64];  			wifi密码, 字符串不够补0
	 	char enctype;                      			Wifi密码加密类型
		char signal_channel;
	 }; 	Length=143	 */
	
	
	private byte[] ssid = new byte[64];          
	private byte[] password = new byte[64];  
	private byte enctype = 0;                      	
	private byte signal_channel = 0;  
	
	public IOCTRLGetSoftAPInfoResp(byte[] data){
		Arrays.fill(ssid, (byte)0);
		Arrays.fill(password, (byte)0);
		// Shorter data leaves all fields zero, so the getters return empty strings and 0.
		if(data.length < RESP_LEN){
			return;
		}
		
		int nPos = 0;
		System.arraycopy(data, nPos, ssid, 0, ssid.length);
		nPos+=ssid.length;
		System.arraycopy(data, nPos, password, 0, password.length);
		nPos+=password.length;
		enctype = data[nPos++];
		signal_channel = data[nPos++];
	}
	
	public String get_ssid(){
		return MSG_CMD.bytesToString(ssid);
	}
	
	public String get_password(){
		return MSG_CMD.bytesToString(password);
	}
	
	public int get_enctype(){
		// Masking reads the byte as unsigned, e.g. (byte)0xC8 gives 200 rather than -56.
		return enctype & 0xFF;
	}
	
	public int get_signal_channel(){
		return signal_channel & 0xFF;
	}
	
	
}
