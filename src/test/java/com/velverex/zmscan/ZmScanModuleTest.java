/*
 * Runs ZmScanModule under Robolectric, with native graphics so the test PNGs hold real pixels for
 * zxing. The tests go through the example host's text commands, feeding PNG files as camera frames
 * or gallery picks and reading what the host prints, one line per result or toast. Each test
 * starts the host fresh and closes the scan page afterwards, so a test may leave a page open.
 */
package com.velverex.zmscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.maning.mlkitscanner.scan.MNScanManager;
import com.maning.mlkitscanner.scan.ui.ScanPreviewActivity;
import com.taobao.weex.WXSDKInstance;

import example.ExampleHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * ZmScanModule and its scan page, driven through the example host's commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZmScanModuleTest {
    private final ExampleHost host = new ExampleHost();

    @Before
    public void start() {
        host.start();
    }

    @After
    public void closePage() throws Exception {
        host.command("closescan");
    }

    private void camera(String picture) throws Exception {
        host.command("camera src/test/resources/" + picture + ".png");
    }

    private String next() {
        // Null means nothing more was printed; several tests assert on that.
        return host.printed.poll();
    }

    private String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    @Test
    public void scanOnceDeliversTheTextThenClosesOrWaitsForReScan() throws Exception {
        host.command("scan {\"title\":\"取件码\"}");
        // The title, the default album label and the right-in open animation come from the scan
        // options and their defaults.
        assertEquals("取件码", text("tv_title"));
        assertEquals("相册", text("tv_photo"));
        assertEquals(R.anim.activity_anmie_right_in, shadowOf(host.hostActivity()).getPendingTransitionEnterAnimationResourceId());
        camera("qr-hello");
        assertEquals("scan [\"hello\"]", next());
        // Auto-close is on by default, so one result closes the page.
        assertNull(host.page());
        host.command("scan {\"isDoneAutoCloseEnable\":false}");
        camera("qr-hello");
        assertEquals("scan [\"hello\"]", next());
        camera("qr-hello");
        // With auto-close off, the page stays paused after a result, so the same code is not
        // reported twice.
        assertNull(next());
        host.command("rescan 再扫一次");
        // rescan shows its message in the hint and lifts the pause.
        assertEquals("再扫一次", text("tv_scan_hint"));
        camera("qr-hello");
        assertEquals("scan [\"hello\"]", next());
        assertNotNull(host.page());
    }

    @Test
    public void continuousScanDeliversEveryCodeAndTellsThemUnlessAskedNot() throws Exception {
        host.command("scan {\"isContinuous\":true}");
        // One picture holding two codes gives both texts in a single result.
        camera("qr-two");
        assertEquals("scan [\"A1\",\"B2\"]", next());
        // Continuous mode also toasts each result with its number.
        assertEquals("toast 结果1：A1\n结果2：B2", next());
        // 1100 ms outlasts the 1000 ms pause after each continuous result; any sooner, the next
        // frame would be dropped.
        host.command("sleep 1100");
        camera("qr-hello");
        assertEquals("scan [\"hello\"]", next());
        assertEquals("toast 结果1：hello", next());
        assertNotNull(host.page());
        host.command("closescan");
        host.command("scan {\"isContinuous\":true,\"isShowResultTip\":false}");
        camera("qr-hello");
        assertEquals("scan [\"hello\"]", next());
        // isShowResultTip false suppresses the toast.
        assertNull(next());
    }

    @Test
    public void albumPicturesAreDecodedWhileTheLoadingTipShows() throws Exception {
        host.command("scan {\"loadingTip\":\"识别中\",\"photoAlbumTitle\":\"图库\"}");
        assertEquals("图库", text("tv_photo"));
        host.command("tap tv_photo");
        // A picture without a code prints nothing.
        host.command("album src/test/resources/no-code.png");
        // The gallery picture is decoded on a worker thread, so the test sleeps before checking.
        host.command("sleep 1000");
        assertEquals("识别中", ((TextView) ShadowDialog.getLatestDialog().findViewById(
                com.maning.mlkitscanner.R.id.tv_loading)).getText().toString());
        assertNull(next());
        host.command("tap tv_photo");
        host.command("album src/test/resources/qr-hello.png");
        host.command("sleep 1000");
        assertEquals("scan [\"hello\"]", next());
    }

    @Test
    public void lightButtonSwitchesTheTorch() throws Exception {
        host.command("scan {}");
        host.command("tap iv_scan_light");
        // Each tap toggles the torch and swaps the button icon.
        assertTrue(MNScanManager.isLightOn());
        assertEquals(R.drawable.icon_light_open, shadowOf(((ImageView) host.view("iv_scan_light")).getDrawable()).getCreatedFromResId());
        host.command("tap iv_scan_light");
        assertFalse(MNScanManager.isLightOn());
        assertEquals(R.drawable.icon_light_closed, shadowOf(((ImageView) host.view("iv_scan_light")).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backAndCloseScanCloseThePageSilently() throws Exception {
        host.command("scan {}");
        host.command("tap iv_back");
        assertNull(host.page());
        host.command("scan {}");
        host.command("closescan");
        assertNull(host.page());
        // Neither closing path prints anything.
        assertNull(next());
    }

    @Test
    public void invertedCodesReadOnlyWithInvertColors() throws Exception {
        host.command("scan {}");
        camera("qr-inverted");
        // A light-on-dark code stays unreadable unless isInvertcolors adds the inverted pass.
        assertNull(next());
        host.command("closescan");
        host.command("scan {\"isInvertcolors\":true}");
        camera("qr-inverted");
        assertEquals("scan [\"inverted\"]", next());
    }

    @Test
    public void otherOptionsApply() throws Exception {
        host.command("scan {\"animated\":false,\"vibrateEnable\":true,\"isHidePhotoAlbum\":true}");
        // animated false gives the plain enter animation instead of right-in.
        assertEquals(R.anim.activity_anmie_in, shadowOf(host.hostActivity()).getPendingTransitionEnterAnimationResourceId());
        assertEquals(View.GONE, host.view("tv_photo").getVisibility());
        ScanPreviewActivity page = host.page();
        camera("qr-hello");
        assertEquals("scan [\"hello\"]", next());
        // The exit animation is set on the page as it closes after the result.
        assertEquals(R.anim.activity_anmie_out, shadowOf(page).getPendingTransitionExitAnimationResourceId());
        Context context = RuntimeEnvironment.getApplication();
        // vibrateEnable gives the 200 ms vibration on the result.
        assertEquals(200, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // With this instance, built on the application context, scan opens no page.
        host.scan.mWXSDKInstance = new WXSDKInstance(context);
        host.command("scan {}");
        assertNull(host.page());
    }

    @Test
    public void thePageAsksForTheCameraAndOpensItOnceGranted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        host.command("scan {}");
        ScanPreviewActivity page = host.page();
        // With the permission denied, the page asks for it instead of opening the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Granting the permission and answering the request with code 0, the granted value, opens
        // the camera so frames decode.
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{0});
        camera("qr-hello");
        assertEquals("scan [\"hello\"]", next());
    }
}
