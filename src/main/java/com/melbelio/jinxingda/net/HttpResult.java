/*
 * Holder pairing an HTTP status code with the response body text.
 */
package com.melbelio.jinxingda.net;

public class HttpResult {
    public static final int HTTP_OK = 200;
    public static final int HTTP_EXCEPTION = -1;

    public int statusCode;
    public String content;
}
