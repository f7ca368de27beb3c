/*
 * Static front end for the scan page: startScan passes the config and callback to
 * ScanPreviewActivity and launches it, and every later call looks up the open page through
 * ScanPreviewActivity.getCurrent and acts on it directly, on the caller's thread. Results come
 * back only through the MNScanCallback, tagged with one of the result codes below.
 */
package com.maning.mlkitscanner.scan;

import android.app.Activity;

import com.maning.mlkitscanner.scan.callback.act.MNScanCallback;
import com.maning.mlkitscanner.scan.model.MNScanConfig;
import com.maning.mlkitscanner.scan.ui.ScanPreviewActivity;

import java.util.function.Consumer;

/**
 * Opens the scan page and controls the one that is open; calls without an open page do nothing.
 */
public class MNScanManager {
    /**
     * The string list of decoded texts in a RESULT_SUCCESS Intent.
     */
    public static final String INTENT_KEY_RESULT_SUCCESS = "INTENT_KEY_RESULT_SUCCESS";
    /**
     * Result codes passed to MNScanCallback.onActivityResult; only RESULT_SUCCESS comes with an
     * Intent, and the other two come with null data.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = 1;
    public static final int RESULT_CANCEL = 2;

    public static void startScan(Activity activity, MNScanConfig config, MNScanCallback callback) {
        ScanPreviewActivity.start(activity, config, callback);
    }

    /**
     * Closes the page and sends RESULT_CANCEL.
     */
    public static void closeScan() {
        withPage(ScanPreviewActivity::cancel);
    }

    /**
     * Same as closeScan, so it also sends RESULT_CANCEL.
     */
    public static void closeScanPage() {
        closeScan();
    }

    /**
     * Resumes decoding; a non-empty msg is shown on the page.
     */
    public static void reScan(String msg) {
        withPage(page -> page.reScan(msg));
    }

    /**
     * False when no page is open or when its camera is not open.
     */
    public static boolean isLightOn() {
        ScanPreviewActivity page = ScanPreviewActivity.getCurrent();
        return page != null && page.isLightOn();
    }

    public static void openScanLight() {
        withPage(page -> page.setLight(true));
    }

    public static void closeScanLight() {
        withPage(page -> page.setLight(false));
    }

    public static void openAlbumPage() {
        withPage(ScanPreviewActivity::openAlbum);
    }

    private static void withPage(Consumer<ScanPreviewActivity> action) {
        ScanPreviewActivity page = ScanPreviewActivity.getCurrent();
        if (page != null) {
            action.accept(page);
        }
    }
}
