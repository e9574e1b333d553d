/*
 * Captures camera preview frames through android.hardware.Camera and forwards each frame, with a
 * rotation, to a VideoSender while an incoming, unmuted call session is active. startCallback sets
 * callbackRunning and, if a preview view has been set, calls startCameraPreview2, which picks a
 * preview size, sets NV21 format and other camera parameters, queues three callback buffers and
 * starts the preview. stopCallback undoes this in order and releases the camera. The inner preview
 * callback drops frames in several states, hands each used buffer back to the camera, and moves
 * the camera frame rate between 10 and 30 from measured frame intervals. The rotation methods
 * combine display rotation, camera sensor orientation and per-device rules for SDK versions below
 * 9; the inherited started, paused and ready flags and previewWidth/previewHeight are shared
 * between these paths.
 */
package com.zalrebex.zangi.core.media;

import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.DeviceManager;
import com.zalrebex.zangi.core.services.impl.CallSettings;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.wrapper.VideoFrameListener;
import com.zalrebex.zangi.core.wrapper.VideoSender;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AppProxyVideoProducer extends MediaConsumer {
    /**
     * Set only by startCallback and cleared only by stopCallback, both synchronized; the preview
     * callback and reconfigurePreview read it to decide whether capture is live.
     */
    private boolean callbackRunning;

    /**
     * MEMBERS
     */
    private static final String TAG = AppProxyVideoProducer.class.getCanonicalName();

    /**
     * Evaluated once when the class loads; it decides whether frames arrive in preallocated
     * buffers that must be handed back to the camera after each frame.
     */
    private static final boolean useCallbackBuffers = CameraHelper.supportsCallbackBuffer();

    /**
     * Static, so it is shared by all instances; getCameraRotation compares against it so that
     * CAMERA_ROTATED is posted only when the display rotation actually changes.
     */
    private static int lastRotation = 0;

    private final VideoSender proxyProducer;

    private MyProxyVideoProducerPreview preview;

    /**
     * -1 means no preview has been configured yet; startCameraPreview2 sets the real value only
     * after setParameters succeeds, and getPreviewWidth falls back to width until then.
     */
    int previewWidth = -1;

    int previewHeight = -1;

    /**
     * Three NV21 frame buffers of bufferSize bytes each; they are reallocated only when a larger
     * preview size needs more room.
     */
    private byte[][] callbackBuffers = null;

    private int bufferSize = 0;

    FakePreview fakePreview;

    Camera.PreviewCallback previewCallback = new AppPreviewCallback(this);

    /**
     * Holds the frame-rate adaptation state for one callback instance: a window of inter-frame
     * intervals, the current target rate and the last rate applied to the camera.
     */
    private final class AppPreviewCallback implements Camera.PreviewCallback {
        long frameCount = 0;
        long targetFps = 20;
        long lastFps = 0;
        List<Long> frameIntervals = new ArrayList<>();
        long lastFrameTime = 0;
        private boolean fpsAdjustEnabled = true;

        private WeakReference<AppProxyVideoProducer> producerRef;

        public AppPreviewCallback(AppProxyVideoProducer p) {
            producerRef = new WeakReference<AppProxyVideoProducer>(p);
            Logger.info(TAG, "PING-PONG AppPreviewCallBack()");
        }

        @Override
        public void onPreviewFrame(byte[] _data, Camera cam) {
            // A null frame returns before any buffer handling, because there is no buffer to give
            // back.
            if (_data == null) {
                Logger.info(TAG, "PING-PONG AppPreviewCallBack _data == null");
                return;
            }
            AppProxyVideoProducer currentAppProxyVideoProducer = producerRef.get();
            if (currentAppProxyVideoProducer == null) {
                Logger.info(TAG, "PING-PONG AppPreviewCallBack currentAppProxyVideoProducer == null");
                return;
            }

            if (!currentAppProxyVideoProducer.paused) {

                CallSession callSession = AvSession.findActiveSession();
                // Frames are dropped unless capture is running, a session is active, and that
                // session is incoming and not muted. A dropped frame's buffer is still handed
                // back to the current camera.
                if (!currentAppProxyVideoProducer.callbackRunning || callSession == null || !currentAppProxyVideoProducer.started || callSession.isOutgoing() || callSession.isMuted()) {
                    // The buffer is returned only if the frame came from the camera CameraHelper
                    // currently holds, so a frame from a replaced camera never puts its buffer
                    // into the new one.
                    if (useCallbackBuffers && cam == CameraHelper.getCamera()) {
                        CameraHelper.addCallbackBuffer(cam, _data);
                    }
                    return;
                } else {
                    // true asks for the orientation of the encoded frame rather than of the
                    // on-screen preview.
                    int orientation = currentAppProxyVideoProducer.getPreviewOrientation(true);
                    // In background mode the frame is not sent, but it still counts toward the
                    // frame-rate statistics below.
                    if (!CallSettings.INSTANCE.isBackground()) {
                        currentAppProxyVideoProducer.proxyProducer.sendVideo(_data, _data.length, currentAppProxyVideoProducer.previewWidth, currentAppProxyVideoProducer.previewHeight, orientation);
                    }
                    // Intervals of zero milliseconds are not recorded, so every stored interval is
                    // at least 1 ms and the average computed below is never zero.
                    long timeDiff = System.currentTimeMillis() - lastFrameTime;
                    if (timeDiff > 0) {
                        frameIntervals.add(timeDiff);
                    }
                    lastFrameTime = System.currentTimeMillis();
                    frameCount++;
                    // Runs on every 20th frame once at least 20 intervals are stored. The rate is
                    // derived by integer division: an average of 40 ms gives 25 fps, which is not
                    // below a target of 20, so the target rises to 21; an average of 60 ms gives
                    // 16 fps and the target drops by one.
                    if (fpsAdjustEnabled && frameCount % 20 == 0 && frameIntervals.size() >= 20) {
                        int i = 0;
                        for (long value : frameIntervals) {
                            i += value;
                        }
                        i /= frameIntervals.size();
                        long fps = (1000 / i);
                        if (fps < targetFps) {
                            targetFps--;
                        } else {
                            targetFps++;
                        }

                        // The target moves one step per window and can drift below 10 or above 30;
                        // only a value inside 10..30 that differs from the last applied one is
                        // written to the camera.
                        if (targetFps >= 10 && targetFps <= 30 && targetFps != lastFps) {
                            lastFps = targetFps;
                            try {
                                Camera.Parameters pars = cam.getParameters();
                                pars.setPreviewFrameRate((int) lastFps);
                                cam.setParameters(pars);
                                Logger.info(TAG, "fps = " + lastFps);
                            } catch (RuntimeException e) {
                                // The first failure to set the preview frame rate switches
                                // adaptation off for the rest of this callback's life.
                                fpsAdjustEnabled = false;
                                Logger.error(TAG, e.getMessage());
                                e.printStackTrace();
                            }
                        }
                        // Clearing the window makes the next adjustment use only the next 20
                        // intervals.
                        frameIntervals.clear();
                    }
                    if (useCallbackBuffers) {
                        // When capture callback-buffer is used
                        // we must return the buffer back to the caller using addCallbackBuffer
                        CameraHelper.addCallbackBuffer(cam, _data);
                    }
                }
            } else {
                if (useCallbackBuffers && cam == CameraHelper.getCamera()) {
                    // When capture callback-buffer is used
                    // we must return the buffer back to the caller using addCallbackBuffer
                    CameraHelper.addCallbackBuffer(cam, _data);
                }
                Logger.info(TAG, "PING-PONG currentAppProxyVideoProducer.mPaused");
            }
        }
    }

    /**
     * Passed to VideoSender.setFrameListener by the constructor; its own body only logs.
     */
    private static final class ProducerCallback extends VideoFrameListener {
        ProducerCallback(AppProxyVideoProducer appProxyVideoProducer) {
            new WeakReference<AppProxyVideoProducer>(appProxyVideoProducer);
            Logger.info(TAG, "PING-PONG MyProxyVideoProducerCallback()");
        }
    }

    /**
     * Surface rotation is mapped to degrees in the opposite direction: ROTATION_90 gives 270 and
     * ROTATION_270 gives 90, while 180 stays 180 and 0 or any other value gives 0.
     */
    public static int getDisplayRotation() {
        Display display = ((WindowManager) MainApplication.Companion.getMainContext().getSystemService("window")).getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                return 270;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 90;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    /**
     * Portrait gives 90 and every other configuration orientation gives 0; only the pre-SDK-9
     * rotation paths use it.
     */
    private int getOrientationRotation() {
        Configuration configuration = MainApplication.Companion.getMainContext().getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return 90;
        } else {
            return 0;
        }
    }

    /*
     * ctor
     *
     */
    private int width;
    private int height;
    int frameRate;

    /**
     * The capture size starts at 1280x720 and 15 fps until prepareResolution replaces it, and the
     * front camera is selected before any camera is opened.
     */
    public AppProxyVideoProducer(VideoSender producer) {
        super(producer);
        Logger.info(TAG, "PING-PONG AppProxyVideoProducer()");
        ProducerCallback callback = new ProducerCallback(this);
        this.proxyProducer = producer;
        proxyProducer.setFrameListener(callback);

        width = 1280;
        height = 720;
        frameRate = 15;

        CameraHelper.enableFrontCamera();
    }

    /**
     * Returns the current camera rotation
     */
    public int getCameraRotation(boolean screenRotation) {
        // Besides computing a rotation, every call checks the display and posts CAMERA_ROTATED
        // when it has changed since the last call.
        int displayRotation = getDisplayRotation();
        if (displayRotation != lastRotation) {
            lastRotation = displayRotation;
            NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CAMERA_ROTATED, lastRotation);
        }
        // getDisplayRotation only returns 0, 90, 180 or 270, so the threshold chain leaves each
        // value unchanged; for example, 270 passes the 45, 135 and 225 tests and stops at 270.
        if (DeviceManager.INSTANCE.getSDKVersion() >= 9) {
            int rotation = 0;
            if (displayRotation >= 45) {
                rotation = 90;
            }
            if (displayRotation >= 135) {
                rotation = 180;
            }
            if (displayRotation >= 225) {
                rotation = 270;
            }
            if (displayRotation >= 315) {
                rotation = 0;
            }
            try {
                android.hardware.Camera.CameraInfo cameraInfo =
                        new android.hardware.Camera.CameraInfo();
                int cameraId = 0;
                int cameraCount = Camera.getNumberOfCameras();
                // The first camera facing the selected way decides the result. For the front
                // camera, sensor orientation 270 and rotation 90 give (270 - 90 + 360) % 360 =
                // 180; for the back camera, orientation 90 and rotation 270 give 0. If no camera
                // matches, the plain display rotation is returned, and any exception yields 0.
                for (; cameraId < cameraCount; cameraId++) {
                    Camera.getCameraInfo(cameraId, cameraInfo);
                    if (CameraHelper.usesFrontCamera()) {
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            return ((cameraInfo.orientation - rotation) + 360) % 360;
                        }
                    } else {
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            return (cameraInfo.orientation + rotation) % 360;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
                return 0;
            }
            return rotation;
        }
        // Below SDK 9 there is no per-camera information, so fixed values are returned per
        // manufacturer and orientation; the Samsung front-camera landscape preview case returns
        // -270.
        int orientationRotation = getOrientationRotation();
        boolean isFrontCamera = CameraHelper.usesFrontCamera();
        if (DeviceManager.INSTANCE.isSamsung() && !DeviceManager.INSTANCE.isSamsungGalaxyMini()) {
            if (screenRotation) {
                if (isFrontCamera) {
                    if (orientationRotation == 0) {
                        return 0;
                    } else {
                        return 90;
                    }
                } else {
                    return 0;
                }
            } else {
                if (isFrontCamera) {
                    if (orientationRotation == 0) {
                        return -270;
                    } else {
                        return 90;
                    }
                } else {
                    return 0;
                }
            }
        } else if (DeviceManager.INSTANCE.isToshiba() && screenRotation) {
            if (orientationRotation == 0) {
                return 0;
            }
            return 270;
        }
        return 0;
    }

    public boolean isFrontCamera() {
        return CameraHelper.usesFrontCamera();
    }

    /**
     * preview must be non-null; it is made visible, raised above its siblings and given a
     * back-reference to this producer.
     */
    public final void setPreview(MyProxyVideoProducerPreview preview) {
        this.preview = preview;
        this.preview.setVisibility(View.VISIBLE);
        this.preview.bringToFront();
        this.preview.setMyProducer(this);
    }

    /**
     * Takes effect only while capture is started, running and not paused; otherwise the camera
     * choice is left untouched. Exceptions from reconfiguring are logged, not thrown.
     */
    public void reconfigurePreview(boolean front) {
        if (started && callbackRunning && !paused && proxyProducer != null) {
            CameraHelper.setUseFrontCamera(front);
            try {
                startCameraPreview2();
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
    }

    /**
     * Returns -1 if capture is already running, otherwise 0. The flag is set before the preview
     * starts so the first frames pass the callback's callbackRunning check;
     * ZangiWrapper.startVideo is called even when no preview view is set.
     */
    public synchronized int startCallback() {
        Logger.info(TAG, "startCallback");
        // Do nothing if already started
        if (callbackRunning) {
            return -1;
        }
        callbackRunning = true;

        if (preview != null) {
            startCameraPreview2();
        }
        ZangiWrapper.startVideo();
        return 0;
    }

    /**
     * Does nothing if there is no camera or no producer. Errors while setting parameters are
     * logged, and the preview is then not started.
     */
    synchronized void startCameraPreview2() {
        Logger.info(TAG, "PING-PONG startCameraPreview()");
        Camera camera = CameraHelper.getCamera();
        if (camera == null || proxyProducer == null) return;
        Logger.info(TAG, "PING-PONG startCameraPreview() camera != null && mProducer != null");
        android.hardware.Camera.Parameters params;
        try {
            params = camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            params.setPreviewFormat(ImageFormat.NV21);
            android.hardware.Camera.Size size = selectBestPreviewSize(camera);
            Logger.info(TAG, String.format("setPreviewSize [%d x %d ]", size.width, size.height));
            params.setPreviewSize(size.width, size.height);

            params.setWhiteBalance(android.hardware.Camera.Parameters.WHITE_BALANCE_AUTO);
            // Exposure compensation is set to 1 only when both ends of the supported range are
            // nonzero and either the current value is nonzero or the maximum is above 1; for
            // example, a range of -2..2 with current 0 is set to 1, while a minimum of 0 leaves it
            // unchanged.
            int max_ec = params.getMaxExposureCompensation();
            int min_ec = params.getMinExposureCompensation();
            int ec = params.getExposureCompensation();
            if (min_ec != 0 && max_ec != 0) {
                if (ec != 0 || max_ec > 1) {
                    params.setExposureCompensation(1);
                }
            }
            params.setZoom(0);

            if (useCallbackBuffers) {
                // NV21 frame size: width * height * 1.5
                int buffer_size = size.width * size.height * 3 >> 1;
                // A smaller new size reuses the existing larger buffers, so bufferSize only grows.
                if (callbackBuffers == null || bufferSize < buffer_size) {
                    bufferSize = buffer_size;
                    callbackBuffers = new byte[][]{new byte[bufferSize], new byte[bufferSize], new byte[bufferSize]};
                }
            }
            // The video session is initialized with the chosen size before setParameters; if
            // setParameters then throws, previewWidth and previewHeight keep their old values.
            ZangiWrapper.initVideoSession(size.width, size.height);

            camera.setParameters(params);
            previewWidth = size.width;
            previewHeight = size.height;

        } catch (Exception e) {
            Logger.error(TAG, e.toString());
            return;
        }

        // false selects the on-screen display orientation, which differs from the encoder
        // orientation for a front camera at 90 or 270.
        int previewOrientation = getPreviewOrientation(false);
        Logger.info(TAG, String.format("setDisplayOrientation [%d] ", previewOrientation));
        CameraHelper.setDisplayOrientation(camera, previewOrientation);
        int BUFFER_COUNT = 3;
        // Buffers are queued only while the CameraHelper flag is clear, and the flag is then set,
        // so later calls on the same camera do not queue them again.
        if (!CameraHelper.isFlagSet() && useCallbackBuffers) {
            Logger.info(TAG, "addCallbackBuffer ");
            for (int i = 0; i < BUFFER_COUNT; ++i) {
                CameraHelper.addCallbackBuffer(camera, callbackBuffers[i]);
            }

            CameraHelper.setCameraFlag(true);
        }
        camera.startPreview();
    }

    /**
     * A SurfaceTexture that serves as the camera's preview target without a visible view; its
     * constructor opens the camera with this producer's callback and starts the preview, and run()
     * refreshes the texture until stopPreview is called.
     */
    public static final class FakePreview extends SurfaceTexture implements Runnable {
        private boolean running;

        FakePreview(AppProxyVideoProducer producer) {
            super(4442134);
            Logger.info(TAG, "PING-PONG FakePreview()");
            try {
                // The producer's preview dimensions are passed as they stand, which are -1 before
                // any preview has been configured.
                Camera cam = CameraHelper.openCamera2(producer.frameRate, producer.previewWidth, producer.previewHeight, this, producer.previewCallback);
                if (cam != null) {
                    producer.startCameraPreview2();
                }
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }

        void stopPreview() {
            Logger.info(TAG, "PING-PONG FakePreview() stopPrev()");
            running = false;
        }

        @Override
        public void run() {
            running = true;
            Logger.info(TAG, "PING-PONG FakePreview() run()");
            // A timed wait of 1000 / 25 = 40 ms on the texture's own monitor paces updateTexImage
            // at about 25 calls per second until running is cleared.
            while (running) {
                synchronized (this) {
                    try {
                        wait(1000 / 25);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                updateTexImage();
            }
        }
    }

    /**
     * Writes the inherited paused flag only when it changes; while paused, the callback returns
     * buffers to the camera but sends nothing.
     */
    public void setPaused(boolean pause) {
        Logger.info(TAG, "PING-PONG setOnPause");

        if (super.paused == pause) {
            Logger.info(TAG, "PING-PONG setOnPause super.mPaused == pause");
            return;
        }
        super.paused = pause;
    }

    /**
     * Returns -1 if capture is not running. The flag is cleared before the camera is released so
     * frames still arriving are dropped, and the camera thread is quit before the camera is
     * released.
     */
    public synchronized int stopCallback() {
        // Do nothing if already stopped
        if (!callbackRunning) {
            return -1;
        }

        Logger.info(TAG, "stopCallback");

        if (fakePreview != null) {
            fakePreview.stopPreview();
            fakePreview = null;
        }


        callbackRunning = false;

        // Clearing the queue and calling notifyAll wakes any thread waiting on the queue's monitor
        // so it can observe that capture has stopped.
        synchronized (frameQueue) {
            frameQueue.clear();
            frameQueue.notifyAll();
        }

        // close current camera.
        CameraHelper.quitCameraThread();

        // release the camera.
        CameraHelper.releaseCamera2();

         ZangiWrapper.stopVideo();
        return 0;
    }

    /**
     * Bounded to three frames; this class only ever clears it.
     */
    private BlockingQueue<byte[]> frameQueue = new LinkedBlockingQueue<byte[]>(3);

    /**
     * Maps the codec resolution code to a capture size, with any unlisted code giving 640x480; for
     * example, 199 gives 352x288. The frame rate is fixed at 12 and the inherited ready flag is
     * set; always returns 0.
     */
    public synchronized int prepareResolution() {
        int resolution = ZangiWrapper.getVideoResoultion();
        width = 640;
        height = 480;
        switch (resolution) {
            case 195:
                width = 176;
                height = 144;
                break;

            case 198:
                width = 640;
                height = 480;
                break;

            case 199:
                width = 352;
                height = 288;
                break;
            case 202:
            case 203:
                width = 640;
                height = 480;
                break;
            default:
                width = 640;
                height = 480;
        }
        Logger.info(TAG, "prepareCallback(" + width + "," + height + ",12)");
        frameRate = 12;
        ready = true;
        return 0;
    }

    /**
     * Returns the preview orientation that should be passed to Camera.setDisplayOrientation
     *
     * @param isEncoder whether the orientation is for the encoded frames
     */
    public int getPreviewOrientation(boolean isEncoder) {
        // For the encoder the camera rotation is used as is; for the display the front camera
        // swaps 90 and 270. Below SDK 9 the result is (orientation rotation - camera rotation) %
        // 360, which keeps Java's sign, so portrait 90 with a rotation of -270 gives 0.
        int rot = getCameraRotation(isEncoder);
        if (DeviceManager.INSTANCE.getSDKVersion() >= 9) {
            if (isEncoder) {
                return rot;
            }
            switch (rot) {
                case 0:
                    return 0;
                case 90:
                    return isFrontCamera() ? 270 : 90;
                case 180:
                    return 180;
                case 270:
                    return isFrontCamera() ? 90 : 270;
                default:
                    return 0;
            }
        }

        return (getOrientationRotation() - rot) % 360;
    }

    /**
     * Devices flagged for a bad front camera take 640x480 when it is listed. Otherwise a size
     * qualifies when its aspect difference is not above the best so far (starting at 100), it has
     * no more pixels than the best so far, its width is at least min_width and its height exceeds
     * min_width; the result depends on the order of the list.
     */
    private android.hardware.Camera.Size selectBestPreviewSize(Camera camera) {

        android.hardware.Camera.Parameters params = camera.getParameters();
        List<android.hardware.Camera.Size> previewSizes = params.getSupportedPreviewSizes();

        if (DeviceManager.INSTANCE.isDeviceWithBadFrontCamera()) {
            // use hardcoded 640x480 if supported
            for (android.hardware.Camera.Size size : previewSizes) {
                if (size.height == 480 && size.width == 640) {
                    return size;
                }
            }
        }
        // min_width is the capture width but never less than 640.
        int min_width = width;
        if (min_width < 640) {
            min_width = 640;
        }

        ///////////////////////////////////////////////////

        final int screenWidth = ZangiEngine.getInstance().getProfileService().getScreenWidth();
        final int screenHeight = ZangiEngine.getInstance().getProfileService().getScreenHeight();

        Logger.error(TAG, "getCameraBestPreviewSize CAMERA ->" + screenWidth + "x" + screenHeight);

        Size selectedPreviewSize = null;

        float minScore = 100;
        Size defPreviewSize = null;
        int minPixel = Integer.MAX_VALUE;
        for (Size prevSize : previewSizes) {
            // The first listed size is kept as the fallback when no size qualifies.
            if (defPreviewSize == null) {
                defPreviewSize = prevSize;
            }

            // With a 1080x1920 screen, 1920 / 1080 is about 1.778, and 1280x720 gives a difference
            // of about 0, so it qualifies; 640x480 gives about 0.444 but fails because its height
            // of 480 does not exceed 640.
            float diff = (float) screenHeight / (float) screenWidth - (float) prevSize.width / (float) prevSize.height;
            Logger.error(TAG, "CAMERA -> 1scale factor=" + diff + " " + prevSize.width + "x" + prevSize.height + " minWidth=" + min_width + " minScore=" + Integer.MAX_VALUE);
            // The negated test also skips a difference that is NaN, which no comparison accepts.
            if (!(minScore >= diff)) {
                continue;
            }

            int p = prevSize.width * prevSize.height;
            if (p <= minPixel) {
                if (prevSize.width >= min_width && prevSize.height > min_width) {
                    minPixel = p;
                    Logger.error(TAG, "CAMERA -> 7scale factor=" + diff + " " + prevSize.width + "x" + prevSize.height + " minWidth=" + min_width + " minScore=" + Integer.MAX_VALUE);
                    selectedPreviewSize = prevSize;
                    minScore = diff;
                }
            } else {
                Logger.error(TAG, "CAMERA -> 5scale factor=" + diff + " " + prevSize.width + "x" + prevSize.height + " minWidth=" + min_width + " minScore=" + Integer.MAX_VALUE);
            }
        }

        if (selectedPreviewSize != null) {
            Logger.error(TAG, "CAMERA -> 3scale factor " + selectedPreviewSize.width + "x" + selectedPreviewSize.height + " minWidth=" + min_width);
            return selectedPreviewSize;
        }

        Logger.error(TAG, "CAMERA -> 4scale factor " + defPreviewSize.width + "x" + defPreviewSize.height + " minWidth=" + min_width);

        ///////////////////////////////////////////////////

        return defPreviewSize;
    }

    /**
     * Before the preview is configured, the capture size set by the constructor or prepareResolution is returned. getPreviewHeight
     * works the same way.
     */
    public int getPreviewWidth() {
        if (previewWidth < 0) {
            return width;
        }
        return previewWidth;
    }

    public int getPreviewHeight() {
        if (previewHeight < 0) {
            return height;
        }
        return previewHeight;
    }
}
