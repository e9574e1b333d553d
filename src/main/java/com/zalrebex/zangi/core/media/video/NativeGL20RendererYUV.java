/*
 * A GLSurfaceView that acts as its own renderer and forwards every GL lifecycle step to
 * GLRendererWrapper. Frames are drawn only on request: drawFrame ignores its argument and just
 * schedules a render, after which onDrawFrame draws with the program id obtained in
 * onSurfaceCreated.
 */
package com.zalrebex.zangi.core.media.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.GLRendererWrapper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class NativeGL20RendererYUV extends GLSurfaceView implements GLSurfaceView.Renderer {
    private static final String TAG = NativeGL20RendererYUV.class.getCanonicalName();

    public NativeGL20RendererYUV(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The client version must be set before setRenderer, and setRenderMode needs the render
        // thread that setRenderer creates, so this order is required; the second constructor
        // repeats it.
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public NativeGL20RendererYUV(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void clearFrame() {
        GLRendererWrapper.clearFrame(0);
    }

    public void drawFrame(Object frame) {
        this.requestRender();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLRendererWrapper.onDrawFrame(programId, 0, 300, 300);
    }

    /**
     * Written in onSurfaceCreated and read in onDrawFrame, both on the GL thread.
     */
    int programId;

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Resizing on the GL thread and destruction on the UI thread both lock this view, so the
        // native resize and teardown calls never run at the same time.
        synchronized (this) {
            GLRendererWrapper.onSurfaceChanged(width, height, 0);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Logger.debug(TAG, "onSurfaceCreated");
        programId = GLRendererWrapper.initOpenGl(0);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        synchronized (this) {
            Logger.debug(TAG, "Destroy Preview");
            GLRendererWrapper.destroy(0);
        }
    }
}
