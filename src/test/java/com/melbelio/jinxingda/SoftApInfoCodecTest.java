/*
 * Checks the fixed-layout soft-AP request encoder against the response decoder. A 143-byte request
 * carries the SSID from byte 0, a 64-byte password field ending at byte 127, the encryption type
 * at 128 and the channel at 129, with zeros after, and decodes back field by field. The test also
 * checks that a buffer one byte short decodes to empty and zero fields, and that a null SSID or
 * password yields no request.
 */
package com.melbelio.jinxingda;

import com.zennora.IOCTRLGetSoftAPInfoReq;
import com.zennora.IOCTRLGetSoftAPInfoResp;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SoftApInfoCodecTest {
    @Test
    public void requestLayoutDecodesBackAndShortOrNullInput() {
        // 70 characters, more than the 64-byte field holds, so the encoder has to cut the
        // password.
        char[] chars = new char[70];
        Arrays.fill(chars, 'p');
        String longPassword = new String(chars);
        byte[] req = IOCTRLGetSoftAPInfoReq.toBytes("ssid", longPassword, (byte) 3, (byte) 0xF0);
        assertEquals(143, req.length);
        assertEquals('d', req[3]);
        assertEquals(0, req[4]);
        assertEquals('p', req[127]);
        assertEquals(3, req[128]);
        assertEquals((byte) 0xF0, req[129]);
        for (int i = 130; i < 143; i++) assertEquals(0, req[i]);

        // the SSID stops at its first zero; the cut password fills its 64 bytes with no zero
        IOCTRLGetSoftAPInfoResp resp = new IOCTRLGetSoftAPInfoResp(req);
        assertEquals("ssid", resp.get_ssid());
        assertEquals(longPassword.substring(0, 64), resp.get_password());
        assertEquals(3, resp.get_enctype());
        // The channel byte 0xF0 reads back as 240, so the decoder treats it as unsigned.
        assertEquals(240, resp.get_signal_channel());

        // 142 bytes is one short of the full layout.
        resp = new IOCTRLGetSoftAPInfoResp(Arrays.copyOf(req, 142));
        assertEquals("", resp.get_ssid());
        assertEquals("", resp.get_password());
        assertEquals(0, resp.get_enctype());
        assertEquals(0, resp.get_signal_channel());

        assertNull(IOCTRLGetSoftAPInfoReq.toBytes(null, "x", (byte) 0, (byte) 0));
        assertNull(IOCTRLGetSoftAPInfoReq.toBytes("x", null, (byte) 0, (byte) 0));
    }
}
