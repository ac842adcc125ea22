// Stand-in for the WF camera SDK's WFRender, the GL renderer of H.264 video: it draws nothing.
package com.melbelio.jinxingda.view;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WFRender implements GLSurfaceView.Renderer {

    public WFRender(GLSurfaceView view) {
    }

    public void destroyShaders() {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
