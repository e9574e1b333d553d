/*
 * Opens, configures and releases one shared android.hardware.Camera kept in static fields.
 * openCameraOnThread posts the open to a dedicated HandlerThread and blocks the caller until
 * openCamera2 has run there, then returns the static camera. openCamera2 releases any camera
 * already held, opens the front or default camera, sets NV21 preview and a frame rate, and
 * attaches the preview texture and callback. The last preview settings are kept so
 * setUseFrontCamera can reopen with the other camera. Optional Camera methods are looked up by
 * reflection once, by SDK level, and each wrapper skips, falls back or logs when a lookup failed.
 */
package com.zalrebex.zangi.core.media;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.DeviceManager;
import com.zalrebex.zangi.core.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CameraHelper {

    private final static String TAG = "com.zalrebex.zangi.core.media.b";

    /**
     * Last preview settings given to openCamera2; setUseFrontCamera reuses them to reopen, and
     * until the first open they hold 352 by 288 at 15.
     */
    private static int previewWidth = 352;
    private static int previewHeight = 288;
    private static int previewFps = 15;
    private static Camera.PreviewCallback previewCallback;
    private static Camera        camera;
    /**
     * Reset to false by each successful openCamera2 and otherwise changed only through
     * setCameraFlag.
     */
    private static boolean       cameraFlag;
    private static SurfaceTexture previewTexture;
    /**
     * Read from the profile service, defaulting to true, when the class initializes, so
     * ZangiEngine must be ready by then.
     */
    private static boolean       useFrontCamera = ZangiEngine.getInstance().getProfileService().getBoolean("GENERAL_USE_FFC.com.beint.zangi.core.c.b", true);

    /**
     * Resolved in the static block; each stays null if the SDK level is too low or the lookup
     * throws, and the wrappers below check or catch that.
     */
    private static Method        addCallbackBufferMethod;
    private static Method        setPreviewCallbackWithBufferMethod;
    private static Method        setDisplayOrientationMethod;

    /**
     * Created lazily by openCameraOnThread and dropped by quitCameraThread.
     */
    private static CameraThread cameraThread;

    static {
        // Runs once per class load; a failed lookup is only logged and leaves the field null.
        if(DeviceManager.INSTANCE.getSDKVersion() >= 7){
            try {
                addCallbackBufferMethod = Camera.class.getMethod("addCallbackBuffer", byte[].class);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }

        if(DeviceManager.INSTANCE.getSDKVersion() >= 7){
            try {
                setPreviewCallbackWithBufferMethod = Camera.class.getMethod("setPreviewCallbackWithBuffer", Camera.PreviewCallback.class);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }

        if(DeviceManager.INSTANCE.getSDKVersion() >= 8){
            try {
                setDisplayOrientationMethod = Camera.class.getMethod("setDisplayOrientation", new Class[] { int.class });
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
        cameraThread= null;
    }


    // Create and open the camera from a separate thread, and wait
    // for the action to complete.
    public static Camera openCameraOnThread(final int fps, final int width, final int height, final SurfaceTexture texture, final Camera.PreviewCallback callback) {
        if (cameraThread == null) {
            cameraThread = new CameraThread();
        }
        // Posting while holding the thread's monitor means the handler's notifyWaiter cannot run
        // until postOpenCamera's wait has released it, so the wake-up cannot be lost.
        synchronized(cameraThread) {
            cameraThread.postOpenCamera(fps, width, height, texture, callback);
        }
        // Whatever openCamera2 left in the static field, which is null if opening failed.
        return camera;
    }




    public static Camera getCamera(){
        return camera;
    }

    /**
     * Callers should check this before addCallbackBuffer, which otherwise invokes a null Method
     * and only logs the exception.
     */
    public static boolean supportsCallbackBuffer(){
        return addCallbackBufferMethod != null;
    }

    public static boolean isFlagSet() {
        return cameraFlag;
    }



    public static boolean usesFrontCamera(){
        return useFrontCamera;
    }

    private static Camera openFrontCamera() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        int cameraCount = 0;
        Camera cam = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();

        // Opens each front-facing camera in turn and releases the one opened before it, so the
        // last front camera that opens is returned, or null if none opens.
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    Camera opened = Camera.open(camIdx);
                    if (cam != null) {
                        cam.release();
                    }
                    cam = opened;
                } catch (RuntimeException e) {
                    Logger.error(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }

        return cam;
    }

    public static void releaseCamera2() {
        Logger.info(TAG, "releaseCamera()");
        Logger.info(TAG, "PING-PONG releaseCamera()");
        if (camera != null) {
            synchronized (camera) {
                // Checked again inside the lock so a second concurrent release, entering after the
                // first has cleared the field, does nothing.
                if(camera != null){
                    Logger.info(TAG, "releaseCamera()");
                    Logger.info(TAG, "PING-PONG releaseCamera() not null");
                    // Preview is stopped and the callback detached before release, since a
                    // released Camera object cannot be used again.
                    camera.stopPreview();
                    clearCallbacks();
                    camera.release();

                    // Clearing the field makes later releases no-ops and lets openCamera2 skip its
                    // own release.
                    camera = null;
                }
            }

        }
    }

    protected static void quitCameraThread() {
        if (cameraThread != null) {
            synchronized(cameraThread) {
                if (cameraThread != null) {
                    // Stops the looper; the next openCameraOnThread builds a fresh thread.
                    cameraThread.quit();
                    cameraThread = null;
                }
            }
        }
    }

    public static void enableFrontCamera(){
        useFrontCamera = true;
    }


    public static void setCameraFlag(boolean flag){
        cameraFlag = flag;
    }

    public static Camera openCamera2(int fps, int width, int height, SurfaceTexture texture, Camera.PreviewCallback callback) {

        Logger.info(TAG, "PING-PONG openCamera2()");
        try {
            // A camera already held is released first, as a device camera can be held by only one
            // client at a time.
            if (camera != null) {
                Logger.info(TAG, "PING-PONG openCamera2() release()");
                releaseCamera2();
            }
            Logger.info(TAG, "PING-PONG openCamera() not null");

            // With no front camera openFrontCamera returns null, getParameters below then throws
            // and the outer catch leaves camera null.
            if (useFrontCamera){
                camera = openFrontCamera();
            }
            else{
                camera = Camera.open();
            }

            previewFps = fps;
            previewWidth = width;
            previewHeight = height;
            previewTexture = texture;
            previewCallback = callback;

            Camera.Parameters camParams = camera.getParameters();
            camParams.setPreviewFormat(ImageFormat.NV21);
            boolean success = false;
            // Ranges are in frames per second times 1000, so 24000 picks a fixed 24 fps; if no
            // range has both ends at 24000, the recording hint is set instead.
            for(int[] r : camParams.getSupportedPreviewFpsRange()) {
                if(r[0] == 24000 && r[0] == r[1]) {
                    camParams.setPreviewFpsRange(24000, 24000);
                    success = true;
                }
            }
            if(!success) {
                camParams.setRecordingHint(true);
            }

            // A rejected parameter set is only logged, so the camera keeps its defaults and the
            // open continues.
            try{
                camera.setParameters(camParams);
            }catch(Exception ex){
                Logger.info(TAG, ex.toString());
            }
            camera.setPreviewTexture(previewTexture);
            initializeCallbacks3(previewCallback);

            cameraFlag = false;

        } catch (Exception e) {
            // Any failure releases whatever was opened, so the method returns null.
            releaseCamera2();
            Logger.error(TAG, e.toString());
        }

        return camera;
    }

    /**
     * Does nothing while no camera is open, leaving the preference unchanged; otherwise stores the
     * choice, releases, and reopens on the camera thread with the last preview settings.
     */
    public static Camera setUseFrontCamera(boolean useFrontCamera1){
        if (camera != null){
            useFrontCamera = useFrontCamera1;
            releaseCamera2();
            CameraHelper.openCameraOnThread(CameraHelper.previewFps, CameraHelper.previewWidth, CameraHelper.previewHeight, CameraHelper.previewTexture, CameraHelper.previewCallback);
        }
        return camera;
    }

    private static void clearCallbacks(){
        clearPreviewCallback(camera);
    }

    public static void setDisplayOrientation(Camera camera, int angle){
        if (camera != null && setDisplayOrientationMethod != null) {
            try {
                setDisplayOrientationMethod.invoke(camera, new Object[] { angle });
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
    }


    public static void addCallbackBuffer(Camera camera, byte[] buffer){
        try {
            // With no resolved method this invokes a null Method, which throws and is only logged.
            addCallbackBufferMethod.invoke(camera, new Object[] { buffer });
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    public static void initializeCallbacks3(Camera.PreviewCallback callback) {
        Logger.info(TAG, "PING-PONG initializeCallbacks()");
        initializeCallbacks2(callback, camera);
    }

    private static void initializeCallbacks2(Camera.PreviewCallback callback, Camera camera) {
        Logger.info(TAG, "PING-PONG initializeCallbacks()");
        if (camera != null) {
            Logger.info(TAG, "PING-PONG initializeCallbacks() camera != null");
            // The buffered variant delivers frames only into buffers queued through
            // addCallbackBuffer; the plain setPreviewCallback is the fallback.
            if (setPreviewCallbackWithBufferMethod != null) {
                try {
                    Logger.info(TAG, "PING-PONG initializeCallbacks() camera != null setPreviewCallbackWithBufferMethod != null");
                    setPreviewCallbackWithBufferMethod.invoke(camera, callback);

                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                }
            } else {
                Logger.info(TAG, "PING-PONG initializeCallbacks() camera != null setPreviewCallback != null");
                camera.setPreviewCallback(callback);

            }
        }
    }


    private static void clearPreviewCallback(Camera camera){
        if (camera != null) {
            // Undoes the registration made by initializeCallbacks2 through the same path, passing
            // a null callback.
            if (setPreviewCallbackWithBufferMethod != null) {
                try {
                    setPreviewCallbackWithBufferMethod.invoke(camera, new Object[] { null  });
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                }
            } else {
                camera.setPreviewCallback(null);
            }
        }
    }

    /**
     * Runs camera opens on its own looper thread; start comes before getLooper, which blocks until
     * the looper exists, so the handler is bound to this thread.
     */
    private static class CameraThread extends HandlerThread {
        Handler handler = null;
        CameraThread() {
            super("CameraHandlerThread");
            start();

            setPriority(Thread.MAX_PRIORITY);

            handler = new Handler(getLooper());
        }

        /**
         * Synchronized because notify needs the monitor; it wakes the caller blocked in
         * postOpenCamera.
         */
        synchronized void notifyWaiter() {
            try {
                notify();
            } catch(IllegalMonitorStateException ex) {
            }
        }

        /**
         * Must be called while holding this thread's monitor, as openCameraOnThread does, or wait
         * throws; an interruption is only logged and the caller returns without waiting further.
         */
        void postOpenCamera(final int fps, final int width, final int height, final SurfaceTexture texture, final Camera.PreviewCallback callback) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    openCamera2(fps, width, height, texture, callback);
                    notifyWaiter();
                }
            });
            try {
                wait();
            } catch (InterruptedException e) {
                Logger.info(TAG, "wait was interrupted");
            }
        }
    }
}
