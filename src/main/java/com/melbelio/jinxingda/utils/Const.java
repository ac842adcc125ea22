package com.melbelio.jinxingda.utils;

import android.graphics.Color;

public class Const {
    /**
     * Radius in metres of the flying circle; G58Activity sets it from the device's model.
     */
    public static float RADIUS = 60f;
    public static final int STROKE_COLOR = Color.argb(200, 30, 140, 255);
    public static final int FILL_COLOR = Color.argb(40, 30, 140, 255);
}
