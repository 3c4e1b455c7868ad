/*
 * Robolectric test of the scanner screen using a shadow camera. Setup fires the surface callbacks
 * by hand and waits for the first frame request. The test then feeds a blank frame and a frame
 * holding a QR code, and only the second may end the activity with the decoded text.
 */
package com.xc.app.activity.components.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.xc.app.R;
import com.xc.app.activity.components.scan.utils.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScanCodeActivityTest {
    private ScanCodeActivity activity;
    private Camera camera;
    private ShadowCamera shadowCamera;

    /**
     * Starts the screen and creates its preview surface, as Android does once it is shown.
     */
    @Before
    public void start() {
        activity = Robolectric.buildActivity(ScanCodeActivity.class).setup().get();
        SurfaceView surfaceView = activity.findViewById(R.id.scan_surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Calling surfaceCreated on each registered callback makes CameraScanner open the
            // camera and start its preview.
            callback.surfaceCreated(holder);
        }
        // The camera is private to the scanner, so it is read by reflection.
        camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraScanner"), "camera");
        shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());
        // The first frame request comes through the main handler, so setup waits until a preview
        // callback is registered.
        waitFor(() -> ReflectionHelpers.getField(shadowCamera, "previewCallback") != null);
    }

    /**
     * One preview frame; a one-shot callback is used up by it.
     */
    private void frame(byte[] data) {
        shadowCamera.invokePreviewCallback(data);
        // Cleared after the frame, so a callback found set later means the scanner asked for
        // another frame.
        camera.setOneShotPreviewCallback(null);
    }

    private void waitFor(BooleanSupplier condition) {
        // Polls for up to ten seconds, idling the main looper each round so replies from the
        // decode thread are handled.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    @Test
    public void aCodeInTheFrameIsReturned() throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A 4:2:0 frame has width × height luminance bytes plus half as many chroma bytes. At 640
        // × 480 that is 307200 + 153600 = 460800.
        byte[] blank = new byte[size.width * size.height * 3 / 2];
        // Uniform grey holds no code, so the decode fails and the scanner requests another frame
        // without finishing.
        Arrays.fill(blank, (byte) 128);
        frame(blank);
        waitFor(() -> ReflectionHelpers.getField(shadowCamera, "previewCallback") != null);
        assertFalse(activity.isFinishing());

        BitMatrix code = new QRCodeWriter().encode("https://localhost/shop?id=7", BarcodeFormat.QR_CODE,
            size.width, size.height);
        byte[] data = blank.clone();
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luminance plane is overwritten, with dark modules 0 and light 255. The
                // chroma bytes stay 128 from the blank copy.
                data[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        frame(data);
        waitFor(activity::isFinishing);
        assertEquals(Constant.SCAN_CODE_RESULT_CODE, shadowOf(activity).getResultCode());
        assertEquals("https://localhost/shop?id=7", shadowOf(activity).getResultIntent().getStringExtra(Constant.RESULT_STR));
        assertEquals("https://localhost/shop?id=7", activity.tv_scan_result.getText().toString());
        // The thumbnail from the decode Bundle was set on scan_image.
        assertNotNull(activity.scan_image.getDrawable());
    }
}
