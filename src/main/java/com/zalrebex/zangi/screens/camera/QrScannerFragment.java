/*
 * Scans a QR code with the device camera, sends the decoded text with the stored identity settings
 * to an HTTP service, then leaves the screen on success or shows an error dialog. onStart opens
 * the camera and adds a CameraPreview whose frame callback copies at most one frame into a
 * single-slot queue. A Timer polls that queue once a second on its own thread and runs the ZXing
 * decode there. A successful decode stops the timer, makes the blocking network call on that same
 * thread and posts the outcome to the main handler. onStop releases the camera and the timer, and
 * a translucent overlay with a clear rounded square marks the scan area.
 */
package com.zalrebex.zangi.screens.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PreferenceKeys;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.utils.AppUtils;
import com.zalrebex.zangi.utils.DialogUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class QrScannerFragment extends BaseCallScreenFragment implements CameraPreview.PreviewListener {

    private static String logTag2 = QrScannerFragment.class.getCanonicalName();
    private Camera camera;
    private CameraPreview cameraPreview;
    private FrameLayout previewContainer;
    private Timer timer;
    private int previewFormat;
    /**
     * Capacity one: it holds the oldest undecoded frame until the timer takes it, and frames that
     * arrive while it is full are dropped.
     */
    private BlockingQueue<byte[]> frameQueue = new LinkedBlockingQueue<>(1);
    RelativeLayout scanningLayout;
    RelativeLayout gotoTextLayout;
    /**
     * Guarded by lock together with timer, since the timer thread reads it through isTimerRunning
     * while the UI thread starts and stops it.
     */
    boolean timerStarted = false;
    private final Object lock = new Object();

    /**
     * Runs on the timer thread from decodeFrame. An empty code is ignored so scanning goes on;
     * otherwise the timer is cancelled from inside its own task, which Timer allows, so no further
     * frame is decoded while the request runs.
     */
    private void loginWithScannedCode(final String code) {
        if (StringUtils.isEmpty(code)) {
            return;
        } else {
            stopTimer();
        }

        // Missing values fall back to an empty number and PreferenceKeys.UNSET_VALUE, and are sent
        // as they are.
        String number = getSettings().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
        String token = getSettings().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", PreferenceKeys.UNSET_VALUE);
        ServiceResult<String> result = null;
        // An IOException leaves result null, which is then handled the same way as a response that
        // is not OK.
        try {
            result = HttpRequestService.getInstance().qrCode(code, number, token, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        final ServiceResult<String> resultForUi = result;

        // The activity is checked again on the main thread because the fragment may have been
        // detached while the request ran.
        MainApplication.Companion.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                if (resultForUi != null && resultForUi.isOk()) {
                    QrScannerFragment.this.goBack();
                } else {
                    DialogUtils.showPositiveDialog(getActivity(), R.string.web_desk_qr_scan_err_title, R.string.web_desk_qr_scan_err_text,
                            R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    QrScannerFragment.this.goBack();
                                }
                            }, false);
                }
            }
        });
    }

    /**
     * Camera.open() returns null when there is no back-facing camera, and any exception is
     * swallowed, so callers must handle null.
     */
    public static Camera openCamera() {
        Camera camera = null;
        try {
            camera = Camera.open();
            Logger.info(logTag2, "cameraOpened");
        } catch (Exception ignored) {
        }

        return camera;
    }

    private boolean isTimerRunning() {
        synchronized (lock) {
            return timerStarted;
        }
    }

    /**
     * Posted to the main handler because decodeFrame calls this from the timer thread.
     */
    private void hideScanningLayout() {
        MainApplication.Companion.getMainHandler().post(() -> {
            if (scanningLayout == null) {
                return;
            }
            if (scanningLayout.getVisibility() == View.VISIBLE) {
                scanningLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posted for the same reason as hideScanningLayout.
     */
    private void showScanningLayout() {
        MainApplication.Companion.getMainHandler().post(() -> {
            if (scanningLayout == null) {
                return;
            }
            if (scanningLayout.getVisibility() == View.GONE) {
                scanningLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The feature check and the null check must both pass before CameraPreview is built, because
     * its constructor uses the camera at once; the timer starts only after the preview view is in
     * place.
     */
    private void startCamera() {
        boolean hasCam = disableShareActivity(QrScannerFragment.this.getActivity());
        if (!hasCam) {
            showToast("can't detect camera");
            return;
        }
        camera = QrScannerFragment.openCamera();
        // openCamera returns null when the camera is in use, which the CameraPreview constructor
        // can't accept.
        if (camera == null) {
            showToast("can't open camera");
            return;
        }
        // previewFormat is set to NV21 in onCreateView, which runs before onStart, so the preview
        // and decodeFrame agree on the format.
        cameraPreview = new CameraPreview(getActivity(), camera, previewCallback, previewFormat, this);
        previewContainer.addView(cameraPreview);
        startTimer();
    }

    /**
     * Does nothing if the timer is already running. The task first runs after one second and then
     * every second, taking at most one frame per run.
     */
    private void startTimer() {
        synchronized (lock) {
            if (!timerStarted) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            byte[] data = frameQueue.poll();
                            // Rechecked because stopTimer may have run since this task was
                            // scheduled; a frame polled then is discarded.
                            if (data != null && isTimerRunning()) {
                                Logger.info(logTag2, "DATA FROM QUEUE AVAILABLE");
                                decodeFrame(data, previewFormat);
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            Logger.info(logTag2, e.toString());
                        }
                    }
                }, 1000, 1000);
                timerStarted = true;
                Logger.info(logTag2, "Timer started");
            }
        }
    }

    /**
     * The frame callback is detached before release. When startCamera returned early, camera or
     * cameraPreview is null, so the first call throws and the ignored exception skips the rest;
     * the timer was never started in that case.
     */
    private void releaseCamera() {
        try {
            camera.setPreviewCallback(null);
            cameraPreview.getHolder().removeCallback(cameraPreview);
            previewContainer.removeAllViews();
            stopTimer();
            camera.release();
            camera = null;
            Logger.info(logTag2, "cameraReleased");
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing when already stopped, so releaseCamera and loginWithScannedCode can both call
     * it.
     */
    private void stopTimer() {
        synchronized (lock) {
            if (timerStarted) {
                timer.cancel();
                timer.purge();
                timer = null;
                timerStarted = false;
                Logger.info(logTag2, "Timer stopped");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.capture_camera_fragment, container, false);
        previewContainer = (FrameLayout) view.findViewById(R.id.camera_preview);
        final RelativeLayout mainView = (RelativeLayout) view.findViewById(R.id.main_view);
        scanningLayout = (RelativeLayout) view.findViewById(R.id.scanning_layout);
        gotoTextLayout = (RelativeLayout) view.findViewById(R.id.goto_text);
        previewFormat = ImageFormat.NV21;
        // onStart opens the camera only after this runs, so on a first creation camera is null and
        // no tap-to-focus listener is attached.
        if (camera != null) {
            previewContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    camera.autoFocus(null);
                    return false;
                }
            });
        }

        // Posted so that gotoTextLayout has been measured; its height becomes the overlay's top
        // margin, and index 1 places the overlay just above mainView's first child.
        gotoTextLayout.post(new Runnable() {
            @Override
            public void run() {
                int height = gotoTextLayout.getMeasuredHeight();
                mainView.addView(new ScanOverlayView(getContext(), view, height), 1);
                mainView.invalidate();
            }
        });

        return view;
    }

    private Camera.PictureCallback pictureCb = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            if (bytes == null || bytes.length == 0) {
                return;
            }
            Logger.info(logTag2, "PICTURE TAKEN" + bytes.length);
            new Thread(new Runnable() {
                @Override
                public void run() {
                }
            }).start();
        }
    };

    /**
     * Called for every preview frame. A copy is queued so the decoder owns its array, and a frame
     * is offered only while the single slot is free.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] previewData, Camera camera) {
            Logger.info(logTag2, "onPreviewFrame");
            if (frameQueue.remainingCapacity() > 0) {
                byte[] hubba = Arrays.copyOf(previewData, previewData.length);
                frameQueue.offer(hubba);
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opening here and releasing in onStop keeps the camera held only while the screen is
        // started.
        startCamera();
    }

    @Override
    public void onStop() {
        super.onStop();
        releaseCamera();
    }

    /**
     * Returns whether the package manager reports FEATURE_CAMERA.
     */
    private boolean disableShareActivity(Context context) {
        boolean hasCam = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (hasCam) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the timer thread. NV21 frames give luminance directly from the Y plane at the
     * current preview size. Any other format is decoded as an encoded image and scaled to 512
     * pixels high with the width kept in proportion, so 1024x768 becomes 682x512.
     */
    private void decodeFrame(byte[] data, int imageFormat) {
        if (camera == null) {
            return;
        }
        LuminanceSource source = null;
        if (imageFormat == ImageFormat.NV21) {
            // These must match the size the frame was captured at, which CameraPreview set in
            // surfaceChanged.
            int width = camera.getParameters().getPreviewSize().width;
            int height = camera.getParameters().getPreviewSize().height;
            source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        } else {
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            try {
                bm = Bitmap.createScaledBitmap(bm, (int) (512 * ((float) bm.getWidth() / bm.getHeight())), 512, false);
                if (bm == null) {
                    return;
                }
                int width = bm.getWidth(), height = bm.getHeight();
                int[] pixels = new int[width * height];
                bm.getPixels(pixels, 0, width, 0, 0, width, height);
                source = new RGBLuminanceSource(width, height, pixels);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // source stays null when scaling threw IllegalArgumentException.
        if (source == null) {
            Logger.error(logTag2, "Couldnt decode LuminanceSource");
            return;
        }
        HybridBinarizer binarizer = new HybridBinarizer(source);
        BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);
        // NotFoundException means this frame held no readable code, and the timer tries the next
        // one. Both layout posts happen after the network call, so the main thread runs show, then
        // the result handling, then hide.
        try {
            MultiFormatReader reader = new MultiFormatReader();
            String result = reader.decode(binaryBitmap).getText();
            showScanningLayout();
            loginWithScannedCode(result);
            hideScanningLayout();
            Logger.info(logTag2, "QR code decoded");
        } catch (NotFoundException e) {
            e.printStackTrace();
            Logger.error(logTag2, e.toString());
        }
    }

    @Override
    public void onPreviewStarted() {

    }

    @Override
    public void onSurfaceCreated() {

    }

    /**
     * Draws into an offscreen bitmap so the CLEAR transfer mode erases only the overlay's own dark
     * fill, leaving a see-through square over the preview.
     */
    private class ScanOverlayView extends View {
        RectF scanRect;
        Bitmap bitmap;
        Canvas canvas;
        int viewWidth;
        int viewHeight;
        int topMargin;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        public ScanOverlayView(Context context, View parent, int height) {
            super(context);
            topMargin = height;
        }


        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            this.requestLayout();
        }

        /**
         * Depends on onSizeChanged having created bitmap, canvas and scanRect. It fills the bitmap
         * with translucent black, clears a rounded square, outlines it in white, then copies the
         * bitmap onto the view.
         */
        @Override
        public void onDraw(Canvas c) {
            float radius = AppUtils.scaleDpToPx(5);
            //overlay background
            paint.setColor(0x77000000);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(paint);

            // scan area
            paint.setXfermode(clearMode);
            canvas.drawRoundRect(scanRect, radius, radius, paint);
            // Reset before the outline, or the stroke would erase as well.
            paint.setXfermode(null);
            paint.setColor(0x88ffffff);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AppUtils.scaleDpToPx(2));
            canvas.drawRoundRect(scanRect, radius, radius, paint);

            c.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            viewHeight = h;
            viewWidth = w;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            // The square's side is two thirds of the width; it is centred horizontally and within
            // the height minus topMargin. For example, 1080x1920 with topMargin 200 gives side
            // 720, left 180 and top 860 - 360 = 500.
            int squareSize = (viewWidth * 2) / 3;
            int top = (viewHeight - topMargin) / 2 - squareSize / 2;
            int left = viewWidth / 2 - squareSize / 2;
            scanRect = new RectF(left, top, left + squareSize, top + squareSize);
        }
    }
}
