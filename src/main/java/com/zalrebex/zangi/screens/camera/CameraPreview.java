/*
 * SurfaceView that shows a live preview from an already opened android.hardware.Camera and passes
 * each frame to a preview callback supplied by the caller. The constructor applies focus, frame
 * rate and pixel format, and registers the view as its holder's callback. From there the surface
 * lifecycle drives the work: surfaceCreated notifies the listener; surfaceChanged stops any
 * running preview, reapplies the settings, picks a preview size for the new dimensions, attaches
 * the holder, posts startPreview and installs the frame callback; surfaceDestroyed stops the
 * preview. The camera must be non-null before construction, and releasing it is left to the owner.
 */
package com.zalrebex.zangi.screens.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalrebex.zangi.core.utils.Logger;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static String TAG = QrScannerFragment.class.getCanonicalName();
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Camera.PreviewCallback prevCb;
    private PreviewListener currSurfCb;
    private int prevFormat;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, int previewFormat, PreviewListener listener) {
        super(context);
        prevCb = previewCb;
        mCamera = camera;
        prevFormat = previewFormat;
        currSurfCb = listener;
        setCameraParams(prevFormat);
        // Rotates the displayed preview a quarter turn for a portrait screen; frame bytes given to
        // the preview callback are not rotated.
        mCamera.setDisplayOrientation(90);
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Returns the first supported range whose minimum or maximum is 30000 (frames per second
     * scaled by 1000), so [15000, 30000] qualifies as well as [30000, 30000]; returns null when
     * none matches.
     */
    private int[] get30FpsIfAvailable(Camera.Parameters parameters) {
        for (int[] supportedRange : parameters.getSupportedPreviewFpsRange()) {
            if (supportedRange[0] == 30000 || supportedRange[1] == 30000) {
                return supportedRange;
            }
        }

        return null;
    }

    /**
     * Picks, among non-square sizes within 0.1 of the target aspect ratio, the one whose height is
     * closest to h; if none fits the ratio, it repeats the search without the ratio. The target is
     * always the long side over the short side. For example, a 1080x1920 surface gives 1.78, so
     * 1920x1080 and 1280x720 both fit; their height gaps to 1920 are 840 and 1200, so 1920x1080
     * wins.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio;
        if (w > h) {
            targetRatio = (double) w / h;
        } else {
            targetRatio = (double) h / w;
        }
        // An empty list also ends in null. A null result makes the size lookup in surfaceChanged
        // throw inside its try block before the preview starts.
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            Logger.debug("Camera", "Checking size " + size.width + "w " + size.height + "h");
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (size.width != size.height) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff && size.width != size.height) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Prefers continuous-picture focus, falls back to auto focus, and otherwise keeps the camera's
     * current mode. The parameters are applied before they are returned so the caller can change
     * them further and apply them again.
     */
    private Camera.Parameters setCameraParams(int previewFormat) {
        Camera.Parameters params = mCamera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            // set the focus mode
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        int[] fpsRange = get30FpsIfAvailable(params);
        // set Camera parameters
        if (fpsRange != null) {
            params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        params.setPreviewFormat(previewFormat);
        mCamera.setParameters(params);
        return params;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Without a surface there is nothing to attach the preview to.
        if (mHolder.getSurface() == null) {
            return;
        }

        // stop preview before making changes
        try {
            // Errors from stopping are ignored so the new settings are still applied.
            mCamera.stopPreview();
        } catch (Exception e) {
        }

        // start preview with new settings
        try {
            // Settings are reapplied on every surface change, then the size chosen for the new w
            // and h is set on the same parameters.
            Camera.Parameters params = setCameraParams(prevFormat);

            Camera.Size sz = getOptimalPreviewSize(params.getSupportedPreviewSizes(), w, h);
            params.setPreviewSize(sz.width, sz.height);
            mCamera.setParameters(params);

            mCamera.setPreviewDisplay(mHolder);
            // startPreview is queued on this view's UI thread and runs after this method returns,
            // while the frame callback and the listener call below run at once.
            post(new Runnable() {
                @Override
                public void run() {
                    mCamera.startPreview();
                }
            });
            mCamera.setPreviewCallback(prevCb);
            currSurfCb.onPreviewStarted();
        } catch (Exception e) {
            // Any failure above, a null size included, leaves the preview unstarted and
            // onPreviewStarted uncalled.
            String msg = "Error starting camera preview: " + e.getMessage();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        currSurfCb.onSurfaceCreated();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only stops the preview; the camera is released by whoever opened it.
        try {
            mCamera.stopPreview();
        } catch (Exception e) {

        }
    }

    /**
     * Lets the owner react when the surface exists and when preview setup reaches its last step.
     */
    public interface PreviewListener {
        void onPreviewStarted();
        void onSurfaceCreated();
    }
}
