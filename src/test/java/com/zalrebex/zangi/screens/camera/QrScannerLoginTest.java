package com.zalrebex.zangi.screens.camera;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

/**
 * The scanner, opened through the app's screen navigation, is shown a web client's QR code: a code
 * the server issued logs that client in as the user and the scanner goes back; any other code
 * shows the scan error dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QrScannerLoginTest.Lens.class, QrScannerLoginTest.Display.class})
public class QrScannerLoginTest {

    @Test
    public void anIssuedCodeLogsTheWebClientInAndGoesBack() throws WriterException {
        EmailRegistrationResponse me = SignedInSession.signUp("qr.scan@example.org");
        String code = ServerStandIn.issueQrCode();
        BaseFragmentActivity scanner = openScanner();

        show(code);

        // The login reaches the server asynchronously, so poll until the code has a user.
        assertTrue(waitFor(() -> ServerStandIn.qrLoggedIn(code) != null));
        assertEquals(me.getUsername(), ServerStandIn.qrLoggedIn(code));
        // After a successful login the scanner activity finishes.
        assertTrue(waitFor(scanner::isFinishing));
    }

    @Test
    public void anUnknownCodeShowsTheScanError() throws WriterException {
        SignedInSession.signUp("qr.unknown@example.org");
        openScanner();

        show("not-issued-by-the-server");

        String message = RuntimeEnvironment.getApplication().getString(R.string.web_desk_qr_scan_err_text);
        // Polls the latest dialog until it is showing and its message view holds the scan error
        // text.
        assertTrue(waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView shown = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
            return shown != null && message.equals(shown.getText().toString());
        }));
        // A code the server never issued logs nobody in.
        assertNull(ServerStandIn.qrLoggedIn("not-issued-by-the-server"));
    }

    /** Opens the scanner as the app's navigator opens a screen, on a device with a camera. */
    private static BaseFragmentActivity openScanner() {
        Application app = RuntimeEnvironment.getApplication();
        // The device is given a camera before the scanner opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        NotificationHelper.getInstance().getAudioHelper().openScreen(QrScannerFragment.class);
        // openScreen starts an activity. Its intent is taken and built into a running
        // BaseFragmentActivity.
        Intent opened = shadowOf(app).getNextStartedActivity();
        BaseFragmentActivity host = Robolectric.buildActivity(BaseFragmentActivity.class, opened).setup().get();
        // The preview view appears only after setup, so poll for it.
        waitFor(() -> find(host.getWindow().getDecorView()) != null);
        // the display gives the preview its surface
        CameraPreview preview = find(host.getWindow().getDecorView());
        SurfaceHolder holder = preview.getHolder();
        // Each surface callback is told the surface was created, then changed to 480×640, in the
        // order a display reports a new surface.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, ImageFormat.NV21, 480, 640);
        }
        return host;
    }

    /** Puts a QR code with this text in front of the camera: one preview frame (NV21) of it. */
    private static void show(String text) throws WriterException {
        Camera.Size size = Lens.opened.getParameters().getPreviewSize();
        // Leaves a 20-pixel margin on each side of the shorter edge. For a 640×480 preview, side =
        // 440, left = 100 and top = 20.
        int side = Math.min(size.width, size.height) - 40;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds a full-size luma plane of width × height bytes, then interleaved chroma of
        // half that size, so 3/2 in all. For 640×480 that is 460,800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, which makes the frame grey-scale. The loop then overwrites only
        // the luma plane.
        Arrays.fill(frame, (byte) 128);
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean dark = x >= left && x < left + side && y >= top && y < top + side && qr.get(x - left, y - top);
                // Dark modules get luma 0, and everything else, margin included, gets 255.
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        // Delivers the frame to the preview callback the app set on the camera it opened.
        shadowOf(Lens.opened).invokePreviewCallback(frame);
    }

    private static CameraPreview find(View view) {
        if (view instanceof CameraPreview) {
            return (CameraPreview) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CameraPreview found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The device's camera: the one the app opened, to put a frame in front of. */
    @Implements(Camera.class)
    public static class Lens extends ShadowCamera {
        /**
         * Set by open(), so the test reaches the camera the app opened. It holds the last camera
         * opened.
         */
        static Camera opened;

        @Implementation
        protected static Camera open() {
            opened = ShadowCamera.open();
            return opened;
        }
    }

    /** The device's display: a shown surface view has a surface to draw on. */
    @Implements(SurfaceView.class)
    public static class Display extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                // A new Surface on each call, so the preview always gets one to draw on.
                return new Surface(new SurfaceTexture(0));
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // getHolder and getFakeSurfaceHolder return the same holder. That way the callbacks
            // openScanner fires are the ones the preview registered.
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }
}
