/*
 * Tests the path from the portal's scan page to ScanActivity and back. @Before opens
 * WebViewActivity, delivers a page title ending in "Mobile - Scan", checks that the camera
 * permission was requested and clears started activities. Each test then answers that request. On
 * a grant, startScan builds ScanActivity from the intent the portal started and sets a 320 x 240
 * preview size, and frames are pushed through the shadow camera's preview callback.
 */
package fr.zalnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import fr.zalnedex.stubs.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The preview size given to the camera. frame() builds buffers of this size, and the QR matrix
     * is encoded at it too.
     */
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    private ActivityController<WebViewActivity> portal;
    private WebView webView;

    @Before
    public void openTheScanPage() {
        TestSupport.startFirebase();
        // scanCode is a static field carrying the result from ScanActivity to WebViewActivity, so
        // it is reset before each test.
        ContextService.scanCode = "";
        Intent intent = new Intent(TestSupport.app(), WebViewActivity.class).putExtra("goToElloha3000", true);
        portal = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        webView = portal.get().findViewById(R.id.WebView1);
        // The title is handed straight to the chrome client, and the permission check that follows
        // shows this title triggers the camera request.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, BackendStub.BRAND + " Mobile - Scan");
        assertEquals(Manifest.permission.CAMERA, shadowOf(portal.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(portal.get()).clearNextStartedActivities();
    }

    /** The system's answer to the camera request. */
    private void answer(int result) {
        // Uses the request code WebViewActivity passed when it asked, as the system's callback
        // would.
        portal.get().onRequestPermissionsResult(WebViewActivity.ZBAR_CAMERA_PERMISSION,
                new String[]{Manifest.permission.CAMERA}, new int[]{result});
    }

    /** An NV21 preview frame: luminance from the matrix (black where set), then neutral colour. */
    private static byte[] frame(BitMatrix matrix) {
        // NV21 layout: width x height luminance bytes followed by half as many colour bytes, here
        // 320 x 240 x 3 / 2 = 115200. 128 fills the colour part with a neutral value.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // Set modules become black (0) and the rest white (255). A null matrix gives an
                // all-white frame with no code.
                frame[y * WIDTH + x] = (byte) (matrix != null && matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    private ScanActivity startScan() {
        Intent scan = shadowOf(portal.get()).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // Pausing the portal matches leaving it for the scan screen; portal.resume() later runs
        // the onResume that reads scanCode.
        portal.pause();
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Parameters parameters = camera.getParameters();
        // ScanActivity builds its luminance source from the camera's preview size, so that size
        // must match the frames built here.
        parameters.setPreviewSize(WIDTH, HEIGHT);
        camera.setParameters(parameters);
        return activity;
    }

    @Test
    public void qrCodeGoesToThePortal() throws Exception {
        answer(PackageManager.PERMISSION_GRANTED);
        ScanActivity scan = startScan();
        // A space, slash, accented letter and ampersand make the URL encoding matter.
        String code = "RESA 42/é&x";

        Camera camera = ReflectionHelpers.getField(scan, "camera");
        shadowOf(camera).invokePreviewCallback(frame(new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, WIDTH, HEIGHT)));

        assertTrue(scan.isFinishing());
        assertEquals(code, ContextService.scanCode);
        portal.resume();
        // On resume the portal loads zalnedex.aspx with the code passed through Uri.encode,
        // keeping ALLOWED_URI_CHARS unencoded, and then empties scanCode.
        assertEquals(TestSupport.PORTAL + "zalnedex.aspx?code=" + Uri.encode(code, WebViewActivity.ALLOWED_URI_CHARS),
                shadowOf(webView).getLastLoadedUrl());
        assertEquals("", ContextService.scanCode);
    }

    @Test
    public void frameWithoutCodeKeepsScanning() {
        answer(PackageManager.PERMISSION_GRANTED);
        ScanActivity scan = startScan();

        Camera camera = ReflectionHelpers.getField(scan, "camera");
        // A frame with no code makes decode fail, so the activity stays open and scanCode stays
        // empty.
        shadowOf(camera).invokePreviewCallback(frame(null));

        assertFalse(scan.isFinishing());
        assertEquals("", ContextService.scanCode);
    }

    @Test
    public void refusedCameraToasts() {
        answer(PackageManager.PERMISSION_DENIED);
        // A refusal shows the app_permission_camera toast and starts no scan screen.
        assertEquals(portal.get().getString(R.string.app_permission_camera), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(portal.get()).getNextStartedActivity());
    }
}
