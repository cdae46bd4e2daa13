/*
 * Drives the barcode scanner screen against Robolectric's camera shadow. It checks that
 * permissions are asked one at a time, that a record's code opens its detail, that other codes are
 * ignored and scanning carries on, and that the flash and scan switches act on the camera. Each
 * test registers a back camera first. The private fields of BarcodeScannerView are read by
 * reflection to reach the camera. Frames with QR codes in them are drawn into the NV21 luminance
 * plane and handed to the preview callback.
 */
package com.renrefen.insae.escaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.kyleduo.switchbutton.SwitchButton;
import com.renrefen.insae.AppTestBase;
import com.renrefen.insae.R;

import java.lang.reflect.Field;
import java.util.Arrays;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

public class ScannerTest extends AppTestBase {
    /**
     * Reads a private field declared on BarcodeScannerView itself, so owner must be a
     * BarcodeScannerView or a subclass of it.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = BarcodeScannerView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The phone's back camera, mounted as phones mount it. */
    @Before
    public void addBackCamera() {
        // Registered as camera 0 before each test, so the scanner has a back camera to open,
        // mounted at 90 degrees as phones mount it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Waits for the camera preview to start, as it does once its surface exists, and returns the camera. */
    private Camera camera() throws Exception {
        BarcodeScannerView scanner = (BarcodeScannerView) find(R.id.scanner);
        waitFor(() -> {
            try {
                // The wrapper is set once the scanner has opened a camera.
                return field(scanner, "mCameraWrapper") != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ((CameraPreview) field(scanner, "mPreview")).showCameraPreview();
        return ((CameraWrapper) field(scanner, "mCameraWrapper")).mCamera;
    }

    /** Hands the camera a preview frame (NV21, camera-sized) whose luminance shows a QR code of the text. */
    private void showCode(String text) throws Exception {
        Camera camera = camera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size luminance plane followed by a half-size chroma plane, so a
        // 640×480 preview needs 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The value 128 is neutral chroma, and the loop below only overwrites the luminance plane.
        Arrays.fill(frame, (byte) 128);
        // The code takes up three quarters of the frame height. For a 640×480 preview that is 360
        // pixels.
        int side = size.height * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // This centres the code: for 640×480 with a side of 360, it starts at x 140 and y
                // 60.
                int cx = x - (size.width - side) / 2, cy = y - (size.height - side) / 2;
                boolean black = cx >= 0 && cy >= 0 && cx < side && cy < side && code.get(cx, cy);
                // Black modules become luminance 0 and every other pixel becomes 255.
                frame[y * size.width + x] = (byte) (black ? 0 : 255);
            }
        }
        // The frame is delivered to the scanner's preview callback, as the camera would deliver
        // it.
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
    }

    private String[] answerLastRequest(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        // The grant is recorded before the result is delivered, so permission checks agree with
        // it. Only the first permission asked gets a result.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(request.requestCode, asked,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
        return asked;
    }

    @Test
    public void cameraThenStorageAreAskedOneAtATime() {
        login();
        tapOption(activity.getString(R.string.scanear));
        // The first request asks only for the camera. Denying it shows the nocamera toast.
        assertEquals(Manifest.permission.CAMERA, answerLastRequest(false)[0]);
        assertEquals(activity.getString(R.string.nocamera), ShadowToast.getTextOfLatestToast());
        tapOption(activity.getString(R.string.scanear));
        assertEquals(Manifest.permission.CAMERA, answerLastRequest(true)[0]);
        // Once the camera is granted, storage is asked for in a separate request, and then the
        // scanner shows.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answerLastRequest(true)[0]);
        assertTrue(find(R.id.scanner).isShown());
    }

    @Test
    public void scanningARecordsCodeOpensItsDetail() throws Exception {
        login();
        openScanner();
        showCode("{\"a\":1,\"h\":3,\"t\":0}");
        waitFor(() -> texts().contains("NIV-02"));
        // The detail screen's first text is its tool title.
        assertEquals(activity.getString(R.string.tool), texts().get(0));
    }

    @Test
    public void otherCodesAreIgnoredAndScanningGoesOn() throws Exception {
        login();
        openScanner();
        Camera first = camera();
        showCode("HERRAMIENTA-3");
        // A code that is not a record's code releases the camera it was seen on.
        assertTrue(shadowOf(first).isReleased());
        // Scanning goes on with a newly opened camera that is previewing.
        Camera next = camera();
        assertTrue(shadowOf(next).isPreviewing());
        assertTrue(find(R.id.scanner).isShown());
    }

    @Test
    public void switchesSetTheFlashAndStopAndStartTheCamera() throws Exception {
        login();
        openScanner();
        Camera first = camera();
        Camera.Parameters parameters = first.getParameters();
        // The shadow parameters must list the supported flash modes before torch can be set.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        first.setParameters(parameters);
        ((SwitchButton) find(R.id.flash)).setChecked(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, first.getParameters().getFlashMode());
        ((SwitchButton) find(R.id.bscan)).setChecked(false);
        assertTrue(shadowOf(first).isReleased());
        ((SwitchButton) find(R.id.bscan)).setChecked(true);
        assertFalse(shadowOf(camera()).isReleased());
    }
}
