/*
 * Provides a TextureView whose surface becomes the camera preview for an AppProxyVideoProducer
 * held by weak reference. When the surface arrives it stops any fake preview, opens the camera on
 * the camera thread with the producer's rate, size and callback, starts the preview and signals
 * prevAvail. If that fails before the preview starts while the producer is started, a FakePreview
 * is created instead, and the same happens when the surface is destroyed. A size change restarts
 * the preview only if a camera is open.
 */
package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.TextureView;

import com.zalrebex.zangi.core.utils.Logger;

import java.lang.ref.WeakReference;

public final class MyProxyVideoProducerPreview extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = MyProxyVideoProducerPreview.class.getCanonicalName();
    /**
     * Weak so the view does not keep the producer alive; each callback returns early once it is
     * collected or was never set.
     */
    private WeakReference<AppProxyVideoProducer> myProducer;
    public PreviewReadyListener prevAvail;

    public MyProxyVideoProducerPreview(AppProxyVideoProducer producer, Context context) {
        super(context);
        myProducer = new WeakReference<AppProxyVideoProducer>(producer);
        setSurfaceTextureListener(this);
    }

    /**
     * These constructors leave myProducer null until setMyProducer is called, so surface callbacks
     * do nothing before then.
     */
    public MyProxyVideoProducerPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public MyProxyVideoProducerPreview(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        AppProxyVideoProducer currentAppProxyVideoProducer = myProducer != null ? myProducer.get() : null;

        Logger.debug(TAG, "PING-PONG surfaceCreated()");

        if (currentAppProxyVideoProducer == null) {
            Logger.debug(TAG, "PING-PONG surfaceCreated() currentAppProxyVideoProducer == null");
            return;
        }

        boolean previewStarted = false;
        try {
            // A running fake preview is stopped and cleared before the real camera takes over.
            if (currentAppProxyVideoProducer.fakePreview != null) {
                currentAppProxyVideoProducer.fakePreview.stopPreview();
                currentAppProxyVideoProducer.fakePreview = null;
            }

            // Blocks until the camera thread has opened the camera onto this surface.
            CameraHelper.openCameraOnThread(currentAppProxyVideoProducer.frameRate, currentAppProxyVideoProducer.previewWidth, currentAppProxyVideoProducer.previewHeight, surface, currentAppProxyVideoProducer.previewCallback);

            currentAppProxyVideoProducer.startCameraPreview2();
            previewStarted = true;
            configureTransform(width, height);

            // prevAvail must be set before the surface arrives; if it is null this throws after
            // previewStarted is set, so the catch only logs it.
            prevAvail.onPreviewReady();


        } catch (Exception exception) {
            Logger.error(TAG, exception.toString());
            // A fake preview is made only if the real one never started, the producer is still
            // started and none exists yet.
            if (!previewStarted && currentAppProxyVideoProducer.started && currentAppProxyVideoProducer.fakePreview == null) {
                currentAppProxyVideoProducer.fakePreview = new AppProxyVideoProducer.FakePreview(currentAppProxyVideoProducer);
            }
        }
    }

    void configureTransform(int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger.debug(TAG, "Surface Changed Callback");

        Logger.info(TAG, "PING-PONG surfaceChanged()");

        AppProxyVideoProducer currentAppProxyVideoProducer = myProducer != null ? myProducer.get() : null;

        if (currentAppProxyVideoProducer == null) {
            Logger.debug(TAG, "PING-PONG surfaceChanged() currentAppProxyVideoProducer");
            return;
        }
        try {
            Camera camera = CameraHelper.getCamera();
            Logger.info(TAG, "PING-PONG surfaceChanged() getCamera()");

            // With no camera open the size change is ignored.
            if (null != camera) {
                Logger.info(TAG, "PING-PONG surfaceChanged() getCamera() camera != null");
                currentAppProxyVideoProducer.startCameraPreview2();
                configureTransform(width, height);
                Logger.info(TAG, "PING-PONG surfaceChanged() getCamera() startCameraPreview");
            }

        } catch (Exception ex) {
            Logger.error(TAG, ex.toString());
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.info(TAG, "Destroy Preview");
        Logger.info(TAG, "PING-PONG surfaceDestroyed()");

        AppProxyVideoProducer currentAppProxyVideoProducer = myProducer != null ? myProducer.get() : null;
        // A started producer gets a fake preview once its surface is gone; returning true lets the
        // TextureView release the SurfaceTexture itself.
        if (currentAppProxyVideoProducer != null && currentAppProxyVideoProducer.started) {
            currentAppProxyVideoProducer.fakePreview = new AppProxyVideoProducer.FakePreview(currentAppProxyVideoProducer);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }


    public void setMyProducer(AppProxyVideoProducer producer) {
        myProducer = new WeakReference<AppProxyVideoProducer>(producer);
    }
}
