/*
 * Holds the IOCTRL type codes and turns zero-terminated byte fields into strings.
 */
package com.zennora;

public class MSG_CMD {
	public static final int IOCTRL_TYPE_GET_SOFT_AP_INFO_REQ = 0x05;
	public static final int IOCTRL_TYPE_GET_SOFT_AP_INFO_RESP = 0x06;
	public static final int IOCTRL_TYPE_SET_SOFT_AP_INFO_REQ = 0x07;
	public static final int IOCTRL_TYPE_SET_SOFT_AP_INFO_RESP = 0x08;
	public static final int IOCTRL_TYPE_TRIGGER_CLIETN_SNAP_ENC = 0x45;

	public static final String bytesToString(byte[] byts){
		int iLen = 0;
		// Scans to the first zero byte, or to the array end if there is none, then decodes with
		// the default charset.
		while(iLen < byts.length){
			if(byts[iLen] == (byte)0){
				break;
			}
			iLen++;
		}
		String str;
		if(iLen == 0){
			str = "";
		}else{
			str = new String(byts, 0, iLen);
		}
		return str;
	}
}
