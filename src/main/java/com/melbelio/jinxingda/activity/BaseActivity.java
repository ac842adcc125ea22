package com.melbelio.jinxingda.activity;

import android.app.Activity;

/**
 * Base of every screen; the manifest's theme makes them full screen.
 */
public class BaseActivity extends Activity {
}
